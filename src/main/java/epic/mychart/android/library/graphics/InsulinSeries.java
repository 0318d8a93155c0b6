/*
 * Immutable holder that pairs a blood glucose series with an insulin dose series under one title
 * and row type. InsulinGraphView reads both series from it to draw them on a shared time axis.
 */
package epic.mychart.android.library.graphics;

/**
 * The two series of an insulin row: blood glucose readings and the insulin doses, drawn together in
 * an {@link InsulinGraphView}.
 */
public class InsulinSeries {

    private final String title;
    private final LineSeries bloodGlucoseSeries;
    private final LineSeries insulinSeries;
    private final int rowType;

    /**
     * Stores the references as given; the series stay mutable through their addPoint method.
     */
    public InsulinSeries(String title, LineSeries bloodGlucoseSeries, LineSeries insulinSeries, int rowType) {
        this.title = title;
        this.bloodGlucoseSeries = bloodGlucoseSeries;
        this.insulinSeries = insulinSeries;
        this.rowType = rowType;
    }

    public String getTitle() {
        return title;
    }

    public LineSeries getBloodGlucoseSeries() {
        return bloodGlucoseSeries;
    }

    public LineSeries getInsulinSeries() {
        return insulinSeries;
    }

    public int getRowType() {
        return rowType;
    }
}
