/*
 * Lists upcoming appointments as one AppointmentViewModel row each, under an organization banner
 * with a section header. applyAllLists is the entry point and uses only the first list. Each row
 * gets this object as its listener, and the listener methods pass the tapped appointment on to the
 * UpcomingAppointmentsDelegate. Until setDelegate receives a delegate of that type, taps are
 * dropped.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointments coming up within the scheduling window, each shown with its actions.
 */
public class UpcomingAppointmentsViewModel extends AppointmentListViewModel.FullAppointmentListViewModel implements AppointmentViewModel.AppointmentListener {

    /**
     * Adds to the list delegate the per-appointment actions that the rows can request.
     */
    public interface UpcomingAppointmentsDelegate extends AppointmentListDelegate {
        void onCheckIn(Appointment appointment);
        void onDetails(Appointment appointment);
        void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType type);
        void onAppointmentTapped(Appointment appointment);
        void onReschedule(Appointment appointment);
        void onOfferSelected(Appointment appointment);
        void onDetailsAction(Appointment appointment);
    }

    private UpcomingAppointmentsDelegate delegate;

    /**
     * Uses the default header for the upcoming section.
     */
    public UpcomingAppointmentsViewModel() {
        this(R.string.wp_appointments_list_upcoming_section_header);
    }

    /**
     * Lets a subclass show the same list under a different header string resource; the banner is
     * set once here and not changed later.
     */
    protected UpcomingAppointmentsViewModel(int headerResId) {
        bannerItem.setValue(new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(headerResId)));
    }

    /**
     * A delegate of any other AppointmentListDelegate type is ignored, and the current one is
     * kept.
     */
    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof UpcomingAppointmentsDelegate) {
            this.delegate = (UpcomingAppointmentsDelegate) delegate;
        }
    }

    @Override
    public void applyAllLists(@Nullable List<Appointment> appointments,
                              @Nullable List<Appointment> unactionedAppointments,
                              @Nullable List<WaitListEntry> waitListEntries,
                              @Nullable List<OrganizationInfo> organizationInfo,
                              @Nullable List<Appointment> pastAppointments) {
        // The unactioned, wait list, organization and past lists are ignored; only the upcoming
        // appointments become rows.
        setAppointments(appointments);
    }

    /**
     * A null list gives an empty item list rather than keeping the old rows; rows keep the order
     * of the input list.
     */
    protected void setAppointments(@Nullable List<Appointment> appointments) {
        List<ListItemViewModel> viewModels = new ArrayList<>();
        if (appointments != null) {
            for (Appointment appointment : appointments) {
                viewModels.add(new AppointmentViewModel(appointment, this));
            }
        }
        items.setItems(viewModels);
    }

    @Override
    public void onCancelRequested(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType) {
        // Every listener callback here checks for a delegate first, so a missing delegate silently
        // drops the request.
        if (delegate != null) {
            delegate.onCancel(appointment, cancellationType);
        }
    }

    @Override
    public void onUpdated(Appointment appointment) {
        if (delegate != null) {
            delegate.onCheckIn(appointment);
        }
    }

    @Override
    public void onDetailsRequested(Appointment appointment) {
        if (delegate != null) {
            delegate.onReschedule(appointment);
        }
    }

    @Override
    public void onCheckInRequested(Appointment appointment) {
        if (delegate != null) {
            delegate.onDetailsAction(appointment);
        }
    }

    @Override
    public void onQuestionnaireRequested(Appointment appointment) {
        if (delegate != null) {
            delegate.onOfferSelected(appointment);
        }
    }
}
