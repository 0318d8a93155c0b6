/*
 * Shows one row per appointment from the unactioned list passed to applyAllLists, under a fixed
 * section header. Row actions arrive through AppointmentItemListener and are forwarded to the
 * FutureSectionListener set by setDelegate; when no listener is set, they are dropped.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointments further out than the scheduling window.
 */
public class FutureSectionViewModel extends AppointmentListViewModel.FullAppointmentListViewModel implements AppointmentItemViewModel.AppointmentItemListener {

    public interface FutureSectionListener extends AppointmentListDelegate {
        void onDetailsAction(Appointment appointment);
        void onAppointmentDetail(Appointment appointment);
        void onOfferSelected(Appointment appointment);
    }

    private FutureSectionListener listener;

    public FutureSectionViewModel() {
        // The header is set once here and is never changed by applyAllLists.
        bannerItem.setValue(new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointments_list_future_section_header)));
    }

    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof FutureSectionListener) {
            this.listener = (FutureSectionListener) delegate;
        }
    }

    @Override
    public void applyAllLists(@Nullable List<Appointment> appointments,
                              @Nullable List<Appointment> unactionedAppointments,
                              @Nullable List<WaitListEntry> waitListEntries,
                              @Nullable List<OrganizationInfo> organizationInfo,
                              @Nullable List<Appointment> pastAppointments) {
        // The other four lists are ignored; a null unactioned list yields an empty section, which
        // replaces any earlier rows.
        List<ListItemViewModel> viewModels = new ArrayList<>();
        if (unactionedAppointments != null) {
            for (Appointment appointment : unactionedAppointments) {
                // Each row reports back to this section rather than straight to the listener.
                viewModels.add(new AppointmentItemViewModel(appointment, this));
            }
        }
        items.setItems(viewModels);
    }

    @Override
    public void onDetailsAction(Appointment appointment) {
        if (listener != null) {
            listener.onDetailsAction(appointment);
        }
    }

    /**
     * The row's primary action is forwarded as onOfferSelected for its appointment; the item view
     * model argument is not used.
     */
    @Override
    public void onPrimaryAction(ListItemViewModel itemViewModel, Appointment appointment) {
        if (listener != null) {
            listener.onOfferSelected(appointment);
        }
    }
}
