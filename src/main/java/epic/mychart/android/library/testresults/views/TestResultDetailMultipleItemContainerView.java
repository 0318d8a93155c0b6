/*
 * A vertical stack that adds each item at full width and wrapped height, with an 8dp top margin on
 * every item except the first.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.utilities.DensityUtil;

public class TestResultDetailMultipleItemContainerView extends LinearLayout {

    public TestResultDetailMultipleItemContainerView(Context context) {
        super(context);

        configureOrientation();
    }

    public TestResultDetailMultipleItemContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        configureOrientation();
    }

    private void configureOrientation() {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void addItem(View component) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // getChildCount is read before adding, so only the first item has no top margin. The dp
        // value is converted to pixels for the screen density, and the int cast truncates any
        // fraction.
        if (getChildCount() != 0) {
            params.topMargin = (int)DensityUtil.dpToPx(getContext(), 8.0F);
        }

        addView(component, params);
    }
}
