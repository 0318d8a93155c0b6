/*
 * Holds the MetadataType enum used by graphs whose points carry metadata; the class itself cannot
 * be instantiated.
 */
package epic.mychart.android.library.graphics;

/**
 * The legend of a graph whose points carry metadata (e.g. the kind of a blood glucose reading).
 */
public final class GraphLegend {

    public enum MetadataType {
        BLOOD_GLUCOSE,
        VO2_MAX
    }

    private GraphLegend() {
    }
}
