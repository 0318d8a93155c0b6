/*
 * Declares an empty final class with no members or behavior.
 */
package epic.mychart.android.library.prelogin;

public final class PreloginPlaceholder {
}
