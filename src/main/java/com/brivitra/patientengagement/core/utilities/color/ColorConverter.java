package com.brivitra.patientengagement.core.utilities.color;

import android.graphics.Color;

/**
 * Converts colours between Android colour ints and the HUSL (HSLuv) space, through CIE XYZ, LUV and LCH.
 */
public final class ColorConverter {

    private static final double[][] M = {
            {3.240969941904521, -1.537383177570093, -0.498610760293},
            {-0.96924363628087, 1.87596750150772, 0.041555057407175},
            {0.055630079696993, -0.20397695888897, 1.056971514242878}
    };
    private static final double[][] M_INV = {
            {0.41239079926595, 0.35758433938387, 0.18048078840183},
            {0.21263900587151, 0.71516867876775, 0.072192315360733},
            {0.019330818715591, 0.11919477979462, 0.95053215224966}
    };
    private static final double REF_U = 0.19783000664283;
    private static final double REF_V = 0.46831999493879;
    private static final double KAPPA = 903.2962962;
    private static final double EPSILON = 0.0088564516;

    private ColorConverter() {
    }

    public static HuslColor fromColor(int color) {
        double[] lch = luvToLch(xyzToLuv(rgbToXyz(new double[]{Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0})));
        return lchToHusl(lch);
    }

    public static int toColor(HuslColor husl) {
        return toRgbColor(lchToLuv(huslToLch(husl)));
    }

    /**
     * Converts in the pastel (HPLuv) variant, where saturation is limited to the colours that are in gamut
     * for every hue, so the result is a soft colour.
     */
    public static int toPastelColor(HuslColor husl) {
        return toRgbColor(lchToLuv(hpluvToLch(husl)));
    }

    private static int toRgbColor(double[] luv) {
        double[] rgb = xyzToRgb(luvToXyz(luv));
        return Color.rgb(toByte(rgb[0]), toByte(rgb[1]), toByte(rgb[2]));
    }

    private static int toByte(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    private static double[][] getBounds(double lightness) {
        double[][] result = new double[6][2];
        double sub1 = Math.pow(lightness + 16, 3) / 1560896;
        double sub2 = sub1 > EPSILON ? sub1 : lightness / KAPPA;
        int index = 0;
        for (int c = 0; c < 3; c++) {
            double m1 = M[c][0];
            double m2 = M[c][1];
            double m3 = M[c][2];
            for (int t = 0; t < 2; t++) {
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * lightness * sub2 - 769860 * t * lightness;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;
                result[index][0] = top1 / bottom;
                result[index][1] = top2 / bottom;
                index++;
            }
        }
        return result;
    }

    private static double maxChromaForLH(double lightness, double hue) {
        double hueRadians = hue / 360 * Math.PI * 2;
        double min = Double.MAX_VALUE;
        for (double[] bound : getBounds(lightness)) {
            double length = bound[1] / (Math.sin(hueRadians) - bound[0] * Math.cos(hueRadians));
            if (length >= 0) {
                min = Math.min(min, length);
            }
        }
        return min;
    }

    private static double maxSafeChromaForL(double lightness) {
        double min = Double.MAX_VALUE;
        for (double[] bound : getBounds(lightness)) {
            double x = bound[1] / (-1 / bound[0] - bound[0]);
            double y = bound[0] * x + bound[1];
            min = Math.min(min, Math.sqrt(x * x + y * y));
        }
        return min;
    }

    private static double fromLinear(double c) {
        return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    }

    private static double toLinear(double c) {
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    private static double[] xyzToRgb(double[] xyz) {
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = fromLinear(M[i][0] * xyz[0] + M[i][1] * xyz[1] + M[i][2] * xyz[2]);
        }
        return rgb;
    }

    private static double[] rgbToXyz(double[] rgb) {
        double[] linear = {toLinear(rgb[0]), toLinear(rgb[1]), toLinear(rgb[2])};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = M_INV[i][0] * linear[0] + M_INV[i][1] * linear[1] + M_INV[i][2] * linear[2];
        }
        return xyz;
    }

    private static double yToL(double y) {
        return y <= EPSILON ? y * KAPPA : 116 * Math.pow(y, 1.0 / 3.0) - 16;
    }

    private static double lToY(double l) {
        return l <= 8 ? l / KAPPA : Math.pow((l + 16) / 116, 3);
    }

    private static double[] xyzToLuv(double[] xyz) {
        double divider = xyz[0] + 15 * xyz[1] + 3 * xyz[2];
        double varU = divider == 0 ? 0 : 4 * xyz[0] / divider;
        double varV = divider == 0 ? 0 : 9 * xyz[1] / divider;
        double l = yToL(xyz[1]);
        if (l == 0) {
            return new double[]{0, 0, 0};
        }
        return new double[]{l, 13 * l * (varU - REF_U), 13 * l * (varV - REF_V)};
    }

    private static double[] luvToXyz(double[] luv) {
        double l = luv[0];
        if (l == 0) {
            return new double[]{0, 0, 0};
        }
        double varU = luv[1] / (13 * l) + REF_U;
        double varV = luv[2] / (13 * l) + REF_V;
        double y = lToY(l);
        double x = 0 - (9 * y * varU) / ((varU - 4) * varV - varU * varV);
        double z = (9 * y - (15 * varV * y) - (varV * x)) / (3 * varV);
        return new double[]{x, y, z};
    }

    private static double[] luvToLch(double[] luv) {
        double c = Math.sqrt(luv[1] * luv[1] + luv[2] * luv[2]);
        double h;
        if (c < 0.00000001) {
            h = 0;
        } else {
            h = Math.toDegrees(Math.atan2(luv[2], luv[1]));
            if (h < 0) {
                h += 360;
            }
        }
        return new double[]{luv[0], c, h};
    }

    private static double[] lchToLuv(double[] lch) {
        double hueRadians = Math.toRadians(lch[2]);
        return new double[]{lch[0], Math.cos(hueRadians) * lch[1], Math.sin(hueRadians) * lch[1]};
    }

    private static double[] huslToLch(HuslColor husl) {
        double l = husl.getLightness();
        if (l > 99.9999999) {
            return new double[]{100, 0, husl.getHue()};
        }
        if (l < 0.00000001) {
            return new double[]{0, 0, husl.getHue()};
        }
        double max = maxChromaForLH(l, husl.getHue());
        return new double[]{l, max / 100 * husl.getSaturation(), husl.getHue()};
    }

    private static double[] hpluvToLch(HuslColor husl) {
        double l = husl.getLightness();
        if (l > 99.9999999) {
            return new double[]{100, 0, husl.getHue()};
        }
        if (l < 0.00000001) {
            return new double[]{0, 0, husl.getHue()};
        }
        double max = maxSafeChromaForL(l);
        return new double[]{l, max / 100 * husl.getSaturation(), husl.getHue()};
    }

    private static HuslColor lchToHusl(double[] lch) {
        double l = lch[0];
        if (l > 99.9999999) {
            return new HuslColor(lch[2], 0, 100);
        }
        if (l < 0.00000001) {
            return new HuslColor(lch[2], 0, 0);
        }
        double max = maxChromaForLH(l, lch[2]);
        return new HuslColor(lch[2], lch[1] / max * 100, l);
    }
}
