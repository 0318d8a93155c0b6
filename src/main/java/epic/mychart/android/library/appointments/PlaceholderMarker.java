/*
 * Declares an empty final marker class with no members or behavior.
 */
package epic.mychart.android.library.appointments;

public final class PlaceholderMarker {
}
