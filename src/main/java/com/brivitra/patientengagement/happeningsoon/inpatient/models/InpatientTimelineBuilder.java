/*
 * Turns the deserialized event list into at most four timeline sections, judged against the
 * device's current time. buildSections works out each event's start and end, puts the event in one
 * day bucket, then uses sortByDate to sort each non-empty bucket and gives it a localized header.
 * Events outside yesterday to tomorrow, or with no usable start, are dropped. Only the new bucket
 * lists are sorted; the events list keeps its order.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Deserialized from the server's JSON response; groups its events into timeline
 * sections for yesterday, earlier today, later today and tomorrow.
 */
public class InpatientTimelineBuilder {

    @SerializedName("Events")
    private ArrayList<InpatientEvent> events;

    /**
     * Sorts the list in place by parsed ISO start time, and uses the start instants when either
     * ISO string fails to parse.
     */
    private void sortByDate(ArrayList<InpatientEvent> eventList) {
        Collections.sort(eventList, new Comparator<InpatientEvent>() {
            @Override
            public boolean equals(Object obj) {
                return false;
            }

            @Override
            public int compare(InpatientEvent event1, InpatientEvent event2) {
                Date eventDate1 = DateUtil.parseIsoDate(event1.getStartIsoTime());
                Date eventDate2 = DateUtil.parseIsoDate(event2.getStartIsoTime());
                // When only one of the two ISO dates parses, both events are compared by instant,
                // so the two sides always use the same source.
                if (eventDate1 != null && eventDate2 != null) {
                    return eventDate1.compareTo(eventDate2);
                } else {
                    return event1.getStartInstant().compareTo(event2.getStartInstant());
                }
            }
        });
    }

    /**
     * Without a Context it returns an empty list, because the section headers come from string
     * resources.
     */
    public ArrayList<TimelineSection> buildSections(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        ArrayList<InpatientEvent> earlierToday = new ArrayList<>();
        ArrayList<InpatientEvent> laterToday = new ArrayList<>();
        ArrayList<InpatientEvent> tomorrow = new ArrayList<>();
        ArrayList<InpatientEvent> yesterday = new ArrayList<>();
        // Read once, so every event in this pass is split against the same moment.
        Date currentDate = new Date();
        for (InpatientEvent event : events) {
            Date timelineEventDate = DateUtil.parseIsoDate(event.getStartIsoTime());
            // The start comes from the ISO string, then from the start instant; an event with
            // neither is skipped.
            if (timelineEventDate == null) {
                timelineEventDate = event.getStartInstant();
            }
            if (timelineEventDate == null) {
                continue;
            }
            // The end comes from the ISO string, then from the end instant, then from the start,
            // so an event with no end acts as a single moment: a 09:00 event seen at 10:00 goes to
            // earlier today.
            Date endDate = DateUtil.parseIsoDate(event.getEndIsoTime());
            if (endDate == null) {
                endDate = event.getEndInstant();
            }
            if (endDate == null){
                endDate = timelineEventDate;
            }
            // not showing anything before yesterday or after tomorrow
            if (DateUtil.isYesterday(timelineEventDate)) {
                yesterday.add(event);
            } else if (DateUtil.isToday(timelineEventDate)) {
                // The split uses the end time, not the start: an event from 09:00 to 11:00, seen
                // at 10:00, has not ended, so it goes to later today.
                if (endDate.before(currentDate)) {
                    earlierToday.add(event);
                } else {
                    laterToday.add(event);
                }
            } else if (DateUtil.isTomorrow(timelineEventDate)) {
                tomorrow.add(event);
            }
        }


        ArrayList<TimelineSection> sections = new ArrayList<>();
        // Sections are added in time order, and an empty bucket adds none; the flag passed is true
        // for yesterday and earlier today and false for later today and tomorrow.
        if (yesterday.size() > 0) {
            sortByDate(yesterday);
            String sectionHeader = context.getString(R.string.wp_happening_soon_section_name_yesterday);
            TimelineSection section = new TimelineSection(yesterday, sectionHeader, true);
            sections.add(section);
        }

        if (earlierToday.size() > 0) {
            sortByDate(earlierToday);
            String earlierSectionHeader = context.getString(R.string.wp_happening_soon_section_name_earlier_today);
            TimelineSection earlierSection = new TimelineSection(earlierToday, earlierSectionHeader, true);
            sections.add(earlierSection);
        }

        if (laterToday.size() > 0) {
            sortByDate(laterToday);
            String laterSectionHeader = context.getString(R.string.wp_happening_soon_section_name_later_today);
            TimelineSection laterSection = new TimelineSection(laterToday, laterSectionHeader, false);
            sections.add(laterSection);
        }

        if (tomorrow.size() > 0) {
            sortByDate(tomorrow);
            String tomorrowSectionHeader = context.getString(R.string.wp_happening_soon_section_name_tomorrow);
            TimelineSection tomorrowSection = new TimelineSection(tomorrow, tomorrowSectionHeader, false);
            sections.add(tomorrowSection);
        }

        return sections;
    }
}
