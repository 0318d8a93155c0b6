/*
 * Gives the no-immunizations notice its own holder type; its constructor only passes the view to
 * HealthSummaryViewHolder.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * View holder of the no-immunizations notice; its layout holds only static text.
 */
public class NoImmunizationsViewHolder extends HealthSummaryViewHolder {

    public NoImmunizationsViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
