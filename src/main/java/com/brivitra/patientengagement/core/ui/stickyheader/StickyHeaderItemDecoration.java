/*
 * Each frame, finds the section of the topmost visible row, asks the delegate for that section's
 * header view, binds and measures it, and draws it over the rows at the top. A row from the next
 * section that has moved up into the header's height pushes the header up by the overlap, and the
 * delegate hears where the header ends or that none is shown.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the section at the top of the list over the list, pushed up by the next section's
 * first item as it scrolls in.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final IStickyHeaderDelegate delegate;

    public StickyHeaderItemDecoration(IStickyHeaderDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // onDrawOver runs after the rows are drawn, so the header covers them.
        super.onDrawOver(canvas, parent, state);
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            delegate.onHeaderRemoved();
            return;
        }
        int topPosition = parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) {
            // A top row without an adapter position skips the frame without telling the delegate,
            // so the last reported state stands.
            return;
        }
        int sectionIndex = delegate.getSectionIndex(topPosition);
        if (!delegate.sectionHasHeader(sectionIndex)) {
            delegate.onHeaderRemoved();
            return;
        }
        View header = delegate.getHeaderView(parent.getContext(), sectionIndex);
        if (header == null) {
            delegate.onHeaderRemoved();
            return;
        }
        delegate.bindHeaderView(header, sectionIndex);
        layoutHeader(parent, header);

        int offset = 0;
        // Only the first row of another section matters: with a 48 px header and that row's top at
        // 30, the offset is -18 and the header ends at 30.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && delegate.getSectionIndex(position) != sectionIndex) {
                if (child.getTop() < header.getHeight()) {
                    offset = child.getTop() - header.getHeight();
                }
                break;
            }
        }

        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
        // Reports the visible bottom, the header height plus the non-positive offset.
        delegate.onHeaderDisplayed(sectionIndex, header.getHeight() + offset, header);
    }

    private void layoutHeader(RecyclerView parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // The header is not attached to the list, so it is measured and laid out here on every
        // frame at the list's width; missing layout params mean full width and wrapped height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
