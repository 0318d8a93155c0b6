/*
 * Holds one surgery, read from XML or passed between Android components as a Parcel. parseFromXml
 * walks the child elements of the start tag and copies their text into string fields. It hands the
 * Procedures and Questionnaires lists to XmlUtil. getDate builds a Date from dateIso and
 * surgeryTime on first use and caches it. writeToParcel writes that formatted date instead of
 * dateIso, and the Parcel constructor reads it straight back into the cache, so dateIso stays
 * empty after unparceling. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Information contained in a surgery
 */
public class SurgicalCase implements IParcelable {

    private String csn = "";
    private String name = "";
    private String dateIso = "";
    private String patientInstructions = "";
    private String plainPatientInstructions = "";
    private List<SurgicalProcedure> procedures = new ArrayList<>();
    private List<Questionnaire> questionnaires = new ArrayList<>();
    private String surgeryTime = "";
    private String timeOfDay = "";

    /**
     * Cached result of getDate. It stays null until getDate computes it or the Parcel constructor
     * sets it.
     */
    private Date date;

    public SurgicalCase() {
        super();
    }

    /**
     * @return the CSN
     */
    public String getCsn() {
        return this.csn;
    }

    /**
     * @return the Date
     */
    public Date getDate() {
        // The check is on null, so if parsing yields null the parse is tried again on the next
        // call.
        if (this.date == null) {
            String dateString;
            DateUtil.DateFormatType dateFormatType;
            // With no surgery time only the date part is parsed. Otherwise the two are joined as
            // date + "T" + time and parsed with a timezone-aware format.
            if (StringUtils.isBlank(this.surgeryTime)) {
                dateString = this.dateIso;
                dateFormatType = DateUtil.DateFormatType.SERVER_DATE;
            } else {
                dateString = this.dateIso + "T" + this.surgeryTime;
                dateFormatType = DateUtil.DateFormatType.SERVER_WITH_TIMEZONE;
            }
            // Spaces are removed first, so a value such as "08:30 " from the XML still joins into
            // one token.
            this.date = DateUtil.parseDate(dateString.replace(" ", ""), dateFormatType);
        }
        return date;
    }

    /**
     * @return patient instructions (if any)
     */
    public String getPatientInstructions() {
        return this.patientInstructions;
    }

    /**
     * @return Simple text patient instructions (if any)
     */
    public String getPlainPatientInstructions() {
        return this.plainPatientInstructions;
    }

    /**
     * @return List of procedures involved in surgery
     */
    public List<SurgicalProcedure> getProcedures() {
        return this.procedures;
    }

    /**
     * @return List of Questionnaires involved in surgery
     */
    public List<Questionnaire> getQuestionnaires() {
        return this.questionnaires;
    }

    /**
     * @return Surgery time
     */
    public String getSurgeryTime() {
        return this.surgeryTime;
    }

    /**
     * @return time of day
     */
    public String getTimeOfDay() {
        return this.timeOfDay;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        // Runs until XmlUtil reports the parser has left startTag. Tags that match no case are
        // skipped without consuming their text.
        for (int type = parser.next(); XmlUtil.isInsideElement(parser, type, startTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Lowercasing with a fixed Locale.US keeps matching independent of the device
                // locale, so "DateIso" and "DATEISO" both hit "dateiso".
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "csn":
                        this.csn = parser.nextText();
                        break;
                    case "name":
                        this.name = parser.nextText();
                        break;
                    case "dateiso":
                        this.dateIso = parser.nextText();
                        break;
                    case "patientinstructions":
                        this.patientInstructions = parser.nextText();
                        break;
                    case "plainpatientinstructions":
                        this.plainPatientInstructions = parser.nextText();
                        break;
                    case "procedures":
                        // Replaces the default empty list rather than adding to it. "Procedure" is
                        // the item tag and "Procedures" is the enclosing tag.
                        this.procedures = XmlUtil.parseCustomObjectListFromParser(parser, "Procedure", "Procedures", SurgicalProcedure.class).getList();
                        break;
                    case "questionnaires":
                        this.questionnaires = XmlUtil.parseCustomObjectListFromParser(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getList();
                        break;
                    case "surgerytime":
                        this.surgeryTime = parser.nextText();
                        break;
                    case "timeofday":
                        this.timeOfDay = parser.nextText();
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.csn);
        out.writeString(this.name);
        // surgeryTime goes before the date so the reader knows which date format to expect before
        // reading it.
        out.writeString(this.surgeryTime);
        if (!StringUtils.isBlank(this.surgeryTime)) {
            // Calling getDate here forces the lazy parse, so parceling fills the date cache as a
            // side effect.
            out.writeString(DateUtil.formatDate(null, getDate(), DateUtil.DateFormatType.SERVER_WITH_TIMEZONE));
        } else {
            out.writeString(DateUtil.formatDate(null, getDate(), DateUtil.DateFormatType.SERVER_DATE));
        }
        out.writeString(this.patientInstructions);
        out.writeString(this.plainPatientInstructions);
        out.writeTypedList(this.procedures);
        out.writeTypedList(this.questionnaires);
        out.writeString(this.timeOfDay);
    }

    /**
     * @param in Parcel to restore from
     */
    public SurgicalCase(Parcel in) {
        // Read order must match writeToParcel: csn, name, surgeryTime, date, instructions, plain
        // instructions, procedures, questionnaires, timeOfDay.
        this.csn = in.readString();
        this.name = in.readString();
        this.surgeryTime = in.readString();
        // Same blank test as the writer, so the date string is parsed with the format it was
        // written in.
        if (!StringUtils.isBlank(this.surgeryTime)) {
            this.date = DateUtil.parseDate(in.readString(), DateUtil.DateFormatType.SERVER_WITH_TIMEZONE);
        } else {
            this.date = DateUtil.parseDate(in.readString(), DateUtil.DateFormatType.SERVER_DATE);
        }
        this.patientInstructions = in.readString();
        this.plainPatientInstructions = in.readString();
        // The field initializers have already created empty lists, which readTypedList fills in
        // place.
        in.readTypedList(this.procedures, SurgicalProcedure.CREATOR);
        in.readTypedList(this.questionnaires, Questionnaire.CREATOR);
        this.timeOfDay = in.readString();
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>() {
        @Override
        public SurgicalCase createFromParcel(Parcel in) {
            return new SurgicalCase(in);
        }

        @Override
        public SurgicalCase[] newArray(int size) {
            return new SurgicalCase[size];
        }
    };
}
