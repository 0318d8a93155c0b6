/*
 * Holds the paging state for loading a list from one organization in steps. It tracks a primary
 * and a secondary cursor, each with the id of the next item to fetch and a flag saying whether
 * that stream is finished. The fields are filled by parseFromXml or the setters. writeToParcel and
 * the Parcel constructor copy them, and the two must keep the same field order.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IncrementalLoadingTracker implements XmlParsable, IParcelable {
    /**
     * All fields stay null or false until a parse or a setter fills them.
     */
    private OrganizationInfo organization;
    private String nextItemId;
    private boolean done;
    private String secondaryNextItemId;
    private boolean secondaryDone;

    public IncrementalLoadingTracker() {
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getSecondaryNextItemId() {
        return secondaryNextItemId;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSecondaryDone() {
        return secondaryDone;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setNextItemId(String nextItemId) {
        this.nextItemId = nextItemId;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public void setSecondaryDone(boolean done) {
        this.secondaryDone = done;
    }

    public void setSecondaryNextItemId(String itemId) {
        this.secondaryNextItemId = itemId;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String parentElement) throws XmlPullParserException, IOException {
        // Advances past the parent start tag and reads child tags, matched case-insensitively,
        // until the parent closes; unknown tags are skipped.
        int eventType = xpp.next();
        String name;
        while (XmlUtil.isInsideElement(xpp, eventType, parentElement)) {
            if (eventType == XmlPullParser.START_TAG) {
                name = XmlUtil.getLocalName(xpp);
                if (name.equalsIgnoreCase("Organization")) {
                    // Each Organization tag builds a fresh OrganizationInfo, replacing any earlier
                    // one.
                    OrganizationInfo info = new OrganizationInfo();
                    info.parseFromXml(xpp, "Organization");
                    setOrganization(info);
                } else if (name.equalsIgnoreCase("NextItemID")) {
                    setNextItemId(xpp.nextText());
                } else if (name.equalsIgnoreCase("Done")) {
                    // Boolean.valueOf gives true only for "true" in any case; empty or other text
                    // yields false.
                    setDone(Boolean.valueOf(xpp.nextText()));
                } else if (name.equalsIgnoreCase("SecondaryNextItemID")) {
                    setSecondaryNextItemId(xpp.nextText());
                } else if (name.equalsIgnoreCase("SecondaryDone")) {
                    setSecondaryDone(Boolean.valueOf(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * writeToParcel
     * <p/>
     * implements IParcelable
     *
     * @param dest  - parcel object to write out data.
     * @param flags - Optional flags for writing to Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both streams are written, each as a next-item id followed by a single-element done array.
        dest.writeParcelable(organization,flags);
        dest.writeString(nextItemId);
        dest.writeBooleanArray(new boolean[] { done });
        dest.writeString(secondaryNextItemId);
        dest.writeBooleanArray(new boolean[] { secondaryDone });
    }

    public static final Parcelable.Creator<IncrementalLoadingTracker> CREATOR
            = new Parcelable.Creator<IncrementalLoadingTracker>() {
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };

    /**
     * describeContents
     * <p/>
     * implements IParcelable
     *
     * @return int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constructor which the CREATOR uses to create an
     * IncrementalLoadingTracker object.
     *
     * @param in - The Parcel containing the data to be loaded.
     */
    public IncrementalLoadingTracker(Parcel in) {
        // One one-element array is reused for both done flags, matching the single-element arrays
        // that writeToParcel writes.
        boolean[] boolArr = new boolean[1];
        // Reads in the order writeToParcel writes: organization, primary id and flag, then
        // secondary id and flag.
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        nextItemId = in.readString();
        in.readBooleanArray(boolArr);
        done = boolArr[0];
        secondaryNextItemId = in.readString();
        in.readBooleanArray(boolArr);
        secondaryDone = boolArr[0];
    }
}
