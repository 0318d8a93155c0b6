/*
 * One day of the scheduling window, holding a mutable list of its open slots and a search status.
 * SlotsLoader fills the list and sets the status after each search, and SlotDateAdapter reads the
 * status to dim the day.
 */
package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One day of the scheduling window, with the open times found for it and the state of their search.
 */
public class SlotDate {

    /**
     * Unknown is the starting state and also the state after a failed search; Available means
     * slots were found, and Unavailable means the search returned none.
     */
    public enum SlotStatus {
        Unknown,
        Loading,
        Available,
        Unavailable
    }

    private final Date date;
    private final List<Slot> slots = new ArrayList<>();
    private SlotStatus status = SlotStatus.Unknown;

    public SlotDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public List<Slot> getSlots() {
        // Returns the live list, not a copy, and callers change it in place.
        return slots;
    }

    public SlotStatus getStatus() {
        return status;
    }

    public void setStatus(SlotStatus status) {
        this.status = status;
    }
}
