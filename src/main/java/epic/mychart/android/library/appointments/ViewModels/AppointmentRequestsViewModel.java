package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AppointmentRequest;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel for the view containing a section of appointment requests
 */
public class AppointmentRequestsViewModel extends AppointmentListViewModel implements AppointmentRequestViewModel.RequestListener {

    private AppointmentRequestsListener listener;
    private final List<AppointmentRequest> requests = new ArrayList<>();
    /**
     * The fixed section header is passed to the banner item in the constructor.
     */
    private final int headerResId = R.string.wp_appointments_list_appointment_requests_section_header;


    /**
     * Constructor for the appointment requests view model
     */
    public AppointmentRequestsViewModel() {

        bannerItem.setValue(new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(headerResId)));
    }


    public interface AppointmentRequestsListener extends AppointmentListDelegate {
        void onSchedule();
        void onRequestSelected(@NonNull AppointmentRequest request);
    }


    @Override
    public void clearItems() {
        // Clearing leaves one NoOpViewModel item instead of an empty list; resetItems clears items
        // fully.
        items.setItems(new ArrayList<ListItemViewModel>() {{
            add(new NoOpViewModel());
        }});
        requests.clear();
    }

    @Override
    public void resetItems() {
        items.clear();
        requests.clear();
    }


    @Override
    public boolean isEnabled() {
        return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.APPOINTMENT_REQUESTS);
    }

    @Override
    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate) {
        // A delegate that is not an AppointmentRequestsListener is ignored and any earlier
        // listener stays set.
        if (delegate instanceof AppointmentRequestsListener) {
            this.listener = (AppointmentRequestsListener)delegate;
        }
    }

    /**
     * Sets the appointment requests to display
     * @param requests the requests to display
     * @param openRequestCount the number of open requests to display
     */
    public void setRequests(List<AppointmentRequest> requests, int openRequestCount) {
        // The stored list is replaced, not appended to, so repeated calls never duplicate
        // requests.
        this.requests.clear();
        //Add all the requests received
        this.requests.addAll(requests);

        List<ListItemViewModel> viewModels = new ArrayList<>();

        //If there are open requests add the open request viewmodel item
        if (openRequestCount > 0) {
            viewModels.add(new AppointmentRequestViewModel(openRequestCount, this));
        }

        //Create a viewmodel item for each of the requests
        for (AppointmentRequest request : requests) {
            // Every request item gets this object as listener, so selections pass through to the
            // delegate.
            viewModels.add(new AppointmentRequestViewModel(request, this));
        }
        this.items.setItems(viewModels);
    }

    //region AppointmentRequestViewModel.RequestListener

    @Override
    public void onRequestSelected(@NonNull AppointmentRequest request) {
        // Events before a delegate is set are dropped.
        if (listener == null) {
            return;
        }

        listener.onRequestSelected(request);
    }

    @Override
    public void onSchedule() {
        if (listener == null) {
            return;
        }
        listener.onSchedule();
    }

    //endregion

}
