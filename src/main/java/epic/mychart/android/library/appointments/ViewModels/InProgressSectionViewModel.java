/*
 * Passes its header string resource to the parent and fills its rows through the parent's
 * setAppointments.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * The visits in progress now: on-demand visits, e-visits and appointments already under way.
 */
public class InProgressSectionViewModel extends UpcomingAppointmentsViewModel {

    public InProgressSectionViewModel() {
        super(R.string.wp_appointments_list_in_progress_section_header);
    }

    @Override
    public void applyAllLists(@Nullable List<Appointment> appointments,
                              @Nullable List<Appointment> unactionedAppointments,
                              @Nullable List<WaitListEntry> waitListEntries,
                              @Nullable List<OrganizationInfo> organizationInfo,
                              @Nullable List<Appointment> pastAppointments) {
        // Only the last list argument is used and the other four are ignored; how a null list is
        // handled is left to setAppointments.
        setAppointments(pastAppointments);
    }
}
