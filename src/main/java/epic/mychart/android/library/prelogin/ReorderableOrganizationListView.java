/*
 * Lets the user reorder organization rows by dragging while in edit mode. A down touch on a data
 * row is offered to the drag listener, and if the listener accepts it, this view takes over the
 * gesture. From then on, each move onto a different row reports that row's index, counted without
 * headers, until the finger lifts or the gesture is canceled. Scroll changes reach the listener
 * only while no drag is running.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import epic.mychart.android.library.custominterfaces.OrganizationDragListener;

/**
 * A list of organizations whose rows can be dragged into a new order while in edit mode. A touch
 * on a row starts the drag when the listener accepts that row; every row the finger crosses is
 * reported to the listener as the new position.
 */
public class ReorderableOrganizationListView extends ListView implements AbsListView.OnScrollListener {

    private boolean editMode;
    private boolean dragging;
    /**
     * The last row reported, so moving within the same row does not repeat the callback.
     */
    private int lastPosition = INVALID_POSITION;
    private OrganizationDragListener dragListener;

    public ReorderableOrganizationListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public ReorderableOrganizationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public ReorderableOrganizationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnScrollListener(this);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Leaving edit mode ends any drag in progress, so later touches go back to normal list
        // handling.
        if (!editMode) {
            dragging = false;
        }
    }

    public void setOnDragListener(OrganizationDragListener listener) {
        this.dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (editMode && dragListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = getDraggablePosition(event);
            if (position != INVALID_POSITION && dragListener.onOrganizationTapped(position)) {
                dragging = true;
                lastPosition = position;
                // Returning true takes the gesture from the row, so the following moves come to
                // onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, touches behave as on an ordinary list.
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = getDraggablePosition(event);
                // A move over a header, a footer or empty space yields INVALID_POSITION and is
                // ignored, which keeps the last reported row.
                if (position != INVALID_POSITION && position != lastPosition) {
                    lastPosition = position;
                    dragListener.onPositionChanged(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                lastPosition = INVALID_POSITION;
                return true;
            default:
                // Every other action is consumed during a drag, so the list's own touch scrolling
                // does not run.
                return true;
        }
    }

    /**
     * The row under the touch, leaving out header and footer rows.
     */
    private int getDraggablePosition(MotionEvent event) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position == INVALID_POSITION) {
            return INVALID_POSITION;
        }
        // Example: with one header, one footer and five rows, getCount is 7. Raw position 1 gives
        // row 0, while raw 6, the footer, gives 5, which is not below 5 and is rejected.
        int adjusted = position - getHeaderViewsCount();
        int itemCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (adjusted < 0 || adjusted >= itemCount) {
            return INVALID_POSITION;
        }
        return adjusted;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle states are never reported, and the first visible position passed on is the raw one,
        // headers included.
        if (dragListener != null && scrollState != SCROLL_STATE_IDLE && !dragging) {
            dragListener.onScrollStateChanged(scrollState, getFirstVisiblePosition());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
