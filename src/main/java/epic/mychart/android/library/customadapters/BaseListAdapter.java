package epic.mychart.android.library.customadapters;

public class BaseListAdapter {
}
