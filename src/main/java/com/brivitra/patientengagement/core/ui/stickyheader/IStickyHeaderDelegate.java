/*
 * Each frame the decoration maps the top row to a section, asks whether it has a header, gets and
 * binds the view, then reports its visible bottom or its removal.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.view.View;

/**
 * Supplies the section headers that a {@link StickyHeaderItemDecoration} pins to the top of a list.
 */
public interface IStickyHeaderDelegate {

    View getHeaderView(Context context, int clampedSectionIndex);

    void bindHeaderView(View headerView, int clampedSectionIndex);

    boolean sectionHasHeader(int clampedSectionIndex);

    int getSectionIndex(int adapterPosition);

    void onHeaderDisplayed(int clampedSectionPosition, int headerBottom, View headerView);

    void onHeaderRemoved();
}
