/*
 * The MyChart Now features a host app can ask the library to open, with one constant for each
 * feature.
 */
package epic.mychart.android.library.api.enums;

/**
 * The MyChart Now features a host app can open.
 */
public enum WPAPIMyChartNowActivity {
    CARE_TEAM,
    EDUCATION,
    MEDICATIONS,
    QUESTIONNAIRES,
    TEST_RESULTS,
    DOCUMENT_CENTER
}
