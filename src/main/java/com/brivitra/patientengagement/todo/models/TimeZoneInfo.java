package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Identity is the time zone ID alone: favorite, selected and the cached display strings take no
 * part in equals or hashCode.
 */
public class TimeZoneInfo implements Comparable {

    private Date referenceDate;  //used to determine the offset and daylight savings time for the timeZone.
    @SerializedName("Title") private String title; //TimeZone ID, something like "America/Los_Angeles".  The TimeZone ID is also used for equals() and hashCode().
    private transient TimeZone timeZone;
    private String cityName;
    private String shortName;
    private String longName;
    private String gmtOffsetLabel;
    private boolean selected = false;
    private boolean favorite = false;

    public TimeZoneInfo(String timeZoneTitle) {
        this.title = timeZoneTitle;
        updateDisplayNames();
    }

    // Reference date sets which display strings and daylight savings time to use.
    public TimeZoneInfo(String title, Date referenceDate) {
        this.title = title;
        this.referenceDate = referenceDate;
        updateDisplayNames();
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not a TimeZoneInfo throws ClassCastException here.
        TimeZoneInfo o2 = (TimeZoneInfo)o;

        // Favorites sort first, then selected zones, then by city name; zones with the same
        // flags fall through to the city name.
        if (this.isFavorite() != o2.isFavorite()) return this.isFavorite() ? -1 : 1;

        if (this.isSelected() != o2.isSelected()) return this.isSelected() ? -1 : 1;

        return this.getCityName().compareTo(o2.getCityName());
    }

    public String getCityName() {
        // Display strings are rebuilt lazily when empty, which also resets timeZone from the
        // title.
        if (cityName == null || cityName.isEmpty()) {
            updateDisplayNames();
        }
        return cityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TimeZoneInfo.class != o.getClass()) return false;
        TimeZoneInfo that = (TimeZoneInfo) o;
        return Objects.equals(title, that.title);
    }

    private String formatOffset(int offsetMS) {

        // Negative offsets recurse once on the absolute value, e.g. -19800000 ms gives "-05:30".
        if (offsetMS < 0) return "-"+(formatOffset(-offsetMS));
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(offsetMS), TimeUnit.MILLISECONDS.toMinutes(offsetMS) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(offsetMS)));
    }

    public int getOffsetMillis() {

        // Needs timeZone already set by a constructor; a null reference date would make
        // inDaylightTime fail.
        if (timeZone.getID().equals("GMT")) return 0;  //special case handling for the GMT time zone.

        boolean inDaylight = timeZone.inDaylightTime(referenceDate);
        int renderedOffset = timeZone.getRawOffset();
        // Daylight time is taken as exactly one hour ahead of the raw offset, whatever the zone's
        // own savings amount is.
        if (inDaylight) renderedOffset += TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
        return renderedOffset;
    }

    public String getGmtOffsetLabel() {
        if (gmtOffsetLabel == null || gmtOffsetLabel.isEmpty()) {
            updateDisplayNames();
        }
        return gmtOffsetLabel;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title);
    }

    public String getLongName() {
        if (longName == null || longName.isEmpty()) {
            updateDisplayNames();
        }
        return longName;
    }

    public String getShortName() {
        if (shortName == null || shortName.isEmpty()) {
            updateDisplayNames();
        }
        return shortName;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null) {
            updateDisplayNames();
        }
        return timeZone;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFavorite() {

        return favorite;
    }

    public boolean isSelected() {

        return selected;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private void updateDisplayNames() {
        // An unknown ID makes TimeZone fall back to GMT, so the city name then becomes "GMT".
        timeZone = TimeZone.getTimeZone(title);
        if (referenceDate == null) {
            // Without a given date, "now" fixes whether daylight names and offsets are used.
            referenceDate = Calendar.getInstance(timeZone).getTime();
        }

        // Set city name.
        String[] translatableParts = timeZone.getID().split("/");
        // Takes the last ID segment, e.g. "America/Los_Angeles" gives "Los Angeles".
        cityName = (translatableParts[translatableParts.length-1]).replace('_', ' ');

        //Set display names.
        boolean inDaylight = timeZone.inDaylightTime(referenceDate);
        shortName = timeZone.getDisplayName(inDaylight, TimeZone.SHORT);
        longName = timeZone.getDisplayName(inDaylight, TimeZone.LONG);
        if (!shortName.startsWith("GMT"))  {
            // The short name is not a GMT offset, so build the offset label from the offset.
            gmtOffsetLabel = "GMT" + formatOffset(getOffsetMillis());
        }
        else {
            gmtOffsetLabel = shortName;
        }

        // Remove the leading zero of a positive hour offset.
        shortName = shortName.replace("+0", "+");

        // Remove a ":00" minutes suffix.
        shortName = shortName.replace(":00", "");
    }

}
