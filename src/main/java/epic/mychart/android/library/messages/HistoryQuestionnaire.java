/*
 * Describes one questionnaire the patient has filled before: its id, name, context type and
 * context id, plus two flags. parseFromXml matches tag names exactly, case included, and ignores
 * any other tags. The parcel methods pack both flags into one boolean array that sits between the
 * id strings and the name.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains information about an instance of a questionnaire that a patient has previously filled out
 */

public class HistoryQuestionnaire implements IParcelable {

    private String contextType;
    private String contextId;
    private String questionnaireId;
    private String name;
    private boolean beenFilled;
    private boolean canBeReviewed;

    public boolean isBeenFilled() {
        return beenFilled;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, parentName)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser);
                if (tag.equals("ID")) {
                    questionnaireId = parser.nextText();
                } else if (tag.equals("Name")) {
                    name = parser.nextText();
                } else if (tag.equals("BeenFilled")) {
                    // Boolean.valueOf gives true only for "true" in any case; any other text,
                    // including an empty element, gives false.
                    beenFilled = Boolean.valueOf(parser.nextText());
                } else if (tag.equals("CanBeReviewed")) {
                    canBeReviewed = Boolean.valueOf(parser.nextText());
                } else if (tag.equals("Context")) {
                    // The Context element is stored as contextType, separate from ContextID below.
                    contextType = parser.nextText();
                } else if (tag.equals("ContextID")) {
                    contextId = parser.nextText();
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
        dest.writeString(contextType);
        dest.writeString(contextId);
        dest.writeString(questionnaireId);
        // beenFilled and canBeReviewed travel as a two-element array, and the parcel constructor
        // reads them into a length-2 buffer in the same order.
        dest.writeBooleanArray(new boolean[]{ beenFilled, canBeReviewed });
        dest.writeString(name);
    }

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel source) {return new HistoryQuestionnaire(source);}

        @Override
        public HistoryQuestionnaire[] newArray(int size) {return new HistoryQuestionnaire[size];}
    };

    public HistoryQuestionnaire() {}
    /**
     * Reads the strings and flags in exactly the order writeToParcel wrote them.
     */
    public HistoryQuestionnaire(Parcel in) {
        contextType = in.readString();
        contextId = in.readString();
        questionnaireId = in.readString();
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        beenFilled = bools[0];
        canBeReviewed = bools[1];
        name = in.readString();
    }
}
