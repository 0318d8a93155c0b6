/*
 * Carries an account's name, address, phone and a list of string values between components by way
 * of a Parcel. writeToParcel and the Parcel constructor share one field order, with the list last.
 * XML parsing sets no fields.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountDemographics implements IParcelable {
    private String name;
    private String address;
    private String phone;
    /**
     * Set only by the Parcel constructor, so an instance made with the no-argument constructor has
     * null here.
     */
    private List<String> values;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        output.writeString(name);
        output.writeString(address);
        output.writeString(phone);
        // Written last, so the constructor reads it after the three strings.
        output.writeList(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AccountDemographics(Parcel in) {
        setName(in.readString());
        setAddress(in.readString());
        setPhone(in.readString());
        // The list is created first because readStringList fills a list that already exists.
        values = new ArrayList<>();
        in.readStringList(values);
    }

    public AccountDemographics() {
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String closingTag) throws XmlPullParserException, IOException {
        // Deserialization from XML is not implemented.
    }

    public static final Creator<AccountDemographics> CREATOR = new Creator<AccountDemographics>() {
        @Override
        public AccountDemographics createFromParcel(Parcel input) {
            return new AccountDemographics(input);
        }

        @Override
        public AccountDemographics[] newArray(int size) {
            return new AccountDemographics[size];
        }
    };
}
