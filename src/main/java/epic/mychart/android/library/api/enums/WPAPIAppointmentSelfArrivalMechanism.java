/*
 * How an IWPAppointment's arrival was detected: by the user, by geolocation, or by Bluetooth
 * beacons.
 */
package epic.mychart.android.library.api.enums;

/**
 * How the patient's arrival for an appointment was detected.
 */
public enum WPAPIAppointmentSelfArrivalMechanism {
    USER_INITIATED,
    GEOLOCATION,
    BLUETOOTH_BEACONS
}
