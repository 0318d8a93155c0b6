/*
 * Maps integer feature codes to enum constants and back, and gives a few constants a single-bit
 * long mask. fromInt turns a code into a constant by scanning all constants for a matching value,
 * and getValue returns a constant's code. getFeatureBitValue is separate from the code: it returns
 * a mask for six constants and -1 for every other one.
 */
package com.brivitra.patientengagement.core.session;

public enum SupportedFeature {

    /**
     * Code 0 belongs to UNKNOWN, which fromInt also returns for any code that no constant holds,
     * so a lookup of 0 and a lookup of a missing code give the same result.
     */
    UNKNOWN(0),
    SHARE_EVERYWHERE(1),
    MYC3_NOTIFICATION_SETTINGS(2),
    PATIENT_FRIENDLY_NAME(3),
    PATIENT_ENTERED_FLOWSHEETS(4),
    TO_DO(5),
    MYC3_PERSONALIZATION(6),
    MARK_HMTOPIC_COMPLETE(7),
    HAPPY_TOGETHER(8),
    HOME_PAGE(9),
    PROBLEM_LIST(10),
    PROVIDER_PHOTOS(11),
    MYC3_TIMEZONE_CUSTOMIZATION(12),
    HAPPENING_SOON(13),
    TEST_RESULTS(14),
    MOBILE_OPTIMIZED_WEB(15),
    CLINICAL_INFO(16),
    TREATMENT_TEAM(17),
    CARETEAM_SCHEDULING(18),
    ENCOUNTERSPECIFIC_MEDICATIONS(19),
    MO_DIRECT_URL(20),
    NPP_MOBILE_OPTIMIZED_WEB(21),
    EDUCATION(22),
    TWO_FACTOR_OPT_IN(23),
    HM_SCHEDULING(24),
    PATIENT_CREATED_TASK(25),
    TO_DO_PROGRESS(26),
    H2G_ACTIONS(27),
    MYC3_TASK_TYPE_NOTIFICATIONS(28),
    /**
     * Codes are not contiguous: 29 is skipped, so fromInt(30) gives TREATMENT_TEAM_2019 but
     * fromInt(29) falls through to UNKNOWN, as do 31, 42, 54, 71 and 73.
     */
    TREATMENT_TEAM_2019(30),
    PANEL_APPOINTMENTS(32),
    MO_MESSAGES(33),
    EXPLORE_MORE_AUDITING(34),
    MO_SHORTCUT_PERSONALIZATION(35),
    COVID_STATUS(36),
    BRANDING_PATHS_LOOKUP(37),
    MO_TO_DO_CHANGE_DETAILS(38),
    TO_DO_PERSISTENT_QUESTIONNAIRES(39),
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(40),
    UPCOMING_ORDERS(41),
    HP_REMOVE_FUN_ICONS(43),
    HOW_TO_VIDEOS(44),
    NPP_BILLING(45),
    MO_PERSONAL_INFORMATION(46),
    LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT(47),
    MO_TO_DO(48),
    MO_IMMUNIZATIONS(49),
    PRELOGIN_COVID_STATUS(50),
    COVID_PDF(51),
    EMMI_EDUCATION(52),
    COVID_REGISTRY_QUERY(53),
    COVID_VACCINE_RECONCILIATION(55),
    COVID_STATUS_ALWAYS_ON(56),
    HOME_PAGE_MENU_AUDIT(57),
    MO_EDUCATION(58),
    COVID_TEST_RESULTS(59),
    COVID_CREDENTIALS_HOW_TO_VIDEO(60),
    MO_EDUCATION_IP(61),
    ENCOUNTER_SUMMARY_PDF_DOWNLOAD(62),
    H2G_COVID_VACCINE_SYNC(63),
    NEW_BDSD_QNR_SECURITY(64),
    MO_COMMUNICATION_PREFERENCES(65),
    ACCOUNT_DEACTIVATION(66),
    FEATURE_USAGE_LOGGING(67),
    FEATURE_LIBRARY(68),
    MO_COPYRIGHT(69),
    PATIENT_ESTIMATES(70),
    MO_TEST_RESULTS(72),
    MO_PROVIDER_DETAILS(74),
    TWO_FACTOR_INFO_FOR_LOGIN(75),
    MO_MY_DOCUMENTS(76),
    ;


    /**
     * Integer code fixed per constant; every declared code is distinct, so a lookup matches at
     * most one constant.
     */
    private final int value;

    SupportedFeature(int value) {
        this.value = value;
    }

    /**
     * Gets the feature enum value associated with the provided integer.
     * @param key The integer representation of the feature.
     * @return Returns the SupportedFeature represented by key, otherwise UNKNOWN.
     */
    public static SupportedFeature fromInt(int key) {
        // Linear scan in declaration order over a fresh values() array on each call.
        for (SupportedFeature feature : SupportedFeature.values()) {
            if (feature.getValue() == key) {
                return feature;
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the bit value for this supported feature type, if applicable.
     * @return -1 or the unique, non-zero value for this feature.
     */
    public long getFeatureBitValue() {
        // Each returned mask has exactly one bit set and no two constants share a bit, so masks
        // can be combined with OR and tested with AND.
        switch (this) {
            case HAPPY_TOGETHER:
                return 0x20L;
            case COVID_STATUS:
                return 0x8L;
            case PRELOGIN_COVID_STATUS:
                return 0x1000L;
            case COVID_VACCINE_RECONCILIATION:
                return 0x40000L;
            case COVID_TEST_RESULTS:
                return 0x100000L;
            case COVID_STATUS_ALWAYS_ON:
                return 0x800000L;
            default:
                // Returned for every constant not listed above.
                return -1;
        }
    }
    public int getValue() {
        return value;
    }
}
