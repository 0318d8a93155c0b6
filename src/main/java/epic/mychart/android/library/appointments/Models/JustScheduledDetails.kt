/*
 * Carries whether appointments were just scheduled, in which scheduling mode and how many, across
 * Android parcels.
 */
package epic.mychart.android.library.appointments.Models

import android.os.Parcel
import android.os.Parcelable

data class JustScheduledDetails(
        val justScheduled: Boolean = false,
        val mode: ScheduleWebViewMode = ScheduleWebViewMode.Unknown,
        val numAppts: Int = 0
) : Parcelable {
    companion object JustScheduledDetailsCompanion {
        @JvmField
        val CREATOR: Parcelable.Creator<JustScheduledDetails> = JustScheduledDetailsCreator()
    }

    enum class ScheduleWebViewMode(value: Int) {
        Unknown(0),
        Schedule(1),
        Reschedule(2),
        ApptRequest(3);

        companion object
    }

    override fun describeContents() = 0

    /**
     * Field order here must match createFromParcel: the boolean as 1 or 0, the mode by its enum
     * name, then the count.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (justScheduled) 1 else 0)
        out.writeString(mode.name)
        out.writeInt(numAppts)
    }

    private class JustScheduledDetailsCreator : Parcelable.Creator<JustScheduledDetails> {
        override fun newArray(size: Int): Array<JustScheduledDetails?> = arrayOfNulls(size)

        /**
         * Reads in write order; a mode name that matches no constant makes enumValueOf throw
         * IllegalArgumentException.
         */
        override fun createFromParcel(parcel: Parcel) = JustScheduledDetails(
                parcel.readInt() != 0,
                enumValueOf<ScheduleWebViewMode>(parcel.readString()!!),
                parcel.readInt()
        )
    }
}
