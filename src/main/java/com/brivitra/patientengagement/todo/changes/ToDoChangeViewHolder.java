package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;

import java.util.List;

/**
 * One row per change, with a cell for all added tasks and one cell per message sent.
 */
public class ToDoChangeViewHolder extends ChangeViewHolder<ToDoChange> {

    private LinearLayout container;
    private View unreadView;

    public ToDoChangeViewHolder(View itemView, PatientContext patientContext) {
        super(itemView);
        this.container = (LinearLayout)itemView.findViewById(R.id.wp_todo_change_container);
        unreadView = itemView.findViewById(R.id.wp_unread_view);
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    @Override
    public void bind(ToDoChange model) {
        // Clears old cells because recycled holders keep views from their previous change.
        container.removeAllViews();

        List<TasksAddedChangeAction> tasksAdded = model.getActionsOfType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messageSent = model.getActionsOfType(MessageSentChangeAction.class);
        // The rendering of "Task(s) Added" change actions is unique in that it renders all "new tasks"
        // in the same cell, instead of each individual task having it's own cell
        if (tasksAdded.size() > 0) {
            ChangeRenderer<List<TasksAddedChangeAction>> renderer = new TasksAddedChangeRenderer(container.getContext());
            renderer.setModel(tasksAdded);
            container.addView(renderer.getView());
        }

        // Process any messages sent change actions for this toDoChange.  A separate cell will be created
        // for each message sent action
        for (MessageSentChangeAction messageActionModel : messageSent) {
            ChangeRenderer<MessageSentChangeAction> renderer = new MessageSentChangeRenderer(container.getContext());
            renderer.setModel(messageActionModel);
            container.addView(renderer.getView());
        }

        // Without a current theme the unread marker keeps its layout colour.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            unreadView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }

        // INVISIBLE keeps the marker's space so viewed and unread rows line up.
        unreadView.setVisibility(model.isViewedByUser() ? View.INVISIBLE : View.VISIBLE);
    }
}
