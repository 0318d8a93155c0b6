/*
 * Three flag levels for a test component: Normal, Abnormal and Panic.
 */
package epic.mychart.android.library.testresults;

public enum TestComponentFlagType {
    Normal,
    Abnormal,
    Panic
}
