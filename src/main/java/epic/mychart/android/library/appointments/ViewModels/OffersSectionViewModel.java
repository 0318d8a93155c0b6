/*
 * Each applyAllLists call rebuilds both the merged appointment list and the rows from scratch, so
 * earlier rows never carry over. Rows report accept and decline back through the two listener
 * interfaces this class implements, and each report becomes an added or removed wait list call on
 * the OffersSectionListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The wait list offers of the patient's appointments. An offer for an earlier time of a scheduled
 * appointment is shown beside that appointment, an offer for a new appointment stands alone, and an
 * offer that can no longer be answered shows only its status.
 */
public class OffersSectionViewModel extends AppointmentListViewModel.FullAppointmentListViewModel
        implements WaitListViewModel.WaitListListener, WaitListOfferViewModel.OfferListener {

    public interface OffersSectionListener extends AppointmentListDelegate {
        void onOfferSelected(@NonNull Appointment appointment);
        void onCancelOptions(@NonNull Appointment appointment);
        void onWaitListAdded(@NonNull WaitListEntry waitListEntry);
        void onWaitListRemoved(@NonNull WaitListEntry waitListEntry);
    }

    private OffersSectionListener listener;
    /**
     * Holds the appointments from the last applyAllLists call, merged in the order appointments,
     * unactionedAppointments, pastAppointments.
     */
    private final List<Appointment> appointments = new ArrayList<>();

    public OffersSectionViewModel() {
        bannerItem.setValue(new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointments_list_offers_section_header)));
    }

    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of any other type is ignored and keeps the earlier listener.
        if (delegate instanceof OffersSectionListener) {
            this.listener = (OffersSectionListener) delegate;
        }
    }

    @Override
    public void applyAllLists(@Nullable List<Appointment> appointments,
                              @Nullable List<Appointment> unactionedAppointments,
                              @Nullable List<WaitListEntry> waitListEntries,
                              @Nullable List<OrganizationInfo> organizationInfo,
                              @Nullable List<Appointment> pastAppointments) {
        // Cleared first so that appointments from a previous call do not remain; null lists are
        // skipped.
        this.appointments.clear();
        if (appointments != null) this.appointments.addAll(appointments);
        if (unactionedAppointments != null) this.appointments.addAll(unactionedAppointments);
        if (pastAppointments != null) this.appointments.addAll(pastAppointments);

        List<ListItemViewModel> viewModels = new ArrayList<>();
        // A null wait list yields an empty section.
        if (waitListEntries != null) {
            for (WaitListEntry entry : waitListEntries) {
                Offer offer = entry.getBestOffer();
                // An entry without a best offer produces no row at all.
                if (offer == null) {
                    continue;
                }
                // The status check comes first, so an offer that is not Active shows only as text,
                // even when its entry has a current appointment.
                if (offer.getStatus() != Offer.OfferStatus.Active) {
                    viewModels.add(new WaitListEntryText(entry));
                } else if (entry.getCurrentAppointment() != null) {
                    viewModels.add(new WaitListViewModel(entry, this));
                } else {
                    viewModels.add(new WaitListOfferViewModel(entry, offer, this));
                }
            }
        }
        items.setItems(viewModels);
    }

    @Nullable
    public WaitListEntry findWaitListEntry(@NonNull Appointment appointment) {
        // Reads the entry straight from the appointment and does not consult the stored list.
        return appointment.getWaitListEntry();
    }

    @Nullable
    private Appointment findAppointment(@NonNull WaitListEntry waitListEntry) {
        for (Appointment appointment : appointments) {
            WaitListEntry entry = appointment.getWaitListEntry();
            if (entry != null && entry.getCsn() != null && entry.getCsn().equals(waitListEntry.getCsn())) {
                return appointment;
            }
        }
        return null;
    }

    @Override
    public void onAccept(WaitListEntry waitListEntry) {
        if (listener != null) {
            listener.onWaitListAdded(waitListEntry);
        }
    }

    @Override
    public void onDecline(WaitListEntry waitListEntry) {
        if (listener != null) {
            listener.onWaitListRemoved(waitListEntry);
        }
    }

    @Override
    public void onOfferAccepted(@NonNull WaitListEntry waitListEntry) {
        if (listener != null) {
            listener.onWaitListAdded(waitListEntry);
        }
    }

    @Override
    public void onOfferDeclined(@NonNull WaitListEntry waitListEntry) {
        if (listener != null) {
            listener.onWaitListRemoved(waitListEntry);
        }
    }
}
