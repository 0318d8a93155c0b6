package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Detail item that shows the patient's wait list status for one appointment and lets them join or
 * leave the wait list.
 */
public class AppointmentWaitListViewModel extends FutureDetailItemViewModel {
    @Nullable
    private WaitListCallbacks listener;
    private Appointment appointment;
    
    /**
     * Callbacks for wait list results and actions that the hosting screen handles.
     */
    public interface WaitListCallbacks {
        void showWarning(ServiceError error);
        void showError(ServiceError error);
        void openWaitListDialog();
    }

    /**
     * Items are built first so restoreState and showButtonState act on the title, detail and
     * button just set.
     */
    AppointmentWaitListViewModel(@NonNull Appointment appointment, @Nullable WaitListCallbacks listener) {
        this.listener = listener;
        this.appointment = appointment;
        this.addWaitListItems(appointment);
        this.restoreState();
        super.showButtonState();
    }

    /**
     * Hidden when cross-organization actions are off for an organization appointment, for
     * component (panel) appointments, upcoming ED visits, or while an active offer exists;
     * otherwise needs wait list status plus the UPDATEWAITLIST key.
     */
    static boolean shouldShowWaitList(@NonNull Appointment appointment) {
        if(appointment.isOrganizationInfoEnabled()) {
            if(!SessionStore.hasH2GActions()){
                return false;
            }
        }
        if(appointment.hasComponentAppointments()){
            return false;
        }
        if(appointment.isUpcomingED()){
            return false;
        }
        WaitListEntry waitListEntry = appointment.getWaitListEntry();
        Offer bestOffer = waitListEntry == null ? null : waitListEntry.getBestOffer();

        //if an active offer exists, we wont show the wait list
        if(bestOffer != null && bestOffer.getStatus() == Offer.OfferStatus.Active){
            return false;
        }

        // Both the status check and the access key must pass; an appointment that is neither on
        // the list nor addable is never shown.
        return (appointment.isOnWaitList() || appointment.getCanAddToWaitList())
            && SessionStore.hasAccessKey("UPDATEWAITLIST");
    }

    /**
     * Adds the wait list entries relevant to the provided appointment
     * @param appointment The appointment to show the wait list entries for
     */
    private void addWaitListItems(@NonNull Appointment appointment) {

        if (!SessionStore.hasAccessKey("UPDATEWAITLIST")) {
            return;
        }

        // Add appropriate items to screen for the user wait list status.
        if (appointment.isOnWaitList()) {
            setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_on_waitlist_detail_header));
            setDetailText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_on_waitlist_detail_message));
            //hide the button if we have an organization and have not enabled cross org actions
            if(!appointment.isOrganizationInfoEnabled() || SessionStore.hasH2GActions()) {
                setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_remove_from_wait_list_button_title), R.drawable.wp_icon_wait_list_remove));
            }
        } else if (appointment.getCanAddToWaitList()) {
            setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_off_waitlist_detail_header));
            setDetailText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_off_waitlist_detail_message));
            //hide the button if we have an organization and have not enabled cross org actions
            if(!appointment.isOrganizationInfoEnabled() || SessionStore.hasH2GActions()) {
                setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_get_on_wait_list_button_title), R.drawable.wp_icon_wait_list_add));
            }
        } else {
            setTitleText(null);
            setDetailText(null);
            setButton(null);
        }

    }

    /**
     * Shows loading before the request; every callback calls restoreState, so loading ends on
     * success and failure alike.
     */
    private void updateWaitList(@NonNull Appointment appointment, @NonNull AppointmentService.WaitListUpdateAction action) {
        showLoading();

        AppointmentService.updateWaitList(appointment, action, new AppointmentService.WaitListUpdateListener() {
            @Override
            public void onRemoveFailure(ServiceError error) {
                restoreState();
                if (listener != null) {
                    listener.showWarning(error);
                }
            }

            @Override
            public void onAddFailure(ServiceError error) {
                restoreState();
                if (listener != null) {
                    listener.showError(error);
                }
            }

            @Override
            public void onAddSuccess() {
                restoreState();
                // Local status flips only after the server confirms, then the items are rebuilt
                // for the new state.
                AppointmentWaitListViewModel.this.appointment.setIsOnWaitList(true);
                addWaitListItems(AppointmentWaitListViewModel.this.appointment);
            }

            @Override
            public void onRemoveSuccess() {
                restoreState();
                AppointmentWaitListViewModel.this.appointment.setIsOnWaitList(false);
                addWaitListItems(AppointmentWaitListViewModel.this.appointment);
            }
        });
    }

    /**
     * Removes without checking the AutoWaitList feature, unlike toggleWaitList.
     */
    public void removeFromWaitList() {

        //Missing csn means that this appointment cannot be removed from the wait list for some reason.
        if(StringUtils.isBlank(appointment.getCsn())) {
            return;
        }

        updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
    }
    /**
     * Does nothing unless the AutoWaitList feature is on and the appointment has a CSN.
     */
    public void toggleWaitList() {
        //Check to see if can add or remove.
        if (!SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.AutoWaitList)) {
            return;
        }

        //Missing csn means that this appointment cannot be added to the wait list for some reason.
        if(StringUtils.isBlank(appointment.getCsn())) {
            return;
        }

        //add or remove as necessary
        if(appointment.isOnWaitList()) {
            // When the appointment is on the list and cannot be added again, removal is left to
            // the hosting screen's dialog instead of a direct request.
            if(appointment.getCanAddToWaitList()){
                updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
            } else {
                if(listener != null){
                    listener.openWaitListDialog();
                }
            }
        } else {
            updateWaitList(appointment, AppointmentService.WaitListUpdateAction.ADD);
        }
    }
}
