/*
 * Sets the title, detail text and button of a detail item that reports whether arrival monitoring
 * is active for an appointment. onVisitStatus returns early for ineligible appointments. Otherwise
 * it picks the Bluetooth or the location branch for the appointment, then checks device settings
 * and LocationUtil.isMonitoringAllowed to choose enabled or disabled text and icon, recording the
 * result in monitoringEnabled. notifyDisabled later reads that flag to decide whether to call the
 * Listener given through onUpdate.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.LocalizedText.FormattedResourceText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.ApplicationUtil;
import epic.mychart.android.library.utilities.LocationUtil;

/**
 * An implementation of FutureDetailItemViewModel that displays the geo-monitoring status of an
 * upcoming appointment, along with a button whose state reflects whether monitoring is enabled.
 */
public class GeoMonitoredHelloViewModel extends FutureDetailItemViewModel implements VisitStateListener {
    public interface Listener {
        void onAction();
    }

    /**
     * Defaults to false and becomes true only in an enabled branch. The fallback branch does not
     * assign it, so it keeps its value from any earlier call.
     */
    private boolean monitoringEnabled;

    private Listener listener;

    @Override
    public void onUpdate(@NonNull Object input) {
        if (input instanceof Listener) {
            listener = (Listener) input;
        }
    }

    @Override
    public void onVisitStatus(@NonNull AppointmentData appointmentData) {
        if (!isEligible(appointmentData)) {
            return;
        }

        final ButtonViewModel button;

        setTitleText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_header_title));

        // Bluetooth is tested first, so an appointment for which both usesBluetoothMonitoring and
        // usesLocationMonitoring are true takes the Bluetooth branch.
        if (LocationUtil.usesBluetoothMonitoring(appointmentData.appointment)) {
            // Enabled requires location on, Bluetooth on, and monitoring allowed; if any one is
            // false, the disabled text and inactive icon are shown.
            if (appointmentData.isLocationEnabled() && appointmentData.isBluetoothEnabled() && LocationUtil.isMonitoringAllowed()) {
                setDetailText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_enabled_bluetooth_details_message));
                button = new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated);
                monitoringEnabled = true;
            } else {
                setDetailText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_bluetooth_details_message));
                button = new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive);
                monitoringEnabled = false;
            }
        } else if (LocationUtil.usesLocationMonitoring(appointmentData.appointment)) {
            // Location monitoring does not need Bluetooth, only location on and monitoring
            // allowed.
            if (appointmentData.isLocationEnabled() && LocationUtil.isMonitoringAllowed()) {
                setDetailText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_enabled_details_message));
                button = new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_enabled_button_title),
                        R.drawable.wp_icon_geo_monitored_active_animated);
                monitoringEnabled = true;
            } else {
                setDetailText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_details_message));
                button = new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                        R.drawable.wp_icon_geo_monitored_inactive);
                monitoringEnabled = false;
            }
        } else {
            // Neither monitoring type applies; show the disabled state.
            setDetailText(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_details_message));
            button = new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_hello_patient_disabled_button_title),
                    R.drawable.wp_icon_geo_monitored_inactive);
        }

        setButton(button);
    }

    /**
     * Checks if the supplied AppointmentData is eligible to be used in a GeoMonitoredHelloViewModel.
     *
     * @param appointmentData AppointmentData to check.
     * @return True if the supplied AppointmentData will allow GeoMonitoredHelloViewModel to display content properly.
     */
    public static boolean isEligible(@NonNull AppointmentData appointmentData) {
        // Checked in order: the location service must be available, the appointment must be
        // neither a child appointment nor canceled, and it must support geo monitoring.
        if (!LocationUtil.isLocationServiceAvailable(ApplicationUtil.getContext()))
            return false;

        if (appointmentData.appointment.isChildAppointment() || appointmentData.appointment.isCanceled())
            return false;

        return LocationUtil.supportsGeoMonitoring(appointmentData.appointment);
    }

    /**
     * Notifies the listener when monitoring is not enabled.
     */
    public void notifyDisabled() {
        // Does nothing when there is no listener or when the last enabled branch set
        // monitoringEnabled.
        if (listener != null && !monitoringEnabled) {
            listener.onAction();
        }
    }
}
