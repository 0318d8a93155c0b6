package epic.mychart.android.library.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Class used for parsing alerts from XML. This class is designed to be an intermediate class to be converted to a
 * {@link IWPAlert} object.
 */
public class DummyAlert implements IParcelable
{
    private int count;
    private String key;
    private AlertType alertType = AlertType.NONE;
    private final AlertInfo alertInfo;
    private int patientIndex;
    private boolean isPersistent = false;
    private int priority = 0;

    public DummyAlert() {
        alertInfo = new AlertInfo();
    }

    public AlertInfo getAlertInfo()
    {
        return alertInfo;
    }

    public AlertType getAlertType()
    {
        return alertType;
    }

    /**
     * Returns the count of this alert. This count represents the number of alert-details rolled up into the alert.
     * @return the count of the alert.
     */
    public int getCount()
    {
        return count;
    }

    /**
     * The patient index that corresponds to this alert.
     */
    public int getPatientIndex()
    {
        return patientIndex;
    }

    /**
     * @return the priority of the alert.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the patient index that corresponds to this alert.
     */
    public void setPatientIndex(int patientIndex)
    {
        this.patientIndex = patientIndex;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException
    {
        // Advances past the opening tag of elementName so the loop starts on its first child and
        // stops at the matching end tag.
        int type = parser.next();
        // Get everything within the Alert response.
        while (XmlUtil.isInsideElement(parser, type, elementName))
        {
            if (type == XmlPullParser.START_TAG)
            {
                String localName = XmlUtil.getLocalName(parser);
                switch (StringUtil.toLowerCase(localName))
                {
                    case "patientindex":
                        // A missing or non-numeric patient index falls back to the locally
                        // signed-in user's index rather than zero.
                        patientIndex = StringUtil.parseIntOrDefault(parser.nextText(), SessionStore.getLocalUserIndex());
                        break;
                    case "count":
                        String text = parser.nextText();
                        // An empty count is treated as zero; any other non-numeric text throws
                        // NumberFormatException out of the parse.
                        count = StringUtil.isEmptyString(text) ? 0 : Integer.parseInt(text);
                        break;
                    case "key":
                        key = parser.nextText();
                        break;
                    case "type":
                        // The namespace is read before nextText(), which moves the parser past the
                        // start tag.
                        String namespace = parser.getNamespace();
                        String alertTypeString = parser.nextText();

                        // Determine how to parse the alert based on the namespace
                        if (namespace.equals(XmlUtil.getNamespaceUrn(CustomAsyncTask.Namespace.MyChart_2010_Service)))
                        {
                            // Parse out the alert type, use the string value
                            alertType = AlertType.fromString(alertTypeString);
                        }
                        else
                        {
                            // Parse out the alert type, use the integer value
                            alertType = AlertType.fromInt(Integer.valueOf(alertTypeString));
                        }
                        break;
                    case "options":
                        // Options are parsed by AlertInfo itself, which consumes the whole Options
                        // element before control returns here.
                        alertInfo.parseFromXml(parser, "Options");
                        break;
                    case "ispersistent":
                        // Boolean.valueOf yields true only for "true" in any case; anything else,
                        // including null, gives false.
                        isPersistent = Boolean.valueOf(parser.nextText());
                        break;
                    case "priority":
                        // Unlike count, an empty or non-numeric priority throws here instead of
                        // defaulting.
                        priority = Integer.valueOf(parser.nextText());
                        break;
                }
            }

            type = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The field order written here must match the read order in the Parcel constructor
        // exactly, or every later field is misread.
        parcel.writeInt(count);
        parcel.writeString(key);
        // The type is stored as its integer and restored with AlertType.fromInt, so both sides
        // must agree on the mapping.
        parcel.writeInt(alertType.getTypeInt());
        parcel.writeInt(patientIndex);
        parcel.writeParcelable(alertInfo, i);
        // Parcel has no boolean writer here, so the flag is stored as one byte: 1 for true, 0 for
        // false.
        parcel.writeByte((byte)(isPersistent ? 1 : 0));
        parcel.writeInt(priority);
    }

    public static final Parcelable.Creator<DummyAlert> CREATOR = new Parcelable.Creator<DummyAlert>()
    {
        @Override
        public DummyAlert createFromParcel(Parcel parcel)
        {
            return new DummyAlert(parcel);
        }

        @Override
        public DummyAlert[] newArray(int i)
        {
            return new DummyAlert[i];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    public DummyAlert(Parcel parcel)
    {
        count = parcel.readInt();
        key = parcel.readString();
        alertType = AlertType.fromInt(parcel.readInt());
        patientIndex = parcel.readInt();
        // The class loader of AlertInfo is passed so the nested Parcelable can be recreated.
        alertInfo = parcel.readParcelable(AlertInfo.class.getClassLoader());
        isPersistent = parcel.readByte() != 0;
        priority = parcel.readInt();
    }
}
