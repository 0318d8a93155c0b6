/*
 * Runs after the list draws each frame. It finds the section of the top visible child and asks the
 * provider whether that section sticks. If it does, the header view is created once, then bound,
 * measured and drawn at the top on every frame. mStickyView is reused across frames and dropped,
 * with clearStickyHeader, only when no sticky section is on top; the provider is told each frame
 * where the drawn header ends.
 */
package epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the section at the top of the list over the list, pushing it up when the
 * next section's first row reaches it.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderProvider mProvider;
    private View mStickyView;

    public StickyHeaderItemDecoration(StickyHeaderProvider provider) {
        mProvider = provider;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        View topChild = parent.getChildAt(0);
        int topPosition = topChild == null ? RecyclerView.NO_POSITION : parent.getChildAdapterPosition(topChild);
        // An empty list, or a top child not yet bound to a position, gives section -1, which
        // clears the header.
        int section = topPosition == RecyclerView.NO_POSITION ? -1 : mProvider.getSectionIndex(topPosition);
        if (section < 0 || !mProvider.isStickyPosition(section)) {
            clear();
            return;
        }

        if (mStickyView == null) {
            mStickyView = mProvider.createStickyHeader(parent.getContext(), section);
            if (mStickyView == null) {
                // If the provider returns no view, nothing is drawn and creation is tried again on
                // the next frame.
                return;
            }
        }
        mProvider.bindStickyHeader(mStickyView, section);
        layoutHeader(parent, mStickyView);

        int headerHeight = mStickyView.getHeight();
        int offset = 0;
        // Starts at the second child and stops at the first child from another section; if that
        // child's top is above the header's bottom, the header moves up by the overlap. Example:
        // with a 60 px header and the next section's first row at top 40, offset is -20 and the
        // header is drawn from -20 to 40.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && mProvider.getSectionIndex(position) != section) {
                if (child.getTop() < headerHeight) {
                    offset = child.getTop() - headerHeight;
                }
                break;
            }
        }

        canvas.save();
        // The left padding lines the header up with the rows, and the vertical shift is the
        // push-up offset.
        canvas.translate(parent.getPaddingLeft(), offset);
        mStickyView.draw(canvas);
        canvas.restore();
        // headerHeight plus offset is the header's visible bottom edge, 40 in the example above.
        mProvider.showStickyHeader(section, headerHeight + offset, mStickyView);
    }

    private void clear() {
        if (mStickyView != null) {
            mStickyView = null;
            mProvider.clearStickyHeader();
        }
    }

    private static void layoutHeader(RecyclerView parent, View header) {
        // The width is the list's inner width, fixed exactly, while the height is left unspecified
        // so the header takes its own height.
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
