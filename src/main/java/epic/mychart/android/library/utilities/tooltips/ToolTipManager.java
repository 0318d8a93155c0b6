/*
 * Holds process-wide tool-tip state: a checked flag for each tool tip, in the same order as the
 * names list, and the last dragged position of each tool-tip class. The settings dialog reads the
 * names and flags and writes flags back. Each ToolTipView saves its position into the shared map
 * while it is dragged and reads it back to reappear there.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.HashMap;

import epic.mychart.android.library.utilities.ApplicationUtil;

/**
 * Use this class to handle tool tips for the app
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class ToolTipManager {
    private static ToolTipManager instance = new ToolTipManager();
    // One flag per name from getToolTipNames, in the same order, so the two must grow together.
    private boolean[] checkedItems;

    // Keyed by the runtime class, so all views of one tool-tip subclass share a single saved
    // position.
    private HashMap<Class<? extends ToolTipView>, Point> toolTipPositions;

    private ToolTipManager() {
        super();
        checkedItems = new boolean[] { false };
        toolTipPositions = new HashMap<>();

        /*
         * Initialize your tool tips
         */
        new WebSessionManagerToolTip();
    }

    public static void prepareActivity(Activity activity) {
    }

    static CharSequence[] getToolTipNames() {
        return new CharSequence[] {
                "Web Session Manager"
        };
    }

    static void setItemChecked(int index, boolean checked) {
        instance.checkedItems[index] = checked;
    }

    /**
     * The checked state of each tool tip
     * @return The checks states of every tool tip
     */
    public static boolean[] getCheckedItems() {
        // Returns the array itself, so writes by the caller change the stored states.
        return instance.checkedItems;
    }

    static HashMap getToolTipPositions(ToolTipManager toolTipManager) {
        return toolTipManager.toolTipPositions;
    }

    static ToolTipManager getInstance() {
        return instance;
    }

    /**
     * Use this class as a base to create tool tips
     */
    public abstract static class ToolTipView extends FrameLayout implements LifecycleObserver {

        /**
         * Difference between the view's position and the touch point, taken at ACTION_DOWN and
         * reused for every move.
         */
        float dragOffsetX;
        float dragOffsetY;

        private void moveTo(float x, float y) {
            this.animate().x(x).y(y).setDuration(0).start();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: a view at x 100 touched at raw x 150 gives an offset of -50, so a
                    // move to raw x 230 places the view at 180 and the finger keeps its grip
                    // point.
                    dragOffsetX = this.getX() - event.getRawX();
                    dragOffsetY = this.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newX = event.getRawX() + dragOffsetX;
                    float newY = event.getRawY() + dragOffsetY;
                    moveTo(newX, newY);

                    // The saved position is truncated to int and replaces any earlier one for this
                    // class.
                    ToolTipManager.getToolTipPositions(ToolTipManager.getInstance()).remove(this.getClass());
                    ToolTipManager.getToolTipPositions(ToolTipManager.getInstance()).put(this.getClass(), new Point((int) newX, (int) newY));
                    break;
                // Other actions, such as lifting the finger, are reported as not handled.
                default:
                    return false;
            }
            return true;
        }

        private void restorePosition() {
            // With no entry, the view was never dragged and stays at its layout position.
            Point p = (Point) ToolTipManager.getToolTipPositions(ToolTipManager.getInstance()).get(this.getClass());
            if (p != null) moveTo(p.x,p.y);
        }

        protected ToolTipView() {
            super(ApplicationUtil.getContext());
        }

        protected void setLayout(int resource) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View v = inflater.inflate(resource,null,false);
            addView(v,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
            // Runs after the content is added, so a saved drag position applies at once.
            restorePosition();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void startCamera(){
            restorePosition();
        }

        /**
         * Empty hook for ON_DESTROY that subclasses override to release their own resources.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestory() {
        }
    }
}
