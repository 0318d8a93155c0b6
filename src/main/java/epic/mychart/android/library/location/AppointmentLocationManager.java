package epic.mychart.android.library.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.AppointmentsResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class handling all interaction with an Appointment's location.
 */
public final class AppointmentLocationManager {

    /**
     * The {@link MonitoredForArrivalAppointment} being actively monitored by the geolocation or bluetooth beacon feature.
     */
    private static MonitoredForArrivalAppointment monitoredAppointment;
    /**
     * Set once a patient has started self-arrival for an appointment.
     */
    protected static final AtomicBoolean checkInStarted = new AtomicBoolean(false);

    /**
     * The atomic updatedInProgress signifies that we are currently updating monitoring and should not start an additional
     * call to update monitoring.
     */
    private static final AtomicBoolean updateInProgress = new AtomicBoolean(false);

    /**
     * The arrivalHandler to use when calling arriveAtAppointment.  When set, it overrides the default arrival handler.
     */
    private static ArrivalHandler arrivalHandler;

    /**
     * The default action to take, when an arrival has been detected.
     */
    private static final ArrivalHandler defaultArrivalHandler = new ArrivalHandler() {
        @Override
        public void onArrival(Context context, MonitoredForArrivalAppointment appointment) {
            handleArrivalIfActive(context, appointment);
        }
    };

    /**
     * The updateListener is notified when a monitoring update finishes.
     */
    private static ArrivalUpdateListener updateListener = createDefaultUpdateListener();

    /**
     * The checkInListener used for updating the UI on the Check In Workflow page
     */
    private static CheckInListener checkInListener;

    /**
     * an enumeration containing all possible self arrival mechanisms and their numeric values.
     */
    public enum SelfArrivalMechanism {
        GEOLOCATION (1),
        BLUETOOTH_BEACON (2),
        USER_INITIATED_SELF_ARRIVAL (3);

        private final int _value;

        private SelfArrivalMechanism(int value) {
            this._value = value;
        }

        public int getValue() { return this._value; }

    }

    /**
     * interface defining methods for checking in an appointment once an arrival has been detected
     */
    public interface CheckInListener {
        // called when the user has submitted arrival and the client has received a response
        public void didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus status);
        public void didCancelCheckInWorkflow();
    }

    public interface ArrivalHandler {
        // called when an arrival has been detected
        void onArrival(Context context, MonitoredForArrivalAppointment appointment);
    }

    /**
     * interface defining methods for a view controller to handle the status of the update monitoring request.  Some view
     * controllers may not display their own progress.
     */
    public interface ArrivalUpdateListener {
        // called when the a request to monitor appointments has finished, and calls the listener with the appointment
        // that is currently being monitored.
        void didFinishUpdate(IWPAppointment appointment);
    }

    /**
     * Clears the check-in listener.
     */
    public static void clearCheckInListener() {
        checkInListener = null;
    }

    /**
     * Sets the checkInListener for the client to use
     */
    public static void setCheckInListener(CheckInListener listener) {
        checkInListener = listener;
    }

    /**
     * Sets a flag indicating that check-in has started.
     */
    public static void setCheckInStarted(boolean startedCheckIn) {
        checkInStarted.set(startedCheckIn);
    }

    /**
     * Set the flag indicating that we are currently updating monitoring.
     */
    public static void setUpdateInProgress(boolean updateInProgress) {
        AppointmentLocationManager.updateInProgress.set(updateInProgress);
    }

    /**
     * Set the currently monitored appointment.  Allows client to set to null to clear.
     */
    public static void setMonitoredAppointment(MonitoredForArrivalAppointment appointment) {
        monitoredAppointment = appointment;
    }

    /**
     * Monitors the {@link Appointment} at the given patient index on the local device.
     *
     * @param context       The context of the application.
     * @param apt           The {@link Appointment} to monitor.
     * @param patientIndex  The patient index of the appointment.
     */
    public static void monitorAppointment(Context context, Appointment apt, int patientIndex) {
        // Convert base class to child class
        MonitoredForArrivalAppointment monitored = new MonitoredForArrivalAppointment(apt, patientIndex);
        // notify of base class
        broadcastAppointmentUpdate(context, monitored);

        // Take the arrival path right away only when all three hold: geolocation appointment, last
        // known location inside the geofence, and now inside the arrival window. A beacon
        // appointment, or one outside its window, always goes to startMonitoring.
        if (LocationUtil.isGeolocationAppointment(monitored) && monitored.isWithinGeofence(DeviceLocationProvider.getInstance(context).getLastLocation()) && monitored.isWithinArrivalWindow()) {
            // This means we're already physically on the geofence, let's call arrive now.
            getArrivalHandler().onArrival(context, monitored);
        } else {
            // Add the monitored Geofence for this appointment.
            AppointmentArrivalMonitoringManager.resumeMonitoring(context, monitored);
        }
    }

    /**
     * Updates the monitoring of the current appointment to monitor the next appointment by checking for current authentication,
     * access and appointments, then invokes the updateListener.
     *
     * @param context       The context of the application.
     */
    public static void updateMonitoring(Context context) {
        updateMonitoringWithListener(context, updateListener);
    }

    /**
     * Updates the monitoring of the current appointment to monitor the next appointment by checking for current authentication,
     * access and appointments, then invokes the passed in updateListener.
     *
     * if an update is already in progress, do nothing
     * if unauthenticated, broadcast null
     * if there are no patients, broadcast the currently monitored appointment
     * if access is not allowed, broadcast the currently monitored appointment and clean up
     * if the stored monitored appointment belongs to the current organization and user, handle its arrival
     * otherwise, fetch future appointments and monitor the nearest one
     *
     * @param context       The context of the application.
     * @param updateListener
     *                      A listener that is called upon completion of the update.
     */
    public static void updateMonitoringWithListener(Context context, ArrivalUpdateListener updateListener) {
        // The compare-and-set lets only one update run at a time; a second caller returns here and
        // its listener is never stored or called. Every later exit has to clear the flag, which
        // broadcastAppointmentUpdate or finishUpdate does.
        if (!tryBeginUpdate()) {
            return;
        }
        // The listener is stored once the update begins, so the earlier returns reach
        // broadcastAppointmentUpdate and call the passed listener.
        AppointmentLocationManager.updateListener = updateListener;
        // Only fully authenticated users can have their appointments monitored.
        boolean patientAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
        if (!patientAuthenticated) {
            // broadcastAppointmentUpdate also clears updateInProgress, so this early return does
            // not leave monitoring blocked.
            broadcastAppointmentUpdate(context, null);
            return;
        }
        // If we have no patients, then we don't have any appointments.
        if (SessionStore.getPatientCount() == 0) {
            // This local shadows the static monitoredAppointment; the value broadcast comes from
            // AppointmentArrivalMonitoringManager, not from the static field.
            MonitoredForArrivalAppointment monitoredAppointment = AppointmentArrivalMonitoringManager.getCurrentAppointment(context);
            broadcastAppointmentUpdate(context, monitoredAppointment);
            return;
        }

        // Each status other than ACCESS_ALLOWED is handed to the monitoring manager before the
        // broadcast, so the UI gets the appointment as it stood before cleanUp ran.
        AccessResult result = getAccessResult(context);
        if (result != AccessResult.ACCESS_ALLOWED) {
            //Broadcast to the UI what our current monitored appointment is.
            AppointmentArrivalMonitoringManager.handlePermissionResult(context, result);
            broadcastAppointmentUpdate(context, AppointmentArrivalMonitoringManager.getCurrentAppointment(context));
            //Cleanup resources, turn off what needs to be turned off.
            AppointmentArrivalMonitoringManager.stopAllMonitoring(context);
            return;
        }

        // A pending arrival is fired only if it belongs to the organization now connected and,
        // ignoring case, to the first user of the organization context. Otherwise it is dropped
        // and a fresh fetch picks the next appointment.
        if (monitoredAppointment != null) {
            String orgID = monitoredAppointment.getOrgId();
            String userID = monitoredAppointment.getFirstUserId();
            String currentUserID = null;
            // createOrganizationContext is called up to four times and each result is used without
            // being kept. get(0) assumes the users list is not empty.
            if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getUsers() != null && ContextProvider.getInstance().createOrganizationContext().getUsers().get(0) != null) {
                currentUserID = ContextProvider.getInstance().createOrganizationContext().getUsers().get(0).getIdentifier();
            }

            boolean connectedToOrganization = !StringUtil.isNullOrEmpty(orgID) && WebServer.isCurrentOrg(orgID);
            // When either ID is null or empty this is false, so an appointment with no stored user
            // never fires from here.
            boolean connectedToCorrectUser = !StringUtil.isNullOrEmpty(currentUserID) && !StringUtil.isNullOrEmpty(userID) && currentUserID.equalsIgnoreCase(userID);

            if (connectedToOrganization && connectedToCorrectUser) {
                // This particular appointment is physically within our geofence.  We want to notify everyone of this.
                getArrivalHandler().onArrival(context, monitoredAppointment);
                // Clean up any UI and reset monitored appointment.
                monitoredAppointment = null;
                broadcastAppointmentUpdate(context, null);
                return;
            }
            else {
                monitoredAppointment = null;
            }

        }

        // If the arrival feature is enabled, start location updates.
        if(LocationUtil.isArrivalFeatureEnabled(context)){
            DeviceLocationProvider.getInstance(context).refresh();
        }

        // Fetch future appointments to pick the next one to monitor.
        fetchFutureAppointments(context);
    }

    /**
     * Get the current access result, using the Context to resolve the app's permissions
     *
     * @param context the current context
     */
    public static AccessResult getAccessResult(Context context) {
        // The checks below run only for a fully signed-in user; a restricted user, or no user, gets
        // NOT_AUTHENTICATED. Order decides which reason is reported when several apply.
        if (SessionStore.getUser() != null && !SessionStore.getUser().isRestricted()) {
            if (!SessionStore.isFeatureAvailable(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN)){
                return AccessResult.MISSING_SERVER_UPDATE;
            }
            if (SessionStore.requiresSupportedDeviceVersion() && !LocationUtil.isDeviceVersionSupported()){
                return AccessResult.DEVICE_VERSION_NOT_SUPPORTED;
            }
            if (!LocationUtil.hasDeviceSecurity()){
                return AccessResult.MISSING_SECURITY;
            }
            // Until onboarding has been shown, access is reported as allowed without checking the
            // feature setting or permissions, so the setup screen can still be reached.
            if (!LocationUtil.hasShownOnboarding()){
                return AccessResult.ACCESS_ALLOWED;
            }
            if (!LocationUtil.isFeatureSettingEnabled()){
                return AccessResult.FEATURE_SETTING_DISABLED;
            }
            if(!LocationUtil.hasLocationPermission(context)){
                return AccessResult.MISSING_APP_PERMISSION;
            }
            // Background location and Bluetooth permission are both required on top of foreground
            // location, and missing either gives the same result.
            if (!LocationUtil.hasBackgroundLocationPermission(context) || !LocationUtil.hasBluetoothPermission(context)){
                return AccessResult.MISSING_APP_PERMISSION;
            }

        } else {
            return AccessResult.NOT_AUTHENTICATED;
        }

        // Access allowed
        return AccessResult.ACCESS_ALLOWED;
    }


    /**
     * Add the CSN to the blacklist, then update monitoring for the next valid appointment.
     * @param csn             The CSN of the current appointment that needs to be blacklisted
     */
    public static void blacklistAppointment(Context ctx, String csn){
        // clean up any old resources
        AppointmentArrivalMonitoringManager.stopAllMonitoring(ctx);
        // Get the blacklist.
        Set<String> blacklist = PreferenceStore.getStringSet("wp_arrival_blacklist");
        // Add it to the blacklist.
        blacklist.add(csn);
        // save it to our blacklist.
        PreferenceStore.setStringSet("wp_arrival_blacklist", blacklist);
        // cleanUp comes before the blacklist write so the old appointment's monitoring is already
        // gone when updateMonitoring picks the next one. If an update is already running, this
        // call does nothing.
        updateMonitoring(ctx);
    }

    /**
     * Begin monitoring a proper appointment for arrival at the given patient index.
     *
     * @param context The application context.
     * @param appointment The appointment that we are monitoring for arrival.
     * @param patientIndex The patient index of the appointment.
     */
    public static void startAppointmentArrival(Context context, Appointment appointment, int patientIndex) {
        // clean up any old resources
        AppointmentArrivalMonitoringManager.stopCurrentOrgMonitoring(context);

        // Let's make sure that we actually have an appointment.
        if (appointment == null) {
            // stopMonitoring has already run above, so a null appointment leaves nothing
            // monitored, and the broadcast tells the UI that.
            broadcastAppointmentUpdate(context, null);
            return;
        }

        // if self-arrival onboarding has not been shown, launch the setup activity instead
        if (!LocationUtil.hasShownOnboarding() && context instanceof Activity) {
            // Onboarding can be launched only from an Activity. A non-Activity context with
            // onboarding not shown falls through to the feature check and then to monitoring.
            Intent intent = AppointmentArrivalSetupActivity.createIntentForAppointment(context, ContextProvider.getInstance().createUserContext(SessionStore.getOrganization(), SessionStore.getUser()), appointment, patientIndex);
            context.startActivity(intent);
        }
        else if (!LocationUtil.isArrivalFeatureEnabled(context)) {
            broadcastAppointmentUpdate(context, null);
        }
        else {
            monitorAppointment(context, appointment, patientIndex);
        }
    }

    /**
     * broadcastAppointmentUpdate sends a local broadcast with the APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED action.
     * This method may be called when the next appointment is found to be null or not.  Note that this
     * method is called whether or not the app is in the foreground.
     */
    public static void broadcastAppointmentUpdate(Context context, MonitoredForArrivalAppointment monitoredAppointment) {
        Intent broadcastIntent = new Intent("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
        // d is the LocalBroadcastManager send call. The intent carries no extras, so receivers
        // must read the appointment from the monitoring manager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        // Every exit path of updateMonitoringWithListener relies on this line to allow the next
        // update.
        AppointmentLocationManager.setUpdateInProgress(false);

        // if a listener was provided, call it
        if (updateListener != null) {
            updateListener.didFinishUpdate(monitoredAppointment);
        }
        // The listener is replaced after a single call, so each passed listener gets at most one
        // didFinishUpdate.
        updateListener = createDefaultUpdateListener();
    }

    /**
     * Notifies the current update listener with the monitored appointment, then resets the listener and the
     * check-in and update flags.
     *
     * @param context   The context of the application.
     */
    public static synchronized void finishUpdate(Context context) {
        // This copies the listener into a local so the reset below cannot clear it before it is
        // called. synchronized only guards against other finishUpdate calls;
        // broadcastAppointmentUpdate is not synchronized.
        ArrivalUpdateListener listener = updateListener;
        if (listener != null) {
            listener.didFinishUpdate(AppointmentArrivalMonitoringManager.getCurrentAppointment(context));
        }
        updateListener = createDefaultUpdateListener();
        setCheckInStarted(false);
        setUpdateInProgress(false);
    }

    /**
     * Marks an update as in progress.
     *
     * @return true if no update was in progress before this call.
     */
    public static boolean tryBeginUpdate() {
        // This returns true only for the caller that changes the flag from false to true.
        return updateInProgress.compareAndSet(false, true);
    }

    /**
     * handleArrival performs the action taken on arrival for an appointment within its arrival window.
     *
     * @param context   The context of the application.
     * @param appointment The {@link MonitoredForArrivalAppointment} to handle the arrival for.
     */
    public static void handleArrival(Context context, MonitoredForArrivalAppointment appointment) {
        // Let's make sure that we have an appointment within its arrival window.
        if (appointment == null || !appointment.isWithinArrivalWindow()) {
            return;
        }

        // Now we are around our window and arrival is taken.
        AppointmentArrivalMonitoringManager.stopMonitoring(context, appointment);
        // markArrived runs first, so the monitoring manager records the arrival before any UI or
        // notification starts.
        processArrival(context, appointment);
    }

    /**
     * executes handleArrival if we have an appointment
     *
     * @param context   The context of the application.
     * @param appointment The {@link MonitoredForArrivalAppointment} to handle the arrival for.
     */
    private static void handleArrivalIfActive(Context context, MonitoredForArrivalAppointment appointment) {
        if (appointment != null) {
            handleArrival(context, appointment);
        }
    }

    /**
     * A failure stops monitoring and clears any pending update. The toast shows only to users who
     * are not fully authenticated.
     */
    private static void handleArrivalFailure(Context context) {
        AppointmentArrivalMonitoringManager.stopCurrentOrgMonitoring(context);
        broadcastAppointmentUpdate(context, null);
        boolean patientAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
        if (!patientAuthenticated) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public method that processes arrivals, and ensures that any resource cleanup that needs to be done happens.
     * @param context                   the context of the application that received the arrival notification.
     * @param appointment               the appointment that the user has arrived at.
     */

    public static void processArrival(Context context, MonitoredForArrivalAppointment appointment) {
        // clear the monitored appointment since it has now been detected
        monitoredAppointment = null;

        boolean patientAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
        boolean isAppInForeground = MyChartManager.isAppInForeground();

        // appointment must not be null here; handleArrival checks for that, but direct callers
        // must too.
        String orgId = appointment.getOrgId();
        String userId = appointment.getFirstUserId();

        if (patientAuthenticated) {
            String currentUserID = null;
            if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getUsers() != null && ContextProvider.getInstance().createOrganizationContext().getUsers().get(0) != null) {
                currentUserID = ContextProvider.getInstance().createOrganizationContext().getUsers().get(0).getIdentifier();
            }
            boolean userFromRightOrg = !StringUtil.isNullOrEmpty(orgId) && WebServer.isCurrentOrg(orgId);
            boolean userFromRightUser = !StringUtil.isNullOrEmpty(currentUserID) && !StringUtil.isNullOrEmpty(userId) && currentUserID.equalsIgnoreCase(userId);

            // A foreground app with the right organization but the wrong user does nothing at all,
            // and gets no notification.
            if (isAppInForeground) {
                if (userFromRightOrg) {
                    if (userFromRightUser) {
                        if (context instanceof Activity) {
                            // if executed by an activity, load the CheckInActivity
                            WPAPIAppointmentSelfArrivalMechanism arrivalMechanism = appointment.getSelfArrivalMechanism();
                            // The flags for bluetooth and self check-in come from the
                            // appointment's arrival mechanism. launchedViaNotification is passed
                            // as true even on this Activity path.
                            Intent intent = buildCheckInIntent(context, appointment.getCsn(), appointment.getDisplayTime(), appointment.getPatient(), arrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS, arrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED, true, appointment);
                            context.startActivity(intent);
                        } else {
                            // for non-activities, notify the UI by broadcast
                            Intent intent = new Intent("epic.mychart.android.library.location.ARRIVED");
                            // Setting the package keeps the ordered broadcast inside this app.
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("appt", appointment.toEncryptedString());
                            context.sendOrderedBroadcast(intent, null);
                        }
                    }
                }
                else {
                    // in foreground, patient is viewing a different org than the appointment is at
                    notifyArrival(context, appointment, orgId, true);
                }
            }
            else
            {
                // patient is authenticated but app is not in foreground
                if (userFromRightOrg) {
                    // With the app in the background, a wrong user at the right organization gets
                    // no notification either.
                    if (userFromRightUser) {
                        // app not active but patient is logged in to the right org
                        notifyArrival(context, appointment, orgId, false);
                    }
                }
                else {
                    // patient is viewing a different org than the appointment's org AND app is not active
                    notifyArrival(context, appointment, orgId, true);
                }
            }
        }
        else {
            // patient not authenticated
            notifyArrival(context, appointment, orgId, false);
        }
    }

    /**
     * Get the correct arrivalHandler to use when calling arrivalAtAppointment.
     * A handler set through setArrivalHandler overrides the default one.
     */
    public static ArrivalHandler getArrivalHandler() {
        // A handler set to null falls back to the default, which runs handleArrival.
        return arrivalHandler == null ? defaultArrivalHandler : arrivalHandler;
    }

    /**
     * Get the current checkInListener
     */
    public static CheckInListener getCheckInListener() {
        return checkInListener;
    }

    /**
     * Set the arrivalHandler to use when calling arriveAtAppointment.
     */
    public static void setArrivalHandler(ArrivalHandler handler) {
        arrivalHandler = handler;
    }

    /**
     * Get the current arrival feature status
     * @param context                   the context of the application.
     */
    public static AppointmentArrivalFeatureStatus getArrivalFeatureStatus(Context context) {
        // Enabled takes priority over everything else. MISSING_SETUP_REQUIREMENT means the setting
        // is on but isArrivalFeatureEnabled still fails.
        if(LocationUtil.isArrivalFeatureEnabled(context)){
            return  AppointmentArrivalFeatureStatus.ENABLED;
        }
        else if(!LocationUtil.hasShownOnboarding()){
            return  AppointmentArrivalFeatureStatus.ONBOARDING_NOT_SHOWN;
        }
        else if(LocationUtil.isFeatureSettingEnabled()){
            return  AppointmentArrivalFeatureStatus.MISSING_SETUP_REQUIREMENT;
        }
        else {
            return  AppointmentArrivalFeatureStatus.DISABLED;
        }
    }

    /**
     * creates the Self-Arrival Workflow Intent that is used to check-in an appointment.
     * @param context   The activity/context creating the intent
     * @param appointmentCsn    The appointment CSN
     * @param appointmentDate   The appointment date
     * @param patient   The patient object that owns this appointment
     * @param launchedViaBluetooth  Should launch workflow navigating directly to Bluetooth Results
     * @param launchedViaSelfCheckIn Should launch workflow navigating directly to Self Check-In
     * @return the Intent, ready to start the AppointmentArrivalCheckIn Activity
     */
    public static Intent createCheckInIntent(Context context, String appointmentCsn, Date appointmentDate, PatientAccess patient, boolean launchedViaBluetooth, boolean launchedViaSelfCheckIn) {
        return buildCheckInIntent(context, appointmentCsn, appointmentDate, patient, launchedViaBluetooth, launchedViaSelfCheckIn, false, null);
    }

    /**
     * creates the Self-Arrival Workflow Intent that is used to check-in an appointment.
     * @param context   The activity/context creating the intent
     * @param appointmentCsn    The appointment CSN
     * @param appointmentDate   The appointment date
     * @param patient   The patient object that owns this appointment
     * @param launchedViaBluetooth  Should launch workflow navigating directly to Bluetooth Results
     * @param launchedViaSelfCheckIn Should launch workflow navigating directly to Self Check-In
     * @param launchedViaNotification whether the intent was creating in response to a notification being clicked
     * @param appointment the appointment that triggered the arrival
     * @return the Intent, ready to start the AppointmentArrivalCheckIn Activity
     */
    public static Intent buildCheckInIntent(Context context, String appointmentCsn, Date appointmentDate,
                                            PatientAccess patient, boolean launchedViaBluetooth, boolean launchedViaSelfCheckIn, boolean launchedViaNotification, MonitoredForArrivalAppointment appointment) {
        CheckInData checkInData = new CheckInData(appointmentCsn, appointmentDate, patient, launchedViaBluetooth, launchedViaSelfCheckIn, launchedViaNotification, appointment);
        // The patient context is built from the session's current organization and user, not from
        // the appointment's organization.
        return AppointmentArrivalCheckInActivity.createIntent(context, ContextProvider.getInstance().createPatientContext(SessionStore.getOrganization(), SessionStore.getUser(), patient), checkInData);
    }


    /**
     * Creates the default update listener, which ignores updates.
     */
    private static ArrivalUpdateListener createDefaultUpdateListener() {
        return new ArrivalUpdateListener() {
            @Override
            public void didFinishUpdate(final IWPAppointment appointment) {
                ignoreUpdate(appointment);
            }
        };
    }

    /**
     * Mark that the check-in process has begun.
     *
     * @return whether the check-in process had already begun.
     */
    public static boolean tryStartCheckIn() {
        // This returns the previous value, so false means this caller started check-in and true
        // means check-in was already running.
        return checkInStarted.getAndSet(true);
    }

    /**
     * Fetches the future appointments of every patient that can be monitored, then starts arrival monitoring for the
     * nearest one.  If no patient can be monitored, monitoring is stopped and null is broadcast.
     *
     * @param context   The the calling context.
     */
    private static void fetchFutureAppointments(final Context context) {
        // create a map to hold all of the appointments, with the matching patient IDs
        final Map<Integer, ArrayList<Appointment>> appointmentsByPatient = new ConcurrentHashMap<>();
        // The map is keyed by session patient index, and that index is later passed as
        // patientIndex. Only patients that can be monitored get an entry.
        for (int i = 0; i < SessionStore.getPatientCount(); i++) {
            PatientAccess patient = SessionStore.getPatient(i);
            if (LocationUtil.canMonitorPatient(patient)) {
                appointmentsByPatient.put(i, new ArrayList<Appointment>());
            }
        }

        // if there is at least one patient to fetch, fetch their appointments
        if (appointmentsByPatient.size() > 0) {
            // keep track of outstanding requests
            final AtomicInteger countOfRequests = new AtomicInteger(0);
            // All requests count toward the total no matter how they end. Only the callback that
            // brings the count to the map size does the final dispatch, so it runs exactly once.
            // For example, with 3 patients the third reply dispatches.
            final AtomicBoolean encounteredFailure = new AtomicBoolean(false);

            for (final Integer index : appointmentsByPatient.keySet()) {
                AppointmentService.getFutureAppointmentsRaw(index, new AppointmentService.AppointmentXmlListener() {
                    @Override
                    public void onSuccess(String appointmentListXml) {
                        try {
                            AppointmentsResponse service = new AppointmentsResponse();
                            XmlPullParser parser = XmlUtil.createPullParser(appointmentListXml);
                            service.parseFromXml(parser, "GetFutureAppointmentsResponse");

                            // Parsing happens before the count goes up, so the list is complete
                            // before the last callback reads the map.
                            appointmentsByPatient.get(index).addAll(service.getAppointments());
                            if (countOfRequests.incrementAndGet() == appointmentsByPatient.size()) {
                                //Is this the last request?
                                if (!encounteredFailure.get()) {
                                    onAppointmentsFetched(context, appointmentsByPatient);
                                } else {
                                    onFetchFailed(context);
                                }
                            }
                        } catch (XmlPullParserException | IOException ignored) {
                            // A parse error counts as a finished request with no appointments, not
                            // as a failure.
                            if (countOfRequests.incrementAndGet() == appointmentsByPatient.size()) {
                                //Is this the last request?
                                if (!encounteredFailure.get()) {
                                    onAppointmentsFetched(context, appointmentsByPatient);
                                } else {
                                    onFetchFailed(context);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(ServiceError error) {
                        // The flag is set before the increment so the last callback, whichever one
                        // it is, sees this failure.
                        encounteredFailure.set(true);
                        if (countOfRequests.incrementAndGet() == appointmentsByPatient.size()) {
                            //Is this the last request?
                            onFetchFailed(context);
                        }
                    }
                });
            }
        } else {
            // There are no patients to monitor, and no requests will be sent, so the method
            // finishes here.
            AppointmentArrivalMonitoringManager.stopCurrentOrgMonitoring(context);
            broadcastAppointmentUpdate(context, null);
        }
    }

    /**
     * Called when we successfully fetched the appointments; starts arrival monitoring for the nearest viable appointment.
     */
    static void onAppointmentsFetched(Context context, Map<Integer, ArrayList<Appointment>> allFutureAppointments) {
        startNearestArrival(context, allFutureAppointments);
    }

    /**
     * Called when we have a failure to fetch the future appointments.  This indicates a failure of the api, not a lack of future appointments.
     */
    static void onFetchFailed(Context context) {
        handleArrivalFailure(context);
    }

    /**
     * This method does nothing.
     */
    private static void ignoreUpdate(IWPAppointment appointment) {
        // Intentionally left blank.
    }

    /**
     * This method starts the next appointment to check for arrival.  It has the following behaviour.
     *
     * For each patient, blacklisted appointments are skipped and the first appointment with a location that can be
     * monitored is considered.  The earliest of these is monitored.
     *
     * The blacklist is trimmed to the blacklisted appointments that are still among the fetched appointments.
     *
     * If there is no appointment available, startAppointmentArrival broadcasts that no appointment is monitored.
     */
    private static void startNearestArrival(Context context, Map<Integer, ArrayList<Appointment>> allFutureAppointments){
        // First lets get our blacklist.
        Set<String> blacklistCSNs = PreferenceStore.getStringSet("wp_arrival_blacklist");
        // CSNs that are blacklisted but missing from this fetch are dropped, which keeps the
        // stored blacklist from growing without bound.
        Set<String> trimmedBlacklistCSNs = new HashSet<>();
        Appointment nextAppointment = null;
        int nextAppointmentPatientID = -1;

        // Map iteration order is not fixed. When two start dates are equal, whichever patient
        // comes first is kept.
        for (Integer patientID : allFutureAppointments.keySet()) {
            for (final Appointment appointment : allFutureAppointments.get(patientID)) {
                if (blacklistCSNs.contains(appointment.getEncounterCsn())) {
                    // if this blacklisted an appointment is in the future, we need to hold on to it
                    trimmedBlacklistCSNs.add(appointment.getEncounterCsn());
                    continue;
                }

                // if the appointment has a valid location to monitor...
                if (LocationUtil.canMonitorAppointment(appointment)) {
                    // Cool, we found an appointment to monitor.
                    if (nextAppointment == null || appointment.getStartDate().before(nextAppointment.getStartDate())) {
                        nextAppointment = appointment;
                        nextAppointmentPatientID = patientID;
                    }
                    // Only the first monitorable appointment of each patient is considered. This
                    // assumes each list is in start order, and it also skips blacklist trimming
                    // for that patient's later appointments.
                    break;
                }
            }
        }

        // set the new data in the preference store
        PreferenceStore.setStringSet("wp_arrival_blacklist", trimmedBlacklistCSNs);
        // With no candidate, this passes null and -1, and startAppointmentArrival then broadcasts
        // null.
        startAppointmentArrival(context, nextAppointment, nextAppointmentPatientID);
    }

    private static void notifyArrival(Context context, MonitoredForArrivalAppointment appointment, String orgId, boolean wrongOrg) {

        String appName = context.getString(R.string.app_name);
        String message = context.getString(wrongOrg ? R.string.wp_geofence_wrong_provider_error : R.string.wp_geofence_correct_time_dwell_message);

        Intent notificationIntent = IntentFactory.createLaunchIntent(context, orgId, "");
        notificationIntent.putExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt", appointment.toEncryptedString());

        // Notification ID 199 is fixed, so a new arrival notification replaces the last one;
        // FLAG_UPDATE_CURRENT refreshes the extras.
        NotificationUtil.sendNotification(context, appName, message, 199, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // After we notify of arrival, we shouldn't have a check-in in progress.
        setCheckInStarted(false);
    }
}
