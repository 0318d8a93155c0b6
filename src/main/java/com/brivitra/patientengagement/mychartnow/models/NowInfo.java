/*
 * Gson-mapped and Parcelable top-level result of the Now info request. It holds the current
 * encounter and the onboarding message. getContextID lets callers get a context without checking
 * for an encounter first.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * What Now shows for a patient: the current encounter and the onboarding message.
 */
public class NowInfo implements Parcelable {
    @SerializedName("Encounter") private NowEncounter encounter;
    @SerializedName("OnboardingMessage") private String onboardingMessage;

    @SuppressWarnings("unused")
    NowInfo() {}

    /**
     * Can be null when the response has no encounter.
     */
    public NowEncounter getEncounter() { return encounter; }

    public String getOnboardingMessage() { return onboardingMessage; }

    /**
     * The context of the encounter, or None without one.
     */
    public NowContextID getContextID() {
        // No encounter gives None, so callers always receive a constant.
        return encounter != null ? encounter.getContextID() : NowContextID.None;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the class name, which is why the read side passes
        // NowEncounter's class loader. A null encounter reads back as null.
        dest.writeParcelable(encounter, flags);
        dest.writeString(onboardingMessage);
    }

    private NowInfo(Parcel in) {
        encounter = in.readParcelable(NowEncounter.class.getClassLoader());
        onboardingMessage = in.readString();
    }

    public static final Creator<NowInfo> CREATOR = new Creator<NowInfo>() {
        public NowInfo createFromParcel(Parcel source) {
            return new NowInfo(source);
        }

        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };
}
