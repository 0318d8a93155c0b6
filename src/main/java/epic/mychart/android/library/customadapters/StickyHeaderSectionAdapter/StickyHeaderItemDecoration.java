package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

public class StickyHeaderItemDecoration {
}
