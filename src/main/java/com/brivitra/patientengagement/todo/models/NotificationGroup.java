/*
 * Holds a notification group: a numbered slot with a title, an abbreviation, tasks, and default
 * and personalized times. Gson fills it from JSON through the SerializedName keys, and it is
 * passed across a Parcel. Two groups are equal when their numbers match, and the nested
 * ReleasedGroups enum maps known numbers to named slots.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationGroup implements Parcelable {
    @SerializedName("Number")
    private long number;
    @SerializedName("Title")
    private String title;
    @SerializedName("Abbreviation")
    private String abbreviation;
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();
    @SerializedName("DefaultTime")
    private Date defaultTime;
    @SerializedName("PersonalizedTime")
    private Date personalizedTime;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NotificationGroup)) {
            return false;
        }

        NotificationGroup o = (NotificationGroup) obj;
        // Only the number counts, so two groups with the same number are equal even if their
        // titles or tasks differ.
        return this.getNumber() == o.getNumber();
    }

    public Date getDefaultTime() {
        return defaultTime;
    }

    public long getNumber() {
        return number;
    }

    public Date getPersonalizedTime() {
        return personalizedTime;
    }

    public String getTitle() {
        return title;
    }

    public void setPersonalizedTime(Date personalizedTime) {
        this.personalizedTime = personalizedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: number, title, abbreviation, tasks,
        // then the two times.
        dest.writeLong(number);
        dest.writeString(title);
        dest.writeString(abbreviation);
        dest.writeTypedList(tasks);
        // Both times are written as nullable serializable values.
        dest.writeSerializable(defaultTime);
        dest.writeSerializable(personalizedTime);
    }

    public static final Creator<NotificationGroup> CREATOR = new Creator<NotificationGroup>() {
        public NotificationGroup createFromParcel(Parcel source) {
            return new NotificationGroup(source);
        }

        public NotificationGroup[] newArray(int size) {
            return new NotificationGroup[size];
        }
    };

    public NotificationGroup() {

    }

    public NotificationGroup(Parcel source) {
        number = source.readLong();
        title = source.readString();
        abbreviation = source.readString();
        source.readTypedList(tasks, Task.CREATOR);
        // Restores both times in the same form and order that writeToParcel writes them in.
        defaultTime = (Date) source.readSerializable();
        personalizedTime = (Date) source.readSerializable();
    }

    /**
     * Each constant carries the numeric id that a NotificationGroup's getNumber() is compared
     * with, as in MedsGroupTask.isAsNeeded.
     */
    public enum ReleasedGroups {
        MORNING(1),
        MIDDAY(2),
        AFTERNOON(3),
        EVENING(4),
        BEDTIME(5),
        AS_NEEDED(6),
        ANYTIME(7),
        OTHER(99);

        private final long _id;

        private ReleasedGroups(long value) {
            this._id = value;
        }

        /**
         * Does a linear search over the values. An id with no match, such as 42, falls back to
         * OTHER, the same result as passing 99.
         */
        public static ReleasedGroups fromId(long id) {
            ReleasedGroups result = OTHER;
            for (ReleasedGroups group : values()) {
                if (group.getId() == id) {
                    result = group;
                    break;
                }
            }
            return result;
        }

        public long getId() {
            return _id;
        }
    }
}
