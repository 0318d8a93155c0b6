/*
 * Shows a single visit guide row when any appointment the screen loaded offers a visit guide, and
 * reports a tap on that row to a VisitGuideDelegate. applyAllLists rebuilds the section from
 * scratch on each call, so the row appears and disappears as the lists change.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The link to the patient visit guide, shown when an upcoming appointment has one.
 */
public class VisitGuideSectionViewModel extends AppointmentListViewModel.FullAppointmentListViewModel implements VisitGuideViewModel.Listener {

    public interface VisitGuideDelegate extends AppointmentListDelegate {
        void onVisitGuideSelected();
        void onSchedule();
    }

    private VisitGuideDelegate delegate;

    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof VisitGuideDelegate) {
            this.delegate = (VisitGuideDelegate) delegate;
        }
    }

    @Override
    public void applyAllLists(@Nullable List<Appointment> appointments,
                              @Nullable List<Appointment> unactionedAppointments,
                              @Nullable List<WaitListEntry> waitListEntries,
                              @Nullable List<OrganizationInfo> organizationInfo,
                              @Nullable List<Appointment> pastAppointments) {
        // Checks the upcoming, unactioned and past lists; wait list entries and organization info
        // play no part. One appointment with a guide in any of the three lists is enough.
        if (hasVisitGuide(appointments) || hasVisitGuide(unactionedAppointments) || hasVisitGuide(pastAppointments)) {
            // An anonymous ArrayList subclass fills itself in an initializer block; inside it, a
            // plain this would mean the list, so the outer object is named explicitly as the row's
            // listener.
            items.setItems(new ArrayList<ListItemViewModel>() {{
                add(new VisitGuideViewModel(VisitGuideSectionViewModel.this));
            }});
        } else {
            // With no guide anywhere the section becomes empty instead of keeping an old row.
            items.clear();
        }
    }

    /**
     * A null list counts as having no guide; the loop stops at the first appointment that has one.
     */
    private static boolean hasVisitGuide(@Nullable List<Appointment> appointments) {
        if (appointments == null) {
            return false;
        }
        for (Appointment appointment : appointments) {
            if (appointment.hasPvg()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClicked() {
        // A tap without a delegate is dropped.
        if (delegate != null) {
            delegate.onSchedule();
        }
    }
}
