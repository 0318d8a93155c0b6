/*
 * Names the two kinds of value a fitness data point can hold, each with the JSON key under which
 * its value is read.
 */
package epic.mychart.android.library.googlefit;

/**
 * The kind of value a Google Fit data point carries, with the key of that value in the fitness
 * REST API's JSON.
 */
public enum GoogleFitValueType {
    /**
     * Integer values use "intVal", while floating point values use "fpVal".
     */
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    private final String valueTypeString;

    GoogleFitValueType(String valueTypeString) {
        this.valueTypeString = valueTypeString;
    }

    public String getValueTypeString() {
        return valueTypeString;
    }
}
