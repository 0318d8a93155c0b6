/*
 * Holds the points of one chart row together with its title, optional subtitle, row type and
 * optional value bounds. The Builder sets the fixed fields; points are added to the built object
 * afterwards through addPoint. LineGraphView and InsulinGraphView read the points and bounds to
 * scale and draw the series.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of points drawn as a line (or as separate points) in a {@link LineGraphView}.
 */
public class LineSeries {

    private final String title;
    private final String subtitle;
    private final int rowType;
    /**
     * Null unless set on the Builder; when set, LineGraphView widens its value range to include
     * the bound.
     */
    private final Double minValue;
    private final Double maxValue;
    /**
     * Kept in insertion order; neither duplicates nor unsorted X values are rejected.
     */
    private final List<ChartPoint> points = new ArrayList<>();

    private LineSeries(Builder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.rowType = builder.rowType;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
    }

    public void addPoint(ChartPoint point) {
        points.add(point);
    }

    /**
     * Returns the live list, so any change a caller makes alters the series itself.
     */
    public List<ChartPoint> getPoints() {
        return points;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getRowType() {
        return rowType;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * The title and row type are required by the constructor; the subtitle and the bounds are
     * optional and stay null if never set.
     */
    public static class Builder {

        private final String title;
        private final int rowType;
        private String subtitle;
        private Double minValue;
        private Double maxValue;

        public Builder(String title, int rowType) {
            this.title = title;
            this.rowType = rowType;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * Takes a primitive, so once a bound is set it cannot be cleared back to null.
         */
        public Builder setMinValue(double minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder setMaxValue(double maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public LineSeries build() {
            return new LineSeries(this);
        }
    }
}
