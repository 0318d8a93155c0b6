/*
 * Drives the summary header of the progress screen: an arc that shows overall completion as a
 * percentage, and a three-segment range picker. The constructor finds both views, tints them from
 * the current to-do theme and fills the segments with labels for the last week, last month and
 * last three months, in that order. bind reacts only to OVERALL progress; it stores that model and
 * updates the arc. The other public methods forward to the segmented control to switch touches on
 * or off, install the selection handler and select a range by its value.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.ArcProgress;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

import java.util.ArrayList;

public class ProgressHeaderViewHolder extends ProgressViewHolder<TaskTypeProgress> {
    private ArcProgress arcProgress;
    /**
     * The last OVERALL model this header was bound to; it is replaced on each OVERALL bind.
     */
    private TaskTypeProgress overallProgress;
    private SegmentedControl segmentedControl;

    public ProgressHeaderViewHolder(View headerBaseView, Context context, ViewGroup parent) {
        super(headerBaseView);
        segmentedControl = headerBaseView.findViewById(R.id.wp_header_segmented_control_id);
        setupSegments(context);
        arcProgress = headerBaseView.findViewById(R.id.wp_todo_progress_header_arc);
        // The text and the finished stroke share the theme tint; the unfinished stroke uses the
        // lighter tint, so the remaining part reads as a track.
        arcProgress.setTextColor(ToDoThemeUtil.getTintColor(headerBaseView.getContext(), ToDoThemeUtil.getTheme()));
        arcProgress.setFinishedStrokeColor(ToDoThemeUtil.getTintColor(headerBaseView.getContext(), ToDoThemeUtil.getTheme()));
        arcProgress.setUnfinishedStrokeColor(ToDoThemeUtil.getLightTintColor(headerBaseView.getContext(), ToDoThemeUtil.getTheme()));

        arcProgress.setBottomText(headerBaseView.getContext().getString(R.string.wp_todo_complete));

    }

    /**
     * The context argument supplies the labels, while the colours come from the item view's
     * context; the add order fixes the segment positions that selectRange addresses through
     * range.getValue().
     */
    private void setupSegments(Context context) {
        segmentedControl.setTintColor(ToDoThemeUtil.getTintColor(itemView.getContext(), ToDoThemeUtil.getTheme()));
        segmentedControl.setOffColor(ToDoThemeUtil.getOffColor(itemView.getContext(), ToDoThemeUtil.getTheme()));
        ArrayList<String> segmentTitles = new ArrayList<String>();
        segmentTitles.add(context.getString(R.string.wp_todo_progress_range_last_week));
        segmentTitles.add(context.getString(R.string.wp_todo_progress_range_last_month));
        segmentTitles.add(context.getString(R.string.wp_todo_progress_range_last_three_months));
        segmentedControl.setSegments(segmentTitles);
    }

    /**
     * The percentage is rounded from the fraction, e.g. 0.666 gives Math.round(66.6) = 67, and the
     * same number goes into the spoken arc label.
     */
    private void updateArc(TaskTypeProgress progressViewModel) {
        if (progressViewModel.getDocType() == Task.TaskDocType.OVERALL) {
            overallProgress = progressViewModel;
            int completion = Math.round(progressViewModel.getProgressFraction() * 100.0f);
            arcProgress.setProgress(completion);
            String accessibilityLabel = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf(completion));
            arcProgress.setContentDescription(accessibilityLabel);
        } else {
            // For any other type, a fresh OVERALL model replaces the stored one.
            overallProgress = new TaskTypeProgress(Task.TaskDocType.OVERALL);
            arcProgress.setProgress(overallProgress.getProgressFraction());
        }
    }

    @Override
    public void bind(TaskTypeProgress progressViewModel) {
        // Progress of any other type is ignored, leaving the arc as it was.
        if (progressViewModel.getDocType() == Task.TaskDocType.OVERALL) {
            overallProgress = null;
            overallProgress = progressViewModel;
            updateArc(progressViewModel);
        }
    }

    public void setSegmentsVisible(boolean segmentsVisible) {
        // The segments stay on screen either way; the flag only switches their touch listeners on
        // or off.
        if (segmentsVisible) {
            segmentedControl.enableTouchListeners();
        } else {
            segmentedControl.disableTouchListeners();
        }
    }

    /**
     * Called with true once every range has answered, and with false while the data is not ready;
     * the segments take touches only in the first case.
     */
    public void setLoading(boolean loading) {
        setSegmentsVisible(loading);
    }

    public void setSegmentHandler(SegmentedControl.SegmentSelectionListener segmentHandler) {
        segmentedControl.setHandler(segmentHandler);
    }

    public void selectRange(ToDoProgressDisplayFragment.ProgressRange range) {
        segmentedControl.setSelection(range.getValue());
    }
}
