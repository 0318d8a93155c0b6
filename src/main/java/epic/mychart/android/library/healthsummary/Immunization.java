/*
 * Holds one immunization's name, ID and dates, filled either by parsing server XML or by reading a
 * Parcel. It can also build an inline education source that reads these fields whenever it is
 * queried. It parcels itself in a fixed write order, and the Parcel constructor reads the fields
 * back in that same order.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class representing an immunization item
 */
public class Immunization extends HealthSummaryItem implements IParcelable  {

    private String name;
    /**
     * Starts as an empty list so callers and writeToParcel can size it and loop over it before any
     * dates are set.
     */
    private List<Date> dates = new ArrayList<>(0);
    private String immunizationId;

    public Immunization() {
    }

    public List<Date> getDates() {
        return dates;
    }

    public String getImmunizationId() {
        return immunizationId;
    }

    public IInlineEducationSource createInlineEducationSource() {
        // The returned source calls this object's getters on each query, so later changes to the
        // name or ID show up in it.
        return new IInlineEducationSource() {
            @Override
            public boolean isEducationAvailable() {
                // With both name and ID blank there is nothing to look up; otherwise the provider
                // decides whether immunization education is enabled.
                if (StringUtils.isBlank(getName()) && StringUtils.isBlank(getImmunizationId())) {
                    return false;
                }
                return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType());
            }

            @Override
            public String getEducationId() {
                return getImmunizationId() != null ? getImmunizationId() : "";
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                return InlineEducationContextProvider.InlineEducationType.IMMUNIZATIONS;
            }

            @Override
            public String getSearchKeyword() {
                // The name is only a fallback keyword: e.g. a blank ID and the name "Flu" give
                // "Flu", while any non-blank ID gives an empty keyword.
                return StringUtils.isBlank(getImmunizationId()) ? getName() : "";
            }
        };
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public void setImmunizationId(String immunizationId) {
        this.immunizationId = immunizationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses the immunization's name, ID and dates from an XmlPullParser.
     *
     * @param xpp The XmlPullParser used to find and parse the elements.
     * @param endTag The end tag of the immunization XML.
     *
     */
    @Override
    public void parseFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while(XmlUtil.isInsideElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Element names are compared in lower case; unrecognized elements are passed over
                // by the outer loop.
                switch (StringUtils.toLowerOrEmpty(XmlUtil.getLocalName(xpp))) {
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "immid":
                        setImmunizationId(xpp.nextText());
                        break;
                    case "dates":
                        List<Date> dates = new ArrayList<>();
                        // The loop starts on the Dates start tag and ends on its end tag; each
                        // dateTime child is parsed as a server date, and the outer next() then
                        // moves past the Dates end tag.
                        while (XmlUtil.isInsideElement(xpp, eventType, "Dates")) {
                            if (eventType == XmlPullParser.START_TAG && XmlUtil.getLocalName(xpp).equalsIgnoreCase("dateTime")) {
                                dates.add(DateUtil.parseServerDate(xpp.nextText()));
                            }

                            eventType = xpp.next();
                        }

                        // The parsed list replaces any earlier dates rather than adding to them.
                        setDates(dates);
                        break;
                }
            }

            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // A null ID is written as an empty string, so it reads back as empty rather than null.
        out.writeString((immunizationId != null) ? immunizationId : "");
        // The count goes first so the reader can size its array before readLongArray, which needs
        // the matching length; e.g. two dates write 2, then their two epoch-millisecond values.
        out.writeInt(dates.size());
        // Save the dates as longs for parcelling
        long[] dateLongs = new long[dates.size()];
        {
            int i = 0;
            for (Date date : dates) {
                dateLongs[i++] = date.getTime();
            }
        }
        out.writeLongArray(dateLongs);
    }

    public static final Parcelable.Creator<Immunization> CREATOR = new Parcelable.Creator<Immunization>() {
        public Immunization createFromParcel(Parcel in) {
            return new Immunization(in);
        }

        public Immunization[] newArray(int size) {
            return new Immunization[size];
        }
    };

    public Immunization(Parcel in) {
        // Reads in exactly the order writeToParcel writes: name, ID, count, then the long array.
        this.name = in.readString();
        this.immunizationId = in.readString();
        int datesCount = in.readInt();
        // Parse the dates from longs
        long[] dateLongs = new long[datesCount];
        in.readLongArray(dateLongs);
        dates = new ArrayList<>(datesCount);
        for (long dateLong : dateLongs) {
            dates.add(new Date(dateLong));
        }
    }
}
