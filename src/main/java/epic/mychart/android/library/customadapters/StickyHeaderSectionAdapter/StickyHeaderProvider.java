package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

public interface StickyHeaderProvider {
}
