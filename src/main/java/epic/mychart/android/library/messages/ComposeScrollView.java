package epic.mychart.android.library.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * A customized NestedScrollView that intercepts touch events when the
 * scroll involves scrolling up and down.
 */

//This scroll view permits all scrolling on the horizontal plane to pass through to sub-views.
public class ComposeScrollView extends NestedScrollView {

    private final GestureDetector gestureDetector;

    public ComposeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
    }

    public ComposeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);

    }

    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
                distanceY) {
            // This is true when vertical movement exceeds horizontal; an exact diagonal counts as
            // horizontal.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
