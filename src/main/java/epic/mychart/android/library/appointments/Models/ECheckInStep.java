package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object that represents an eCheckIn step
 */
public class ECheckInStep implements IParcelable{

    private String stepId;
    private String stepName;
    private boolean isFiltered;
    private String status;
    /**
     * Numeric action code of the step.
     */
    private int action;

    public String getStepId() {
        return stepId;
    }

    public String getStepType() {
        return Integer.toString(action);
    }

    /*
        IXMLable
     */

    /**
     * Parses through the given xml to populate the ECheckInStep object
     *
     * @param xpp           this is the XmlPullParser
     * @param endingTagName The name of the element at the end of the objects xml
     * @exception IOException
     * @exception XmlPullParserException
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String endingTagName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        String currentTag;
        // Unlike the sibling models, tag names here match case-sensitively. "stepid" would be
        // ignored.
        while(XmlUtil.isInsideElement(xpp, eventType, endingTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = XmlUtil.getLocalName(xpp);
                if (currentTag.equals("StepId")) {
                    stepId = xpp.nextText();
                } else if (currentTag.equals("StepName")){
                    stepName = xpp.nextText();
                }else if (currentTag.equals("IsFiltered")){
                    isFiltered = Boolean.valueOf(xpp.nextText());
                }else if (currentTag.equals("Status")){
                    status = xpp.nextText();
                }
                else if (currentTag.equals("Action")){
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric text,
                    // which aborts the parse.
                    action = Integer.parseInt(xpp.nextText());
                }
            }
            eventType = xpp.next();
        }
    }

        /*
        IParcelable
         */

    /**
     * @return Returns the detail of the Parcelable object, as an int bitmask.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the object to a parcel, to make it Parceleable
     *
     * @param parcel This is the parcel that will contain the written data.
     * @param flags  Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(stepId);
        parcel.writeString(stepName);
        // isFiltered travels as a one-element array. The constructor reads it back with the same
        // size.
        parcel.writeBooleanArray(new boolean[] {this.isFiltered});
        parcel.writeString(status);
        parcel.writeInt(action);
    }

    /**
     * Reads the data that was previously written to the given parcel
     * and constructs this object with it
     *
     * @param parcel the parcel with the saved data
     */
    public ECheckInStep(Parcel parcel) {
        // Reads in the order stepId, stepName, isFiltered, status, action, exactly as
        // writeToParcel writes them.
        this.stepId = parcel.readString();
        this.stepName = parcel.readString();
        boolean[] stepFiltered = new boolean[1];
        parcel.readBooleanArray(stepFiltered);
        this.isFiltered = stepFiltered[0];
        this.status = parcel.readString();
        this.action = parcel.readInt();
    }

    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        @Override
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        @Override
        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };



    public ECheckInStep(){

    }

}
