/*
 * Static checks shared by the graph views to decide whether any series has data to draw.
 */
package epic.mychart.android.library.graphics;

/**
 * Static helpers for chart series.
 */
public final class SeriesUtil {

    private SeriesUtil() {
    }

    /**
     * Returns true if any of the series has a point.
     */
    public static boolean hasValues(LineSeries[] series) {
        if (series == null) {
            return false;
        }
        for (LineSeries line : series) {
            // Null entries are skipped; a point counts even if it carries no value.
            if (line != null && !line.getPoints().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
