/*
 * Builds the get-ready section of the appointment details and routes the actions of its items back
 * to a host. onAppointmentEvent sets the section header and has GetReadyItemsManager rebuild an
 * observable list with one view model for each GetReadyItemType that applies, reusing existing
 * view models across updates. Each item view model gets this object as its listener, and this
 * object forwards the actions to the delegate set by setListener; every forwarding method does
 * nothing while no delegate is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.utilities.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The "get ready for your visit" section of the appointment details: one item for each step that
 * applies to the appointment (eCheck-in, confirmation, copay, questionnaires, ...). The actions of
 * the items are passed on to the delegate.
 */
public class AppointmentGetReadyViewModel implements ViewModelBinder,
        EcheckinDetailViewModel.EcheckinActions, ConfirmAppointmentViewModel.ConfirmErrorListener,
        CopayDetailViewModel.CopayActionListener, FeatureLinksViewModel.FeatureSelectionListener,
        HardwareTestViewModel.HardwareTestListener, GeoMonitoredHelloViewModel.Listener,
        VisitGuideDetailViewModel.VisitGuideListener, QuestionnaireListViewModel.QuestionnaireListener {

    /**
     * Implemented by the host that carries out the forwarded actions; it is set through
     * setListener.
     */
    public interface AppointmentGetReadyDelegate {
        void onCheckInFlow(Appointment appointment);
        void onAppointmentCancelled(Appointment appointment);
        void onDetailsOpened(Appointment appointment);
        void onAppointmentDetails(Appointment appointment);
        void onGetReadyAction(ServiceError error, Appointment appointment);
        void onAppointmentReschedule(Appointment appointment);
        void onAppointmentCopay(Appointment appointment);
        void onFeatureSelected(CustomFeature feature, List<FdiParameter> params);
        void onAppointmentEcheckin(Appointment appointment);
        void onAppointmentMessage(Appointment appointment);
        void onAppointmentCheckIn(Appointment appointment);
        void onOrganizationSelected(String pendingAction, OrganizationInfo organization);
        void onRefreshRequested();
        void onArrivalStatusChanged(Appointment appointment);
    }

    /**
     * Owns the observable list of items that the section displays and keeps it in GetReadyItemType
     * declaration order.
     */
    public static class GetReadyItemsManager {
        /**
         * Pairs an item type with its view model, so a later update can find and reuse the view
         * model of the same type.
         */
        public static class GetReadyItemState {
            public final GetReadyItemType itemType;
            public final VisitStateListener itemViewModel;

            GetReadyItemState(GetReadyItemType itemType, VisitStateListener itemViewModel) {
                this.itemType = itemType;
                this.itemViewModel = itemViewModel;
            }
        }

        public final PEListObservable<GetReadyItemState> items = new PEListObservable<>(new ArrayList<GetReadyItemState>());

        /**
         * Rebuilds the list on each call. Types that no longer apply are dropped, types that now
         * apply are added, and types that still apply keep their existing view model object and
         * its state. The listener is set before the visit status, so the item already has its
         * listener when it reacts to the appointment.
         */
        private void applyAppointment(AppointmentData appointmentData, Object listener) {
            List<GetReadyItemState> newItems = new ArrayList<>();
            for (GetReadyItemType itemType : GetReadyItemType.values()) {
                if (!itemType.shouldDisplayItem(appointmentData)) {
                    continue;
                }
                VisitStateListener itemViewModel = findItemViewModel(itemType);
                if (itemViewModel == null) {
                    try {
                        // Item view models are created reflectively, so each class needs an
                        // accessible constructor with no parameters; any failure is rethrown as an
                        // Error rather than skipped.
                        itemViewModel = itemType.getItemViewModelClass().newInstance();
                    } catch (Exception e) {
                        throw new Error("Each get ready item view model must have a constructor with no parameters");
                    }
                }
                itemViewModel.onUpdate(listener);
                itemViewModel.onVisitStatus(appointmentData);
                newItems.add(new GetReadyItemState(itemType, itemViewModel));
            }
            // The list is replaced only after every item is built, so findItemViewModel keeps
            // searching the previous list while the loop runs.
            items.setItems(newItems);
        }

        /**
         * Linear search over the current items. Each type appears at most once, because
         * applyAppointment adds one entry per type, so the first match is the only one. Returns
         * null when the type was not shown before.
         */
        private VisitStateListener findItemViewModel(GetReadyItemType itemType) {
            for (GetReadyItemState item : items) {
                if (item.itemType == itemType) {
                    return item.itemViewModel;
                }
            }
            return null;
        }
    }

    /**
     * Starts as null and holds the header while an appointment is shown; it is set back to null
     * when there is none.
     */
    public final PEChangeObservable<OrganizationSectionViewModel> sectionsChanges = new PEChangeObservable<>(null);
    public final GetReadyItemsManager getReadyManager = new GetReadyItemsManager();

    private AppointmentGetReadyDelegate delegate;
    /**
     * The latest appointment from onAppointmentEvent, used by onAction, which receives no
     * appointment of its own; it is null before the first event.
     */
    private Appointment appointment;

    /**
     * Lets the caller decide whether to show the section at all. It returns false for a null
     * appointment, and otherwise returns true as soon as any item type applies, checked with the
     * same data that applyAppointment uses.
     */
    public static boolean shouldDisplaySection(AppointmentBinding binding) {
        if (binding.appointment == null) {
            return false;
        }
        AppointmentData appointmentData = createAppointmentData(binding);
        for (GetReadyItemType itemType : GetReadyItemType.values()) {
            if (itemType.shouldDisplayItem(appointmentData)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static AppointmentData createAppointmentData(AppointmentBinding binding) {
        // The location enabled state comes from the binding, but the Bluetooth state is read from
        // LocationUtil at the moment of the call.
        return new AppointmentData(binding.appointment, binding.isLocationEnabled(), LocationUtil.isBluetoothEnabled());
    }

    @Override
    public void setListener(Object listener) {
        // Any other kind of listener is ignored, and the previous delegate, if any, is kept.
        if (listener instanceof AppointmentGetReadyDelegate) {
            delegate = (AppointmentGetReadyDelegate) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        // With no appointment, the header and items are cleared so the section shows nothing; the
        // stored appointment is left as it was.
        if (appointmentBinding.appointment == null) {
            sectionsChanges.setValue(null);
            getReadyManager.items.clear();
            return;
        }
        appointment = appointmentBinding.appointment;
        sectionsChanges.setValue(new OrganizationSectionViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_get_ready_header_title)));
        // Passing this object as the listener routes every item's actions into the methods below.
        getReadyManager.applyAppointment(createAppointmentData(appointmentBinding), this);
    }

    @Override
    public void openEcheckin(Appointment appointment) {
        if (delegate != null) delegate.onDetailsOpened(appointment);
    }

    @Override
    public void viewCompletedEcheckin(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentCancelled(appointment);
    }

    @Override
    public void openAppointmentDetails(Appointment appointment) {
        if (delegate != null) delegate.onCheckInFlow(appointment);
    }

    @Override
    public void openEvisitResponse(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentDetails(appointment);
    }

    @Override
    public void onError(ServiceError error, Appointment appointment) {
        if (delegate != null) delegate.onGetReadyAction(error, appointment);
    }

    @Override
    public void onPayRequested(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentReschedule(appointment);
    }

    @Override
    public void onChooseCopayVisit(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentCopay(appointment);
    }

    @Override
    public void onFeatureSelected(CustomFeature feature, List<FdiParameter> params) {
        if (delegate != null) delegate.onFeatureSelected(feature, params);
    }

    @Override
    public void onHardwareTestRequested(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentEcheckin(appointment);
    }

    @Override
    public void onAction() {
        if (delegate != null) delegate.onArrivalStatusChanged(appointment);
    }

    @Override
    public void onVisitGuideRequested(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentMessage(appointment);
    }

    @Override
    public void onQuestionnaireSelected(Appointment appointment) {
        if (delegate != null) delegate.onOrganizationSelected(appointment.getCsn(), appointment.getOrganizationInfo());
    }

    @Override
    public void onChooseQuestionnaireVisit(Appointment appointment) {
        if (delegate != null) delegate.onAppointmentCheckIn(appointment);
    }
}
