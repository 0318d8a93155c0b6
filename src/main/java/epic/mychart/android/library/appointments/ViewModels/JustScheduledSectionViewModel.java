/*
 * Shows at most one banner row, and only for an appointment that
 * JustScheduledBannerViewModel.isJustScheduled accepts.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;

/**
 * The banner shown at the top of the appointment list right after an appointment was scheduled.
 */
public class JustScheduledSectionViewModel extends AppointmentListViewModel {

    public void setAppointment(Appointment appointment) {
        if (appointment == null || !JustScheduledBannerViewModel.isJustScheduled(appointment)) {
            // Any other call empties the section, which removes a banner left by an earlier call.
            items.clear();
            return;
        }
        // A fresh single-item list replaces whatever rows were there.
        items.setItems(new ArrayList<ListItemViewModel>() {{
            add(new JustScheduledBannerViewModel(appointment));
        }});
    }
}
