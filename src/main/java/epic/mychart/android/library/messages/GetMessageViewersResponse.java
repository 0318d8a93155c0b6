/*
 * Holds the viewers of a message together with its viewer and confidentiality settings, filled
 * from a web service XML element or from a parcel. The user and patient account ids start from the
 * ServiceLocator's current values when the object is built, and UserWPR and PatientWPR elements
 * replace them if the response has them. getSortedViewers uses those two ids to return a sorted
 * copy with the local account first, the patient next and everyone else after. The stored list
 * keeps its parsed order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Web service response object that lists all viewers of a message and all message viewer/confidentiality
 * settings associated with the message
 */

public class GetMessageViewersResponse implements IParcelable {

    public enum MessageViewerDisplayMode {
        HIDE,
        SPECIFIC_NAMES,
        GENERIC
    }

    /**
     * Integer codes from the service; toMessageViewerSetting maps an unmatched code such as 5 to
     * NO_VIEWERS, not to UNSPECIFIED.
     */
    public enum MessageViewerSetting {
        UNSPECIFIED(-1),
        NO_VIEWERS(0),
        ALL_VIEWERS(1);

        private final int type;

        MessageViewerSetting(int value) {
            type = value;
        }

        public int getType() { return type; }

        public static MessageViewerSetting toMessageViewerSetting(int value) {
            for (MessageViewerSetting setting : values()) {
                if (setting.getType() == value) {
                    return setting;
                }
            }
            return NO_VIEWERS;
        }
    }

    public enum ConfidentialitySetting {
        UNSPECIFIED(-1),
        NO(0),
        YES(1);

        private final int type;

        ConfidentialitySetting(int value) { type = value;}

        public int getType() { return type; }

        /**
         * An unmatched code falls back to NO, not UNSPECIFIED, while -1 maps to UNSPECIFIED.
         */
        public static ConfidentialitySetting toConfidentialitySetting(int value) {
            for (ConfidentialitySetting setting : values()) {
                if (setting.getType() == value) {
                    return setting;
                }
            }
            return NO;
        }
    }

    private ArrayList<MessageViewer> viewers = new ArrayList<>(0);
    private MessageViewerSetting viewerSetting;
    private ConfidentialitySetting confidentialitySetting;

    /**
     * Field initializers run for both constructors, so a parcel-built object also queries
     * ServiceLocator before the parcel values overwrite these.
     */
    private String userWpr = ServiceLocator.getLocalAccountId();
    private String patientWpr = ServiceLocator.getCurrentPatientAccess() == null ? null : ServiceLocator.getCurrentPatientAccess().getAccountId();

    /**
     * Gets the confidentiality setting for the message
     */
    public ConfidentialitySetting getConfidentialitySetting() {
        return confidentialitySetting;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    /**
     * Gets the settings for how message viewers are displayed
     */
    public MessageViewerSetting getViewerSetting() {
        return viewerSetting;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public ArrayList<MessageViewer> getSortedViewers() {
        return sortViewers(viewers, userWpr, patientWpr); }

    /**
     * Sorts a copy, so the caller's list keeps its order. The comparator returns rhs minus lhs, so
     * higher scores come first, and Collections.sort is stable, so equal scores keep their input
     * order. For viewers [other, patient, user] the result is [user, patient, other].
     */
    public static ArrayList<MessageViewer> sortViewers(ArrayList<MessageViewer> originalViewers, final String userWpr, final String patientWpr) {
        ArrayList<MessageViewer> viewersCopy = new ArrayList<>(originalViewers);
        Collections.sort(viewersCopy, new Comparator<MessageViewer>() {
            @Override
            public int compare(MessageViewer lhs, MessageViewer rhs) {
                int lhsScore = scoreViewer(lhs, userWpr, patientWpr);
                int rhsScore = scoreViewer(rhs, userWpr, patientWpr);
                return rhsScore - lhsScore;
            }
        });
        return viewersCopy;
    }

    private static int scoreViewer(MessageViewer viewer, String userWpr, String patientWpr) {
        // Scores 2 for the user id, 1 for the patient id and 0 otherwise; when both ids are equal,
        // a matching viewer gets 2.
        return StringUtil.areEqual(viewer.getObjectId(), userWpr) ? 2 : StringUtil.areEqual(viewer.getObjectId(), patientWpr) ? 1 : 0;
    }

    public GetMessageViewersResponse() {
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {
        // Keep parsing until we hit the end tag of the response
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                if (name.equalsIgnoreCase("viewers")) {
                    // Each viewers element replaces the list rather than appending to it.
                    viewers.clear();
                    viewers.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "MessageViewer", "Viewers", MessageViewer.class).getItems());
                } else if (name.equalsIgnoreCase("ViewerSetting")) {
                    // The element text is parsed as an int and then mapped to the enum with its
                    // fallback.
                    viewerSetting = MessageViewerSetting.toMessageViewerSetting(Integer.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("ConfidentialitySetting")) {
                    confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(Integer.valueOf(parser.nextText()));
                } else if (name.equalsIgnoreCase("UserWPR")) {
                    userWpr = parser.nextText();
                } else if (name.equalsIgnoreCase("PatientWPR")) {
                    patientWpr = parser.nextText();
                }
            }

            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(viewers);
        dest.writeInt(viewerSetting.getType());
        dest.writeInt(confidentialitySetting.getType());
        dest.writeString(userWpr);
        dest.writeString(patientWpr);
    }

    public GetMessageViewersResponse(Parcel in) {
        // Fills the empty list created by the field initializer, reading in the same order that
        // writeToParcel used.
        in.readTypedList(viewers, MessageViewer.CREATOR);
        viewerSetting = MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    public static final Parcelable.Creator<GetMessageViewersResponse> CREATOR = new Parcelable.Creator<GetMessageViewersResponse>() {
        @Override
        public GetMessageViewersResponse createFromParcel(Parcel source) {return new GetMessageViewersResponse(source);}

        @Override
        public GetMessageViewersResponse[] newArray(int size) {return new GetMessageViewersResponse[size];}
    };
}
