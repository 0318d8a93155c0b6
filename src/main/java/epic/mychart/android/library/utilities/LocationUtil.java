package epic.mychart.android.library.utilities;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.IPEUser;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

import java.util.Date;

/**
 * Utility methods for Location tracking
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class LocationUtil {
    /**
     * Enum defining the current status of the location permissions
     */
    @SuppressWarnings("JavaDoc")
    public enum LocationPermissionStatus {
        ALL_PREREQUISITE_MET,
        MISSING_MULTIPLE_LOCATION_PERMISSIONS,
        MISSING_BACKGROUND_LOCATION_PERMISSION,
        MISSING_PRECISE_LOCATION_PERMISSION,
        MISSING_GENERAL_LOCATION_PERMISSION,
        MISSING_LOCATION_SERVICE
    }

    /**
     * Checks to see whether bluetooth and alarm are ready. Always true when bluetooth beacons are not in use.
     *
     * @param context current context
     * @return boolean indicating whether bluetooth is enabled and alarm is ready
     */
    public static boolean isBluetoothAndAlarmReady(Context context) {
        // Without beacons this is true whatever the alarm permission is. Callers that need exact
        // alarms get that check from isLocationReady.
        return !SessionStore.isUsingBluetoothBeacons()
                || (isBluetoothEnabled() && PermissionUtil.hasAllPermissions(context, PermissionGroup.BLUETOOTH) && canScheduleExactAlarms(context));
    }

    /**
     * Checks to see whether location permissions and location services are ready and alarm is ready
     *
     * @param context current context
     * @return boolean indicating whether location permissions and location services are enabled and alarm is ready
     */
    public static boolean isLocationReady(Context context) {
        return getLocationPermissionStatus(context) == LocationPermissionStatus.ALL_PREREQUISITE_MET
                && canScheduleExactAlarms(context);
    }

    /**
     * @param context Current context
     * @return boolean indicating whether or not device level location services are enabled
     */
    @SuppressWarnings("deprecation")
    public static boolean isLocationServiceEnabled(Context context) {
        // LocationManager.isLocationEnabled exists only from API 28 (P). Older releases read the
        // secure LOCATION_MODE setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }
        else {
            // If the setting is absent, the default of LOCATION_MODE_OFF makes it count as
            // disabled.
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                                              Settings.Secure.LOCATION_MODE_OFF);

            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * @param context Current context
     * @return Enum indicating the status of all permissions and location settings as they apply to Geolocation
     */
    public static LocationPermissionStatus getLocationPermissionStatus(Context context) {
        // The order of the branches below sets which single problem is reported. Missing both
        // permission groups comes first, then background, then foreground. The device location
        // service is checked only after both groups are granted, so a disabled service is hidden
        // by any missing permission.
        boolean hasBackgroundLocation = PermissionUtil.hasAllPermissions(context, PermissionGroup.BACKGROUND_LOCATION);
        boolean hasLocation = PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION);

        if (!hasBackgroundLocation && !hasLocation) {
            return LocationPermissionStatus.MISSING_MULTIPLE_LOCATION_PERMISSIONS;
        }
        else if (!hasBackgroundLocation) {
            return LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION;
        }
        else if (!hasLocation) {
            // On API 31 (S) and later, a missing LOCATION group is reported as a missing precise
            // permission. Earlier releases report it as the general permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION;
            }
            else {
                return LocationPermissionStatus.MISSING_GENERAL_LOCATION_PERMISSION;
            }
        }
        else if (!isLocationServiceEnabled(context)) {
            return LocationPermissionStatus.MISSING_LOCATION_SERVICE;
        }

        return LocationPermissionStatus.ALL_PREREQUISITE_MET;
    }

    /**
     * Helper method to check if we can schedule exact alarms.
     * On pre-S this returns true.
     *
     * @param context Context of the app.
     * @return either true on pre-S or depending on if schedule exact alarms is allowed on S+
     */
    public static boolean canScheduleExactAlarms(Context context) {
        // AlarmManager.canScheduleExactAlarms exists only from API 31 (S). Before that no grant is
        // needed, so the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * This method will tell us if the current user has Arrival Monitoring enabled
     *
     * @return boolean indicating whether the Arrival Monitoring preference is enabled
     */
    public static boolean isArrivalMonitoringEnabled() {
        // API 29 (Q) and later read a different key than older releases. A value written under one
        // key is never seen under the other. The setter below must branch on the same SDK check.
        // Both keys default to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PreferenceStore.getBooleanOrDefault(SessionUtil.getArrivalMonitoringKey(), false);
        }
        else {
            return PreferenceStore.getBooleanOrDefault(SessionUtil.getArrivalMonitoringKeyLegacy(), false);
        }
    }

    /**
     * Check that all prerequisites for monitoring an upcoming appointment upon arrival are met.
     *
     * @param context app context
     * @return boolean indicating whether all prerequisites are met
     */
    public static boolean canMonitorArrival(Context context) {
        // A null context is treated as not ready instead of reaching the system service lookups.
        if (context == null) {
            return false;
        }

        // The checks short-circuit left to right. The stored preference is read before any
        // permission or system service query.
        return isLocationTrackingEnabled() &&
                isLocationReady(context) &&
                isBluetoothAndAlarmReady(context);
    }

    /**
     * This method will tell us if the current user has Location Tracking enabled
     *
     * @return boolean indicating whether the user has enabled Location Tracking
     */
    public static boolean isLocationTrackingEnabled() {
        // The key choice must match setLocationTrackingEnabled. Both branches default to false
        // when nothing has been saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PreferenceStore.getBooleanOrDefault(SessionUtil.getLocationTrackingKey(), false);
        }
        else {
            return PreferenceStore.getBooleanOrDefault(SessionUtil.getLocationTrackingKeyLegacy(), false);
        }
    }

    /**
     * This method will tell us whether the logged-in user's accounts are arrival
     * eligible. Proxies are not eligible.
     *
     * @return True if the logged-in user's accounts are eligible for arrival.
     */
    public static boolean hasArrivalEligibleAccess() {
        // Any single eligible access is enough. An empty access list gives false.
        for (PatientAccess access: SessionStore.getPatientAccessList()) {
            // If this patient is eligible, we can return "true." Otherwise keep checking.
            if (isArrivalEligible(access)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param access the access you want to check if it is arrival eligible
     * @return true if we should prompt the user for arrival on the current device with the
     * given access, false otherwise.
     */
    public static boolean isArrivalEligible(PatientAccess access) {
        return isArrivalEligibleForUser(access, SessionStore.getUser());
    }

    /**
     * @param access the access you want to check if it is arrival eligible
     * @param user the user you want to know are eligible
     * @return true if we should prompt the user for arrival on the current device with the
     * given access, false otherwise.
     */
    public static boolean isArrivalEligibleForUser(PatientAccess access, IPEUser user) {
        // A null access or user is never eligible.
        if (access == null || user == null) {
            return false;
        }

        // Proxies are not eligible
        if (user.isRestrictedToProxySubjectAccess()) {
            return false;
        }

        // Both access keys must be present at this patient's index. Either one alone is not
        // enough.
        return SessionStore.hasAccessKeyAt("GEOLOCATIONSELFARRIVAL", access.getPatientIndex()) &&
                SessionStore.hasAccessKeyAt("APPTREVIEW", access.getPatientIndex());
    }

    /**
     * Checks to see whether bluetooth is supported on this device
     *
     * @return boolean indicating whether bluetooth is supported on this device
     */
    /**
     * @return true when the OS asks for the Bluetooth permissions at run time (Android 12 and later)
     */
    public static boolean isBluetoothPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isBluetoothSupported() {
        // A null default adapter means the device has no Bluetooth hardware.
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    /**
     * Checks to see whether bluetooth is enabled on this device
     *
     * @return boolean indicating whether bluetooth is turned on
     */
    @SuppressWarnings("deprecation")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter counts as not enabled, so there is no null dereference.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @param appointment the appointment in question
     * @return true if we should prompt the user for arrival for this appointment on the current
     * device, false otherwise
     */
    public static boolean shouldPromptArrival(Appointment appointment) {
        // #1. If the appoitment contains component appointments, return false
        if (appointment.hasComponentAppointments()) {
            // The appointment must be non-null. Each rule below returns false as soon as it
            // matches, and later rules run only when earlier ones pass.
            return false;
        }

        // #2. If the appointment is deparmentCheckin allowed, return false
        if (appointment.isDepartmentCheckInAllowed()) {
            return false;
        }

        // #3. If the arrival status is anything besides the default, return false
        if (appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT) {
            return false;
        }

        // #4. If a video visit, return false
        if (appointment.isTelemedicine()) {
            return false;
        }

        // #5. If the user does not have H2G access to the Org, don't prompt for arrival.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) &&
                appointment.getOrganizationInfo().isH2gRestricted()) {
            return false;
        }

        // #6. If the appointment doesn't have a time, or has a null/time of day, return false
        if (appointment.isTimeTbd() || appointment.isTimeNull()) {
            return false;
        }

        // #7. If the appointment doesn't have any geocoordinate or named-location info, return false
        if (!hasGeoCoordinates(appointment) && !hasNamedLocation(appointment)) {
            // One source of location is enough: usable coordinates or a named department.
            return false;
        }

        // #8. If the appointment doesn't have an adjusted date/time, return false
        if (appointment.getAdjustedDateTime() == null) {
            return false;
        }

        Date twoSchedulingWindowsAheadWithinRange = AppointmentService.getSchedulingWindowEnd();
        // The user index 0 only feeds the arrival window test below. This object is never compared
        // by user.
        MonitoredForArrivalAppointment monitoredAppointment = new MonitoredForArrivalAppointment(appointment, 0);

        // #9. If the appointment is not within two scheduling windows, or within scheduling window and arrival monitoring range, return false
        return appointment.getAdjustedDateTime().before(twoSchedulingWindowsAheadWithinRange) ||
                monitoredAppointment.isWithinArrivalWindow();
    }

    /**
     * This method will check if the appointment is the current appointment
     * being monitored for arrival.
     *
     * @param appointment The appointment we want to check.
     * @param context     The context we're in.
     * @return True if the given appointment is the current appointment being monitored
     * for arrival. False otherwise.
     */
    public static boolean isSameArrivalAppointment(Appointment appointment, Context context) {
        // In case of component appointments, none of them being the same arrival appointment
        if (appointment.hasComponentAppointments()) {
            return false;
        }
        // Matching requires the same CSN and the same start time. After that, coordinates are
        // compared if the current appointment has them, and beacon data otherwise. If the current
        // appointment has neither, the result is false.
        MonitoredForArrivalAppointment current = AppointmentArrivalMonitoringManager.getCurrentAppointment(context);

        // We're not currently monitoring anything
        if (current == null) {
            return false;
        }

        // Get the appointment which is the current appointment being monitored, so that we can compare it with the one we're checking
        MonitoredForArrivalAppointment monitoredEquivalent =
                new MonitoredForArrivalAppointment(appointment, SessionStore.getLocalUserIndex());

        // Criteria required to be true: Appointment CSN, Start DateTime, Appointment GeoFencing /BeaconInfo
        if (!current.getCsn().equals(monitoredEquivalent.getCsn())) {
            return false;
        }
        if (!current.getAppointmentStartTime().equals(monitoredEquivalent.getAppointmentStartTime())) {
            return false;
        }

        if (hasMonitoredCoordinates(current)) {
            // Latitude and longitude are compared with exact equality, so any difference in the
            // stored values means a different appointment.
            return monitoredEquivalent.getGeofence() != null && current.getGeofence() != null &&
                    current.getGeofence().getLatitude() == monitoredEquivalent.getGeofence().getLatitude() &&
                    current.getGeofence().getLongitude() == monitoredEquivalent.getGeofence().getLongitude();
        }

        if (hasMonitoredIBeaconData(current)) {
            String currentUuid = current.getIBeaconUuid();
            String monitoredUuid = monitoredEquivalent.getIBeaconUuid();
            // UUIDs match case-insensitively, and an empty UUID on either side never matches.
            if (StringUtil.isNullOrEmpty(currentUuid) || StringUtil.isNullOrEmpty(monitoredUuid) ||
                    !currentUuid.equalsIgnoreCase(monitoredUuid)) {
                return false;
            }

            // A major or minor missing on the monitored appointment matches any value
            String currentMajor = current.getIBeaconMajor();
            String monitoredMajor = monitoredEquivalent.getIBeaconMajor();
            if (StringUtil.isNullOrEmpty(currentMajor)) {
                return true;
            }
            if (StringUtil.isNullOrEmpty(monitoredMajor) || !currentMajor.equalsIgnoreCase(monitoredMajor)) {
                return false;
            }

            String currentMinor = current.getIBeaconMinor();
            String monitoredMinor = monitoredEquivalent.getIBeaconMinor();
            if (StringUtil.isNullOrEmpty(currentMinor)) {
                return true;
            }
            if (StringUtil.isNullOrEmpty(monitoredMinor)) {
                return false;
            }
            return currentMinor.equalsIgnoreCase(monitoredMinor);
        }

        return false;
    }

    /**
     * Saves new value to preferences for the "LocationTracking" setting; indicates the tracking state of the current user
     *
     * @param value the new value to save to preferences
     */
    public static void setLocationTrackingEnabled(boolean value) {
        // This must use the same SDK branch as isLocationTrackingEnabled, or the saved value is
        // written to a key that is never read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PreferenceStore.putBooleanSync(SessionUtil.getLocationTrackingKey(), value);
        }
        else {
            PreferenceStore.putBooleanSync(SessionUtil.getLocationTrackingKeyLegacy(), value);
        }
    }

    /**
     * Saves the Arrival monitoring preference as enabled.
     */
    public static void enableArrivalMonitoringPrefs() {
        // This only ever sets the flag to true; nothing in this class clears it. The key branch
        // matches isArrivalMonitoringEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PreferenceStore.putBooleanSync(SessionUtil.getArrivalMonitoringKey(), true);
        }
        else {
            PreferenceStore.putBooleanSync(SessionUtil.getArrivalMonitoringKeyLegacy(), true);
        }
    }

    /**
     * Checks whether the appointment has named location data.
     *
     * @param appointment the appointment to check named location data for
     * @return {true} if the appointment has a named department assigned to it.
     */
    private static boolean hasNamedLocation(Appointment appointment) {
        // Appointments that allow department scheduling are never treated as having a named
        // location.
        if (appointment.isDepartmentScheduleAllowed()) {
            return false;
        }

        // A department with a null or empty name does not count.
        return appointment.getDepartment() != null && !StringUtil.isNullOrEmpty(appointment.getDepartment().getName());
    }

    /**
     * Checks whether the appointment has iBeacon data configured
     *
     * @param appointment the monitored appointment to check iBeacon info for
     * @return {true} if the appointment has iBeacon data assigned to it.
     */
    private static boolean hasMonitoredIBeaconData(MonitoredForArrivalAppointment appointment) {
        return !StringUtil.isNullOrEmpty(appointment.getIBeaconUuid());
    }

    /**
     * Checks whether the appointment/department has latitude and longitude configured
     *
     * @param appointment the appointment to check geo coordinates for
     * @return {true} if the appointment has geo coordinates assigned to it.
     */
    private static boolean hasGeoCoordinates(Appointment appointment) {
        // Appointments reporting an available department are not treated as having coordinates
        // here.
        if (appointment.isDepartmentAvailable()) {
            return false;
        }

        if (appointment.getLatLng() == null) {
            return false;
        }

        // (0, 0) is treated as unset. Only both being zero rejects, so (0, 12.5) still counts.
        return !(appointment.getLatLng().latitude == 0 && appointment.getLatLng().longitude == 0);
    }

    /**
     * Checks whether the monitored appointment has latitude and longitude configured
     *
     * @param appointment the monitored appointment  to check geo coordinates for
     * @return {true} if the appointment has geo coordinates assigned to it.
     */
    private static boolean hasMonitoredCoordinates(MonitoredForArrivalAppointment appointment) {
        // A geofence needs an identifier and must not sit at (0, 0) to count. This mirrors
        // hasGeoCoordinates for the stored form.
        return appointment.getGeofence() != null && appointment.getGeofence().getIdentifier() != null &&
                !(appointment.getGeofence().getLatitude() == 0 && appointment.getGeofence().getLongitude() == 0);
    }

    //region Lookups under the names screens use
    public static boolean hasLocationPermission(Context context) {
        return PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION);
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        return PermissionUtil.hasAllPermissions(context, PermissionGroup.BACKGROUND_LOCATION);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return PermissionUtil.hasAllPermissions(context, PermissionGroup.BLUETOOTH);
    }

    public static boolean hasExactAlarmPermission(Context context) {
        return canScheduleExactAlarms(context);
    }

    public static boolean isLocationEnabled(Context context) {
        return isLocationServiceEnabled(context);
    }

    public static boolean isLocationServiceAvailable(Context context) {
        return context != null && isLocationServiceEnabled(context);
    }

    public static boolean isArrivalFeatureEnabled(Context context) {
        return canMonitorArrival(context);
    }

    public static boolean isFeatureSettingEnabled() {
        return isLocationTrackingEnabled();
    }

    public static boolean isAppointmentArrivalEnabled() {
        return isLocationTrackingEnabled();
    }

    public static boolean isArrivalEnabled(Context context) {
        return isLocationTrackingEnabled();
    }

    public static void setArrivalEnabled(boolean value) {
        setLocationTrackingEnabled(value);
    }

    public static void setAppointmentArrivalEnabled(boolean value) {
        setLocationTrackingEnabled(value);
    }

    public static boolean isArrivalMonitoringEnabled(Context context) {
        return isArrivalMonitoringEnabled();
    }

    /**
     * @return true once the arrival onboarding has been shown, which turns arrival monitoring on
     */
    public static boolean hasShownOnboarding() {
        return isArrivalMonitoringEnabled();
    }

    public static boolean isMonitoringAllowed() {
        return isLocationTrackingEnabled() && hasArrivalEligibleAccess();
    }

    /**
     * @return true when the app still needs permissions before it can watch for arrivals
     */
    public static boolean isPermissionRequired() {
        Context context = ApplicationUtil.getContext();
        return context == null || !isLocationReady(context) || !isBluetoothAndAlarmReady(context);
    }

    /**
     * Turns arrival tracking off when the location permission has been taken away.
     */
    public static void refreshLocationState() {
        Context context = ApplicationUtil.getContext();
        if (context != null && isLocationTrackingEnabled() && !hasLocationPermission(context)) {
            setLocationTrackingEnabled(false);
        }
    }

    /**
     * @return true when the device is protected by a screen lock
     */
    public static boolean hasDeviceSecurity() {
        Context context = ApplicationUtil.getContext();
        if (context == null) {
            return false;
        }
        android.app.KeyguardManager keyguardManager = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public static boolean isDeviceVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean canMonitorAppointment(Appointment appointment) {
        return shouldPromptArrival(appointment);
    }

    public static boolean canMonitorPatient(PatientAccess patient) {
        return isArrivalEligible(patient);
    }

    public static boolean hasCoordinates(Appointment appointment) {
        return hasGeoCoordinates(appointment);
    }

    public static boolean hasAddressInfo(Appointment appointment) {
        return hasNamedLocation(appointment);
    }

    public static boolean isGeofenceAppointment(Appointment appointment) {
        return hasGeoCoordinates(appointment);
    }

    public static boolean isBeaconAppointment(Appointment appointment) {
        return hasNamedLocation(appointment) && !StringUtil.isNullOrEmpty(appointment.getDepartment().getIbeaconUuid());
    }

    public static boolean isBeaconAppointment(MonitoredForArrivalAppointment appointment) {
        return hasMonitoredIBeaconData(appointment);
    }

    public static boolean isBeaconMonitoredAppointment(MonitoredForArrivalAppointment appointment) {
        return hasMonitoredIBeaconData(appointment);
    }

    public static boolean isGeofenceMonitoredAppointment(MonitoredForArrivalAppointment appointment) {
        return hasMonitoredCoordinates(appointment);
    }

    public static boolean isGeolocationAppointment(MonitoredForArrivalAppointment appointment) {
        return hasMonitoredCoordinates(appointment);
    }

    public static boolean isBeaconMonitoringEnabled(MonitoredForArrivalAppointment appointment) {
        return SessionStore.isUsingBluetoothBeacons() && hasMonitoredIBeaconData(appointment);
    }

    public static boolean isGeofenceMonitoringEnabled(MonitoredForArrivalAppointment appointment) {
        return hasMonitoredCoordinates(appointment);
    }

    public static boolean supportsGeoMonitoring(Appointment appointment) {
        return hasGeoCoordinates(appointment) || hasNamedLocation(appointment);
    }

    public static boolean usesBluetoothMonitoring(Appointment appointment) {
        return SessionStore.isUsingBluetoothBeacons() && hasNamedLocation(appointment);
    }

    public static boolean usesLocationMonitoring(Appointment appointment) {
        return hasGeoCoordinates(appointment);
    }

    /**
     * @return false when the user has chosen not to be offered directions
     */
    public static boolean areDirectionsEnabled(Context context) {
        return PreferenceStore.getBooleanOrDefault("wp_directions_enabled", true);
    }

    /**
     * @return true when an installed app can show the way to the appointment
     */
    public static boolean hasDirectionsApp(Appointment appointment, Context context) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=directions"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
    //endregion
}
