package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The structure of the Vitals
 */
public class Vitals implements IParcelable {

	private String bloodPressure;
	private String height;
	private String pulse;
	private String resp;
	private String temperature;
	private String temperatureSource;
	private String weight;

	/**
	 * Constructor. Initializes all fields to empty strings.
	 */
	public Vitals() {
		bloodPressure = "";
		height = "";
		pulse = "";
		resp = "";
		temperature = "";
		temperatureSource = "";
		weight = "";
	}

	/**
	 * @return the blood pressure value
	 */
	public String getBloodPressure() {
		return bloodPressure;
	}

	/**
	 * @return the height value
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * @return the pulse value
	 */
	public String getPulse() {
		return pulse;
	}

	/**
	 * @return the resp value
	 */
	public String getResp() {
		return resp;
	}

	/**
	 * @return the temperature value
	 */
	public String getTemperature() {
		return temperature;
	}

	/**
	 * @return the weight value
	 */
	public String getWeight() {
		return weight;
	}

	/**
	 * @return a bool indicating if this object has any non-empty string values
	 */
	public boolean hasValues() {
		// Temperature source is not counted here, so a source with no temperature reading still
		// reports no values.
		return !bloodPressure.isEmpty() || !height.isEmpty() || !pulse.isEmpty() || !resp.isEmpty() || !temperature.isEmpty() || !weight.isEmpty();
	}

	/**
	 * @return the number of non-empty string values of this object
	 */
	public int countValues() {
		// Counts the same six readings that hasValues checks, and also leaves out the temperature
		// source, so hasValues is true exactly when this count is above zero.
		int count = 0;

		if (!bloodPressure.isEmpty()) {
			count++;
		}
		if (!height.isEmpty()) {
			count++;
		}
		if (!pulse.isEmpty()) {
			count++;
		}
		if (!resp.isEmpty()) {
			count++;
		}
		if (!temperature.isEmpty()) {
			count++;
		}
		if (!weight.isEmpty()) {
			count++;
		}

		return count;
	}

	/**
	 * Sets the blood pressure value
	 *
	 * @param bloodPressure the value
	 */
	public void setBloodPressure(String bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	/**
	 * Sets the height value
	 *
	 * @param height the value
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * Sets the pulse value
	 *
	 * @param pulse the value
	 */
	public void setPulse(String pulse) {
		this.pulse = pulse;
	}

	/**
	 * Sets the resp value
	 *
	 * @param resp the value
	 */
	public void setResp(String resp) {
		this.resp = resp;
	}

	/**
	 * Populates this object with the appropriate Vitals object data from the specified {@link XmlPullParser}
	 * using the <code>startTag</code> as the starting point.
	 *
	 * @param mParser    The {@link XmlPullParser} containing the data to parse
	 * @param startTag The starting tag to parse.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@Override
	public void parseFromXml(XmlPullParser mParser, String startTag) throws XmlPullParserException, IOException {
		// Matching uses equalsIgnoreCase, so element names may arrive in any letter case. Unknown
		// tags are skipped, and their fields stay as empty strings from the default constructor.
		for (int type = mParser.next(); XmlUtil.isInsideElement(mParser, type, startTag); type = mParser.next()) {
			if (type == XmlPullParser.START_TAG) {
				final String tagName = XmlUtil.getLocalName(mParser);
				if (tagName.equalsIgnoreCase("BloodPressure")) {
					this.setBloodPressure(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("Height")) {
					this.setHeight(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("Pulse")) {
					this.setPulse(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("Resp")) {
					this.setResp(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("Temperature")) {
					this.setTemperature(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("TemperatureSource")) {
					this.setTemperatureSource(mParser.nextText());
				} else if (tagName.equalsIgnoreCase("Weight")) {
					this.setWeight(mParser.nextText());
				}
			}
		}
	}

	/**
	 * Sets the temperature value
	 *
	 * @param temperature the value
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	/**
	 * Sets the temperature source
	 *
	 * @param temperatureSource the source of the temperature reading
	 */
	public void setTemperatureSource(String temperatureSource) {
		this.temperatureSource = temperatureSource;
	}

	/**
	 * Sets the weight value
	 *
	 * @param weight the value
	 */
	public void setWeight(String weight) {
		this.weight = weight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// The write order must match the read order in the Parcel constructor. All seven fields,
		// including the temperature source, are carried across.
		out.writeString(bloodPressure);
		out.writeString(height);
		out.writeString(pulse);
		out.writeString(resp);
		out.writeString(temperature);
		out.writeString(temperatureSource);
		out.writeString(weight);
	}

	/**
	 * @param in Parcel to restore from
	 */
	public Vitals(Parcel in) {
		// Fields are read back in exactly the order writeToParcel wrote them.
		bloodPressure = in.readString();
		height = in.readString();
		pulse = in.readString();
		resp = in.readString();
		temperature = in.readString();
		temperatureSource = in.readString();
		weight = in.readString();
	}

	public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>() {
		@Override
		public Vitals createFromParcel(Parcel in) {
			return new Vitals(in);
		}

		@Override
		public Vitals[] newArray(int size) {
			return new Vitals[size];
		}
	};
}
