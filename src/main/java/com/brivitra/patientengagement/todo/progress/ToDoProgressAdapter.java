/*
 * Feeds a RecyclerView with seven progress rows: an overall header, then one cell per task type.
 * The rows come from a ProgressResponse through loadProgress, or from default TaskTypeProgress
 * objects through showEmptyProgress, in the same order either way. Each row's doc type picks its
 * view type. Binding gives each cell a watermark and a due-today count from the
 * ProgressCountProvider. The header holder is captured when it binds, so later loading-state and
 * range changes can be pushed to it.
 */
package com.brivitra.patientengagement.todo.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.brivitra.patientengagement.todo.models.service.ProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;

import java.util.ArrayList;
import java.util.List;

public class ToDoProgressAdapter extends RecyclerView.Adapter<ProgressViewHolder> {

    /**
     * Set whenever a header row binds and never cleared, so it points at the most recently bound
     * header.
     */
    private ProgressHeaderViewHolder headerHolder;

    public enum ToDoProgressViewType {
        UNKNOWN(0),
        HEADER(1),
        TO_DO_PROGRESS_CELL(2);

        private final int value;
        ToDoProgressViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A value with no matching constant maps to UNKNOWN.
         */
        public static ToDoProgressViewType fromInt(int value) {

            for (ToDoProgressViewType viewType : ToDoProgressViewType.values()) {
                if (viewType.getValue() == value) {
                    return viewType;
                }
            }
            return ToDoProgressViewType.UNKNOWN;
        }
    }

    private List<TaskTypeProgress> progressItems = new ArrayList<>();
    /**
     * Must be set before any cell binds, because every cell bind calls it. It is also given to a
     * new header as its segment listener when it implements that interface.
     */
    private ProgressCountProvider countProvider;

    /**
     * Seeding default rows means the header position exists before any data arrives.
     */
    public ToDoProgressAdapter() {
        showEmptyProgress();
    }

    @Override
    public int getItemCount() {
        return progressItems.size();
    }

    public boolean isHeaderBound() {
        return headerHolder != null;
    }

    @Override
    public int getItemViewType(int position) {
        // OVERALL becomes the header and the six listed types become cells; any other doc type
        // falls through to UNKNOWN.
        switch (progressItems.get(position).getDocType()) {
            case OVERALL:
                return ToDoProgressViewType.HEADER.getValue();
            case GENERIC:
            case MAR:
            case EDUCATION:
            case FLOWSHEET:
            case QUESTIONNAIRE:
            case APPOINTMENT:
                return ToDoProgressViewType.TO_DO_PROGRESS_CELL.getValue();
        }
        return  ToDoProgressViewType.UNKNOWN.getValue();
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder progressViewHolder, int position) {
        final TaskTypeProgress progressTask = progressItems.get(position);

        // Pass the progress task to the base view holder type for all view types to use.
        progressViewHolder.setTaskTypeProgress(progressTask);

        // A cell gets a watermark for its doc type and the provider's count. The header gets its
        // data from the base setTaskTypeProgress call above and only needs to be remembered.
        if (progressViewHolder instanceof ProgressCellViewHolder) {
            ((ProgressCellViewHolder)progressViewHolder).bindProgress(progressTask);
            ProgressCellViewHolder progressCell = (ProgressCellViewHolder)progressViewHolder;
            progressCell.setWatermarkImage(TaskInstance.getWatermarkImage(progressTask.getDocType()));
            progressCell.setTasksDueToday(countProvider.countTasks(progressTask.getDocType()));
        } else if (progressViewHolder instanceof ProgressHeaderViewHolder) {
            // Capturing the holder here is what makes isHeaderBound true and lets setHeaderLoading
            // and setHeaderRange reach the header.
            this.headerHolder = (ProgressHeaderViewHolder)progressViewHolder;
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ToDoProgressViewType type = ToDoProgressViewType.fromInt(viewType);

        ProgressViewHolder vh = null;
        switch (type) {
            case HEADER:
                View headerLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_header_view, parent, false);
                ProgressHeaderViewHolder header = new ProgressHeaderViewHolder(headerLayout, parent.getContext(), parent);
                // The header gets the count provider as its segment listener only if the provider
                // was set before the header was created; otherwise range taps reach no handler.
                if (this.countProvider instanceof SegmentedControl.SegmentSelectionListener) {
                    header.setSegmentHandler((SegmentedControl.SegmentSelectionListener)this.countProvider);
                }
                vh = header;
                break;
            case TO_DO_PROGRESS_CELL:
                View progressCellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_progress_cell_view, parent, false);
                vh = new ProgressCellViewHolder(progressCellLayout);
                break;
        }
        return vh;
    }

    public void loadProgress(ProgressResponse progressSummary) {
        // A null response or list leaves the current rows as they are, but notifyDataSetChanged
        // still runs and rebinds them.
        if (progressSummary != null && progressSummary.getProgressList() != null) {
            progressItems.clear();

            // This order must match showEmptyProgress so each position means the same type either
            // way. Types absent from the response get default progress from getProgressForType.
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.OVERALL));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.GENERIC));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.EDUCATION));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.MAR));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.QUESTIONNAIRE));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.FLOWSHEET));
            progressItems.add(progressSummary.getProgressForType(Task.TaskDocType.APPOINTMENT));
        }
        notifyDataSetChanged();
    }

    public void showEmptyProgress() {
        progressItems.clear();
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.OVERALL));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.GENERIC));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.EDUCATION));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.MAR));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.QUESTIONNAIRE));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.FLOWSHEET));
        progressItems.add(new TaskTypeProgress(Task.TaskDocType.APPOINTMENT));

        notifyDataSetChanged();
    }

    /**
     * Does nothing until a header has bound.
     */
    public void setHeaderLoading(boolean loading){
        if (headerHolder != null){
            headerHolder.setLoading(loading);
        }
    }

    public void setCountProvider(ProgressCountProvider countProvider) {
        this.countProvider = countProvider;
    }

    /**
     * Called once per cell bind with that cell's doc type; the result is shown as the number of
     * tasks due today.
     */
    public interface ProgressCountProvider {
        int countTasks(Task.TaskDocType taskType);
    }


    /**
     * Needs a bound header, which is why onResume checks isHeaderBound before calling it.
     */
    public void setHeaderRange(ToDoProgressDisplayFragment.ProgressRange range) {
        headerHolder.selectRange(range);
    }
}
