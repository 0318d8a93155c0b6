/*
 * Drives the to-do bottom sheet. It builds one item per requested action in sorted order, binds
 * the sheet, scrim and list, and ties the sheet's open state to a tagged marker entry on the
 * fragment back stack so that back closes it. show expands the sheet and pushes an empty
 * transaction carrying the tag. When the sheet collapses or hides, the marker is popped if it is
 * still on top, and the DismissListener is told. onBackStackChanged remembers when the marker
 * reached the top, so the next back stack change collapses the sheet. bindViews must run before
 * show, hide or the state checks; register adds the back stack listener, and unregister removes it
 * and collapses the sheet.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToDoBottomSheetManager implements FragmentManager.OnBackStackChangedListener {

    public interface ToDoBottomSheetCallback {
        void openQuestionnaire(QuestionnaireSeries.PersistentQuestionnaireSeriesType type);

        void openCreateTask();

        void openManageCreatedTasks();

        void openManageReminders();

        void setShowFinishedTasks(boolean checked);

        boolean isShowFinishedTasks();
    }

    public interface DismissListener {
        void onDismiss();
    }

    // Constants
    private static final String TODO_BOTTOM_SHEET_FRAGMENT_TAG = "Todo.more.ToDoBottomSheet";

    // Views
    private BottomSheetBehavior<LinearLayout> bottomSheet;
    private View scrimView;
    private RecyclerView recyclerView;
    private ToDoBottomSheetAdapter adapter;

    // Member variables
    private List<ToDoBottomSheetItem> items;
    /**
     * Receives each action the user picks. It is also asked for the starting show-finished-tasks
     * state when that item is built.
     */
    private ToDoBottomSheetCallback callback;
    private Context context;
    private FragmentManager fragmentManager;
    private AccessibilityManager accessibilityManager;
    /**
     * Optional; while it is null, dismissal notifies no one.
     */
    private DismissListener listener;

    // Ensures the sheet only gets removed from the back stack if it was once on top.
    private boolean wasShownInBackStack = false;

    /**
     * context and callback are assigned before any item is built because createItem reads both.
     * Items are built in the given order and then sorted by Identifier value. Duplicate ids are
     * not filtered here, unlike in addItem.
     */
    public ToDoBottomSheetManager(List<ToDoBottomSheetItem.Identifier> itemIds, Context context, FragmentManager fragmentManager,
                                  ToDoBottomSheetCallback callback) {
        this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.callback = callback;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.items = new ArrayList<>();
        for (ToDoBottomSheetItem.Identifier itemId : itemIds) {
            this.items.add(createItem(itemId));
        }
        Collections.sort(this.items);
        this.adapter = new ToDoBottomSheetAdapter(this.items);
    }

    public void bindViews(View root) {
        // The sheet view must be a LinearLayout for this cast. The scrim starts fully transparent,
        // and onSlide then fades it with the sheet.
        this.bottomSheet = BottomSheetBehavior.from((LinearLayout) root.findViewById(R.id.wp_todo_bottom_sheet));
        this.bottomSheet.addBottomSheetCallback(new SheetStateCallback());
        this.scrimView = root.findViewById(R.id.wp_todo_bottom_sheet_scrim);
        this.scrimView.setAlpha(0);
        this.scrimView.setOnClickListener(v -> onScrimClicked(v));

        this.recyclerView = root.findViewById(R.id.wp_todo_bottom_sheet_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    /**
     * Collapsed counts as hidden, so show works from either state.
     */
    public boolean isHidden() {
        return this.bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN
                || this.bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    public boolean isExpanded() {
        return this.bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Does nothing when the sheet is already expanded or in any state other than hidden or
     * collapsed, such as dragging. The pushed transaction has no fragment operations; it only
     * gives back a step to pop.
     */
    public void show() {
        if (isHidden()) {
            this.scrimView.setVisibility(View.VISIBLE);
            this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (this.fragmentManager != null) {
                this.fragmentManager.beginTransaction().addToBackStack(TODO_BOTTOM_SHEET_FRAGMENT_TAG).commit();
            }
        }
    }

    /**
     * Only an expanded sheet is collapsed. The state change that follows then hides the scrim and
     * pops the marker through SheetStateCallback.
     */
    public void hide() {
        if (isExpanded()) {
            this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    // FragmentManager.OnBackStackChangedListener implementation
    @Override
    public void onBackStackChanged() {
        // The first change after show finds the marker on top and sets the flag. The next change,
        // whether back pops the marker or another entry is pushed above it, collapses the sheet
        // and clears the flag. If the first change leaves some other entry on top, the flag stays
        // false.
        if (wasShownInBackStack) {
            hide();
            wasShownInBackStack = false;
        } else {
            wasShownInBackStack = isSheetOnTop();
        }
    }

    private class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Collapsed and hidden both count as dismissed, matching isHidden.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                scrimView.setVisibility(View.GONE);
                // Pop the sheet from the back stack if it is still on top.
                popSheetFromBackStack();
                // If the DismissListener listener has been set, then call its onDismiss() method.
                if(listener != null) {
                    listener.onDismiss();
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The offset goes from 0 when collapsed to 1 when expanded, so the scrim darkens as
            // the sheet rises.
            scrimView.setAlpha(slideOffset);
        }
    }

    /**
     * FragmentManager throws if the back stack is popped after state is saved, so the pop is
     * skipped then. The top check keeps it from popping an entry that is not this sheet's marker.
     */
    private void popSheetFromBackStack() {
        if (fragmentManager != null
                && !fragmentManager.isStateSaved()
                && isSheetOnTop()) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * True only when the newest back stack entry has this sheet's tag. An empty stack, a null name
     * or a missing FragmentManager gives false.
     */
    private boolean isSheetOnTop() {
        boolean answer = false;
        if (fragmentManager != null) {
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0) {
                String topTag = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                if (topTag != null && topTag.equals(TODO_BOTTOM_SHEET_FRAGMENT_TAG)) {
                    answer = true;
                }
            }
        }
        return answer;
    }

    private boolean containsItem(ToDoBottomSheetItem.Identifier itemId) {
        for (ToDoBottomSheetItem item : items) {
            if (item.getIdentifier() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the item with that identifier, or null when none was added.
     */
    private ToDoBottomSheetItem findItem(ToDoBottomSheetItem.Identifier itemId) {
        for (ToDoBottomSheetItem item : items) {
            if (item.getIdentifier() == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each link item sends taps to its matching handler below. The switch item reads its starting
     * state from the callback at this point, so the callback must already be set.
     */
    private ToDoBottomSheetItem createItem(ToDoBottomSheetItem.Identifier itemId) {
        ToDoBottomSheetItem item;
        switch (itemId) {
            case ANSWER_QUESTIONNAIRE:
                return new LinkItem(itemId, context.getDrawable(R.drawable.wp_icon_questionnaire),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_answer_questionnaire_header_text),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_answer_questionnaire_helper_text),
                        v -> onAnswerQuestionnaireClicked(v));
            case RECORD_SYMPTOM:
                return new LinkItem(itemId, context.getDrawable(R.drawable.wp_icon_doctorwithpencil),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_record_symptom_header_text),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_record_symptom_helper_text),
                        v -> onRecordSymptomClicked(v));
            case CREATE_TASK:
                return new LinkItem(itemId, context.getDrawable(R.drawable.wp_icon_plus),
                        context.getResources().getString(R.string.wp_todo_patientcreatedtask_create),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_create_task_helper_text),
                        v -> onCreateTaskClicked(v));
            case MANAGE_CREATED_TASKS:
                return new LinkItem(itemId, context.getDrawable(R.drawable.wp_icon_pct),
                        context.getResources().getString(R.string.wp_manage_todo_reminders_label_patientcreatedtasks),
                        context.getResources().getString(R.string.wp_manage_todo_reminders_section_footer_patientcreatedtasks),
                        v -> onManageCreatedTasksClicked(v));
            case MANAGE_REMINDERS:
                return new LinkItem(itemId, context.getDrawable(R.drawable.wp_icon_clock),
                        context.getResources().getString(R.string.wp_todo_manage_reminders),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_manage_reminders_helper_text),
                        v -> onManageRemindersClicked(v));
            case SHOW_FINISHED_TASKS:
                // The item's checked value is fixed from here on. Later state changes reach the
                // on-screen switch through setShowFinishedTasksChecked.
                item = new SwitchItem(itemId, context.getDrawable(R.drawable.wp_checkmark),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_show_finished_tasks_header_text),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_show_finished_tasks_helper_text),
                        this.callback.isShowFinishedTasks(), checked -> onShowFinishedTasksChanged(checked));
                return item;
            default:
                throw new IllegalArgumentException("The itemId provided is not supported: " + itemId);
        }
    }

    /**
     * Tapping the dimmed area outside the sheet collapses it.
     */
    private void onScrimClicked(View v) {
        hide();
    }

    /**
     * Each link action pops the marker before handing off to the callback. While registered, with
     * the flag set, that pop reaches onBackStackChanged, which collapses the sheet.
     */
    private void onAnswerQuestionnaireClicked(View v) {
        popSheetFromBackStack();
        callback.openQuestionnaire(QuestionnaireSeries.PersistentQuestionnaireSeriesType.GENERAL);
    }

    /**
     * Same flow as the questionnaire link, with the symptom check-in series.
     */
    private void onRecordSymptomClicked(View v) {
        popSheetFromBackStack();
        callback.openQuestionnaire(QuestionnaireSeries.PersistentQuestionnaireSeriesType.SYMPTOM_CHECK_IN);
    }

    private void onCreateTaskClicked(View v) {
        popSheetFromBackStack();
        callback.openCreateTask();
    }

    private void onManageRemindersClicked(View v) {
        popSheetFromBackStack();
        callback.openManageReminders();
    }

    private void onManageCreatedTasksClicked(View v) {
        popSheetFromBackStack();
        callback.openManageCreatedTasks();
    }

    /**
     * Switch changes go straight to the callback, without popping the marker or closing the sheet.
     */
    private void onShowFinishedTasksChanged(boolean checked) {
        callback.setShowFinishedTasks(checked);
    }

    /**
     * Ignores an identifier that is already present. Otherwise it adds the item, re-sorts and
     * redraws the whole list. For example, adding CREATE_TASK to a list of ANSWER_QUESTIONNAIRE
     * and MANAGE_REMINDERS places it between them.
     */
    public void addItem(ToDoBottomSheetItem.Identifier itemId) {
        if (!containsItem(itemId)) {
            items.add(createItem(itemId));
            Collections.sort(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Method to register this ToDoBottomSheetManager with a {@link FragmentManager}.
     */
    public void register() {
        // Without a FragmentManager, nothing is registered and the sheet never touches the back
        // stack.
        if (this.fragmentManager != null) {
            // Add this sheet as a listener for when a backstack gets modified.
            this.fragmentManager.addOnBackStackChangedListener(this);

            // The sheet was on top of the back stack but is no longer showing, so pop it.
            if (wasShownInBackStack && isHidden()) {
                popSheetFromBackStack();
            }
        }
    }

    /**
     * Method to unregister this ToDoBottomSheetManager with a {@link FragmentManager}.
     */
    public void unregister() {
        if (this.fragmentManager != null) {
            // Remove this class from being a listener from backstack manipulation.
            this.fragmentManager.removeOnBackStackChangedListener(this);
        }
        // Collapse the sheet.
        hide();
    }

    /**
     * Requests accessibility focus on this ToDoBottomSheetManager if accessibility is enabled.
     */
    public void requestAccessibilityFocus() {
        // The list must already have at least one laid-out row, because the first child view is
        // the one that receives the focus action.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            recyclerView.getChildAt(0)
                    .performAccessibilityAction(
                            AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(),
                            null);
        }
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Updates only the on-screen switch. If that row is not currently bound, no holder is found
     * and nothing changes. SwitchViewHolder.setChecked leaves the change listener attached, so a
     * changed value is also reported back to the callback.
     */
    public void setShowFinishedTasksChecked(boolean checked) {
        ToDoBottomSheetItem foundItem = findItem(ToDoBottomSheetItem.Identifier.SHOW_FINISHED_TASKS);
        if (foundItem != null) {
            int idx = items.indexOf(foundItem);
            // The list index is the adapter position because the adapter holds this same list.
            SwitchViewHolder viewHolder = (SwitchViewHolder) recyclerView.findViewHolderForAdapterPosition(idx);
            if (viewHolder != null) {
                viewHolder.setChecked(checked);
            }
        }
    }
}
