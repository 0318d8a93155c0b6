package epic.mychart.android.library.location.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.DeviceLocationProvider;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * A foreground service that monitors appointments for arrival using geofences and iBeacon regions.
 */
public class AppointmentArrivalService extends Service implements MonitorNotifier {
    private static final String TAG = AppointmentArrivalService.class.getName();

    private MonitoredForArrivalAppointment currentAppointment;

    private Notification foregroundNotification;
    private TimerTask timeoutTask;
    private final AtomicBoolean inForeground = new AtomicBoolean(false);
    public void setInForeground(boolean inForeground) {
        this.inForeground.set(inForeground);
    }

    private long scheduledTime;

    //region Private functions for handling incoming intent events.
    private int finishStart() {
        // scheduledTime stays 0 until an appointment with a later arrival window end sets a timer,
        // so 0 means nothing is being monitored and the service can shut down.
        if (scheduledTime == 0) {
            // By this point, we should have already made a foreground notification for the user
            // In order to instantiate a foreground service. However, we are not monitoring for
            // anything, so we will remove the notification.
            if (inForeground.get()) {
                this.stopSelf();
            } else {
                // startForeground must still be called before stopping, because a service started
                // as a foreground service has to enter the foreground; stopping without it would
                // break that contract on newer platform versions.
                startForeground(18420, NotificationUtil.buildArrivalNotification(this, false));
                this.stopSelf();
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it stops itself here.
        return START_NOT_STICKY;
    }

    //region Location Variables
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    //endregion

    @SuppressLint("MissingPermission")
    private void startGeofencing(MonitoredForArrivalAppointment appointment)
    {
        if (geofencingClient == null) {
            geofencingClient  = LocationServices.getGeofencingClient(this);
        }

        boolean locationGranted = LocationUtil.hasLocationPermission(this);

        if (locationGranted)
        {
            GeofencingRequest.Builder geofenceBuilder = new GeofencingRequest.Builder();
            geofenceBuilder.addGeofence(appointment.buildGeofencingRequest());
            geofenceBuilder.setInitialTrigger(5);
            geofencingClient.addGeofences(geofenceBuilder.build(), createGeofencePendingIntent(appointment));
            try {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException ignored) {
                // This should not happen, but if somehow the location permission is revoked then just stop processing
            }
        }
    }

    /**
     * Create and configure the default location request.
     */
    private void createLocationRequest() {
        // Updates every 10000 ms, never faster than every 5000 ms.
        locationRequest = LocationRequest.create().setInterval(10000L).setFastestInterval(5000L).setPriority(100);
    }

    //endregion

    private GeofencingClient geofencingClient;

    /**
     * Prepares a TimerTask to be executed to turn off location services when the arrival window
     * for the appointment has ended.
     * @return The TimerTask that was created.
     */
    private TimerTask createArrivalTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Here stopSelf is called before removing location updates. locationClient was
                // created in onCreate, so it is not null here.
                if (inForeground.get()) {
                    stopSelf();
                    locationClient.removeLocationUpdates(locationCallback);
                } else {
                    // If the service never reached the foreground, it must enter it before
                    // stopping, as in finishStart.
                    startForeground(18420, NotificationUtil.buildArrivalNotification(AppointmentArrivalService.this, false));
                    stopSelf();
                }
            }
        };
    }

    private Region buildRegion(MonitoredForArrivalAppointment appointment) {
        // The encrypted appointment string is the region id, so didEnterRegion can rebuild the
        // appointment from it. It must match exactly for stopMonitoring to find the same region.
        String uniqueId = appointment.toEncryptedString();
        // Major and minor are left null when missing, so the region matches any value for them.
        Identifier uuid = Identifier.parse(appointment.getIBeaconUuid());
        Identifier major = null;
        Identifier minor = null;
        if (!StringUtil.isNullOrEmpty(appointment.getIBeaconMajor())) {
            major = Identifier.parse(appointment.getIBeaconMajor());
        }
        if (!StringUtil.isNullOrEmpty(appointment.getIBeaconMinor())) {
            minor = Identifier.parse(appointment.getIBeaconMinor());
        }
        return new Region(uniqueId, uuid, major, minor);
    }

    /**
     * Get an appropriate geofence error message string from a geofence error code.
     * @param context The context from which this was called.
     * @param errorCode The error code returned from the geofence.
     * @return An appropriate error message string.
     */
    private static String getGeofenceErrorMessage(Context context, int errorCode) {
        Resources resources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return resources.getString(R.string.wp_geofence_not_available_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return resources.getString(R.string.wp_geofence_too_many_fence_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return resources.getString(R.string.wp_geofence_too_many_pendingintent_error);
            default:
                return resources.getString(R.string.wp_geofence_generic_error);
        }
    }

    /**
     * Creates a PendingIntent to receive a geofence update.
     * @param appointment The appointment that is being monitored.
     * @return A PendingIntent that broadcasts the geofence update to this service's receiver.
     */
    private PendingIntent createGeofencePendingIntent(MonitoredForArrivalAppointment appointment) {
        Intent locationIntent = new Intent("epic.mychart.android.library.location.geolocationTriggered");
        locationIntent.putExtra("appt", appointment.toEncryptedString());
        // Request code 0 with FLAG_UPDATE_CURRENT means every geofence shares one PendingIntent,
        // and each call overwrites the "appt" extra. FLAG_MUTABLE is required from Android 12 on
        // because the location service fills in the geofencing event extras.
        return PendingIntent.getBroadcast(this, 0, locationIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //region BeaconManager methods
    private BeaconManager beaconManager;

    private void setupBeaconManager() {
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstanceForApplication(this);
        }
        beaconManager.removeAllMonitorNotifiers();
        // The layout matches iBeacon frames: a 4-byte prefix, a 16-byte UUID, a 2-byte major, a
        // 2-byte minor and a 1-byte power field. The parser is added on every call, so repeated
        // setups add duplicate parsers.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // A 0 ms gap and a 1100 ms scan period keep scanning continuous while in the background.
        beaconManager.setBackgroundBetweenScanPeriod(0);
        beaconManager.setBackgroundScanPeriod(1100);
        if (!beaconManager.isAnyConsumerBound()) {
            // Scan from this foreground service instead of scheduled jobs.
            beaconManager.setEnableScheduledScanJobs(false);
            // This is only allowed while no consumer is bound. The beacon library reuses this
            // service's notification and id 18420, so both notifications are the same.
            beaconManager.enableForegroundServiceScanning(foregroundNotification, 18420);
        }
        beaconManager.addMonitorNotifier(this);
    }
    //endregion

    /**
     * Handles a geofencing event. Only enter and dwell transitions are acted on.
     */
    private void handleGeofenceEvent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = getGeofenceErrorMessage(AppointmentArrivalService.this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test whether the transition is an enter (1) or dwell (4) transition.
        if ((geofenceTransition == 1) || (geofenceTransition == 4)) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            if (triggeringGeofences.size() > 0) {
                MonitoredForArrivalAppointment appointment =
                        AppointmentArrivalMonitoringManager.getMonitoredAppointment(AppointmentArrivalService.this, triggeringGeofences.get(0).getRequestId(), true);
                AppointmentLocationManager.getArrivalHandler().onArrival(context, appointment);
            }
        }
    }
    private void handleStopIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String appointmentString = intent.getStringExtra("apptstop");
        if (StringUtil.isNullOrEmpty(appointmentString)) {
            return;
        }
        stopMonitoringAppointment(new MonitoredForArrivalAppointment(appointmentString));
    }
    //endregion

    //region Stop Monitoring Implementation
    private void removeGeofence(MonitoredForArrivalAppointment appointment) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(this);
        }

        if (PermissionUtil.hasAllPermissions(this, PermissionGroup.LOCATION)) {
            List<String> geofences = new ArrayList<>();
            // The geofence is removed by the encrypted org id, so this id must match the request
            // id that buildGeofencingRequest gives the geofence.
            geofences.add(appointment.getEncryptedOrgId());
            geofencingClient.removeGeofences(geofences);
        }
    }
    private void stopMonitoringAppointment(MonitoredForArrivalAppointment appointment) {
        // Beacon and geofence removal are exclusive here. An appointment with both enabled only
        // has its beacon region stopped.
        if (LocationUtil.isBeaconMonitoringEnabled(appointment) && beaconManager != null) {
            Region region = buildRegion(appointment);
            try {
                beaconManager.stopMonitoring(region);
            } catch (Exception ex) {
                // Do nothing...
            }
        } else if (LocationUtil.isGeofenceMonitoringEnabled(appointment)) {
            removeGeofence(appointment);
        }
        // Only the appointment whose window end set scheduledTime ends foreground mode. Stopping
        // an earlier one leaves the service running until the latest window ends.
        if (appointment.getArrivalWindowEndMillis() == scheduledTime) {
            // If the appointment being monitored is the appointment with the greatest scheduledTime
            // being monitored, then we have to stop foreground and BACKGROUND monitoring. Otherwise,
            // we will not shutdown even when we need to stop this appointment until its arrival window
            // passes.
            if (inForeground.get()) {
                stopForeground(true);
            }
            if (beaconManager != null && !beaconManager.isAnyConsumerBound()) {
                beaconManager.disableForegroundServiceScanning();
            }
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Nothing needs to be done when state is INSIDE as didEnterRegion will be called separately.
    }

    @Override
    public void didEnterRegion(Region region) {
        String encoded = region.getUniqueId();
        if (StringUtil.isNullOrEmpty(encoded)) {
            return;
        }
        MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(encoded);
        AppointmentLocationManager.getArrivalHandler().onArrival(this, appointment);
    }

    @Override
    public void didExitRegion(Region region) {
        // If we are going to consider the user having left the region before the end of the
        // arrival window for the appointment, then this will be where we handle that.
    }
    //endregion

    @Override
    public void onCreate() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() { };
        createLocationRequest();

        // Create intent filter which only responds to this service
        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.location.stopMonitoringAppointment");
        filter.addAction("epic.mychart.android.library.location.geolocationTriggered");
        // Android 13 and later require an explicit export flag. RECEIVER_NOT_EXPORTED limits
        // delivery to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered in onCreate, so it must be unregistered here to avoid
        // leaking it.
        unregisterReceiver(actionReceiver);
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (beaconManager != null) {
            beaconManager.removeAllMonitorNotifiers();
            beaconManager = null;
        }

        foregroundNotification = null;
        currentAppointment = null;
        geofencingClient = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reenters foreground mode, so the flag is reset until startForeground
        // succeeds below.
        setInForeground(false);
        if (intent == null) {
            return finishStart();
        }
        // Create appointment object from intent extra, if possible
        String apptStr = intent.getStringExtra("appt");
        MonitoredForArrivalAppointment appointment = null;
        if (!StringUtil.isNullOrEmpty(apptStr)) {
            appointment = new MonitoredForArrivalAppointment(apptStr);
        }

        if (appointment == null) {
            return finishStart();
        }

        if (foregroundNotification == null) {
            foregroundNotification = NotificationUtil.buildArrivalNotification(this, LocationUtil.isBeaconMonitoringEnabled(appointment));
        }
        // startForeground is called before any early return, so the platform's foreground deadline
        // is met even when nothing is monitored.
        startForeground(18420, foregroundNotification);
        setInForeground(true);
        // By this point, we should have already made a notification for the user in order to instantiate
        // a foreground service.

        boolean monitoringForArrival = LocationUtil.isGeofenceMonitoringEnabled(appointment);
        boolean monitoringForGeofence = LocationUtil.isBeaconMonitoringEnabled(appointment);
        if (!monitoringForArrival && !monitoringForGeofence) {
            return finishStart();
        }
        if (monitoringForArrival) {
            if (appointment.isWithinGeofence(DeviceLocationProvider.getInstance(this).getLastLocation()) &&
                    appointment.isWithinArrivalWindow()) {
                // We're already within both the geofence and the window.
                AppointmentLocationManager.getArrivalHandler().onArrival(this, appointment);
                return finishStart();
            } else {
                startGeofencing(appointment);
            }
        }
        // Since we have to guarantee that there will be only one timer, we must calculate whether
        // the appointment being monitored has a later date than the others monitored.
        long arrivalWindowEnd = appointment.getArrivalWindowEndMillis();
        // Only one timer exists, and it targets the latest window end. For example, with windows
        // ending at 10:00 and 11:00, the 11:00 start cancels the 10:00 task. An earlier window
        // does not replace a later one.
        if (arrivalWindowEnd > scheduledTime) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            // Each reschedule creates a new Timer thread; cancelling the task does not end the old
            // Timer.
            Timer timer = new Timer();
            timeoutTask = createArrivalTimerTask();
            timer.schedule(timeoutTask, new Date(arrivalWindowEnd));
            scheduledTime = arrivalWindowEnd;
        }

        if (monitoringForGeofence) {
            setupBeaconManager();

            currentAppointment = appointment;  // Allocation of CURRENT appointment for didEnterRegion
            Region region = buildRegion(appointment);
            try {
                beaconManager.startMonitoring(region);
            } catch (Exception e) {
                // Do nothing...
            }
            currentAppointment = null;  // Deallocation of CURRENT appointment for didEnterRegion
        }
        // START_STICKY lets the system restart the service after it is killed. That restart
        // arrives with a null intent, which finishStart handles.
        return START_STICKY;
    }

    /**
     * Receives the stop-monitoring and geofence-triggered broadcasts.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("epic.mychart.android.library.location.stopMonitoringAppointment")) {
                handleStopIntent(context, intent);
            } else if (action.equals("epic.mychart.android.library.location.geolocationTriggered")) {
                handleGeofenceEvent(context, intent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }
}
