/*
 * Draws one filled bar per day of a BarSeries, starting from the graph's start instant. A bar
 * rises from zero, or from the bottom of the range when that is above zero, to the day's total.
 * The value range always includes zero and any minimum or maximum set on the series, and days with
 * a total of zero are skipped both when drawing and when finding the last value.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;

/**
 * Draws a {@link BarSeries}: one bar a day, from the start instant of the graph.
 */
public class BarGraphView extends GraphDataView {

    /**
     * Bar i covers the day that starts i times this many milliseconds after startX.
     */
    private static final long ONE_DAY_IN_MS = 86400000L;

    private final BarSeries series;
    private final Paint barPaint;

    public BarGraphView(Context context, BarSeries series, double startX, double endX) {
        super(context, startX, endX);
        this.series = series;

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_bar));
        barPaint.setStyle(Paint.Style.FILL);

        // Starting at zero keeps the baseline visible. The minimum drops below zero only when the
        // series sets a negative minimum value.
        double max = 0;
        for (double value : series.getValues()) {
            max = Math.max(max, value);
        }
        double min = 0;
        if (series.getMinValue() != null) {
            min = Math.min(min, series.getMinValue());
        }
        if (series.getMaxValue() != null) {
            max = Math.max(max, series.getMaxValue());
        }
        setValueRange(min, max);
    }

    @Override
    public boolean isEmpty() {
        return !series.hasReadings();
    }

    @Override
    public boolean hasOutOfRangeValues() {
        return false;
    }

    @Override
    protected Double getLastValue() {
        double[] values = series.getValues();
        for (int i = values.length - 1; i >= 0; i--) {
            // Zero is treated as a day without a reading, so the last non-zero day counts as the
            // last value.
            if (values[i] != 0) {
                return values[i];
            }
        }
        return null;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        double[] values = series.getValues();
        // Bars grow from zero, or from the bottom of the plot when the range starts above zero.
        float base = toScreenY(Math.max(0, getMinY()));
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0) {
                continue;
            }
            double dayStart = getStartX() + i * ONE_DAY_IN_MS;
            float left = toScreenX(dayStart);
            float right = toScreenX(dayStart + ONE_DAY_IN_MS);
            // The gap on each side is a sixth of the day's width, but at most two line widths.
            // Example: a 60 px day with a 4 px line gives min(10, 8), so 8 px.
            float inset = Math.min((right - left) / 6, lineWidth * 2);
            canvas.drawRect(left + inset, toScreenY(values[i]), right - inset, base, barPaint);
        }
    }
}
