/*
 * Spinner that adds two hooks. One is called when the spinner is clicked, before the platform
 * opens its choices. The other is called after each one-argument setSelection call.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet set) {
        super(context, set);
    }

    public interface SpinnerEventsListener {
        void onSpinnerClick ();
    }

    public void setSpinnerEventsListener (SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

    SpinnerEventsListener spinnerEventsListener;
    /**
     * Kept apart from the listener set through setOnItemSelectedListener, which this class leaves
     * untouched.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener;


    @Override
    public boolean performClick() {
        if(spinnerEventsListener != null) spinnerEventsListener.onSpinnerClick();
        return super.performClick();
    }

    /***********************************************************************************************
     *
     * Sets a listener that is notified on every call to setSelection, even when the selected
     * position does not change.
     *
     * @param listener The listener you set to listen for item selections.
     *
     **********************************************************************************************/

    public void setOnItemSelectedEvenIfUnchangedListener(final OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (onItemSelectedListener != null) {
            // Called with a null parent and view and an id of 0, so listeners can rely only on
            // position. setSelection(int, boolean) is not overridden and does not report here.
            onItemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }

}
