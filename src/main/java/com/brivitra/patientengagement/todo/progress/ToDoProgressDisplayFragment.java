/*
 * Shows task progress for a chosen time range inside a parent fragment that supplies the data.
 * onAttach checks that the parent implements ProgressDataSource. The fragment asks the parent for
 * a ProgressResponse per ProgressRange and for per-type task counts, and it serves as the
 * adapter's count provider. A header segment switch calls onSegmentSelected. onRangeLoaded and
 * onRangeLoadFailed report load results, but they redraw only when the reported range is the one
 * on screen. onResume asks the source to refresh every time the fragment resumes.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.service.ProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

public class ToDoProgressDisplayFragment extends Fragment implements
        SegmentedControl.SegmentSelectionListener, ToDoProgressAdapter.ProgressCountProvider {

    /**
     * The patient context goes into the arguments bundle, which Android keeps across fragment
     * re-creation. The range is set on the field only, so a re-created fragment gets LAST_WEEK
     * from onCreateView.
     */
    public static ToDoProgressDisplayFragment newInstance(PatientContext patientContext) {
        ToDoProgressDisplayFragment fragment = new ToDoProgressDisplayFragment();
        fragment.range = ProgressRange.LAST_WEEK; // Make this the default value.

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    private ToDoProgressAdapter progressAdapter;
    private ToDoProgressDisplayFragment.ProgressDataSource dataSource;
    private ProgressRange range;
    private GifView headerAnimation;
    /**
     * Off by default, so load toasts appear only after setShowMessages(true). onSegmentSelected's
     * error toast ignores this flag.
     */
    private boolean showMessages = false;

    /**
     * Each value matches a segment index, which is how onSegmentSelected turns a tapped segment
     * into a range.
     */
    public enum ProgressRange {
        UNKNOWN(-1),
        LAST_WEEK(0),
        LAST_MONTH(1),
        LAST_THREE_MONTHS(2);

        private final int value;

        ProgressRange(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Each span is one less than the period's day count, and UNKNOWN gives 0. For example,
         * fromNumDays(29) yields LAST_MONTH, while fromNumDays(30) yields UNKNOWN.
         */
        public int getDaysForProgressRange() {
            switch (this) {
                case LAST_WEEK:
                    return 6;
                case LAST_MONTH:
                    return 29;
                case LAST_THREE_MONTHS:
                    return 89;
            }
            return 0;
        }

        /**
         * An index with no match, such as 3, falls back to LAST_WEEK rather than UNKNOWN; -1
         * returns UNKNOWN because that is its value.
         */
        public static ProgressRange fromInt(int value) {
            for (ProgressRange rangeType : ProgressRange.values()) {
                if (rangeType.getValue() == value) {
                    return rangeType;
                }
            }
            return LAST_WEEK;
        }

        /**
         * A miss yields UNKNOWN, and 0 days also returns UNKNOWN because UNKNOWN is checked first
         * and its span is 0.
         */
        public static ProgressRange fromNumDays(int days) {
            for (ProgressRange rangeType : ProgressRange.values()) {
                if (rangeType.getDaysForProgressRange() == days) {
                    return rangeType;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public int countTasks(Task.TaskDocType taskType) {
        // Generic tasks are counted together with links.
        if (taskType == Task.TaskDocType.GENERIC) {
            // For example, 3 generic tasks and 2 link tasks show as 5 on the generic cell.
            return (dataSource.getTaskCount(Task.TaskDocType.GENERIC)
                    + dataSource.getTaskCount(Task.TaskDocType.LINK));
        }

        return dataSource.getTaskCount(taskType);
    }

    public void onRangeLoadFailed(boolean loading, ProgressRange range) {
        // A failure for a range that is not on screen changes no rows; only the header call below
        // can still run.
        if (range == this.range) {
            progressAdapter.showEmptyProgress();
            if (showMessages) {
                ToastUtil.makeText(getContext(), getString(R.string.wp_todo_progress_error_loading_task_data), 3).show();
            }
        }

        // Runs for any range, so a report about a background range can still put the header into
        // its loading state.
        if (loading) progressAdapter.setHeaderLoading(true);
    }

    public void onRangeLoaded(boolean loading, ProgressRange range) {

        if (this.range == range) {
            // If the currently displayed range is now resolved, refresh the Progress Fragment.
            ProgressResponse progress = dataSource.getProgress(range);
            // Unlike onSegmentSelected, there is no null check on the response here. The source
            // must therefore return a non-null response for any range it reports as loaded.
            if (progress.getProgressList().isEmpty()) {
                progressAdapter.showEmptyProgress();
                if (showMessages) {
                    ToastUtil.makeText(getContext(), getString(R.string.wp_todo_progress_no_task_data_found), 3).show();
                }
            } else {
                progressAdapter.loadProgress(progress);
            }
        }

        // Same header handling as onRangeLoadFailed, whichever range loaded.
        if (loading) progressAdapter.setHeaderLoading(true);
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    @Override
    public void onSegmentSelected(int segmentIndex) {
        // We will get a new range whenever the segmented control switches.
        range = ProgressRange.fromInt(segmentIndex);

        // Falls back to default rows when the source has nothing for the new range, so rows from
        // the previous range are not left showing.
        ProgressResponse currentProgress = dataSource.getProgress(range);
        if (currentProgress != null && currentProgress.getProgressList() != null) {
            progressAdapter.loadProgress(currentProgress);
        } else {
            progressAdapter.showEmptyProgress();
        }

        // Shown whatever showMessages says, so any non-null message from the source appears on
        // each segment switch.
        String message = dataSource.getErrorMessage(range);

        if (message != null) {
            ToastUtil.makeText(getContext(), message, 3).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the parent fragment is checked, not the host activity, so this fragment must be
        // added as a child of a ProgressDataSource fragment.
        Fragment dataSource = getParentFragment();
        if (!(dataSource instanceof ToDoProgressDisplayFragment.ProgressDataSource)) {
            throw new IllegalArgumentException(dataSource.toString() + " must implement "+ToDoProgressDisplayFragment.ProgressDataSource.class.getName());
        }
        this.dataSource = (ToDoProgressDisplayFragment.ProgressDataSource)dataSource;

        System.runFinalization();
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every new view gets a new adapter below, so rows and any captured header from an earlier
        // view are dropped.
        View v = inflater.inflate(R.layout.wp_todo_progress_fragment, container, false);
        v.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getCurrentTheme()));

        progressAdapter = new ToDoProgressAdapter();
        if (range == null) {
            // Initialize to last week only if range wasn't provided already
            range = ProgressRange.LAST_WEEK;
        }

        // Empty rows are shown until the source has a response for the current range.
        if (dataSource != null && dataSource.getProgress(range) != null) {
            progressAdapter.loadProgress(dataSource.getProgress(range));
        } else {
            progressAdapter.showEmptyProgress();
        }

        // Set before the RecyclerView gets the adapter in onViewCreated, so the provider is in
        // place before any header or cell binds.
        progressAdapter.setCountProvider(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the GIF animation started in onViewCreated.
        if (headerAnimation != null) {
            headerAnimation.release();
        }

        System.runFinalization();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (progressAdapter != null && progressAdapter.isHeaderBound()) {
            // If the header has not been bound, it isn't ready to be updated.
            progressAdapter.setHeaderRange(range);
        }

        // Ensure that we reload the task data.
        dataSource.refreshData();

        // The source is asked whether data is ready right after refreshData. In the ready branch,
        // loadProgress ignores a null response, keeping the current rows but still rebinding them.
        if (!dataSource.isDataReady()) {
            if (progressAdapter != null) progressAdapter.setHeaderLoading(false);
        } else {
            progressAdapter.loadProgress(dataSource.getProgress(range));
            progressAdapter.setHeaderLoading(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up header animations.
        headerAnimation = (GifView) view.findViewById(R.id.headerProgressBaseAnimation);
        // Preloads the same theme animation that the next line starts playing.
        headerAnimation.preloadGifs(new int[]{ToDoThemeUtil.getHeaderAnimation(ToDoThemeUtil.getCurrentTheme())});
        headerAnimation.playGif(ToDoThemeUtil.getHeaderAnimation(ToDoThemeUtil.getCurrentTheme()), -1);

        ImageView footerAnimation = (ImageView) view.findViewById(R.id.footerProgressImage);
        // A footer image id of 0 means the theme has none, and the ImageView keeps whatever its
        // layout sets.
        if (ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getCurrentTheme()) != 0)
            footerAnimation.setImageDrawable(getContext().getDrawable(ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getCurrentTheme())));

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.wp_todo_progress_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Keep more progress cells in the recycled view pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(ToDoProgressAdapter.ToDoProgressViewType.TO_DO_PROGRESS_CELL.getValue(), 10);

        // Attaching the adapter last means binding, and with it header capture and count-provider
        // calls, starts only after the layout manager and pool are set up.
        recyclerView.setAdapter(progressAdapter);
    }

    /**
     * Implemented by the parent fragment. getProgress may return null for a range with no data,
     * which onSegmentSelected and onCreateView handle. A null from getErrorMessage means no toast
     * is shown.
     */
    public interface ProgressDataSource {
        ProgressResponse getProgress(ProgressRange range);
        int getTaskCount(Task.TaskDocType taskType);
        void refreshData();
        boolean isDataReady();
        String getErrorMessage(ProgressRange range);
    }

}
