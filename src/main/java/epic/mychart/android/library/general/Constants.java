/*
 * Final class declaring no members; it holds no values and cannot be subclassed.
 */
package epic.mychart.android.library.general;

public final class Constants {
}
