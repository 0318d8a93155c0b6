package epic.mychart.android.library.webapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parameter object is a name-value pair that's passed to the server when loading a mychart web page.
 *
 */
public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter implements IParcelable {

    /**
     * Creates a new Parameter.
     */
    public Parameter() {
        // Empty strings instead of null, so a default Parameter still encodes and prints without
        // null text.
        super("", "");
    }

    /**
     * Creates a new instance of a Parameter with the given name and value
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public Parameter(String name, String value) {
        super(name, value);
    }

    /**
     * Gets the name of the parameter, encoded to be in a uri such as "Parameter1" to "Parameter1".
     *
     * @return the encoded name of the parameter
     */
    private String getEncodedName() {
        // Uri.encode escapes reserved characters, so a name or value holding "&" or "=" cannot
        // break the pairs in toQueryString.
        return Uri.encode(getName());
    }

    /**
     * Updates the name of the parameter.
     *
     * @param name the new name
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the value of the parameter.
     *
     * @return the value of the parameter
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Gets the value of the parameter, encoded to be in a uri such as "Parameter 1" to "Parameter%201".
     *
     * @return the encoded value of the parameter
     */
    public String getEncodedValue() {
        return Uri.encode(getValue());
    }

    /**
     * Updates the value of the parameter.
     *
     * @param value the new value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Converts the parameter to an encoded name value pair such as "name=value".  For example, "Parameter 1=42" would become "Parameter%201=42".
     *
     * @return an encoded name value pair representation of the parameter
     */
    public String getEncodedPair() {
        return getEncodedName() + "=" + getEncodedValue();
    }

    /**
     * Gets the name of the parameter.
     *
     * @return the name of the parameter
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parseFromXml(XmlPullParser xpp, String startTag)
            throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Reads Name and Value children until the end of startTag; a missing child leaves that
        // field unchanged.
        while (XmlUtil.isInsideElement(xpp, event, startTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (XmlUtil.getLocalName(xpp).toLowerCase(Locale.US)) {
                    case "name":
                        this.setName(xpp.nextText());
                        break;
                    case "value":
                        this.setValue(xpp.nextText());
                        break;
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public String toString() {
        // Not encoded, unlike getEncodedPair; use getEncodedPair or toQueryString for anything
        // sent over the wire.
        return getName() + "=" + getValue();
    }

    /**
     * Converts a list of Parameters to a string in the format of "name=value&name2=value2".
     *
     * @param list a list of Parameter objects to be converted to a string
     * @return the encoded and concatenated list of Parameter objects
     */
    public static String toQueryString(List<Parameter> list) {
        // A null or empty list gives "" rather than null. For example, [a=1, b=x y] gives
        // "a=1&b=x%20y".
        if (list != null && list.size() > 0) {
            List<String> pairList = new ArrayList<>(list.size());
            for (Parameter param : list) {
                pairList.add(param.getEncodedPair());
            }
            return TextUtils.join("&", pairList);
        }
        return "";
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel parcel) {
            return new Parameter(parcel);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
    
    public Parameter(Parcel parcel) {
        super(parcel);
    }
}
