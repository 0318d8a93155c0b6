/*
 * Tracks appointments for arrival detection using exact alarms, a foreground service and a snooze
 * alarm, with AppointmentArrivalStore as the shared record of monitored appointments. An
 * appointment in the ALARM_MANAGER phase gets an alarm at the start of its arrival window. When
 * that alarm fires, onReceive starts AppointmentArrivalService; an appointment already in
 * ARRIVAL_WINDOW starts the service directly. A snooze sets one alarm two minutes out that hands
 * the appointment to AppointmentLocationManager.processArrival, and stopping removes the stored
 * appointment, cancels its alarm and broadcasts a stop action. Appointments travel between
 * components as encrypted strings under the "appt" extra.
 */
package epic.mychart.android.library.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.UrlEncoder;

import java.util.ArrayList;
import java.util.List;

public class AppointmentArrivalMonitoringManager extends BroadcastReceiver {

    //region Private Methods
    private static void cancelAlarm(Context context, MonitoredForArrivalAppointment appointment) {
        // Alarms are matched by an equal PendingIntent, so rebuilding one with the same request
        // code and target class cancels the alarm that scheduleAlarm set; extras take no part in
        // the match.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, appointment);
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelSnoozeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Passing null builds an intent without the "appt" extra; it still matches the scheduled
        // snooze because the request code and component are the same and extras are ignored.
        PendingIntent snoozePendingIntent = createSnoozePendingIntent(context, null);
        alarmManager.cancel(snoozePendingIntent);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static PendingIntent createPendingIntent(Context context, MonitoredForArrivalAppointment appointment) {
        Intent intent = new Intent(context, AppointmentArrivalMonitoringManager.class);
        intent.putExtra("appt", appointment.toEncryptedString());
        // The request code comes from the numeric CSN, so each appointment has its own alarm. The
        // parsed long is cast to int first and then taken modulo Integer.MAX_VALUE, so CSN "12345"
        // gives 12345. A CSN that is not a number makes Long.parseLong throw
        // NumberFormatException. FLAG_CANCEL_CURRENT replaces any earlier pending intent with that
        // code, so the newest appointment data is the one delivered.
        return PendingIntent.getBroadcast(context, (int)Long.parseLong(appointment.getCsn()) % Integer.MAX_VALUE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static List<MonitoredForArrivalAppointment> getActiveAppointments(Context context) {
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAppointments(context);
        List<MonitoredForArrivalAppointment> activeAppointments = new ArrayList<>();
        for (MonitoredForArrivalAppointment appointment: appointments) {
            // Only appointments still waiting for their window (ALARM_MANAGER) or inside it
            // (ARRIVAL_WINDOW) count as active; null entries and other phases are skipped.
            if (appointment != null &&
                    (appointment.getMonitoringPhase() == MonitoredForArrivalAppointment.MonitoringPhase.ALARM_MANAGER ||
                            appointment.getMonitoringPhase() == MonitoredForArrivalAppointment.MonitoringPhase.ARRIVAL_WINDOW)) {
                activeAppointments.add(appointment);
            }
        }

        return activeAppointments;
    }

    public static String getOrganizationId() {
        // Get the identifier of the current organization
        String organizationId = null;

        // Each check calls createOrganizationContext again; the identifier is taken only when
        // every link in the chain is non-null, otherwise null is returned.
        if (ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization().getIdentifier() != null) {
            organizationId = ContextProvider.getInstance().createOrganizationContext().getOrganization().getIdentifier();
        }

        // Only the text before the first "-" is kept, so "ABC-12" becomes "ABC"; an id without "-"
        // is returned whole.
        if (!UrlEncoder.isNullOrEmpty(organizationId)) {
            // Keep only the part before the first "-"
            organizationId = organizationId.split("-")[0];
        }

        return organizationId;
    }

    public static MonitoredForArrivalAppointment getCurrentAppointment(Context context) {
        String organizationId = getOrganizationId();
        // With no organization id there is nothing to look up, so the result is null.
        if (!UrlEncoder.isNullOrEmpty(organizationId)) {
            return getMonitoredAppointment(context, organizationId, false);
        }
        return null;
    }

    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context, String organizationID, boolean clear) {
        MonitoredForArrivalAppointment appointment = AppointmentArrivalStore.getInstance().getAppointment(context, organizationID, clear);
        if (appointment != null) {
            // A stored appointment in any other phase counts as not monitored and gives null; the
            // clear flag is passed to the store unchanged.
            if (appointment.getMonitoringPhase() == MonitoredForArrivalAppointment.MonitoringPhase.ALARM_MANAGER ||
                    appointment.getMonitoringPhase() == MonitoredForArrivalAppointment.MonitoringPhase.ARRIVAL_WINDOW) {
                return appointment;
            }
        }
        return null;
    }

    private static PendingIntent createSnoozePendingIntent(Context context, MonitoredForArrivalAppointment appointment) {
        Intent intent = new Intent(context, AppointmentArrivalMonitoringManager.class);

        // Append the appointment as a serialized string if we have one
        if (appointment != null) {
            intent.putExtra("appt", appointment.toEncryptedString());
        }
        intent.putExtra("apptsnooze", true);
        // Every snooze uses this one fixed request code, so there is at most one snooze alarm at a
        // time and a new snooze replaces the previous one; cancelSnoozeAlarm depends on the same
        // code.
        return PendingIntent.getBroadcast(context, 766693, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Starts the foreground service for the passed appointment
    private static void startArrivalWindow(Context context, MonitoredForArrivalAppointment appointment) {
        String appointmentString = appointment.toEncryptedString();

        // An empty encrypted string would give the service nothing to read, so nothing starts.
        if (!UrlEncoder.isNullOrEmpty(appointmentString)) {
            startArrivalService(context, appointmentString);
        }
    }
    //endregion

    //region Public Methods
    public static void rescheduleAll(Context context) {
        // The store is emptied first and only appointments in ALARM_MANAGER or ARRIVAL_WINDOW are
        // saved back, so appointments in any other phase are dropped for good.
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAndClearAppointments(context);

        for (MonitoredForArrivalAppointment appointment: appointments) {
            final MonitoredForArrivalAppointment.MonitoringPhase monitoringStatus = appointment.getMonitoringPhase();

            // Stop monitoring stale appointments
            if (monitoringStatus == MonitoredForArrivalAppointment.MonitoringPhase.ALARM_MANAGER) {
                // Saving before scheduling keeps the store in step with the alarm about to fire.
                AppointmentArrivalStore.getInstance().saveAppointment(context, appointment);
                scheduleAlarm(context, appointment);
            } else if (monitoringStatus == MonitoredForArrivalAppointment.MonitoringPhase.ARRIVAL_WINDOW) {
                AppointmentArrivalStore.getInstance().saveAppointment(context, appointment);
                startArrivalWindow(context, appointment);
            }
        }
    }

    private static void sendStopBroadcast(Context context, MonitoredForArrivalAppointment appointment) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("apptstop", appointment.toEncryptedString());
        broadcastIntent.setAction("epic.mychart.android.library.location.stopMonitoringAppointment");
        context.sendBroadcast(broadcastIntent);
    }

    private static void scheduleAlarm(Context context, MonitoredForArrivalAppointment appointment) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, appointment);
        // setExact with RTC_WAKEUP wakes the device at the window start, given in wall-clock
        // milliseconds.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, appointment.getArrivalWindowStartMillis(), pendingIntent);
    }

    // Snooze the passed appointment; a null appointment is ignored
    public static void snoozeAppointment(Context context, MonitoredForArrivalAppointment appointment) {
        if (appointment == null) {
            return;
        }

        // Two minutes from now
        long time = System.currentTimeMillis() + (2 * 60 * 1000);

        // Don't snooze if the appointment's arrival window will end before the snooze alarm fires
        if (appointment.getArrivalWindowEndMillis() < time) {
            return;
        }

        // The snoozed flag is set on the object passed in before its encrypted string goes into
        // the alarm intent; this method does not save it to the store.
        appointment.setSnoozed(true);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createSnoozePendingIntent(context, appointment);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    public static void resumeMonitoring(Context context, MonitoredForArrivalAppointment appointment) {
        final MonitoredForArrivalAppointment.MonitoringPhase monitoringStatus = appointment.getMonitoringPhase();
        // The appointment is saved whatever its phase, but only the two monitoring phases restart
        // an alarm or the service.
        AppointmentArrivalStore.getInstance().saveAppointment(context, appointment);
        if (monitoringStatus == MonitoredForArrivalAppointment.MonitoringPhase.ALARM_MANAGER) {
            scheduleAlarm(context, appointment);
        } else if (monitoringStatus == MonitoredForArrivalAppointment.MonitoringPhase.ARRIVAL_WINDOW) {
            startArrivalWindow(context, appointment);
        }
    }

    // Start the Appointment Arrival Foreground Service with the requested appointment
    // appointmentString is the encrypted string representation of the MonitoredForArrivalAppointment object
    private static void startArrivalService(Context context, String appointmentString) {
        if (!UrlEncoder.isNullOrEmpty(appointmentString)) {
            // If the appointment window has closed, don't start the service
            MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(appointmentString);
            long now = System.currentTimeMillis();
            if (appointment.getArrivalWindowEndMillis() < now) {
                return;
            }

            // Start or update the service
            Intent intent = new Intent(context, AppointmentArrivalService.class);
            intent.putExtra("appt", appointmentString);

            // startForegroundService only exists on Android 8+, calling it on other versions causes an unsupported API crash
            int currentapiVersion = Build.VERSION.SDK_INT;
            // ForegroundServiceStartNotAllowedException exists only from Android 12 (S), where a
            // foreground service start can be refused; the refusal becomes an error notification
            // naming the app instead of a crash.
            if (currentapiVersion >= Build.VERSION_CODES.S) {
                try {
                    context.startForegroundService(intent);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    // Failed to start the foreground service, and present a general notification indicating that arrival monitoring failed to start
                    NotificationUtil.sendApplicationError(context, context.getString(R.string.wp_appointment_arrival_service_error, MyChartManager.getApplicationName(context)), appointment.getOrgId());
                }
            } else if (currentapiVersion >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                // Below Android 8 a plain started service is used.
                context.startService(intent);
            }
        }
    }

    public static void stopAllMonitoring(Context context) {
        List<MonitoredForArrivalAppointment> appointments = AppointmentArrivalStore.getInstance().getAndClearAppointments(context);

        // Every stored appointment is stopped, skipping null entries.
        for (MonitoredForArrivalAppointment appt: appointments) {
            if (appt != null) {
                stopMonitoring(context, appt);
            }
        }

        // The snooze alarm is not tied to one appointment, so it is cancelled separately.
        cancelSnoozeAlarm(context);
    }

    public static void stopMonitoring(Context context, MonitoredForArrivalAppointment appointment) {
        // Remove the stored Appointment Arrival Data
        AppointmentArrivalStore.getInstance().removeAppointment(context, appointment);
        cancelAlarm(context, appointment);

        // Receivers of the stop action get the encrypted appointment under "apptstop".
        sendStopBroadcast(context, appointment);
    }

    public static void stopCurrentOrgMonitoring(Context context) {
        // A null CSN matches whichever appointment is stored for the current organization.
        stopOrgAppointment(context, null);
    }

    public static void stopOrgAppointment(Context context, String csnID) {
        String organizationId = getOrganizationId();

        if (!UrlEncoder.isNullOrEmpty(organizationId)) {
            stopMatchingAppointment(context, organizationId, csnID);
        }

        // The snooze alarm is cancelled even when no organization id is found or no appointment
        // matched.
        cancelSnoozeAlarm(context);
    }

    private static void stopMatchingAppointment(Context context, String organizationID, String csnID) {
        MonitoredForArrivalAppointment appointment = AppointmentArrivalStore.getInstance().getAppointment(context, organizationID, false);

        // A blank csnID matches any stored appointment; otherwise the CSN must match exactly.
        if (appointment != null && (StringUtils.isBlank(csnID) || (appointment.getCsn().equals(csnID)))) {
            stopMonitoring(context, appointment);
        }
    }

    public static void handlePermissionResult(Context context, AccessResult result) {
        // This runs only while the feature is still enabled, so once it has been turned off, later
        // missing-permission results change nothing.
        if (result == AccessResult.MISSING_APP_PERMISSION && LocationUtil.isAppointmentArrivalEnabled()) {
            LocationUtil.setAppointmentArrivalEnabled(false);

            // If we're no longer in compliance, then stop monitoring all appointments and present an error
            stopAllMonitoring(context);

            // Sending a broadcast that we've disabled Appointment Arrival because of a permissions error
            Intent intent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
            // A local broadcast, so only receivers inside this app learn of the setting change.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Toast informing user that Appointment Arrival is disabled for the app
            Toast.makeText(context, R.string.wp_appointment_arrival_disabled_notification_missing_permissions, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Inherited Methods
    @Override
    public void onReceive(Context context, Intent intent) {
        String appointmentString = intent.getStringExtra("appt");
        if (!UrlEncoder.isNullOrEmpty(appointmentString)) {
            // Snooze alarms carry "apptsnooze" and window-start alarms from createPendingIntent do
            // not, so the flag picks the path; an intent without "appt" is ignored.
            if (intent.getBooleanExtra("apptsnooze", false)) {
                // If it's a snooze alarm, you can check arrival status now
                AppointmentLocationManager.processArrival(context, new MonitoredForArrivalAppointment(appointmentString));
            } else {
                // Can move directly to starting background monitoring for this appointment
                startArrivalService(context, appointmentString);
            }
        }
    }
    //endregion
}
