/*
 * One procedure within a surgical case: a name and a list of providers, filled either from XML or
 * from a Parcel. Only the first provider is exposed to callers.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SurgicalProcedure implements IParcelable {

    private List<Provider> providers = new ArrayList<>();
    private String name = "";

    public SurgicalProcedure() {
        super();
    }

    /**
     * Returns the first provider, or null when the list is empty, for example when the XML had no
     * Providers element.
     */
    public Provider getProvider() {
        return this.providers.size() > 0 ? this.providers.get(0) : null;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        for (int type = parser.next(); XmlUtil.isInsideElement(parser, type, startTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "providers":
                        // Replaces the whole list with the parsed Provider items. A second
                        // Providers element would overwrite the first.
                        this.providers = XmlUtil.parseCustomObjectListFromParser(parser, "Provider", "Providers", Provider.class).getList();
                        break;
                    case "name":
                        this.name = parser.nextText();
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
    public void writeToParcel(android.os.Parcel out, int i) {
        // The providers and then the name are written to the parcel, and the Parcel constructor
        // reads them back in the same order.
        out.writeTypedList(this.providers);
        out.writeString(this.name);
    }

    public SurgicalProcedure(android.os.Parcel in) {
        // The providers list exists from its field initializer before this body runs, so
        // readTypedList fills it directly.
        in.readTypedList(this.providers, Provider.CREATOR);
        this.name = in.readString();
    }

    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
        @Override
        public SurgicalProcedure createFromParcel(Parcel in) {
            return new SurgicalProcedure(in);
        }

        @Override
        public SurgicalProcedure[] newArray(int size) {
            return new SurgicalProcedure[size];
        }
    };
}
