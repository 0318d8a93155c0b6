/*
 * Builds a vertical list of "stops". Each stop holds one caller-supplied view beside a themed
 * circle and a connecting line. setStops removes every child, wraps each given view in a
 * SubwayStopView, and then hides the line on the last stop so the line ends at the final circle.
 * The stop class is a non-static inner class, so each stop is tied to the SubwayView that created
 * it.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;

public class SubwayView extends LinearLayout {

    /**
     * One stop row. It inflates its own layout into itself, tints the circle and line from the
     * theme, and holds one content view.
     */
    private class SubwayStopView extends ConstraintLayout {

        private View circleView;
        private View lineView;
        private FrameLayout contentContainer;

        public SubwayStopView(Context context, View content, boolean hideLine) {
            super(context);
            initViews();
            setContent(content, hideLine);
        }

        private void initViews() {
            inflate(getContext(), R.layout.wp_shared_subway_stop, this);

            circleView = findViewById(R.id.wp_subway_circle_stop_view);
            lineView = findViewById(R.id.wp_subway_line_view);
            contentContainer = findViewById(R.id.wp_content_container);
            applyTheme();
        }

        private void applyTheme() {
            IPETheme iTheme = ContextProvider.getCurrentTheme();
            if (iTheme != null) {
                // The circle's background drawable is tinted in place, and the line takes the tint
                // color as a solid background. Without a theme, both keep their layout styling.
                Drawable background = circleView.getBackground();
                UiUtil.tintDrawableWithTheme(getContext(), background);
                lineView.setBackgroundColor(iTheme.getBrandedColor(getContext(),
                        IPETheme.BrandedColor.TINT_COLOR));
            }
        }

        public void setContent(View content, boolean hideLine) {
            // Old content is removed first so that a stop always holds exactly one content view.
            contentContainer.removeAllViews();
            // The content fills the stop's width and wraps its height.
            contentContainer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setLineHidden(hideLine);
        }

        public void setLineHidden(boolean hidden) {
            lineView.setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    public SubwayView(Context context) {
        super(context);
        initView();
    }

    public SubwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SubwayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Stops are stacked top to bottom.
        setOrientation(VERTICAL);
    }

    private SubwayStopView createStopView(View content, boolean hideLine) {
        return new SubwayStopView(getContext(), content, hideLine);
    }

    /**
     * Returns null when there are no children or when the last child is not a stop.
     */
    private SubwayStopView getLastSubwayStopView() {
        SubwayStopView slv = null;
        int count = getChildCount();
        if (count > 0) {
            View lastChild = getChildAt(count - 1);
            if (lastChild instanceof SubwayStopView) {
                slv = (SubwayStopView)lastChild;
            }
        }
        return slv;
    }

    /**
     * Collects the stop rows in child order and skips any other child views.
     */
    private List<SubwayStopView> getSubwayViews() {

        List<SubwayStopView> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SubwayStopView) {
                views.add((SubwayStopView)child);
            }
        }
        return views;
    }

    public void setStops(List<View> stops) {
        // Any previous stops or other children are removed first.
        removeAllViews();
        for (View view : stops) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Every stop is built with its line showing, and only the last one is changed
            // afterwards.
            addView(createStopView(view, false), params);
        }
        // For example, three views give lines under the first two stops only. An empty list adds
        // no stops, so lastStop is null and nothing is hidden.
        SubwayStopView lastStop = getLastSubwayStopView();
        if (lastStop != null) {
            lastStop.setLineHidden(true);
        }
    }
}
