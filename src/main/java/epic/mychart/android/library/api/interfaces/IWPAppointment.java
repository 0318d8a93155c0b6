/*
 * An appointment watched for the patient's arrival, with its CSN and patient, its start and
 * display times, the start and end of its arrival window, and how arrival was detected.
 */
package epic.mychart.android.library.api.interfaces;

import java.util.Date;

import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;

/**
 * An appointment the library watches for the patient's arrival.
 */
public interface IWPAppointment {
    String getCsn();

    IWPPatient getPatient();

    Date getAppointmentStartTime();

    Date getDisplayTime();

    Date getArrivalWindowStartTime();

    Date getArrivalWindowEndTime();

    WPAPIAppointmentSelfArrivalMechanism getSelfArrivalMechanism();
}
