/*
 * Wraps an EventDetailsHeaderView in a RecyclerView row, building the header in code and placing
 * it inside a container from the row's layout. Binding takes the theme from
 * ContextProvider.getCurrentTheme, paints the whole row's background with it, and passes the same
 * theme to the header so the row and header match.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

/**
 * ViewHolder for recycle view that displays event details header
 */

public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {
    private EventDetailsHeaderView headerView;
    private View rootView;

    /**
     * ctor for  EventDetailsHeaderViewHolder
     * @param itemView item view
     */
    public EventDetailsHeaderViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        // The item layout must contain this container. The header view is added once per holder
        // and reused on every bind.
        LinearLayout headerViewContainer = itemView.findViewById(R.id.event_details_header_view_holder);
        headerView = new EventDetailsHeaderView(itemView.getContext());
        headerViewContainer.addView(headerView);
    }

    /**
     * bind event
     * @param event event
     */
    public void bindEvent(ITimelineEvent event) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(rootView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        headerView.bindEventWithTheme(event, theme);
    }
}
