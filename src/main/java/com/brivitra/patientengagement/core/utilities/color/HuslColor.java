package com.brivitra.patientengagement.core.utilities.color;

/**
 * A colour in the HUSL (HSLuv) space: hue in degrees (0-360), saturation and lightness in percent (0-100).
 * Unlike HSL, equal lightness values look equally light.
 */
public class HuslColor {
    private final double hue;
    private final double saturation;
    private final double lightness;

    public HuslColor(double hue, double saturation, double lightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
    }

    public double getHue() {
        return hue;
    }

    public double getSaturation() {
        return saturation;
    }

    public double getLightness() {
        return lightness;
    }
}
