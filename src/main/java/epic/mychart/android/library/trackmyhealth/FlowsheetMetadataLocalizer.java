/*
 * Turns a metadata key and value into display text. Each of the two known keys is routed to the
 * matching option list in FlowsheetFakeMetadataRow, and the display name of the option found is
 * returned.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import androidx.annotation.Nullable;

import epic.mychart.android.library.graphics.GraphLegend.MetadataType;

/**
 * Turns a reading's strict metadata entry into the text shown to the patient.
 */
final class FlowsheetMetadataLocalizer {

    /**
     * Compared as strings with an entry's key; only these two keys have option lists.
     */
    private static final String BLOOD_GLUCOSE_MEAL_TIME_KEY = "2";
    private static final String VO2_MAX_TEST_TYPE_KEY = "5";

    private FlowsheetMetadataLocalizer() {
    }

    /**
     * The display name of the option the value stands for, or null for a key or value with no
     * display name.
     */
    @Nullable
    static String localize(Context context, String key, String value) {
        if (key == null || value == null) {
            return null;
        }
        CustomListOption option = null;
        if (key.equals(BLOOD_GLUCOSE_MEAL_TIME_KEY)) {
            option = FlowsheetFakeMetadataRow.getOption(context, value, MetadataType.BLOOD_GLUCOSE);
        } else if (key.equals(VO2_MAX_TEST_TYPE_KEY)) {
            option = FlowsheetFakeMetadataRow.getOption(context, value, MetadataType.VO2_MAX);
        }
        // A value that matches no option also gives null.
        return option == null ? null : option.getDisplayName();
    }
}
