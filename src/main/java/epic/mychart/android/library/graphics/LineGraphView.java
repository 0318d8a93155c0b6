/*
 * Plots one or more line series on a shared time axis. The constructor gives each series a paint,
 * cycling through two colours, and widens the value range to cover every valued point plus any
 * bounds set on a series. drawSeries sorts each series by X, strokes a path through its valued
 * points unless pointsOnly is set, and then draws a dot per valued point or a small bar on the
 * baseline for a point without a value.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * Draws one or more {@link LineSeries}: each series' points joined by a line, or only the points.
 * Points with no value are marked on the time axis.
 */
public class LineGraphView extends GraphDataView {

    private final LineSeries[] series;
    private final boolean pointsOnly;
    private final Paint[] linePaints;
    private final Paint abnormalPaint;

    public LineGraphView(Context context, LineSeries[] series, boolean pointsOnly, double startX, double endX) {
        super(context, startX, endX);
        this.series = series;
        this.pointsOnly = pointsOnly;

        // Colours alternate by index: series 0 primary, 1 secondary, 2 primary again.
        int[] colors = {ContextCompat.getColor(context, R.color.wp_graph_line),
                ContextCompat.getColor(context, R.color.wp_graph_line_secondary)};
        linePaints = new Paint[series.length];
        for (int i = 0; i < series.length; i++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colors[i % colors.length]);
            paint.setStrokeWidth(lineWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            linePaints[i] = paint;
        }
        abnormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        abnormalPaint.setColor(ContextCompat.getColor(context, R.color.wp_graph_abnormal));

        // Only points with a value count, plus any min or max bound the series sets. Example:
        // values 80 to 120 with a bound of 70 give the range 70..120.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (LineSeries line : series) {
            for (ChartPoint point : line.getPoints()) {
                if (point.hasValue()) {
                    min = Math.min(min, point.getY());
                    max = Math.max(max, point.getY());
                }
            }
            if (line.getMinValue() != null) {
                min = Math.min(min, line.getMinValue());
            }
            if (line.getMaxValue() != null) {
                max = Math.max(max, line.getMaxValue());
            }
        }
        // No values and no bounds leaves min above max, so the range falls back to 0..1.
        if (min > max) {
            min = 0;
            max = 1;
        }
        setValueRange(min, max);
    }

    @Override
    public boolean isEmpty() {
        return !SeriesUtil.hasValues(series);
    }

    @Override
    public boolean hasOutOfRangeValues() {
        for (LineSeries line : series) {
            for (ChartPoint point : line.getPoints()) {
                if (point.isAbnormal()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Double getLastValue() {
        // Only the first series decides the last value; valueless points are skipped, and ties on
        // X go to the later point.
        if (series.length == 0) {
            return null;
        }
        ChartPoint last = null;
        for (ChartPoint point : series[0].getPoints()) {
            if (point.hasValue() && (last == null || point.getX() >= last.getX())) {
                last = point;
            }
        }
        return last == null ? null : last.getY();
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (int i = 0; i < series.length; i++) {
            // Sorts a copy so the series' own list, which getPoints returns directly, keeps its
            // order.
            List<ChartPoint> points = new ArrayList<>(series[i].getPoints());
            Collections.sort(points, new Comparator<ChartPoint>() {
                @Override
                public int compare(ChartPoint p1, ChartPoint p2) {
                    return Double.compare(p1.getX(), p2.getX());
                }
            });
            Paint paint = linePaints[i];

            // Valueless points are skipped rather than ending the path, so the line bridges the
            // gaps.
            if (!pointsOnly) {
                Path path = new Path();
                boolean started = false;
                for (ChartPoint point : points) {
                    if (!point.hasValue()) {
                        continue;
                    }
                    float x = toScreenX(point.getX());
                    float y = toScreenY(point.getY());
                    if (started) {
                        path.lineTo(x, y);
                    } else {
                        path.moveTo(x, y);
                        started = true;
                    }
                }
                // The same Paint is used first for the stroke and then for the fill, so its style
                // must be reset before each use.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            for (ChartPoint point : points) {
                float x = toScreenX(point.getX());
                Paint pointPaint = point.isAbnormal() ? abnormalPaint : paint;
                if (point.hasValue()) {
                    canvas.drawCircle(x, toScreenY(point.getY()), pointRadius, pointPaint);
                } else {
                    // Marks a valueless point with a bar 2*lineWidth wide and 2*pointRadius tall,
                    // standing on the plot bottom.
                    float bottom = getPlotArea().bottom;
                    canvas.drawRect(x - lineWidth, bottom - pointRadius * 2, x + lineWidth, bottom, pointPaint);
                }
            }
        }
    }
}
