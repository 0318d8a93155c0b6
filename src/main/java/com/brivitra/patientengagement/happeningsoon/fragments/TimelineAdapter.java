/*
 * Shows a delegate's sections as one flat, continuous list of event rows. Each adapter position
 * maps to an event by counting through the sections in order, and it also maps to the section that
 * holds it, which supplies the highlight flag and header text. measureMaxItemHeight inflates and
 * measures every event off-screen and keeps the tallest height; that height is then passed to
 * every bind so rows can match. It must run before the data is bound for that height to take
 * effect. The sections are read again from the delegate on each call, so the adapter keeps no copy
 * of its own.
 */
package com.brivitra.patientengagement.happeningsoon.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.brivitra.patientengagement.happeningsoon.views.TimelineEventViewHolder;

import java.util.ArrayList;

class TimelineAdapter extends RecyclerView.Adapter<TimelineEventViewHolder> {
    private ITimelineDelegate delegate;
    private IComponentHost componentHost;
    private Context context;

    /**
     * Tallest measured row height in pixels. It stays 0 until measureMaxItemHeight runs, and it is
     * never reset, so it can only grow.
     */
    private int maxItemHeight = 0;

    TimelineAdapter(ITimelineDelegate delegate, IComponentHost componentHost, Context context) {
        this.delegate = delegate;
        this.componentHost = componentHost;
        this.context = context;
    }

    /**
     * Binds a throwaway view holder as the first row of its section with no leading space, passing
     * the largest height found so far. It then measures the row at the exact item width and an
     * unbounded height, and returns the result in pixels.
     */
    private int measureEventHeight(ITimelineEvent event, Context ctx, ViewGroup parent, TimelineSection section) {
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View inflatedViwe = layoutInflater.inflate(R.layout.timeline_event, parent, false);
        TimelineEventViewHolder viewHolder = new TimelineEventViewHolder(inflatedViwe);
        IPETheme currentTheme = null;

        // The theme stays null unless both an organization context and its organization exist.
        if(ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null)
        {
            currentTheme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        }

        viewHolder.bind(event, section.getHighlighted(), currentTheme, true, false, section.getHeaderText(), maxItemHeight);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)UiUtil.dipToPixels(ctx,
                TimelineEventViewHolder.computeItemWidth(ctx)), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        viewHolder.itemView.measure(widthMeasureSpec, heightMeasureSpec);

        return viewHolder.itemView.getMeasuredHeight();
    }

    /**
     * Grows a flat list section by section until it reaches past index. For example, with sections
     * of 3 and 2 events, index 4 is not reached after 3 events but is reached after 5, which
     * returns the second event of the second section. Past the total count it returns null.
     */
    private ITimelineEvent getEventAt(int index) {
        if (delegate.getSections() == null) return null;
        ArrayList<ITimelineEvent> allEvents = new ArrayList<>();

        for (TimelineSection section: delegate.getSections()) {
            allEvents.addAll(section.getEvents());
            if (allEvents.size() > index) return allEvents.get(index);
        }

        return null;
    }

    /**
     * Keeps a running total of events. With sections of 3 and 2 events, index 3 or 4 fails 3 but
     * passes 5, so either one falls in the second section.
     */
    private TimelineSection getSectionAt(int index) {
        if (delegate.getSections() == null) return null;
        int eventCount = 0;
        for (TimelineSection section: delegate.getSections()) {
            eventCount += section.getEvents().size();
            if (index < eventCount) return section;
        }

        return null;
    }

    /**
     * Compares with equals against the first event of every section, so an event equal to any
     * section's first event counts as first.
     */
    private boolean isFirstEventInSection(ITimelineEvent event) {
        if (delegate.getSections() == null) return false;
        for (TimelineSection section: delegate.getSections()) {
            if (section.getEvents().get(0).equals(event)) return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        // Returns zero when there is no delegate or no section list, and otherwise the sum of
        // every section's event count.
        if (delegate == null) return 0;
        if (delegate.getSections() == null) return 0;
        int eventCount = 0;

        ArrayList<TimelineSection> sections = delegate.getSections();
        if (sections == null) return 0;
        for (TimelineSection section: sections) {
            eventCount += section.getEvents().size();
        }
        return eventCount;
    }

    /**
     * Returns without measuring when there is no context, parent or section list; otherwise it
     * raises maxItemHeight to the tallest event.
     */
    void measureMaxItemHeight(ViewGroup parent) {
        if (context == null || parent == null) return;
        if (delegate.getSections() == null) return;

        for (TimelineSection section: delegate.getSections()) {
            for (ITimelineEvent event : section.getEvents()) {
                int measuredHeight = measureEventHeight(event, context, parent, section);
                if (measuredHeight > maxItemHeight) {
                    maxItemHeight = measuredHeight;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(TimelineEventViewHolder holder, int pos) {
        TimelineSection section = getSectionAt(pos);
        if (section == null) return;
        final ITimelineEvent event = getEventAt(pos);
        Boolean isFirstInSection = isFirstEventInSection(event);
        // Add some leading space for any following sections (except the first)
        Boolean leadingSpace = isFirstInSection && pos > 0;
        IPETheme currentTheme = null;

        if(ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null)
        {
            currentTheme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        }

        // Only visible events respond to taps. Clearing the listener on the other branch matters
        // because view holders are recycled, so a listener left from an earlier visible event
        // would otherwise still fire.
        if (delegate.isEventVisible(event)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.onEventSelected(event, componentHost);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }

        holder.bind(event, section.getHighlighted(), currentTheme, isFirstInSection, leadingSpace, section.getHeaderText(), maxItemHeight);
    }

    @Override
    public TimelineEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is ignored.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View inflatedViwe = layoutInflater.inflate(R.layout.timeline_event, parent, false);
        return new TimelineEventViewHolder(inflatedViwe);
    }
}
