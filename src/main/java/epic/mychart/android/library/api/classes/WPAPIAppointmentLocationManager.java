package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalFeatureStatus;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.api.interfaces.IWPAppointment;
import epic.mychart.android.library.api.interfaces.listeners.IWPAppointmentArrivalCheckInListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPMonitoredAppointmentUpdateListener;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.utilities.LocationUtil;

/**
 * A class containing APIs for managing the fetching of appointment location for user arriving at the facility.
 */
public class WPAPIAppointmentLocationManager {
    /**
     * Name of a local broadcast action which fires if user changes the appointment arrival feature settings.
     */
    public static final String APPOINTMENT_ARRIVAL_SETTING_CHANGED = "APPOINTMENT_ARRIVAL_SETTING_CHANGED";

    private WPAPIAppointmentLocationManager() {

    }

    /**
     * The access result for the appointment arrival feature.
     */
    public static WPAPIAccessResult accessResultForAppointmentMonitoring(@NonNull Context context) {
        return AppointmentLocationManager.getAccessResult(context).apiValue();
    }

    /**
     * Disables appointment arrival feature.
     */
    public static void disableAppointmentArrivalFeature(@NonNull Context context) {
        // The setting is turned off before monitoring stops, and both happen before the broadcast,
        // so listeners see the final state.
        LocationUtil.setAppointmentArrivalEnabled(false);

        AppointmentArrivalMonitoringManager.stopAllMonitoring(context);

        // Notify.
        Intent intent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returning the status for appointment arrival feature enabled/disabled settings, server support, and incorrect local device settings detection.
     * @param context A context to use.
     * @return The status for appointment arrival feature enabled/disabled settings, server support, and incorrect local device settings detection
     */
    public static WPAPIAppointmentArrivalFeatureStatus getAppointmentArrivalFeatureStatus(@NonNull Context context) {
        // This maps by enum constant name. Every status name from AppointmentLocationManager must
        // also exist in the API enum, or valueOf throws IllegalArgumentException.
        return WPAPIAppointmentArrivalFeatureStatus.valueOf(AppointmentLocationManager.getArrivalFeatureStatus(context).name());
    }

    /**
     * Returns the appointment that is currently being monitored to detect user arrival.
     * This method should only be called when the access result for appointment monitoring is WPAPIAccessResult.ACCESS_ALLOWED
     * @param context A context to use.
     * @return appointment of type `IWPAppointment`
     */
    @Nullable
    public static IWPAppointment getCurrentMonitoredAppointment(@NonNull Context context) {
        return AppointmentArrivalMonitoringManager.getCurrentAppointment(context);
    }

    /**
     * Removes the current registered {@link IWPAppointmentArrivalCheckInListener}
     * from {@link AppointmentLocationManager}.
     */
    public static void removeAppointmentArrivalCheckInListener() {
        AppointmentLocationManager.clearCheckInListener();
    }

    /**
     * Requests an update for the appointment currently being monitored to detect user arrival.
     * Does nothing unless the access result for appointment monitoring is WPAPIAccessResult.ACCESS_ALLOWED
     * @param listener A listener that is notified once the update is complete.
     */
    public static void requestUpdateForMonitoredAppointment(@NonNull Context context, @NonNull final IWPMonitoredAppointmentUpdateListener listener) {
        // When access is not allowed, the listener is never called. Callers must not wait on it in
        // that case.
        if (accessResultForAppointmentMonitoring(context) == WPAPIAccessResult.ACCESS_ALLOWED) {
            AppointmentLocationManager.updateMonitoringWithListener(context, new AppointmentLocationManager.ArrivalUpdateListener() {
                @Override
                public void didFinishUpdate(IWPAppointment appointment) {
                    listener.didFinishUpdate(appointment);
                }
            });
        }
    }

    /**
     * Registers the {@link IWPAppointmentArrivalCheckInListener} that will be notified by
     * {@link AppointmentLocationManager} regarding of the outcome from the arrival flow.
     */
    public static void setAppointmentArrivalCheckInListener(@NonNull final IWPAppointmentArrivalCheckInListener listener) {
        // Each call replaces any earlier check-in listener with a new wrapper around the given
        // one.
        AppointmentLocationManager.setCheckInListener(new AppointmentLocationManager.CheckInListener() {
            @Override
            public void didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus arrivalStatus) {
                listener.didFinishCheckInWorkflow(arrivalStatus);
            }

            @Override
            public void didCancelCheckInWorkflow() {
                listener.didCancelCheckInWorkflow();
            }
        });
    }
}
