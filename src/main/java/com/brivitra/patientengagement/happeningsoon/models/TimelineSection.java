/*
 * Holds one group of timeline events along with its header text and a highlighted flag, and
 * carries the group across a Parcel. The parcel constructor must read the fields in the same order
 * that writeToParcel writes them: the event list, then the header text, then the flag as a single
 * byte.
 */
package com.brivitra.patientengagement.happeningsoon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

import java.util.ArrayList;

/**
 * Model class for a section of timeline events with a header text.
 */
public class TimelineSection implements Parcelable {

    /**
     * The wildcard type lets any list of an ITimelineEvent subtype be passed in. The getter
     * returns this same list reference, not a copy.
     */
    private ArrayList<? extends ITimelineEvent> events;
    private String headerText;
    private Boolean highlighted;

    public static final Parcelable.Creator<TimelineSection> CREATOR = new Parcelable.Creator<TimelineSection>() {
        public TimelineSection createFromParcel(Parcel in) {
            return new TimelineSection(in);
        }

        public TimelineSection[] newArray(int size) {
            return new TimelineSection[size];
        }
    };

    /**
     * ctor for TimelineSection
     * @param events events
     * @param headerText headerText
     * @param highlighted highlighted
     */
    public TimelineSection(ArrayList<? extends ITimelineEvent> events, String headerText, Boolean highlighted){
        this.events = events;
        this.headerText = headerText;
        this.highlighted = highlighted;
    }

    /**
     * get events
     * @return events
     */
    public ArrayList<? extends ITimelineEvent> getEvents() {
        return events;
    }

    /**
     * get highlighted
     * @return highlighted
     */
    public Boolean getHighlighted() {
        return highlighted;
    }

    /**
     * get headerText
     * @return headerText
     */
    public String getHeaderText() {
        return headerText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(events);
        dest.writeString(headerText);
        // The flag is stored as 1 or 0. It must be non-null here, because the ternary unboxes it.
        dest.writeByte((byte) (highlighted ? 1 : 0));
    }

    private TimelineSection(Parcel in){
        events = new ArrayList<>();
        // Each event is rebuilt as a Parcelable using the ITimelineEvent class loader, so every
        // element written must be a Parcelable that this loader can resolve.
        in.readList(events, ITimelineEvent.class.getClassLoader());
        headerText = in.readString();
        highlighted = in.readByte() != 0;
    }
}
