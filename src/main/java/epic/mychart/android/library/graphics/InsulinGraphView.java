/*
 * Renders one InsulinSeries into the plot area. The constructor fixes the value range from the
 * blood glucose readings and records the largest insulin dose. drawSeries then paints the insulin
 * bars, the glucose line and the glucose points in that order, so each layer covers the one
 * before. The glucose range drives toScreenY, while the bars are scaled against maxInsulin, so
 * doses never stretch the glucose axis. isEmpty, hasOutOfRangeValues and getLastValue answer the
 * base class's questions from the same series.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;

/**
 * Draws an {@link InsulinSeries}: the blood glucose readings as a line on the value grid, and the
 * insulin doses as bars from the time axis, scaled to the lower part of the plot area.
 */
public class InsulinGraphView extends GraphDataView {

    /**
     * Share of the plot height that the largest dose reaches; smaller doses scale linearly below
     * it.
     */
    private static final float INSULIN_HEIGHT_PART = 0.4f;

    private final InsulinSeries series;
    /**
     * One-element array so getLastValue can read the glucose series the way multi-series views
     * read theirs.
     */
    private final LineSeries[] glucoseSeries;
    private final Paint glucosePaint;
    private final Paint insulinPaint;
    private final Paint abnormalPaint;
    /**
     * Largest insulin y value, never below 0; drawSeries skips all bars when it is 0.
     */
    private final double maxInsulin;

    public InsulinGraphView(Context context, InsulinSeries series, double startX, double endX) {
        super(context, startX, endX);
        this.series = series;
        this.glucoseSeries = new LineSeries[]{series.getBloodGlucoseSeries()};

        glucosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glucosePaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_line));
        glucosePaint.setStrokeWidth(lineWidth);
        insulinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insulinPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_line_secondary));
        insulinPaint.setStyle(Paint.Style.FILL);
        abnormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        abnormalPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_abnormal));

        // Start outside every real value, so the first reading with a value sets both bounds.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (ChartPoint point : series.getBloodGlucoseSeries().getPoints()) {
            if (point.hasValue()) {
                min = Math.min(min, point.getY());
                max = Math.max(max, point.getY());
            }
        }
        // Still crossed only when no glucose point has a value; a fixed 0 to 1 range then keeps
        // setValueRange from getting an inverted or empty span.
        if (min > max) {
            min = 0;
            max = 1;
        }
        setValueRange(min, max);

        // Starts at 0 and checks every insulin point without a hasValue test, so negative or zero
        // doses cannot make maxInsulin positive.
        double insulin = 0;
        for (ChartPoint point : series.getInsulinSeries().getPoints()) {
            insulin = Math.max(insulin, point.getY());
        }
        maxInsulin = insulin;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only when neither the glucose nor the insulin series has values, so a
        // graph with doses alone still draws.
        return !SeriesUtil.hasValues(new LineSeries[]{series.getBloodGlucoseSeries(), series.getInsulinSeries()});
    }

    @Override
    public boolean hasOutOfRangeValues() {
        // Only glucose points can flag the graph as out of range; insulin doses are never checked.
        for (ChartPoint point : series.getBloodGlucoseSeries().getPoints()) {
            if (point.isAbnormal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Double getLastValue() {
        // Picks the valued point with the greatest x, not simply the last one in the list. Because
        // of the >=, a tie goes to the later point, and null means no reading has a value.
        ChartPoint last = null;
        for (ChartPoint point : glucoseSeries[0].getPoints()) {
            if (point.hasValue() && (last == null || point.getX() >= last.getX())) {
                last = point;
            }
        }
        return last == null ? null : last.getY();
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        RectF plotArea = getPlotArea();
        // Guards the division below; with no positive dose the bars are skipped entirely.
        if (maxInsulin > 0) {
            // Bars are four line widths wide, centred on the dose's x position.
            float barHalfWidth = lineWidth * 2;
            for (ChartPoint point : series.getInsulinSeries().getPoints()) {
                float x = toScreenX(point.getX());
                // Bars grow up from the plot bottom. With maxInsulin 10, a dose of 5 and a plot
                // height of 200, top = bottom − 5/10 × 200 × 0.4 = bottom − 40.
                float top = (float) (plotArea.bottom - point.getY() / maxInsulin * plotArea.height() * INSULIN_HEIGHT_PART);
                canvas.drawRect(x - barHalfWidth, top, x + barHalfWidth, plotArea.bottom, insulinPaint);
            }
        }

        // Points without values are skipped and the line joins the valued points on either side,
        // so a gap in readings shows as a straight segment.
        ChartPoint previous = null;
        for (ChartPoint point : series.getBloodGlucoseSeries().getPoints()) {
            if (!point.hasValue()) {
                continue;
            }
            float x = toScreenX(point.getX());
            float y = toScreenY(point.getY());
            if (previous != null) {
                canvas.drawLine(toScreenX(previous.getX()), toScreenY(previous.getY()), x, y, glucosePaint);
            }
            previous = point;
        }
        // A second pass draws the dots after every segment, so no line crosses over a dot.
        // Abnormal readings get their own paint.
        for (ChartPoint point : series.getBloodGlucoseSeries().getPoints()) {
            if (!point.hasValue()) {
                continue;
            }
            canvas.drawCircle(toScreenX(point.getX()), toScreenY(point.getY()), pointRadius,
                    point.isAbnormal() ? abnormalPaint : glucosePaint);
        }
    }
}
