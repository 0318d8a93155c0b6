package epic.mychart.android.library.utilities;

/**
 * An empty placeholder class.
 */
public final class PlaceholderUtils {
}
