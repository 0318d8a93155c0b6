/*
 * Holds two readings taken together: the first lives in the inherited FlowsheetReading state and
 * the second in its own field. Accessors named "second" read from that field, and
 * formatSecondValue renders it according to its value type. Parceling writes the inherited reading
 * first and the second one after it.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Date;
import java.util.Locale;

class FlowsheetTwoReadings extends FlowsheetReading {
    private final FlowsheetReading secondReading;

    public FlowsheetTwoReadings() {
        secondReading = new FlowsheetReading();
    }

    public FlowsheetTwoReadings(@NonNull FlowsheetReading flowsheet1, @NonNull FlowsheetReading flowsheet2) {
        super(flowsheet1);
        // Copies the second reading into a new FlowsheetReading instead of keeping the caller's
        // object.
        secondReading = new FlowsheetReading(flowsheet2);
    }

    @SuppressWarnings("nullness")
    public FlowsheetTwoReadings(Parcel in) {
        super(in);
        // Read after the inherited fields, in the order writeToParcel writes them.
        secondReading = in.readParcelable(FlowsheetReading.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getFormattedValue(Context context, int decimals) {
        // The decimals argument is unused: both values are formatted raw with zero decimals into
        // the blood pressure accessibility string.
        return context.getString(R.string.wp_trackmyhealth_accessibility_blood_pressure_reading, formatValue(true, 0), formatSecondValue(true, 0));
    }

    CustomListOption getSecondOption() {
        return secondReading.getCustomListOption();
    }

    String getSecondOptionText() {
        return getSecondOption().getValue();
    }

    String getSecondOptionLabel() {
        return getSecondOption().getDisplayName();
    }

    Date getSecondDate() {
        return secondReading.getInstantTaken();
    }

    double getSecondValue() {
        return secondReading.getNumericValue();
    }

    /**
     * Numeric values use formatDecimal when isRawValue is true and formatDecimalNoGrouping
     * otherwise, and string values come back as stored. Any other type falls through to the custom
     * list option, giving its display name when raw and its value text otherwise.
     */
    String formatSecondValue(boolean isRawValue, int decimalOverride) {
        String secondVal;
        switch (this.getSecondValueType()) {
            case NUMERIC:
                // Format with the app's locale, then put the previous default back.
                Locale defaultLocale = Locale.getDefault();
                Locale alternateLocale = LocaleUtil.getLocale();
                Locale.setDefault(alternateLocale);

                if (isRawValue) {
                    secondVal = SessionUtil.formatDecimal(this.getSecondValue(), decimalOverride);
                } else {
                    secondVal = SessionUtil.formatDecimalNoGrouping(this.getSecondValue(), decimalOverride);
                }
                Locale.setDefault(defaultLocale);
                return secondVal;
            case STRING:
                return this.getSecondStringValue();
        }
        if (isRawValue) {
            return this.getSecondOptionLabel();
        } else {
            return this.getSecondOptionText();
        }
    }

    FlowsheetRowValueType getSecondValueType() {
        return secondReading.getValueType();
    }

    String getSecondStringValue() {
        return secondReading.getStringValue();
    }

    boolean isSecondAbnormal() {
        return secondReading.isAbnormal();
    }

    boolean isSecondFlagged() {
        return secondReading.isEditable();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Appended after the superclass fields; the Parcel constructor relies on this order.
        parcel.writeParcelable(secondReading, flags);
    }

    public static final Parcelable.Creator<FlowsheetTwoReadings> CREATOR
            = new Parcelable.Creator<FlowsheetTwoReadings>() {
        public FlowsheetTwoReadings createFromParcel(Parcel in) {
            return new FlowsheetTwoReadings(in);
        }

        public FlowsheetTwoReadings[] newArray(int size) {
            return new FlowsheetTwoReadings[size];
        }
    };
}
