/*
 * Holds the arrival-monitoring record for one appointment: its csn, a geofence or iBeacon
 * identifiers, the arrival window and display times in epoch milliseconds, the patient index, and
 * the org and first-user ids it belongs to. The Appointment constructor fills it from a live
 * appointment. toEncryptedString turns it into encrypted JSON, and the String constructor decrypts
 * and reads that JSON back, so the keys in toJson and readFromJson must stay identical. Time
 * fields use 0 to mean unset, and the Date getters, getMonitoringPhase and isWithinArrivalWindow
 * treat 0 that way. getPatient and getEncryptedOrgId tie the record back to the current
 * organization and session.
 */
package epic.mychart.android.library.location.models;

import android.location.Location;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;
import com.google.android.gms.location.Geofence;

import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.interfaces.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.GeoFence;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoredForArrivalAppointment implements IWPAppointment {

    private String csn;
    private GeoFence geofence;
    /**
     * All millisecond fields are epoch times; 0 means unset, and the matching Date getter turns it
     * into null.
     */
    private long arrivalWindowStartMillis;
    private long arrivalWindowEndMillis;
    private long appointmentStartMillis;
    private long displayDateMillis;
    /**
     * Set to -1 when read from JSON that lacks it, and 0 when the object was never filled.
     */
    private int patientIndex;
    private String orgId;
    private String firstUserId;
    /**
     * The beacon ids are empty strings for geofence appointments and stay null when neither
     * beacons nor a geofence apply.
     */
    private String iBeaconUuid;
    private String iBeaconMajor;
    private String iBeaconMinor;
    private boolean snoozed = false;

    /**
     * For a null appointment, or one that is neither beacon, geofence nor user-initiated arrival,
     * every field keeps its default (null, 0 or false). Beacon appointments get the department's
     * beacon ids and no geofence. Geofence appointments get empty beacon ids and a geofence built
     * from the appointment's location and display order. User-initiated ones get neither, but
     * still get the ids and times below.
     */
    public MonitoredForArrivalAppointment(Appointment openAppointment, int patientIndex) {
        super();
        if (openAppointment == null) {
            return;
        }
        if (LocationUtil.isBeaconAppointment(openAppointment)) {
            setIBeaconUuid(openAppointment.getDepartment().getIbeaconUuid());
            setIBeaconMajor(openAppointment.getDepartment().getIbeaconMajor());
            setIBeaconMinor(openAppointment.getDepartment().getIbeaconMinor());
            setGeofence(null);
        }
        else if (LocationUtil.isGeofenceAppointment(openAppointment)) {
            setIBeaconUuid("");
            setIBeaconMajor("");
            setIBeaconMinor("");
            setGeofence(new GeoFence(openAppointment.getLatLng(), openAppointment.getDisplayOrder()));
        }
        else if (!openAppointment.isUserInitiatedArrivalAllowed()) {
            return;
        }
        String orgId = AppointmentArrivalMonitoringManager.getOrganizationId();
        // First user identifier from a freshly created organization context; null if the context
        // or its user list is null, or if the first entry is null.
        String firstUser = ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getUsers() != null && ContextProvider.getInstance().createOrganizationContext().getUsers().get(0) != null ? ContextProvider.getInstance().createOrganizationContext().getUsers().get(0).getIdentifier() : null;

        setOrgId(orgId);
        setFirstUserId(firstUser);
        setPatientIndex(patientIndex);
        setCsn(openAppointment.getCsn() != null ? openAppointment.getCsn() : "");
        // Window start: the appointment's own arrival-window start if set, else 30 minutes before
        // the earlier of its arrival time and adjusted start.
        setArrivalWindowStartMillis(computeDisplayTime(openAppointment));
        // Window end: the appointment's arrival-window end if set, else its adjusted start time.
        setArrivalWindowEndMillis(computeArrivalWindowStart(openAppointment));
        setAppointmentStartMillis(computeAppointmentStart(openAppointment));
        // Display date: the arrival time when the appointment displays it, else the adjusted
        // start.
        setDisplayDateMillis(computeArrivalWindowEnd(openAppointment));
    }

    /**
     * Builds the JSON that toEncryptedString encrypts; each key must match the one readFromJson
     * reads. Returns null if any put fails.
     */
    private JSONObject toJson() {
        JSONObject jResult = new JSONObject();
        try {
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn", getCsn());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID", getOrgId());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID", getFirstUserId());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex", getPatientIndex());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis", getArrivalWindowStartMillis());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis", getArrivalWindowEndMillis());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis", getAppointmentStartMillis());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis", getDisplayDateMillis());
            try {
                if (getGeofence() == null) {
                    // In org.json, put with a null value removes the key, so a missing geofence is
                    // simply absent, and readFromJson's isNull check reads that as no geofence.
                    jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", null);
                } else {
                    jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", getGeofence().toJson());
                }
            }
            catch (JSONException ignored) {
                // A geofence that fails to serialize is dropped, and the rest of the record is
                // still written.
                jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence", null);
            }
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID", getIBeaconUuid());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue", getIBeaconMajor());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue", getIBeaconMinor());
            jResult.put("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt", isSnoozed());
            return jResult;
        }
        catch (JSONException ignore) {
            return null;
        }
    }

    private static long computeArrivalWindowEnd(Appointment appt) {
        // Example: a displayed arrival time of 9:45 gives 9:45; if the arrival time is not
        // displayed and the adjusted start is 10:00, the result is 10:00.
        return appt.isArrivalTimeDisplayed() ? appt.getArrivalDateTime().getTime() : computeAppointmentStart(appt);
    }

    private static long computeAppointmentStart(Appointment appt) {
        return appt.getAdjustedDateTime().getTime();
    }

    private static long computeArrivalWindowStart(Appointment appt) {
        // Uses the appointment's custom arrival-window end when present, else its adjusted start.
        Date customWindowStart = appt.getArrivalWindowEndDateTime();
        if (customWindowStart != null) {
            return customWindowStart.getTime();
        }
        else {
            return appt.getAdjustedDateTime().getTime();
        }
    }

    private static long computeDisplayTime(Appointment appt) {
        // Example without a window start: an arrival of 9:45, before an adjusted start of 10:00,
        // gives 9:15. With no arrival time, or one at or after 10:00, the result is 9:30.
        Date windowStart = appt.getArrivalWindowStartDateTime();
        if (windowStart != null ) {
            return windowStart.getTime();
        }
        Calendar time = Calendar.getInstance();
        if (appt.getArrivalDateTime() != null && appt.getArrivalDateTime().before(appt.getAdjustedDateTime())) {
            time.setTime(appt.getArrivalDateTime());
        }
        else {
            time.setTime(appt.getAdjustedDateTime());
        }
        time.add(Calendar.MINUTE, -30);
        return time.getTime().getTime();
    }

    public static Date arrivalWindowEndDate(Appointment appointment) {
        // Zero milliseconds means no date, so null is returned instead of the epoch.
        if (computeArrivalWindowEnd(appointment) == 0) {
            return null;
        }
        return new Date(computeArrivalWindowEnd(appointment));
    }

    private void readFromJson(JSONObject jIn) {
        // Each missing or null key falls back to a default: empty strings, patient index -1, 0 for
        // times, no geofence, not snoozed. Any exception stops the reading, so fields already read
        // keep their values and later ones keep their prior values.
        try {
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID")) {
                setOrgId("");
            }
            else {
                setOrgId(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.orgID"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn")) {
                setCsn("");
            }
            else {
                setCsn(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.csn"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID")) {
                setFirstUserId("");
            }
            else {
                setFirstUserId(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.firstUserID"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex")) {
                setPatientIndex(-1);
            }
            else {
                setPatientIndex(jIn.getInt("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.patientIndex"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis")) {
                setArrivalWindowStartMillis(0L);
            }
            else {
                setArrivalWindowStartMillis(jIn.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowStartMillis"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis")) {
                setArrivalWindowEndMillis(0L);
            }
            else {
                setArrivalWindowEndMillis(jIn.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.arrivalWindowEndMillis"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis")) {
                setAppointmentStartMillis(0L);
            }
            else {
                setAppointmentStartMillis(jIn.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentStartDateMillis"));
            } if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis")) {
                setDisplayDateMillis(0L);
            }
            else {
                setDisplayDateMillis(jIn.getLong("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.appointmentDisplayDateMillis"));
            }
            if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence")) {
                setGeofence(null);
            }
            else {
                // Rebuilds the geofence from its nested JSON object.
                setGeofence(new GeoFence(jIn.getJSONObject("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.geofence")));
            } if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID")) {
                setIBeaconUuid("");
            }
            else {
                setIBeaconUuid(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconUUID"));
            } if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue")) {
                setIBeaconMajor("");
            }
            else {
                setIBeaconMajor(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMajorValue"));
            } if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue")) {
                setIBeaconMinor("");
            }
            else {
                setIBeaconMinor(jIn.getString("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.iBeaconMinorValue"));
            } if (jIn.isNull("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt")) {
                setSnoozed(false);
            }
            else {
                setSnoozed(jIn.getBoolean("epic.mychart.android.library.location.models.MonitoredForArrivalAppointment.isSnoozedAppt"));
            } }
        catch (Exception ignore) {

        }
    }

    public void setDisplayDateMillis(long displayDateMillis) {
        this.displayDateMillis = displayDateMillis;
    }

    public void setAppointmentStartMillis(long appointmentStartMillis) {
        this.appointmentStartMillis = appointmentStartMillis;
    }

    public void setArrivalWindowEndMillis(long arrivalWindowEndMillis) {
        this.arrivalWindowEndMillis = arrivalWindowEndMillis;
    }

    public void setArrivalWindowStartMillis(long arrivalWindowStartMillis) {
        this.arrivalWindowStartMillis = arrivalWindowStartMillis;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public void setFirstUserId(String firstUserId) {
        this.firstUserId = firstUserId;
    }

    public void setIBeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public void setIBeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public void setIBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public void setSnoozed(boolean snoozed) {
        this.snoozed = snoozed;
    }

    public void setGeofence(GeoFence geofence) {
        this.geofence = geofence;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    public boolean isWithinGeofence(Location location) {
        // Returns false for a null location, or for a record that is not geofence-monitored,
        // before the geofence is read. Otherwise the straight-line distance must be strictly under
        // the radius, so a point 100 m from a 100 m fence is outside.
        if (location == null) {
            return false;
        }
        if (!LocationUtil.isGeofenceMonitoredAppointment(this)) {
            return false;
        }
        float[] distanceResults = new float[1];
        Location.distanceBetween(getGeofence().getLatitude(), getGeofence().getLongitude(), location.getLatitude(), location.getLongitude(), distanceResults);
        return distanceResults[0] < getGeofence().getRadius();
    }

    public long getDisplayDateMillis() { return displayDateMillis; }

    @Override
    public Date getAppointmentStartTime() {
        if (getAppointmentStartMillis() == 0) {
            return null;
        }
        return new Date(getAppointmentStartMillis());
    }

    @Override
    public Date getArrivalWindowEndTime() {
        if (getArrivalWindowEndMillis() == 0) {
            return null;
        }
        return new Date(getArrivalWindowEndMillis());
    }

    @Override
    public Date getArrivalWindowStartTime() {
        if (getArrivalWindowStartMillis() == 0) {
            return null;
        }
        return new Date(getArrivalWindowStartMillis());
    }

    @Override
    public String getCsn() {
        return csn;
    }

    @Override
    public Date getDisplayTime() {
        if (getDisplayDateMillis() == 0) {
            return null;
        }
        return new Date(getDisplayDateMillis());
    }

    @Override
    public WPAPIAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        // Anything not beacon-monitored reports GEOLOCATION, including a record with neither a
        // geofence nor beacons.
        if (LocationUtil.isBeaconMonitoredAppointment(this)) {
            return WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
        }
        else {
            return WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION;
        }
    }

    public boolean hasAutoCheckIn() {
        // Auto check-in applies only to beacon records; CheckInData.isAutoCheckIn relies on this.
        return getSelfArrivalMechanism() == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
    }

    public long getAppointmentStartMillis() { return appointmentStartMillis; }

    public long getArrivalWindowEndMillis() { return arrivalWindowEndMillis; }

    public long getArrivalWindowStartMillis() { return arrivalWindowStartMillis; }

    public String toEncryptedString() {
        // CheckInData stores this encrypted JSON when parcelling, and the String constructor reads
        // it back; the result is an empty string if building the JSON failed.
        JSONObject jThis = toJson();
        if (jThis != null) {
            return EncryptionUtil.encryptWithKeyBytes(jThis.toString(), EncryptionUtil.defaultKey);
        }
        return "";
    }

    public String getStoreKey() {
        // The same value as the request id set in buildGeofencingRequest: the encrypted org id.
        return getEncryptedOrgId();
    }

    public String getEncryptedOrgId() {
        return EncryptionUtil.encryptWithKeyBytes(getOrgId(),EncryptionUtil.defaultKey);
    }

    public String getFirstUserId() {
        return firstUserId;
    }

    public Geofence buildGeofencingRequest() {
        // Requires a non-null geofence. The request id is the encrypted org id, matching
        // getStoreKey.
        return getGeofence().buildGeofence()
                .setRequestId(getEncryptedOrgId())
                .build();
    }

    public String getIBeaconMajor() {
        return iBeaconMajor;
    }

    public String getIBeaconMinor() {
        return iBeaconMinor;
    }

    public String getIBeaconUuid() {
        return iBeaconUuid;
    }

    public MonitoringPhase getMonitoringPhase() {
        // Example with a window of 10:00 to 10:45: at 9:50 the phase is ALARM_MANAGER, at 10:20
        // ARRIVAL_WINDOW, and at or after 10:45 NOT_ELIGIBLE_FOR_MONITORING. If either time is 0,
        // the record is never eligible.
        if (getArrivalWindowStartMillis() == 0 || getArrivalWindowEndMillis() == 0) {
            return MonitoringPhase.NOT_ELIGIBLE_FOR_MONITORING;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < getArrivalWindowStartMillis()) {
            return MonitoringPhase.ALARM_MANAGER;
        }
        else if (currentTimeMillis < getArrivalWindowEndMillis()) {
            return MonitoringPhase.ARRIVAL_WINDOW;
        }
        else {
            return MonitoringPhase.NOT_ELIGIBLE_FOR_MONITORING;
        }
    }

    public GeoFence getGeofence() {
        return geofence;
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public PatientAccess getPatient() {
        // Returns the session's patient only when the stored org id is non-empty and current, and
        // the current organization's first user identifier matches the stored one ignoring case;
        // otherwise null.
        String firstUserId = ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getUsers() != null && ContextProvider.getInstance().createOrganizationContext().getUsers().get(0) != null ? ContextProvider.getInstance().createOrganizationContext().getUsers().get(0).getIdentifier() : null;
        boolean infoMatch = !StringUtil.isNullOrEmpty(getOrgId()) && WebServer.isCurrentOrg(getOrgId()) && !StringUtil.isNullOrEmpty(firstUserId) && !StringUtil.isNullOrEmpty(getFirstUserId()) && firstUserId.equalsIgnoreCase(getFirstUserId());
        return infoMatch ? SessionStore.getPatientAccess(getPatientIndex()) : null;
    }

    public int getPatientIndex() {
        return patientIndex;
    }

    public boolean isWithinArrivalWindow() {
        // Both ends are exclusive, so exactly at the window start this returns false while
        // getMonitoringPhase already reports ARRIVAL_WINDOW.
        Date currentDate = Calendar.getInstance().getTime();
        return getArrivalWindowStartMillis() != 0 && getArrivalWindowEndMillis() != 0 && (currentDate.after(new Date(getArrivalWindowStartMillis())) && currentDate.before(new Date(getArrivalWindowEndMillis())));
    }

    public boolean isSnoozed() {
        return snoozed;
    }

    public enum MonitoringPhase {
        NOT_ELIGIBLE_FOR_MONITORING,
        ALARM_MANAGER,
        ARRIVAL_WINDOW
    }

    public MonitoredForArrivalAppointment(String encryptedString) {
        super();
        // Decrypts and parses a string made by toEncryptedString. If decryption or parsing fails,
        // the record keeps its Java defaults: null strings, 0 times, index 0, no geofence.
        try {
            String shortString = EncryptionUtil.decryptWithDefaultKey(encryptedString);
            JSONObject jShortAppointment = new JSONObject(shortString);
            readFromJson(jShortAppointment);
        }
        catch (Exception ignored) { }
    }
}
