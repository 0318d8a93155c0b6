/*
 * Shows a dialog with two number pickers where the user picks how often a task repeats: once,
 * every N days or every N weeks. The choice is kept as a day count plus a once flag. State is read
 * from saved instance state, or else from the arguments set by newInstance, and
 * syncPickersWithState turns the day count back into picker positions. Each picker change
 * recomputes the count and flag through computeRepetition. The result goes to the target fragment
 * if it implements RepetitionListener: OK confirms, while Cancel or a dismiss without a button
 * cancels.
 */
package com.brivitra.patientengagement.todo.ptcreatedtasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

public class PatientCreatedTaskRepetitionFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Both callbacks receive the day count and once flag taken from the pickers at that moment, so
     * a cancel also reports the picker selection rather than the value the dialog opened with.
     */
    public interface RepetitionListener {
        void onRepetitionConfirm(int repetition, boolean once);

        void onRepetitionCancel(int repetition, boolean once);
    }

    /**
     * These static arrays are shared by every instance, and onCreate overwrites their entries in
     * place. Unit indices follow RepetitionMode values 0 to 2. The one-entry array is shown while
     * the quantity picker is disabled in ONCE mode.
     */
    private static final String[] unitSingularLabels, unitPluralLabels, quantityLabels, single = {" "};

    // Default labels; replaced with localized resources in onCreate
    static {
        unitSingularLabels = new String[] { "Once", "Day", "Week"};
        unitPluralLabels = new String[] { "Once", "Days", "Weeks"};
        // Its 30 slots are filled in onCreate, so quantity picker index i shows the count i + 1.
        quantityLabels = new String[30];
    }

    /**
     * Total days between repeats, e.g. 14 for two weeks; set to 1 when once is true.
     */
    private int quantity;
    private boolean once;
    /**
     * Set by onClick so that onDismiss does not report a second cancel after a button press.
     */
    private boolean buttonHandled;
    private final NumberFormat numberFormat = NumberFormat.getInstance();
    private NumberPicker quantityPicker;
    private NumberPicker unitPicker;

    private enum RepetitionMode {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;

        RepetitionMode(int value) {
            this._value = value;
        }

        /**
         * Any value other than 0 or 1 falls through to WEEK.
         */
        public static RepetitionMode getMode(int value) {
            switch(value) {
                case 1:
                    return DAY;
                case 0:
                    return ONCE;
                default:
                    return WEEK;
            }
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * The value is a quantity picker index, so index 0 means a count of 1 and gets singular
     * labels. The state is then recomputed from both pickers.
     */
    private void updateUnitLabels(int value) {
        if (value > 0)
            unitPicker.setDisplayedValues(unitPluralLabels);
        else
            unitPicker.setDisplayedValues(unitSingularLabels);
        updateRepetitionFromPickers();
    }

    /**
     * Uses the same keys as onSaveInstanceState, so readState handles both bundles.
     */
    public static PatientCreatedTaskRepetitionFragment newInstance(int repetition, boolean once) {
        PatientCreatedTaskRepetitionFragment repetitionFragment = new PatientCreatedTaskRepetitionFragment();
        Bundle args = new Bundle();
        args.putInt("RepetitionDialog.Quantity", repetition);
        args.putBoolean("RepetitionDialog.Once", once);
        repetitionFragment.setArguments(args);
        return repetitionFragment;
    }

    /**
     * Returns null when there is no target or it does not implement the listener, so callers check
     * before calling.
     */
    private PatientCreatedTaskRepetitionFragment.RepetitionListener getTargetListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof PatientCreatedTaskRepetitionFragment.RepetitionListener)
            return (PatientCreatedTaskRepetitionFragment.RepetitionListener)targetFragment;
        return null;
    }

    private void setupPickers() {
        quantityPicker.setMinValue(0);
        // The 30 labels are set before the maximum is raised to 29, so the displayed array always
        // covers the picker range.
        quantityPicker.setDisplayedValues(quantityLabels);
        quantityPicker.setMaxValue(quantityLabels.length - 1);
        quantityPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return quantityLabels[value];
            }
        });
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                updateUnitLabels(newValue);
            }
        });

        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(unitSingularLabels);
        unitPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Reads whichever array is displayed at the moment, singular or plural.
                return unitPicker.getDisplayedValues()[value];
            }
        });
        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // Changing the unit resets the quantity picker to index 0 through
                // configureQuantityPicker.
                applyMode(RepetitionMode.getMode(newValue));
            }
        });
    }

    /**
     * Returns true only when the quantity key is present. The once key is read only in that case,
     * so the caller can fall back to another bundle.
     */
    private boolean readState(Bundle args) {
        if (args == null)
            return false;
        if (args.containsKey("RepetitionDialog.Quantity")) {
            quantity = args.getInt("RepetitionDialog.Quantity");
            if (args.containsKey("RepetitionDialog.Once"))
                once = args.getBoolean("RepetitionDialog.Once");
            return true;
        }

        return false;
    }

    /**
     * For example, WEEK with index 2 gives (2 + 1) * 7 = 21 days, and DAY with index 4 gives 5
     * days. ONCE ignores the number and stores 1.
     */
    private void computeRepetition(int numberValue, int unitValue)
    {
        switch (RepetitionMode.getMode(unitValue)) {
            case ONCE:
                once = true;
                quantity = 1;
                break;
            case DAY:
                once = false;
                quantity = numberValue + 1;
                break;
            case WEEK:
                once = false;
                quantity = (numberValue + 1) * 7;
                break;
        }
    }

    private void updateRepetitionFromPickers() {
        computeRepetition(quantityPicker.getValue(), unitPicker.getValue());
    }

    /**
     * Saved state takes priority over the creation arguments. If neither bundle has the key,
     * quantity and once keep their defaults of 0 and false.
     */
    private void loadState(Bundle savedInstanceState) {
        if (!readState(savedInstanceState))
            readState(getArguments());
    }

    private void configureQuantityPicker(RepetitionMode mode) {
        switch (mode) {
            case ONCE:
                // The range is narrowed before switching to the one-entry label array, so the
                // labels never fall short of the range.
                quantityPicker.setMaxValue(0);
                quantityPicker.setMinValue(0);
                quantityPicker.setDisplayedValues(single);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
            case DAY:
            case WEEK:
                quantityPicker.setDisplayedValues(quantityLabels);
                quantityPicker.setMinValue(0);
                // WEEK allows indices 0 to 3, which is 1 to 4 weeks. DAY allows all 30 entries, 1
                // to 30 days.
                quantityPicker.setMaxValue(mode == RepetitionMode.DAY ? quantityLabels.length - 1 : 3);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
        }
    }

    private void applyMode(RepetitionMode mode) {
        configureQuantityPicker(mode);
        updateUnitLabels(quantityPicker.getValue());
    }

    /**
     * Reverses computeRepetition. Any multiple of 7 is shown as weeks: 14 becomes WEEK index 1, 7
     * becomes 1 week, and 10 becomes DAY index 9.
     */
    private void syncPickersWithState() {
        if (once) {
            unitPicker.setValue(RepetitionMode.ONCE.getValue());
            configureQuantityPicker(RepetitionMode.ONCE);
        } else {
            if (quantity % 7 == 0) {
                configureQuantityPicker(RepetitionMode.WEEK);
                quantityPicker.setValue((quantity / 7) - 1);
                unitPicker.setValue(RepetitionMode.WEEK.getValue());
            }
            else {
                configureQuantityPicker(RepetitionMode.DAY);
                quantityPicker.setValue(quantity - 1);
                unitPicker.setValue(RepetitionMode.DAY.getValue());
            }
        }
        // Picks singular or plural labels and recomputes quantity and once, so the state matches
        // what the pickers show.
        updateUnitLabels(quantityPicker.getValue());
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any button press is marked handled, even a button that is neither positive nor negative.
        buttonHandled = true;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            updateRepetitionFromPickers();
            if (getTargetListener() != null)
                getTargetListener().onRepetitionConfirm(quantity, once);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            updateRepetitionFromPickers();
            if (getTargetListener() != null)
                getTargetListener().onRepetitionCancel(quantity, once);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadState(savedInstanceState);
        // Labels 1 to 30 are formatted with the default-locale NumberFormat, so digits and
        // grouping follow the device locale.
        for (int i = 1; i <= quantityLabels.length; i++) {
            quantityLabels[i - 1] = numberFormat.format(i);
        }
        if (getContext().getResources() != null) {

            unitSingularLabels[RepetitionMode.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            unitPluralLabels[RepetitionMode.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);

            // Asking for quantity 1 and 2 gives the singular and plural forms of each unit word.
            unitSingularLabels[RepetitionMode.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            unitPluralLabels[RepetitionMode.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);

            unitSingularLabels[RepetitionMode.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            unitPluralLabels[RepetitionMode.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The pickers only exist after this inflation, so setupPickers and syncPickersWithState
        // must run after it. By this point onCreate has already loaded state and labels.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_pct_repetition,null);
        quantityPicker = view.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = view.findViewById(R.id.pctDetailUnitSpinner);
        setupPickers();
        syncPickersWithState();
        // Cleared each time the dialog is built, so a recreated dialog can report a dismiss again.
        buttonHandled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok,this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel,this);
        builder.setOnDismissListener(this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss with no button press, such as back or an outside tap, is reported as a cancel
        // with the current picker values.
        if (!buttonHandled && getTargetListener() != null) {
            updateRepetitionFromPickers();
            getTargetListener().onRepetitionCancel(quantity, once);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the argument keys, so after recreation readState restores the last
        // picker-derived state before the arguments.
        outState.putInt("RepetitionDialog.Quantity", quantity);
        outState.putBoolean("RepetitionDialog.Once", once);
    }
}
