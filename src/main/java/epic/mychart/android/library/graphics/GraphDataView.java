/*
 * A View that keeps a time range fixed at construction and a value range that subclasses set. It
 * maps both onto a plot area inset for padding, labels and the top label's height. onDraw draws
 * three labelled grid lines, then the subclass series, then an optional dashed line at the last
 * value. setValueRange recomputes the plot area, because the label width depends on the range's
 * text. The plot area is only recomputed there and in onSizeChanged.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.text.NumberFormat;

import epic.mychart.android.library.R;

/**
 * The drawing area of a graph. It maps instants (x, in milliseconds) between a start and an end
 * instant and values (y) between a minimum and a maximum onto its plot area, draws the value grid,
 * and lets a subclass draw its series.
 */
public abstract class GraphDataView extends View {

    /**
     * Three lines give labels at the minimum, the midpoint and the maximum.
     */
    private static final int GRID_LINES = 3;

    private final double startX;
    private final double endX;
    /**
     * The value range stays 0 to 1 until a subclass calls setValueRange.
     */
    private double minY = 0;
    private double maxY = 1;
    private boolean showLastReadingLine;

    private final RectF plotArea = new RectF();
    private final Paint gridPaint;
    private final Paint labelPaint;
    private final Paint lastReadingPaint;
    private final NumberFormat labelFormat;
    protected final float lineWidth;
    protected final float pointRadius;
    private final float padding;

    public GraphDataView(Context context, double startX, double endX) {
        super(context);
        this.startX = startX;
        // The end is kept above the start so toScreenX never divides by zero. Example: start and
        // end both 1000 give an end of 1001.
        this.endX = endX > startX ? endX : startX + 1;

        lineWidth = getResources().getDimension(R.dimen.wp_graph_line_width);
        pointRadius = getResources().getDimension(R.dimen.wp_graph_point_radius);
        padding = getResources().getDimension(R.dimen.wp_graph_padding);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_grid));
        gridPaint.setStrokeWidth(1);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_label));
        labelPaint.setTextSize(getResources().getDimension(R.dimen.wp_graph_label_text_size));

        lastReadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lastReadingPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_last_reading));
        lastReadingPaint.setStyle(Paint.Style.STROKE);
        lastReadingPaint.setStrokeWidth(lineWidth / 2);
        lastReadingPaint.setPathEffect(new DashPathEffect(new float[]{lineWidth * 3, lineWidth * 3}, 0));

        labelFormat = NumberFormat.getNumberInstance();
        labelFormat.setMaximumFractionDigits(1);
    }

    /**
     * Converts a position on this view to the part of the plotted time range it shows: 0 at the
     * start instant, 1 at the end instant, and below 0 or above 1 outside the plot area.
     */
    public double toDataValue(float x) {
        // Before layout the plot area has no width, and -1 reports the position as outside.
        if (plotArea.width() <= 0) {
            return -1;
        }
        // Example: plot left 40 and width 200 map x 140 to 0.5.
        return (x - plotArea.left) / plotArea.width();
    }

    /**
     * Returns true if there is nothing to draw.
     */
    public abstract boolean isEmpty();

    /**
     * Returns true if any drawn value is out of its normal range.
     */
    public abstract boolean hasOutOfRangeValues();

    /**
     * Returns the last value of the primary series, or null if there is none.
     */
    protected abstract Double getLastValue();

    protected abstract void drawSeries(Canvas canvas);

    void setShowLastReadingLine(boolean showLastReadingLine) {
        this.showLastReadingLine = showLastReadingLine;
        invalidate();
    }

    /**
     * Sets the value range of the plot area so that both given values are inside it.
     */
    protected void setValueRange(double min, double max) {
        // Equal or reversed values get a band of one on each side of min. Example: 5 and 5 give 4
        // to 6.
        if (max <= min) {
            double base = min;
            min = base - 1;
            max = base + 1;
        } else {
            // Each end gets 10% of the span, but a minimum that is not negative is clamped at
            // zero. Example: 0 and 100 give 0 to 110, and 20 and 120 give 10 to 130.
            double margin = (max - min) * 0.1;
            min = min >= 0 && min - margin < 0 ? 0 : min - margin;
            max = max + margin;
        }
        minY = min;
        maxY = max;
        // The new range can change the label text and so its width, which moves the plot's left
        // edge.
        updatePlotArea(getWidth(), getHeight());
        invalidate();
    }

    protected double getStartX() {
        return startX;
    }

    protected double getEndX() {
        return endX;
    }

    protected double getMinY() {
        return minY;
    }

    protected RectF getPlotArea() {
        return plotArea;
    }

    protected float toScreenX(double x) {
        return (float) (plotArea.left + (x - startX) / (endX - startX) * plotArea.width());
    }

    protected float toScreenY(double y) {
        // Screen y grows downward, so minY maps to the plot bottom and maxY to its top.
        return (float) (plotArea.bottom - (y - minY) / (maxY - minY) * plotArea.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePlotArea(w, h);
    }

    private void updatePlotArea(int width, int height) {
        // Space is reserved for the wider of the top and bottom labels, so the middle grid label
        // may be wider than this in some formats.
        float labelWidth = Math.max(labelPaint.measureText(labelFormat.format(maxY)),
                labelPaint.measureText(labelFormat.format(minY)));
        float textHeight = labelPaint.getTextSize();
        plotArea.set(getPaddingLeft() + labelWidth + padding,
                getPaddingTop() + textHeight,
                width - getPaddingRight() - padding,
                height - getPaddingBottom() - padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until layout has given the plot area a positive size.
        if (plotArea.width() <= 0 || plotArea.height() <= 0) {
            return;
        }

        for (int i = 0; i < GRID_LINES; i++) {
            // Example: a range of 0 to 110 gives grid lines at 0, 55 and 110.
            double value = minY + (maxY - minY) * i / (GRID_LINES - 1);
            float y = toScreenY(value);
            canvas.drawLine(plotArea.left, y, plotArea.right, y, gridPaint);
            String label = labelFormat.format(value);
            // The label is right-aligned half the padding left of the plot, and lowered by a third
            // of the text size to centre it roughly on the line.
            canvas.drawText(label, plotArea.left - padding / 2 - labelPaint.measureText(label),
                    y + labelPaint.getTextSize() / 3, labelPaint);
        }

        drawSeries(canvas);

        // Drawn after the series so the dashed line lies on top of it.
        Double lastValue = getLastValue();
        if (showLastReadingLine && lastValue != null) {
            float y = toScreenY(lastValue);
            canvas.drawLine(plotArea.left, y, plotArea.right, y, lastReadingPaint);
        }
    }
}
