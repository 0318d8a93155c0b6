package epic.mychart.android.library.webapp;

public class WebAppContextHelper {
}
