/*
 * Extends the plain component row with a small bar that draws the reference range and marks where
 * the value falls, in an abnormal color when the component is flagged. setComponent fills the text
 * rows first and then passes the numbers to the bar, which redraws itself.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;

/**
 * A component row that also draws the value against its reference range on a bar.
 */
public class TestResultDetailItemGraphableComponent extends TestResultDetailItemPlainComponent {
    /**
     * Set in initView, which the superclass constructor calls; having no field initializer keeps
     * that value from being overwritten once the superclass constructor returns.
     */
    private RangeBarView rangeBar;

    public TestResultDetailItemGraphableComponent(Context context) {
        super(context);
    }

    public TestResultDetailItemGraphableComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void initView() {
        super.initView();
        rangeBar = new RangeBarView(getContext());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        // The bar is 24 dp tall in pixels; index 2 puts it after the name and value text and
        // before the range and comments rows added by the superclass.
        addView(rangeBar, 2, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void setComponent(TestComponent component) {
        super.setComponent(component);
        rangeBar.setValues(component.getNumericLow(), component.getNumericHigh(), component.getNumericValue(), component.isFlagged());
    }

    public void markAsLastItem() {
        // Each call doubles the current bottom padding, so calling it twice quadruples it.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() * 2);
    }

    private static class RangeBarView extends View {
        private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private double low;
        private double high;
        private double value;

        RangeBarView(Context context) {
            super(context);
            rangePaint.setColor(ContextCompat.getColor(context, R.color.wp_testdetail_graph_range));
            normalPaint.setColor(ContextCompat.getColor(context, R.color.wp_testdetail_graph_normal));
            valuePaint.setColor(ContextCompat.getColor(context, R.color.wp_testdetail_graph_value));
        }

        void setValues(double low, double high, double value, boolean isAbnormal) {
            this.low = low;
            this.high = high;
            this.value = value;
            valuePaint.setColor(ContextCompat.getColor(getContext(), isAbnormal ? R.color.wp_testdetail_graph_value_abnormal : R.color.wp_testdetail_graph_value));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double range = high - low;
            // Nothing is drawn when high is not above low, when either bound is NaN, or when the
            // value is NaN.
            if (!(range > 0) || Double.isNaN(value)) {
                return;
            }
            // The scale adds a quarter of the range as margin beyond both the normal bounds and
            // the value. With low 10, high 20 and value 25, the range is 10, min 7.5 and max 27.5.
            double min = Math.min(low - 0.25 * range, value - 0.25 * range);
            double max = Math.max(high + 0.25 * range, value + 0.25 * range);
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float centerY = getHeight() / 2f;
            float barHeight = getHeight() / 4f;
            float left = getPaddingLeft();

            canvas.drawRect(left, centerY - barHeight / 2, left + width, centerY + barHeight / 2, rangePaint);
            float lowX = left + (float) ((low - min) / (max - min)) * width;
            float highX = left + (float) ((high - min) / (max - min)) * width;
            canvas.drawRect(lowX, centerY - barHeight / 2, highX, centerY + barHeight / 2, normalPaint);
            // Continuing that example on a 200-pixel bar starting at 0, the normal band runs from
            // 25 to 125 and the value dot sits at 175.
            float valueX = left + (float) ((value - min) / (max - min)) * width;
            // The dot's radius is a third of the view height, so the dot is taller than the bar,
            // which is a quarter of the height.
            canvas.drawCircle(valueX, centerY, getHeight() / 3f, valuePaint);
        }
    }
}
