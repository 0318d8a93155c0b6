package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

import java.lang.ref.WeakReference;

/**
 * Abstract class that defines the structure of a test result detail section view.
 *
 */
public abstract class TestResultDetailSection<T> {
    T detail;

    private TestResultDetailSectionHeader header;
    private View cachedView;
    /**
     * The listener is held weakly so a section never keeps its listener alive; getListener() can
     * return null once it is collected.
     */
    private WeakReference<TestResultDetailActionListener> listenerRef;

    public TestResultDetailSection(T data) {
        this(data, null);
    }

    public TestResultDetailSection(T data, TestResultDetailActionListener listener) {
        detail = data;
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Determines if this section should be visible to the user or not.
     *
     * @return True if the section should be visible to the user, false otherwise.
     */
    public abstract boolean isAvailable();

    /**
     * Get the title of this section.
     *
     * @param context the context
     *
     * @return The title of this section.
     */
    public abstract String getTitle(Context context);

    /**
     * Get whether the section is highlighted.
     *
     * @return The highlight status of the section.
     */
    public boolean isHighlighted() { return false; }

    /**
     * Determines if this section has a header row.
     *
     * @return True if this section should create a header row.
     */
    public abstract boolean hasHeader();

    /**
     * Check if this section contains a header.
     *
     * @return True if this section contains the specified header.
     */
    public final boolean matchesHeader(TestResultDetailSectionHeader header) {
        // Compares identity, not equality; the header is only set after getView() has built a view
        // for a section with a header, so before that only null matches.
        return header == this.header;
    }

    /**
     * Get the header for this section.
     *
     * @param context The context where this view lives.
     *
     * @return The view that represents the header instance associated with this section.
     */
    public TestResultDetailSectionHeader createHeader(Context context) {
        TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getListener());
        header.setSectionNameStyled(getTitle(context), isHighlighted());
        return header;
    }

    /**
     * Create the content view for this section.
     *
     * @param context The context where this view lives.
     *
     * @return The view that represents the content associated with this section.
     */
    protected abstract View createContent(Context context);

    /**
     * Get the view of this section, with its header row if it has one. The view is created once and cached.
     *
     * @param context the context where this view lives
     * @return The view that represents the content associated with this section.
     */
    public View getView(Context context) {
        // Built once: later calls ignore the given context and return the first view, so changes
        // to the data after this point are not shown.
        if (cachedView != null) {
            return cachedView;
        }

        View content = createContent(context);
        // Sections without a header return the bare content, and the header field stays null.
        if (!hasHeader()) {
            cachedView = content;
            return cachedView;
        }

        // Stored so matchesHeader() can map a clicked header back to this section.
        header = createHeader(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(header, params);
        layout.addView(content);

        cachedView = layout;
        return cachedView;
    }

    protected final LinearLayout createLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        // Dividers go only between children, never before the first or after the last.
        layout.setDividerDrawable(context.getDrawable(R.drawable.wp_list_divider));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final TestResultDetailActionListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    public final TestResultDetailSectionHeader getHeader() {
        return header;
    }

    public final View getCachedView() {
        return cachedView;
    }
}
