/*
 * Renders one link row in the to-do list that leads from today's tasks to either the future or the
 * overdue list. The future and overdue counts are fixed at construction, and bind uses them with
 * the link type to decide the row's visibility, title text and theme-tinted icon. A click reports
 * the holder's adapter position to the TaskActionListener and is ignored while the holder has no
 * position.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/*
Presents the link row to the future or overdue tasks.
A click passes the row's position on to the listener.
 */
public class LinkTaskViewHolder extends BaseCellViewHolder<ToDoCellLinkItem> implements View.OnClickListener {

    private View rootView;
    private TextView titleView;
    private ImageView iconView;

    private TaskCellViewHolder.TaskActionListener listener;

    /**
     * Set only in the constructor and never refreshed by bind, so a changed count reaches the row
     * only through a new holder.
     */
    private int futureCount;
    private int overdueCount;

    LinkTaskViewHolder(View itemView, TaskCellViewHolder.TaskActionListener listener, int overdueCount, int futureCount) {
        super(itemView);

        this.listener = listener;
        this.futureCount = futureCount;
        this.overdueCount = overdueCount;
        rootView = itemView;
        // The whole row is the click target, and this holder handles the click itself in onClick.
        itemView.setOnClickListener(this);

        titleView = (TextView)itemView.findViewById(R.id.linkTitle);
        iconView = (ImageView)itemView.findViewById(R.id.linkImage);
    }

    /**
     * A hidden row is made visible again by bind when a recycled holder is bound to a link with
     * tasks.
     */
    @Override
    public void bind(ToDoCellLinkItem item, MedsBucketDisplayOptions displayOptions) {
        // hide the link when there are no tasks behind it
        if((item.getLinkType() == ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE && futureCount == 0) ||
                (item.getLinkType() == ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE && overdueCount == 0)) {

            // GONE collapses the row's space, and the early return skips the text and icon setup,
            // so the recycled views keep whatever they last showed.
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);

        // These defaults stay in place for a link type other than the two handled, which gives an
        // empty title and a hidden icon view below.
        String titleText = "";
        Drawable icon = null;

        switch(item.getLinkType()) {
            case TODAY_TO_FUTURE:
                titleText = itemView.getContext().getString(R.string.wp_todo_future_task_list_link);
                icon = itemView.getContext().getDrawable(R.drawable.future_task_icon);
                break;
            case TODAY_TO_OVERDUE:
                // without overdue tasks the link text carries no count
                if(overdueCount == 0) {
                    titleText = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link).toUpperCase(LocaleUtil.getMyChartRefLocale());
                } else {
                    // With overdueCount 3, "3" is inserted into the string, and then the whole
                    // title is uppercased in the reference locale.
                    titleText = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link_with_actionable_tasks, Integer.toString(overdueCount)).toUpperCase(LocaleUtil.getMyChartRefLocale());
                }
                icon = itemView.getContext().getDrawable(R.drawable.overdue_task_icon);
                break;
            default:
                break;
        }

        titleView.setText(titleText);
        titleView.setTextColor(ToDoThemeUtil.getThemeColor(itemView.getContext(), ToDoThemeUtil.getThemeStyle()));

        if(icon != null) {
            iconView.setVisibility(View.VISIBLE);
            // The drawable is tinted before it is set, using the same theme color as the title.
            UiUtil.applyTint(icon, ToDoThemeUtil.getThemeColor(itemView.getContext(), ToDoThemeUtil.getThemeStyle()));
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int position = super.getPosition();
        // NO_POSITION means the holder is not currently tied to an adapter item, so the listener
        // is not told.
        if(position == RecyclerView.NO_POSITION) {
            return;
        }

        listener.onItemClick(position);
    }
}
