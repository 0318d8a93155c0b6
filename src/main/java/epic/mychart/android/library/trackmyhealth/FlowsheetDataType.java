package epic.mychart.android.library.trackmyhealth;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.googlefit.GoogleFitValueType;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UnitConverter;

import java.util.Date;

/**
 * A class that represents standard flowsheet identifiers used for Google Fit rows.
 */
public enum FlowsheetDataType {
    /**
     * Each constant carries a fixed int code that toDataType looks up, so codes must stay unique;
     * the code cached for a row is this value, not the ordinal, so constants may be reordered
     * freely.
     */
    HEIGHT(32000) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_body;
        }

        /**
         * "Height" is cached as a number of meters.
         *
         * @param value    The Height value as reported by Google Fit.
         * @param units    The units for the values as reported by Google Fit.
         * @return The Height value in meters.
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Any unit not listed falls into the default branch and is treated as inches, so a
            // null-normalized or misspelled unit still yields a converted number rather than an
            // error.
            switch (StringUtil.normalizeUnit(units)) {
                case "cm":
                case "centimeter":
                case "centimeters":
                    // Sanity check: centimeters values from Google Fit should just be translated to meters.
                    value = UnitConverter.convertCentimetersToMeters(value);
                    break;
                case "m":
                case "meter":
                case "meters":
                    break;
                // The inch labels share the default branch with unrecognised units; moving default
                // elsewhere would change what unknown units mean.
                case "in":
                case "inch":
                case "inches":
                default:
                    // Sanity check: inches values from Google Fit should just be translated to meters.
                    value = UnitConverter.convertInchesToMeters(value);
                    break;
                // These labels follow default in source order, but a switch matches by label, so
                // feet still reach this branch and never the inches conversion.
                case "ft":
                case "foot":
                case "feet":
                    // Sanity check: feet values from Google Fit should just be translated to meters.
                    value = UnitConverter.convertFeetToMeters(value);
                    break;
            }
            return value;
        }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.height:com.google.android.gms:merge_height";
        }
    },
    /**
     * Constants without a body inherit the base methods: no image, no value type and empty request
     * content, so isGoogleFitRow is false for them.
     */
    BODY_FAT_PERCENTAGE(32004),
    BODY_TEMPERATURE(32006) {
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
        public int getImageResourceId() {
            // Body temperature reuses the height image and has empty request content, so it never
            // produces a Google Fit request URL.
            return FlowsheetDataType.HEIGHT.getImageResourceId();
        }
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    WEIGHT(32001) {
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_weight; }

        /**
         * "Weight" is cached as a number of kilograms.
         *
         * @param value    The value as reported by Google Fit.
         * @param units    The units for the values as reported by Google Fit.
         * @return The value in kilograms.
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Unknown units default to the pound conversion, so only the kilogram labels pass the
            // value through unchanged.
            switch (StringUtil.normalizeUnit(units)) {
                case "kg":
                case "kilogram":
                case "kilograms":
                    // Sanity check: kilograms values from Google Fit should just be returned.
                    break;
                case "lb":
                case "lbs":
                case "pound":
                case "pounds":
                default:
                    // Otherwise, convert.
                    value = UnitConverter.convertPoundsToKilograms(value);
                    break;
            }
            return value;
        }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.weight:com.google.android.gms:merge_weight";
        }
    },
    LEAN_BODY_MASS(32002),
    BODY_MASS_INDEX(32003),
    HEART_RATE(32005) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_pulse; }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm";
        }
    },
    SYSTOLIC(32007) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_bloodpressure; }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_pressure:com.google.android.gms:merged";
        }
    },
    DIASTOLIC(32008) {
        // Diastolic delegates to systolic, so both read the same blood pressure data source;
        // changing systolic changes both.
        public GoogleFitValueType getGoogleFitValueType() { return SYSTOLIC.getGoogleFitValueType(); }
        public int getImageResourceId() { return SYSTOLIC.getImageResourceId(); }

        public String getGoogleFitRestRequestContent() {
            return SYSTOLIC.getGoogleFitRestRequestContent();
        }
    },
    RESPIRATORY_RATE(32009),
    FORCED_VITAL_CAPACITY(32015),
    FORCED_EXPIRATORY_VOLUME(32016),
    PEAK_EXPIRATORY_FLOW_RATE(32017),
    INHALER_USAGE(32025),
    OXYGEN_SATURATION(32010) {
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_blood_drop; }
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    PERIPHERAL_PERFUSION(32011),
    BLOOD_ALCOHOL_CONTENT(32014),
    BLOOD_GLUCOSE(32012) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }

        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_glucose;
        }

        /**
         * "Blood glucose" is cached as a number of mmol/L.
         *
         * @param value    The Blood Glucose value as reported by Google Fit.
         * @param units    The units for the values as reported by Google Fit.
         * @return The Blood Glucose value in mmol/L.
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Unknown units are treated as mg/dL and converted; only the mmol labels keep the
            // value as is.
            switch (StringUtil.normalizeUnit(units)) {
                case "mmol":
                case "mmoll":
                case "mmol/l":
                    // Sanity check: mmol/L values from Google Fit should just be returned.
                    break;
                case "mgdl":
                case "mg/dl":
                default:
                    // Otherwise, convert.
                    value = UnitConverter.convertMgDlToMmolL(value);
                    break;
            }
            return value;
        }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_glucose:com.google.android.gms:merged";
        }
    },
    ELECTRODERMAL_ACTIVITY(32013),
    /**
     * Step counts are cached as integers, unlike the other Google Fit rows, which use floating
     * point values.
     */
    STEP_COUNT(32018) {
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.INTEGER_VALUE;
        }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_steps; }
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps";
        }
    },
    DISTANCE_WALKING_RUNNING(32019) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_running; }

        /**
         * "Distance" is cached as a number of meters.
         *
         * @param value    The Distance value as reported by Google Fit.
         * @param units    The units for the values as reported by Google Fit.
         * @return The Distance value in meters.
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // The miles labels fall through into default, so both miles and any unrecognised unit
            // are converted as miles.
            switch (StringUtil.normalizeUnit(units)) {
                case "m":
                case "meter":
                case "meters":
                    // Sanity check: meters values from Google Fit should just be returned.
                    break;
                case "km":
                case "kilometer":
                case "kilometers":
                    // Sanity check: kilometer values from Google Fit should just be translated to meters.
                    value = UnitConverter.convertKilometersToMeters(value);
                    break;
                case "ft":
                case "foot":
                case "feet":
                    // Sanity check: feet values from Google Fit should just be translated to meters.
                    value = UnitConverter.convertFeetToMeters(value);
                    break;
                case "mi":
                case "mile":
                case "miles":
                    // Otherwise, convert.
                default:
                    value = UnitConverter.convertMilesToMeters(value);
                    break;
            }
            return value;
        }

        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta";

        }
    },
    DISTANCE_CYCLING(32020),
    BASAL_ENERGY_BURNED(32021) {
        public GoogleFitValueType getGoogleFitValueType() { return GoogleFitValueType.FLOAT_POINT_VALUE; }
        public int getImageResourceId() { return R.drawable.wp_gft_metric_flame; }
        public String getGoogleFitRestRequestContent() {
            return "";
        }
    },
    ACTIVE_ENERGY_BURNED(32022),
    FLOORS_CLIMBED(32023),
    NUMBER_OF_TIMES_FALLEN(32024),
    DIETARY_FAT_TOTAL(32026),
    DIETARY_FAT_POLYUNSATURATED(32027),
    DIETARY_FAT_MONOUNSATURATED(32028),
    DIETARY_FAT_SATURATED(32029),
    DIETARY_CHOLESTEROL(32030),
    DIETARY_SODIUM(32031),
    DIETARY_CARBOHYDRATES(32032),
    DIETARY_FIBER(32033),
    DIETARY_SUGAR(32034),
    DIETARY_ENERGY_CONSUMED(32035),
    DIETARY_PROTEIN(32036),
    DIETARY_VITAMIN_A(32037),
    DIETARY_THIAMIN(32038),
    DIETARY_RIBOFLAVIN(32039),
    DIETARY_NIACIN(32040),
    DIETARY_PANTOTHENIC_ACID(32041),
    DIETARY_VITAMIN_B6(32042),
    DIETARY_BIOTIN(32043),
    DIETARY_FOLIC_ACID(32044),
    DIETARY_VITAMIN_B12(32045),
    DIETARY_VITAMIN_C(32046),
    DIETARY_VITAMIN_D(32047),
    DIETARY_VITAMIN_E(32048),
    DIETARY_VITAMIN_K(32049),
    DIETARY_CALCIUM(32050),
    DIETARY_IRON(32051),
    DIETARY_PHOSPHORUS(32052),
    DIETARY_IODINE(32053),
    DIETARY_MAGNESIUM(32054),
    DIETARY_ZINC(32055),
    DIETARY_SELENIUM(32056),
    DIETARY_COPPER(32057),
    DIETARY_MANGANESE(32058),
    DIETARY_CHROMIUM(32059),
    DIETARY_MOLYBDENUM(32060),
    DIETARY_CHLORIDE(32061),
    DIETARY_POTASSIUM(32062),
    DIETARY_CAFFEINE(32063),
    INSULIN_DELIVERY_BASAL(32064),
    INSULIN_DELIVERY_BOLUS(32065),
    WAIST_CIRCUMFERENCE(32066),
    RESTING_HEART_RATE(32067),
    HEART_RATE_VARIABILITY(32068),
    VO2_MAX(32069),
    PUSH_COUNT(32070),
    DISTANCE_WHEELCHAIR(32071),
    SWIMMING_STROKE_COUNT(32072),
    DISTANCE_SWIMMING(32073),
    DISTANCE_DOWNHILL_SNOW_SPORTS(32074),
    BASAL_BODY_TEMPERATURE(32075),
    UV_EXPOSURE(32076),
    HEADPHONE_AUDIO_EXPOSURE(32077),
    ENVIRONMENTAL_AUDIO_EXPOSURE(32078),
    DIETARY_WATER(32079),
    MINDFUL_SESSION(32080),
    TOOTHBRUSHING_EVENT(32087),
    EXERCISE_TIME(32088),
    STAND_TIME(32089),
    WALKING_HEART_RATE_AVERAGE(32091),
    IRREGULAR_HEART_RHYTHM_EVENT(32092),
    LOW_HEART_RATE_EVENT(32093),
    HIGH_HEART_RATE_EVENT(32094),
    /**
     * Sentinel returned by toDataType for codes that match no constant; its value of -1 lies
     * outside the 32000 range used by real rows.
     */
    UNKNOWN(- 1);

    private int _value;

    /**
     * Creates a data type with the given int value.
     *
     * @param value The int value to be stored.
     */
    FlowsheetDataType(int value) {
        _value = value;
    }

    /**
     * Retrieves the flowsheet data type to which the passed-in integer is associated, if one exists. If none
     * exists, {@link #UNKNOWN} is returned.
     *
     * @param value The integer to check for the mapped flowsheet data type.
     * @return The flowsheet data type associated with the passed-in integer.
     */
    public static FlowsheetDataType toDataType(int value) {
        // A linear scan over all constants on each call; for duplicate codes the first declared
        // constant would win.
        for (FlowsheetDataType type : FlowsheetDataType.values()) {
            if (type.getValue() == value)
                return type;
        }

        return FlowsheetDataType.UNKNOWN;
    }

    /**
     * Gets the URL for a request to the Google Fit Rest API.
     *
     * @param earliest Google Fit results should be no earlier than this date.
     * @param latest Google Fit results should be no later than this date.
     * @param pageToken The page token for a data point changes request, or empty for a dataset request.
     * @return The URL for a request to the Google Fit Rest API, or an empty string if this type has no request content.
     */
    public String getGoogleFitRestRequestUrl(final Date earliest, final Date latest, final String pageToken) {
        String googleFitRestRequestContent = getGoogleFitRestRequestContent();

        // Types with no data source yield an empty URL, which callers can use to skip the request.
        if(StringUtils.isNullOrEmpty(googleFitRestRequestContent)) {
            return "";
        }

        // Without a page token a dataset request is built; the range is given in nanoseconds by
        // appending six zeros to epoch milliseconds, e.g. 1482258660000 ms becomes
        // 1482258660000000000.
        if(StringUtils.isNullOrEmpty(pageToken)) {
            // https://www.googleapis.com/fitness/v1/users/me/dataSources/derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm/datasets/1482258660000000000-1482262260000000000
            return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + googleFitRestRequestContent +
                    "/datasets/" +
                    earliest.getTime() + "000000" +
                    "-" +
                    latest.getTime() + "000000";
        } else {
            // With a page token a change-feed request is built instead and the dates are ignored;
            // the token is URI-encoded because it goes into a query string.
            return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + googleFitRestRequestContent +
                    "/dataPointChanges?pageToken=" + Uri.encode(pageToken);
        }
    }

    /**
     * @return The sign of the values of this flowsheet data type.
     */
    public FlowsheetDataSign getSign() {
        // Every type reports POSITIVE_ONLY, since no constant overrides this.
        return FlowsheetDataSign.POSITIVE_ONLY;
    }

    /**
     * @return The image resource id associated with this datatype.
     */
    public int getImageResourceId() {
        return 0;
    }

    /**
     * @return The int value of this flowsheet data type.
     */
    public int getValue() {
        return _value;
    }

    /**
     * @return The GoogleFitValueType the flowsheet will use to cache values which originate from Google Fit.
     */
    public GoogleFitValueType getGoogleFitValueType() { return null; }

    /**
     * Indicates whether this row is sourced from Google Fit.
     *
     * @return True if this is a Google Fit row; false otherwise.
     */
    boolean isGoogleFitRow() { return !StringUtils.isNullOrEmpty(getGoogleFitRestRequestContent()); }

    /**
     * Converts a value reported by Google Fit to the units in which it is cached.
     *
     * @param value This object's data value as reported by Google Fit.
     * @param units This object's value's unit string as reported by Google Fit.
     * @return The value in the cached units.
     */
    public double googleFitToCache(double value, String units) {
        // The default keeps the value unchanged, ignoring units; only types that override this
        // convert.
        return value;
    }

    /**
     * @return The portion of the Google Fit Rest request specifying the data source.
     */
    public String getGoogleFitRestRequestContent(){ return ""; }
}
