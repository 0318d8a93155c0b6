/*
 * Shows a task's comments as the label of one row in the inpatient event details list; the
 * constructor finds the label view once and bind only sets its text.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.TaskDetailsBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

public class InpatientTaskViewHolder extends RecyclerView.ViewHolder implements TaskDetailsBinder {

    private View rootView;
    private TextView labelText;

    public InpatientTaskViewHolder(View view) {
        super(view);
        this.rootView = view;
        bindViews();
    }

    private void bindViews() {
        labelText = rootView.findViewById(R.id.event_details_task_label);
    }

    /**
     * The EncounterContext parameter comes from the TaskDetailsBinder signature; the label text is
     * taken only from taskDetails.getComments().
     */
    @Override
    public void bind(InpatientTaskEventDetails taskDetails, EncounterContext context) {
        labelText.setText(taskDetails.getComments());
    }
}
