/*
 * A list item whose text, the status of a wait list entry, is built on demand from a Context by
 * AppointmentDisplayUtils.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * The status line of a wait list offer that can no longer be answered.
 */
public class WaitListEntryText implements ListItemViewModel {

    private final WaitListEntry waitListEntry;

    public WaitListEntryText(@NonNull WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    /**
     * Computed again on each call, so the text follows the entry's current state and the given
     * Context's resources.
     */
    public String getText(Context context) {
        return AppointmentDisplayUtils.getWaitListOfferCellText(context, waitListEntry);
    }
}
