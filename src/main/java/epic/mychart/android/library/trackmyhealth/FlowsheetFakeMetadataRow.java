/*
 * Builds a synthetic CUSTOM_LIST flowsheet row for a graph metadata type, blood-glucose meal
 * timing or VO2 max test type, and wraps the real row it describes. The constructor sets the id,
 * display name and option list through configureRow. The static getOption maps a stored option ID
 * back to an option made by the same private factories. Option values ("1" and "2" for glucose,
 * "1" to "3" for VO2 max) must therefore match between the factories and getOption. For any other
 * metadata type, only the value type is set and getOption returns null.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.graphics.GraphLegend.MetadataType;

import java.util.ArrayList;
import java.util.List;

public class FlowsheetFakeMetadataRow extends FlowsheetRow {

    private final MetadataType metadataType;
    /**
     * The real row this metadata row describes, returned unchanged by getWrappedRow.
     */
    private final FlowsheetRow row;

    public FlowsheetFakeMetadataRow(@NonNull final Context context, final MetadataType metadataType, @NonNull FlowsheetRow row) {
        this.metadataType = metadataType;
        this.row = row;

        configureRow(context, metadataType);
    }

    /**
     * Gets the option with the given ID for the given metadata type.
     * @param context The context used to look up the option's display name.
     * @param optionId The ID for the option to get.
     * @param metadataType The metadata type of the option.
     * @return The associated CustomListOption representation, or null if there is none.
     */
    @Nullable
    static CustomListOption getOption(@NonNull final Context context, @NonNull final String optionId, @NonNull final MetadataType metadataType) {
        // The same ID means different options per type: "1" is before meal for glucose but a max
        // exercise test for VO2 max. An unknown ID or type gives null, and optionId must not be
        // null because equals is called on it.
        CustomListOption result = null;
        if (metadataType == MetadataType.BLOOD_GLUCOSE) {
            if (optionId.equals("1")) {
                result = createBeforeMealOption(context);
            } else if (optionId.equals("2")) {
                result = createAfterMealOption(context);
            }
        } else if (metadataType == MetadataType.VO2_MAX) {
            if (optionId.equals("1")) {
                result = createMaxExerciseTestOption(context);
            } else if (optionId.equals("2")) {
                result = createSubmaxExercisePredictionOption(context);
            } else if (optionId.equals("3")) {
                result = createNonExercisePredictionOption(context);
            }
        }

        return result;
    }

    private void configureRow(@NonNull final Context context, final MetadataType metadataType) {
        // Set for every metadata type, including those neither branch handles, which end up with
        // no id, name or options.
        setValueType(FlowsheetRowValueType.CUSTOM_LIST);

        if (metadataType == MetadataType.BLOOD_GLUCOSE) {
            setId("bloodGlucose");
            setLongDisplayName(context.getString(R.string.wp_trackmyhealth_glucose_meal_time));
            // Each call builds new option objects, so each row gets its own instances rather than
            // shared ones.
            final ArrayList<CustomListOption> customOptions = new ArrayList<>();
            customOptions.add(createBeforeMealOption(context));
            customOptions.add(createAfterMealOption(context));
            setCustomLists(customOptions);
        } else if (metadataType == MetadataType.VO2_MAX) {
            setId("VO2MaxTestType");
            setLongDisplayName(context.getString(R.string.wp_trackmyhealth_vo2_max_test_type_name));
            final List<CustomListOption> customOptions = new ArrayList<>();
            customOptions.add(createMaxExerciseTestOption(context));
            customOptions.add(createSubmaxExercisePredictionOption(context));
            customOptions.add(createNonExercisePredictionOption(context));
            setCustomLists(customOptions);
        }
    }

    /**
     * Each factory fixes both the stored value and the localized label; changing a value here
     * breaks the lookups in getOption.
     */
    @NonNull
    private static CustomListOption createBeforeMealOption(@NonNull final Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("1");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_before_meal));
        return option;
    }

    @NonNull
    private static CustomListOption createAfterMealOption(@NonNull final Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("2");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_after_meal));
        return option;
    }

    /**
     * The VO2 max factories reuse the values "1" and "2" from the glucose ones; only the metadata
     * type tells them apart.
     */
    private static CustomListOption createMaxExerciseTestOption(@NonNull final Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("1");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_max_exercise_test));
        return option;
    }

    private static CustomListOption createSubmaxExercisePredictionOption(@NonNull final Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("2");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_submax_exercise_prediction));
        return option;
    }

    private static CustomListOption createNonExercisePredictionOption(@NonNull final Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("3");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_non_exercise_prediction));
        return option;
    }

    /**
     * Lets callers reach the real row behind this synthetic one.
     */
    public FlowsheetRow getWrappedRow() {
        return row;
    }

}
