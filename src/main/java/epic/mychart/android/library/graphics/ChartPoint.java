/*
 * A chart point holding an instant, an optional value, an abnormal flag and a metadata map. The
 * constructor chosen decides whether the point has a value.
 */
package epic.mychart.android.library.graphics;

import java.util.Map;

/**
 * A point of a two dimensional chart: x is an instant in milliseconds, y the value at that instant.
 * A point made without a value marks only that a reading was taken at the instant.
 */
public class ChartPoint {

    private final double x;
    private final double y;
    private final boolean hasValue;
    private final boolean isAbnormal;
    private final Map<String, String> metadata;

    public ChartPoint(double x, double y, boolean isAbnormal, Map<String, String> metadata) {
        this.x = x;
        this.y = y;
        this.hasValue = true;
        this.isAbnormal = isAbnormal;
        // The map is stored as given and may be null.
        this.metadata = metadata;
    }

    public ChartPoint(double x, boolean isAbnormal, Map<String, String> metadata) {
        this.x = x;
        // Zero is only a placeholder here, so check hasValue before reading getY.
        this.y = 0;
        this.hasValue = false;
        this.isAbnormal = isAbnormal;
        this.metadata = metadata;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean hasValue() {
        return hasValue;
    }

    public boolean isAbnormal() {
        return isAbnormal;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
