/*
 * Builds the rows of the task details list from an InpatientEvent and, once loaded, an
 * InpatientTaskEventDetails. Until setDetails supplies details the list holds a single header row.
 * Afterwards it holds up to three rows in a fixed order, frequency, comments and status, each
 * present only when its data is. getItemCount and getItemViewType apply the same three tests in
 * the same order, onCreateViewHolder maps each view type to a layout and holder, and
 * onBindViewHolder binds by holder class.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.TaskDetailsBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InpatientTaskViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskDetailsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.TaskStatusViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

/**
 * The TaskDetailsAdapter is responsible for binding
 * and inflating the views inside the TaskDetailsFragment.
 */

class TaskDetailsAdapter extends RecyclerView.Adapter {
    private EncounterContext encounterContext;
    private Context context;
    private InpatientEvent event;
    /**
     * Passed to TaskStatusViewHolder.bind when the status row is bound.
     */
    private InpatientDetailsCallback listener;
    /**
     * Null until setDetails is called; while null the adapter shows only the header row.
     */
    private InpatientTaskEventDetails details;

    TaskDetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, InpatientDetailsCallback listener) {
         this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Without details there is one header row. With details the header is not counted and each
        // present row adds one: blank frequency text, non-blank comments and a complete task give
        // 2, while all blank, not complete and a null status give 0.
        if ( details == null ){
            return 1;
        } else {
            int count = 0;

            if ( !StringUtils.isBlank(details.getFrequencyText(context)) ){
                count++;
            }

            if ( !StringUtils.isBlank(details.getComments()) ) {
                count++;
            }

            // The status row exists when the task is complete or has any status, the same test
            // getItemViewType uses.
            if ( (details.getComplete()) || (details.getStatus() != null) ) {
                count++;
            }

            return count;
        }
    }

    /**
     * The index of the view holder type based on the view type.
     * This index is used primarily for inflation purposes in onCreateViewHolder.
     * Should be indices starting at 0 and count up.
     */
    private static final int TASK_HEADER_VIEW_TYPE = 0;
    private static final int TASK_DESCRIPTION_VIEW_TYPE = 1;
    private static final int TASK_STATUS_VIEW_TYPE = 2;
    /**
     * getItemViewType returns -1 when no row matches an index; that is none of these values, so
     * onCreateViewHolder would throw for it.
     */
    private static final int TASK_FREQUENCY_VIEW_TYPE = 3;

    /**
     * Returns the view type for the item at the given index.
     * @param index The index which will be paired with the view type
     * @return The view type which will be inflated
     */
    @Override
    public int getItemViewType(int index) {
        // Header-only mode before details arrive, matching the single row counted by getItemCount.
        if ( details == null ){
            return TASK_HEADER_VIEW_TYPE;
        }

        // curIndex is the position of the next present row; a row matches when its position equals
        // the requested index. With blank frequency text, comments set and a complete task, index
        // 0 gives the description and index 1 the status.
        int curIndex = 0;

        if ( !StringUtils.isBlank(details.getFrequencyText(context)) ){
            if ( curIndex == index ) {
                return TASK_FREQUENCY_VIEW_TYPE;
            }
            curIndex++;
        }

        if ( !StringUtils.isBlank(details.getComments()) ) {
            if ( curIndex == index ) {
                return TASK_DESCRIPTION_VIEW_TYPE;
            }
            curIndex++;
        }

        // These two branches together equal getItemCount's complete-or-status test.
        if ( details.getComplete() ) {
            if ( curIndex == index ) {
                return TASK_STATUS_VIEW_TYPE;
            }
        } else if ( details.getStatus() != null ){
            if ( curIndex == index ){
                return TASK_STATUS_VIEW_TYPE;
            }
        }

        // Reached only for an index past the last present row.
        return -1;
    }

    /**
     * notifyDataSetChanged is needed because both the number and the kind of rows can change, for
     * example from one header row to up to three detail rows.
     */
    void setDetails(InpatientTaskEventDetails details) {
        this.details = details;
        notifyDataSetChanged();
    }
    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Every row gets a white background before binding, whatever its type.
        viewHolder.itemView.setBackgroundColor(
                viewHolder.itemView.getResources().getColor(R.color.wp_White));
        // The checks are independent, so a holder matching several types receives each binding;
        // details are still null when the header row is bound.
        if(viewHolder instanceof EventDetailsHeaderViewHolder){
            ((EventDetailsHeaderViewHolder) viewHolder).bindEvent(event);
        }
        if(viewHolder instanceof TaskDetailsBinder){
            ((TaskDetailsBinder) viewHolder).bind(details, encounterContext);
        }
        if(viewHolder instanceof TaskDetailsViewHolder){
            IPETheme theme = null;
            // The theme comes from the current organization context and stays null when there is
            // no organization; the holder receives it either way.
            if(ContextProvider.getInstance().createOrganizationContext() != null &&
                    ContextProvider.getInstance().createOrganizationContext().getOrganization() != null){
                theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
            }
            ((TaskDetailsViewHolder) viewHolder).bind(event, details, theme);
        }
        if(viewHolder instanceof TaskStatusViewHolder){
            ((TaskStatusViewHolder) viewHolder).bind(details, encounterContext, listener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each view type gets its own layout and holder class; the layouts are inflated without
        // attaching them to the parent.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if(viewType==TASK_HEADER_VIEW_TYPE){
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.event_details_header_view_holder,viewGroup,false);
            return new EventDetailsHeaderViewHolder(view);
        } else if (viewType == TASK_DESCRIPTION_VIEW_TYPE) {
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.event_details_task_description, viewGroup, false);
            return new InpatientTaskViewHolder(view);
        } else if (viewType == TASK_STATUS_VIEW_TYPE) {
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.event_details_task_status, viewGroup, false);
            return new TaskStatusViewHolder(view);
        } else if (viewType == TASK_FREQUENCY_VIEW_TYPE) {
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.event_details_task_frequency, viewGroup, false);
            return new TaskDetailsViewHolder(view);
        } else {
            // Any value outside the four constants, including the -1 from getItemViewType, ends
            // here.
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }
}
