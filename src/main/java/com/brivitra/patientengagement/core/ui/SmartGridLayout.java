/*
 * Places visible children row by row in fixed-width columns, filling each row left to right before
 * starting the next. Measuring and layout both derive the column count from the inner width and
 * the item width, so the two passes agree as long as the final width matches the measured one. The
 * leftover width is split on both sides so the grid sits centred.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a grid with as many columns of the item width as fit, centring the grid.
 */
public class SmartGridLayout extends ViewGroup {
    private int itemWidth;

    public SmartGridLayout(Context context) {
        super(context);
    }

    public SmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        requestLayout();
    }

    /**
     * Takes the inner width: 1000 px with items of 300 gives 3 columns; no item width, or items
     * wider than the space, give one column.
     */
    private int getColumnCount(int width) {
        if (itemWidth <= 0) {
            return 1;
        }
        return Math.max(1, width / itemWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columns = getColumnCount(width - getPaddingLeft() - getPaddingRight());
        // Without an item width each child spans the full inner width.
        int columnWidth = itemWidth > 0 ? itemWidth : (width - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Height is left free so each child takes its natural height; the tallest child in a
            // row sets that row's height.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
            if (column == columns) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the last row when it was not full.
        height += rowHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int columns = getColumnCount(width);
        int columnWidth = itemWidth > 0 ? itemWidth : width;
        // Centres the grid: inner width 1000 and three 300 px columns start 50 px after the left
        // padding; an item wider than the space is not shifted left.
        int startX = getPaddingLeft() + Math.max(0, (width - columns * columnWidth) / 2);
        int x = startX;
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            x += columnWidth;
            column++;
            if (column == columns) {
                x = startX;
                y += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
