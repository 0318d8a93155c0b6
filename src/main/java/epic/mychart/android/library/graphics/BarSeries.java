/*
 * Holds a title, a subtitle, a row type and an array of daily totals, along with an optional
 * minimum and maximum for the axis. The Builder takes the title, values and row type up front and
 * the rest through setters. BarGraphView reads the values to size and place its bars.
 */
package epic.mychart.android.library.graphics;

/**
 * A series of daily totals drawn as bars in a {@link BarGraphView}; value i is the total of day i
 * counted from the first day of the series.
 */
public class BarSeries {

    private final String title;
    private final String subtitle;
    private final double[] values;
    private final int rowType;
    private final Double minValue;
    private final Double maxValue;

    private BarSeries(Builder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        // The builder's array is stored as is, so later changes to the array passed to the builder
        // show up in the series.
        this.values = builder.values;
        this.rowType = builder.rowType;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
    }

    /**
     * Zero counts as no reading, so an empty array or one with only zeros has no readings.
     */
    public boolean hasReadings() {
        for (double value : values) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    public double[] getValues() {
        return values;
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

    /**
     * Null unless set on the builder; BarGraphView widens its range to include these values but
     * never narrows it.
     */
    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public static class Builder {

        private final String title;
        private final double[] values;
        private final int rowType;
        private String subtitle;
        private Double minValue;
        private Double maxValue;

        /**
         * Title, values and row type are required; the other fields stay null unless set.
         */
        public Builder(String title, double[] values, int rowType) {
            this.title = title;
            this.values = values;
            this.rowType = rowType;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * The double is boxed into the Double field, so setting a value always makes the getter
         * non-null.
         */
        public Builder setMinValue(double minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder setMaxValue(double maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public BarSeries build() {
            return new BarSeries(this);
        }
    }
}
