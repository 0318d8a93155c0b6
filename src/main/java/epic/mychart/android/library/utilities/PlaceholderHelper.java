package epic.mychart.android.library.utilities;

/**
 * An empty placeholder class.
 */
public class PlaceholderHelper {
}
