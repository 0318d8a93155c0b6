package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ToDoTaskFragment extends Fragment
        implements ToDoRecycleAdapter.ToDoProgressListener, ToDoRecycleAdapter.ToDoLinkListener {

    /**
     * Tag values placed on recyclerContainer: LOG_TASK arms the global layout listener to log
     * visible tasks once, and EMPTY disarms it.
     */
    public enum ViewTag {
        EMPTY(0),
        LOG_TASK(1);

        private final int value;

        ViewTag(int tagValue) {
            this.value = tagValue;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Weak reference to the attached activity; showError checks that it is still present before
     * using it.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * The three adapters are created in onAttach and cleared in onDetach; the overdue and future
     * adapters are handed to the overlay fragments when those are presented.
     */
    private ToDoRecycleAdapter mainAdapter;
    private ToDoRecycleAdapter overdueAdapter;
    private ToDoRecycleAdapter futureAdapter;

    /**
     * Assigned when an overlay is presented and not cleared afterwards, so applyTaskModel checks
     * isAdded to know whether the overlay is still on screen.
     */
    private ToDoOverdueTaskFragment overdueFragment;
    private ToDoFutureTaskFragment futureFragment;
    private ToDoHostFragment hostFragment;

    /**
     * dataReady is true once a model has been applied and is reset by hideContent and
     * onViewCreated; viewReady is true only between onViewCreated and onDestroyView.
     */
    private boolean dataReady = false;
    private boolean viewReady = false;
    /**
     * Future task count cached from the last model applied, returned as is by getFutureCount.
     */
    private int futureCount;

    private GifView headerBaseGif;
    private GifView headerFeatureGif;
    private GifView footerFeatureGif;
    private ImageView footerImage;
    private ConstraintLayout emptyView;
    private GrowableRecyclerView recyclerView;

    private View recyclerContainer;
    private View futureContainer;
    private View overdueContainer;
    private View loadingView;
    private View errorView;

    private Button reloadButton;

    /**
     * Does nothing until a model has been applied, since refreshVisibility needs populated
     * adapters and bound views.
     */
    private void updateIfDataReady() {
        if (dataReady) {
            refreshVisibility();
        }
    }

    /**
     * Returns null when there are no arguments or the key written by newInstance is absent.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDoFragment_PatientContext")) {
            return getArguments().getParcelable("ToDoFragment_PatientContext");
        }
        return null;
    }

    public static ToDoTaskFragment newInstance(PatientContext patientContext) {
        ToDoTaskFragment fragment = new ToDoTaskFragment();
        Bundle args = new Bundle();

        args.putParcelable("ToDoFragment_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An empty list of visible instances sends nothing to the host.
     */
    private void logTaskViews(RecyclerView currentRecycler) {

        List<TaskInstance> currentItemViews = ToDoUtils.getVisibleTaskInstances(currentRecycler);
        if (currentItemViews.size() > 0) {
            hostFragment.updateTaskInstances(currentItemViews);
        }
    }

    private void logVisibleTasks() {
        logTaskViews(recyclerView);
    }

    /**
     * Requires the views from onViewCreated, because it touches them without null checks.
     */
    private void refreshVisibility() {

        if (hostFragment.getFragmentManager() != null) {
            List<Fragment> fragments = hostFragment.getFragmentManager().getFragments();
            // The title is set only when the host fragment is last in its manager's list; with
            // [host, overdue overlay] the host sits at index 0 against a last index of 1, so the
            // title is left alone.
            boolean isBaseFragment = fragments.indexOf(hostFragment) == fragments.size() - 1 ? true : false;
            if (isBaseFragment) {
                // Set the title
                getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
            }
        }


        // Hide everything
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        reloadButton.setEnabled(false);
        // The overdue and future containers and the error view stay hidden after this reset; only
        // the empty view or the list is shown again below.
        recyclerContainer.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // An empty main adapter shows the empty view; otherwise all three adapters are notified,
        // so open overlays redraw as well.
        if (mainAdapter.isEmpty()) {
            // Our mainAdapter has no data, show the empty view.
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Our mainAdapter has data, show the list.
            mainAdapter.notifyDataSetChanged();
            overdueAdapter.notifyDataSetChanged();
            futureAdapter.notifyDataSetChanged();

            recyclerContainer.setVisibility(View.VISIBLE);
        }

        // Redraw the options menu
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        // Log task views for analytics if necessary
        onDataChanged();

        hostFragment.updateChangesVisibility();
    }

    private void showReloadButton() {
        // Show the reload button
        reloadButton.setVisibility(View.VISIBLE);
        reloadButton.setEnabled(true);
        // Colours come from the current theme: primary colour for the background and background
        // colour for the text.
        reloadButton.setBackgroundColor(ToDoThemeUtil.getPrimaryColor(getContext(), ToDoThemeUtil.getCurrentTheme()));
        reloadButton.setTextColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getCurrentTheme()));
    }

    //region Public API

    public void applyTaskModel(MedsBucketDisplayOptions medsBucketDisplayOptions) {
        // A null model or an unready view is ignored, and dataReady is left unchanged.
        if (medsBucketDisplayOptions == null || !viewReady) {
            return;
        }

        // Hide the progress wheel/loading view
        dataReady = true;
        futureCount = medsBucketDisplayOptions.getFutureCount();
        // Set the data for all of our lists.
        mainAdapter.setTaskList(medsBucketDisplayOptions);
        overdueAdapter.setTaskList(medsBucketDisplayOptions);
        futureAdapter.setTaskList(medsBucketDisplayOptions);

        // When the future overlay is still on screen it is popped once the model has no future
        // tasks, and otherwise told to readjust; the overdue overlay below follows the same
        // pattern.
        if (futureFragment != null && futureFragment.isAdded()) {
            // If the future fragment is visible,
            if (medsBucketDisplayOptions.getFutureCount() == 0) {
                // and if there are no future tasks anymore,
                // then go back to the main task list
                getParentFragment().getFragmentManager().popBackStack();
            } else {
                // if there are still future tasks on screen,
                // readjust the list if necessary
                futureFragment.onReady();
            }
        }
        if (overdueFragment != null && overdueFragment.isAdded()) {
            // If the overdue task fragment is visible,
            // and if there are no overdue tasks anymore,
            // then go back
            if (medsBucketDisplayOptions.getOverdueCount() == 0) {
                // Pops the parent fragment's back stack, which removes the overlay added in
                // moveTodayToOverdue.
                getParentFragment().getFragmentManager().popBackStack();
            } else {
                overdueFragment.requestUpdate();
            }
        }

        // Determine whether there are more tasks to load
        if (medsBucketDisplayOptions.hasMoreTasks()) {
            mainAdapter.showLoadingMore();
        } else {
            mainAdapter.hideLoadingMore();
            hostFragment.setMoreMenuEnabled(true);
        }

        // Runs after the overlays have been handled, so the main list reflects the same model.
        refreshVisibility();
    }

    public void openTask(String taskId, String taskInstant) {
        mainAdapter.openTask(taskId, taskInstant);
    }

    @Override
    public void moveTodayToOverdue() {
        // Present the overdue tasks
        hostFragment.setContentAccessible(false);
        // Each call builds a new overlay fragment and replaces the stored reference.
        overdueFragment = ToDoOverdueTaskFragment.newInstance(getPatientContext());
        // Give the overdue fragment its adapter
        overdueFragment.setPendingAdapter(overdueAdapter);

        // Add the overdue fragment to the frame of the topmost tab, so it takes over the entire screen
        getParentFragment().getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, overdueFragment, "ToDo.tasks.ToDoFutureTaskFragment")
                .addToBackStack(null)
                .commit();


    }

    @Override
    public void moveTodayToFuture() {
        // Present the future tasks
        hostFragment.setContentAccessible(false);
        futureFragment = ToDoFutureTaskFragment.newInstance(getPatientContext());
        // The future overlay receives the same adapter instance this fragment feeds in
        // applyTaskModel.
        futureFragment.setAdapter(futureAdapter);

        // Add the future fragment to the parent FrameLayout of the parent fragment
        getParentFragment().getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, futureFragment, "ToDo.tasks.ToDoFutureTaskFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * This returns the future task count of the last model and getOverdueCount reads the overdue
     * adapter; callers get these values as they stand.
     */
    @Override
    public int getFutureCount() {
        return futureCount;
    }

    @Override
    public int getOverdueCount() {
        return overdueAdapter.getVisibleCount();
    }


    /**
     * Returns 0 before onAttach or after onDetach, when the adapter is null.
     */
    public int getMainTaskCount() {
        if (mainAdapter == null) {
            return 0;
        }
        return mainAdapter.getTotalCount();
    }

    /**
     * Returns false when the adapter is null, and otherwise whatever the main adapter reports as
     * loaded.
     */
    public boolean hasTasks() {
        if (mainAdapter == null) {
            return false;
        }
        return mainAdapter.isDataLoaded();
    }

    /**
     * Requires both attached adapters and bound views, because refreshVisibility runs straight
     * after the flag change.
     */
    public void setAdapterFlag(boolean showCompleted) {
        mainAdapter.setShowCompleted(showCompleted);
        overdueAdapter.setShowCompleted(showCompleted);
        futureAdapter.setShowCompleted(showCompleted);
        refreshVisibility();
    }

    @Override
    public void setCompletedVisible(boolean visible) {
        hostFragment.setContentAccessible(visible);
    }

    /**
     * Every view access is null-checked, so this can run before the view exists; clearing
     * dataReady first makes the final updateIfDataReady call a no-op.
     */
    public void hideContent() {

        dataReady = false;
        // Show the loading screen
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Hide the list
        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }
        if (futureFragment != null) {
            futureFragment.showLoading();
        }
        if (overdueFragment != null) {
            overdueFragment.showLoading();
        }

        updateIfDataReady();
    }

    /**
     * Unlike hideContent, this needs the views and adapter to exist. An empty adapter hides the
     * empty view; a non-empty one hides the list.
     */
    public void showLoading() {
        // Show the loading screen
        loadingView.setVisibility(View.VISIBLE);

        // hide the main content
        // Hide the Empty View
        if (mainAdapter.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else {

            recyclerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The activity is told of the error with a null argument, then the error view and reload
     * button are shown and the loading, empty and list views hidden; the null checks let it run
     * without a view.
     */
    public void showError() {

        if (hostRef != null && hostRef.get() != null) {
            hostRef.get().handleServiceError(null);
        }
        // Show the error
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        // Show the reload button
        if (reloadButton != null) {
            showReloadButton();
        }
        // Hide the loading content
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Hide the Empty View
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        // hide the main content
        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Ignored before onViewCreated or after onDestroyView; when hidden, the feature animations are
     * only set to GONE, not released.
     */
    public void setAnimationsVisible(boolean visible) {
        if (!viewReady) {
            return;
        }
        if (visible) {
            footerFeatureGif.setVisibility(View.VISIBLE);
            footerFeatureGif.playGif(ToDoThemeUtil.getFooterFeatureAnimation(ToDoThemeUtil.getCurrentTheme()), -1);
            headerFeatureGif.setVisibility(View.VISIBLE);
            headerFeatureGif.playGif(ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getCurrentTheme()), -1);
        } else {
            footerFeatureGif.setVisibility(View.GONE);
            headerFeatureGif.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Java/Android Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hold a constant reference to our parent activity
        if (!(context instanceof IComponentHost)) {
            // Attaching to an activity that is not an IComponentHost fails immediately.
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
        hostRef = new WeakReference<>((IComponentHost) context);

        // Create mainAdapter
        mainAdapter = new ToDoRecycleAdapter(hostRef.get(), this, getPatientContext(), false, false, false, false, true);
        mainAdapter.setProgressListener(this);
        mainAdapter.setLinkCallback(this);

        // Create overdue mainAdapter
        overdueAdapter = new ToDoRecycleAdapter(hostRef.get(), this, getPatientContext(), true, true, false, true, false);
        overdueAdapter.setProgressListener(this);
        overdueAdapter.setLinkCallback(this);
        // Create future mainAdapter
        futureAdapter = new ToDoRecycleAdapter(hostRef.get(), this, getPatientContext(), true, false, true, true, false);
        futureAdapter.setProgressListener(this);
        futureAdapter.setLinkCallback(this);

        Fragment parent = getParentFragment();
        if (parent instanceof ToDoHostFragment) {
            hostFragment = (ToDoHostFragment) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() +" must implement "+ToDoHostFragment.class.getName());
        }

        System.runFinalization();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms visible-task logging for the next layout after a configuration change; assumes
        // the view has been created.
        recyclerContainer.setTag(ViewTag.LOG_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the error view and reload button are bound here; every other view is bound in
        // onViewCreated.
        View viewCreated = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = viewCreated.findViewById(R.id.wp_error_view);
        reloadButton = (Button) viewCreated.findViewById(R.id.wp_todo_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClicked(v);
            }
        });
        // Set the background color
        viewCreated.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(getContext(), ToDoThemeUtil.getCurrentTheme()));
        return viewCreated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first, so applyTaskModel and setAnimationsVisible ignore calls that arrive after
        // the views are gone.
        viewReady = false;
        if (headerBaseGif != null) {
            headerBaseGif.release();
        }
        if (headerFeatureGif != null) {
            headerFeatureGif.release();
        }
        if (footerFeatureGif != null) {
            footerFeatureGif.release();
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getMainTaskCount and hasTasks fall back to defaults, while the other methods
        // that use the adapters expect them to exist.
        mainAdapter = null;
        overdueAdapter = null;
        futureAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        //we need to show the options menu in here
        setHasOptionsMenu(true);

        // Set the title
        getActivity().setTitle(ToDoUtils.getToDoTitle(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();

        // Background animation
        headerBaseGif = (GifView) view.findViewById(R.id.headerBaseAnimation);
        // The base header animation starts playing at once, while the feature animations are only
        // preloaded until setAnimationsVisible(true).
        headerBaseGif.preloadGifs(new int[]{ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getCurrentTheme())});
        headerBaseGif.playGif(ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getCurrentTheme()), -1);

        // Top animation
        headerFeatureGif = (GifView) view.findViewById(R.id.headerFeatureAnimation);
        headerFeatureGif.preloadGifs(new int[]{ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getCurrentTheme())});

        // Bottom animation
        footerFeatureGif = (GifView) view.findViewById(R.id.footerFeatureAnimation);
        footerFeatureGif.preloadGifs(new int[]{ToDoThemeUtil.getFooterFeatureAnimation(ToDoThemeUtil.getCurrentTheme())});
        footerFeatureGif.alignToBottom = true;

        footerImage = (ImageView) view.findViewById(R.id.footerImage);
        // A footer image is set only when the theme returns a non-zero drawable resource id.
        if (context != null && ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getCurrentTheme()) != 0) {
            footerImage.setImageDrawable(context.getDrawable(ToDoThemeUtil.getFooterImage(ToDoThemeUtil.getCurrentTheme())));
        }

        // Get the references to all the views
        emptyView = (ConstraintLayout) view.findViewById(R.id.wp_todo_empty_view);
        TextView allSetTextView = (TextView) view.findViewById(R.id.wp_todo_empty_all_set_text_view);
        TextView createOwnTasksView = (TextView) view.findViewById(R.id.wp_todo_empty_create_task_text_view);
        TextView noTasksTextView = (TextView) view.findViewById(R.id.wp_todo_empty_no_tasks_text_view);
        ImageView createWandImage = (ImageView) view.findViewById(R.id.wp_todo_empty_wand_icon);

        int emptyTextColor = ToDoThemeUtil.getPrimaryColor(getContext(), ToDoThemeUtil.getCurrentTheme());
        allSetTextView.setTextColor(emptyTextColor);
        noTasksTextView.setTextColor(emptyTextColor);

        // The create-your-own-task hint and wand icon appear only when the patient context allows
        // patient-created tasks; otherwise both are hidden.
        if (ToDoUtils.canManagePatientCreatedTasks(getPatientContext())) {
            createOwnTasksView.setTextColor(emptyTextColor);
            if (context != null) {
                Drawable wandIcon = context.getDrawable(R.drawable.wp_icon_starwand);
                if (wandIcon != null) {
                    createWandImage.setImageDrawable(ToDoUtils.DrawableTint.tintDrawable(wandIcon, emptyTextColor));
                }
            }
        } else {
            createOwnTasksView.setVisibility(View.GONE);
            createWandImage.setVisibility(View.GONE);
        }

        // Save a reference to all the views we care about
        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        recyclerContainer = view.findViewById(R.id.wp_todo_recycler_container);
        // Raises the list container above its siblings in the layout.
        recyclerContainer.bringToFront();
        futureContainer = view.findViewById(R.id.wp_future_container);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);

        recyclerView = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_recycler_view);

        // Set up the layout manager and adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(mainAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Logging waits until scrolling settles to idle, so only tasks left on screen are
                // reported.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                logVisibleTasks();
            }
        });

        recyclerContainer.setTag(ViewTag.LOG_TASK);
        // The listener stays registered, but the tag limits logging to one pass per arming, and
        // only while the list is visible; it then sets EMPTY.
        recyclerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerContainer.getTag() == ViewTag.LOG_TASK) {

                    if (recyclerContainer.getVisibility() == View.VISIBLE) {
                        logVisibleTasks();
                    }

                    // mark recyclerContainer to be ignored from now on
                    recyclerContainer.setTag(ViewTag.EMPTY);
                }

            }
        });

        // Now that the views are set up, wait for the task model
        dataReady = false;
        viewReady = true;

        updateIfDataReady();

        // Ask the host for the task data
        hostFragment.getTaskData();

    }
    //endregion

    //region Event Handling

    @Override
    public void onDataChanged() {
        // Called from refreshVisibility and as the adapter listener; it refreshes the current item
        // and re-arms logging for the next layout.
        if (mainAdapter != null) {
            mainAdapter.refreshCurrentItem();
        }
        recyclerContainer.setTag(ViewTag.LOG_TASK);
    }

    /**
     * Only a true value opens the overdue overlay; false does nothing.
     */
    public void onOverdueTasksRequested(Boolean expanded) {
        // If expanded, present the list of overdue tasks.
        if (expanded) {
            moveTodayToOverdue();
        }
    }

    public void onReloadClicked(View view) {
        // The button is disabled before the host is asked to reload tasks, refresh data and
        // refresh task data, in that order; it becomes active again only when showReloadButton
        // runs.
        if (view.getId() == R.id.wp_todo_reload_button) {
            reloadButton.setEnabled(false);
            hostFragment.reloadTasks();
            hostFragment.refreshData();
            hostFragment.refreshTaskData();
        }

    }

    //endregion
}
