/*
 * Holds a repeat schedule: a cycle length, a due time in seconds and an integer type code. Gson
 * fills it from JSON, the setters can change it, and it travels as a Parcelable of three ints in a
 * fixed order. The nested enum maps type codes to constants, and codes it lacks become UNKNOWN.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FrequencyInfo implements Parcelable {
	@SerializedName("CycleLength")
	private int cycleLength;
	@SerializedName("DueTimeInSeconds")
	private int dueTimeInSeconds;
	@SerializedName("Type")
	private int type;

	private enum FrequencyType {
		RepeatInDays(1),
		WeeklySameTime(2),
		WeeklyDifferentTime(3),
		UNKNOWN(0);

		private int _value;

		FrequencyType(int val) { _value = val; }

		/**
		 * Stops at the first constant whose code equals id. An id of 5 gives UNKNOWN by falling
		 * through, and 0 gives UNKNOWN by matching it directly.
		 */
		public static FrequencyType fromId(long id) {
			FrequencyType type = FrequencyType.UNKNOWN;
			for (FrequencyType frequencyType : FrequencyType.values()) {
				if (frequencyType.getValue() == id) {
					type = frequencyType;
					break;
				}
			}
			return type;
		}

		public int getValue() {
			return _value;
		}

		public void setValue(int value) {
			_value = value;
		}
	}

	/**
	 * The defaults are the RepeatInDays code 1, a cycle length of 1, and 43200 seconds, which is
	 * 12 hours.
	 */
	public FrequencyInfo(){
		type = FrequencyType.RepeatInDays.getValue();
		cycleLength = 1;
		dueTimeInSeconds = 43200;
	}

	/**
	 * Accepts any int; nothing checks it against the enum codes.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getCycleLength() {
		return cycleLength;
	}

	public int getDueTimeInSeconds() {
		return dueTimeInSeconds;
	}

	public void setCycleLength(int cycleLength) {
		this.cycleLength = cycleLength;
	}

	public void setDueTimeInSeconds(int dueTimeInSeconds) {
		this.dueTimeInSeconds = dueTimeInSeconds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order cycle length, due time, type must match the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.cycleLength);
		dest.writeInt(this.dueTimeInSeconds);
		dest.writeInt(this.type);
	}

	public FrequencyInfo(Parcel in) {
		this.cycleLength = in.readInt();
		this.dueTimeInSeconds = in.readInt();
		this.type = in.readInt();
	}

	public static final Parcelable.Creator<FrequencyInfo> CREATOR = new Parcelable.Creator<FrequencyInfo>() {
		@Override
		public FrequencyInfo createFromParcel(Parcel source) {
			return new FrequencyInfo(source);
		}

		@Override
		public FrequencyInfo[] newArray(int size) {
			return new FrequencyInfo[size];
		}
	};
}
