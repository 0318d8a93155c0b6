/*
 * Static, stateless conversions of distances to meters, weight to kilograms, and blood glucose
 * from mg/dL to mmol/L, each a single multiply or divide by a constant factor.
 */
package epic.mychart.android.library.utilities;

/**
 * Converts readings to the units the server stores them in.
 */
public final class UnitConverter {

    /**
     * 70 inches times 0.0254 gives 1.778 meters.
     */
    private static final double METERS_PER_INCH = 0.0254;
    private static final double METERS_PER_FOOT = 0.3048;
    /**
     * 2 miles gives 3218.688 meters.
     */
    private static final double METERS_PER_MILE = 1609.344;
    /**
     * 150 pounds times this factor gives 68.0388555 kilograms.
     */
    private static final double KILOGRAMS_PER_POUND = 0.45359237;
    /**
     * Dividing by 18 turns 90 mg/dL into 5.0 mmol/L.
     */
    private static final double MG_DL_PER_MMOL_L_GLUCOSE = 18.0;

    private UnitConverter() {
    }

    public static double convertCentimetersToMeters(double centimeters) {
        return centimeters / 100.0;
    }

    public static double convertInchesToMeters(double inches) {
        return inches * METERS_PER_INCH;
    }

    public static double convertFeetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    public static double convertKilometersToMeters(double kilometers) {
        return kilometers * 1000.0;
    }

    public static double convertMilesToMeters(double miles) {
        return miles * METERS_PER_MILE;
    }

    public static double convertPoundsToKilograms(double pounds) {
        return pounds * KILOGRAMS_PER_POUND;
    }

    /**
     * Converts a blood glucose value from mg/dL to mmol/L.
     */
    public static double convertMgDlToMmolL(double mgDl) {
        return mgDl / MG_DL_PER_MMOL_L_GLUCOSE;
    }
}
