/*
 * Keeps the past list as appointment cells, optionally followed by a NoOpViewModel that serves as
 * the loading row. applyLists appends a page to the rows already shown, applyListsAnimated
 * replaces them, and clearItems resets to only the loading row. isLoadingNextPage makes
 * notifyPastEmpty ask the delegate only once until the next page arrives or the list is reset.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Past appointments, loaded a page at a time. While more pages remain, a loading row ends the
 * list, and showing that row asks the delegate for the next page.
 */
public class PastAppointmentsViewModel extends AppointmentListViewModel.UpcomingListViewModel
        implements RefreshingSectionViewModel, AppointmentCellViewModel.AppointmentCellListener {

    public interface PastAppointmentsDelegate extends AppointmentListDelegate {
        void onPastAppointmentsEmpty();
        void onAppointmentCancel(Appointment appointment);
        void onAppointmentTapped(Appointment appointment);
        void onCheckIn(Appointment appointment);
        void onRefreshRequested();
        void onDetails(Appointment appointment);
    }

    private PastAppointmentsDelegate delegate;
    /**
     * Set when a page is requested and cleared by any call that installs new rows.
     */
    private boolean isLoadingNextPage = false;

    public PastAppointmentsViewModel() {
        // Built without organization info until a page brings some.
        bannerItem.setValue(createBanner(null));
    }

    private static OrganizationSectionViewModel createBanner(@Nullable List<OrganizationInfo> organizationInfo) {
        return new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointments_list_past_section_header),
                organizationInfo, new LocalizedText.FormattedResourceText(R.string.wp_appointments_list_past_section_header));
    }

    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof PastAppointmentsDelegate) {
            this.delegate = (PastAppointmentsDelegate) delegate;
        }
    }

    @Override
    public void clearItems() {
        // Leaves only the loading row, so the section shows as waiting and the next
        // notifyPastEmpty can request again.
        isLoadingNextPage = false;
        items.setItems(new ArrayList<ListItemViewModel>() {{
            add(new NoOpViewModel());
        }});
    }

    @Override
    public void applyLists(@Nullable List<Appointment> appointments, boolean isCompleted,
                           @Nullable List<OrganizationInfo> organizationInfo) {
        List<ListItemViewModel> viewModels = new ArrayList<>();
        // The old loading row is dropped before appending, so only one ever ends the list. For
        // example, 10 cells plus the loading row, followed by an incomplete page of 5
        // appointments, gives 15 cells and one new loading row.
        for (ListItemViewModel item : items) {
            if (!(item instanceof NoOpViewModel)) {
                viewModels.add(item);
            }
        }
        setItems(viewModels, appointments, isCompleted, organizationInfo);
    }

    @Override
    public void applyListsAnimated(@Nullable List<Appointment> appointments, boolean isCompleted,
                                   @Nullable List<OrganizationInfo> organizationInfo) {
        // Starts from an empty list, discarding every earlier row.
        setItems(new ArrayList<ListItemViewModel>(), appointments, isCompleted, organizationInfo);
    }

    private void setItems(List<ListItemViewModel> viewModels, @Nullable List<Appointment> appointments,
                          boolean isCompleted, @Nullable List<OrganizationInfo> organizationInfo) {
        isLoadingNextPage = false;
        if (appointments != null) {
            for (Appointment appointment : appointments) {
                viewModels.add(new AppointmentCellViewModel(appointment, this));
            }
        }
        // The loading row is added only while more pages remain; a completed load ends the list at
        // its last cell.
        if (!isCompleted) {
            viewModels.add(new NoOpViewModel());
        }
        // Null or empty info keeps the current banner instead of resetting it.
        if (organizationInfo != null && !organizationInfo.isEmpty()) {
            bannerItem.setValue(createBanner(organizationInfo));
        }
        items.setItems(viewModels);
    }

    @Override
    public void notifyPastEmpty() {
        // Without a delegate the flag stays false, so a later call made after setDelegate still
        // requests the page.
        if (isLoadingNextPage || delegate == null) {
            return;
        }
        isLoadingNextPage = true;
        delegate.onPastAppointmentsEmpty();
    }

    @Override
    public void onCancel(Appointment appointment) {
        if (delegate != null) {
            delegate.onAppointmentTapped(appointment);
        }
    }

    @Override
    public void onVisitNoteOpened() {
        // Opening a visit note is reported as a refresh request.
        if (delegate != null) {
            delegate.onRefreshRequested();
        }
    }

    @Override
    public void onVisitNote(Appointment appointment) {
        if (delegate != null) {
            delegate.onDetails(appointment);
        }
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        if (delegate != null) {
            delegate.onAppointmentCancel(appointment);
        }
    }
}
