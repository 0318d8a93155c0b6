/*
 * Carries one appointment's check-in state between components as a Parcelable: the csn, a start
 * time, the patient, three flags and an optional monitored appointment. writeToParcel and the
 * private Parcel constructor must keep the same field order. The monitored appointment travels as
 * its encrypted JSON string, with an empty string written when there is none. isMonitoringActive,
 * isAutoCheckIn and isFromNotification derive their answers from the monitoring flag and the
 * monitored appointment.
 */
package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;

public class CheckInData implements Parcelable {

    private String csn;
    private Date startTime;
    private PatientAccess patient;
    private boolean checkedIn;
    private boolean eligible;
    private boolean monitoring;
    private MonitoredForArrivalAppointment monitoredAppointment;

    public CheckInData() {}

    public MonitoredForArrivalAppointment getMonitoredAppointment() {
        return monitoredAppointment;
    }

    public String getCsn() {
        return csn;
    }

    public Date getStartTime() {
        return startTime;
    }

    public PatientAccess getPatient() {
        return patient;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public boolean isEligible() {
        return eligible;
    }

    /**
     * True only for beacon-based monitored appointments, because hasAutoCheckIn checks for the
     * beacon arrival mechanism.
     */
    public boolean isAutoCheckIn() {
        return monitoredAppointment != null && monitoredAppointment.hasAutoCheckIn();
    }

    /**
     * True when monitoring is active and the monitored appointment is not beacon-based.
     */
    public boolean isFromNotification() {
        return isMonitoringActive() && !isAutoCheckIn();
    }

    /**
     * Checks whether monitoring is active and the monitored appointment is not corrupted
     * @return true iff there exists a monitored appointment which can receive arrival
     * notifications.
     */
    public boolean isMonitoringActive() {
        // A set monitoring flag is overridden to false when the monitored appointment is missing
        // or lacks its org id or first user id; otherwise the flag is returned as is.
        if (monitoring &&
                (getMonitoredAppointment() == null ||
                        StringUtil.isNullOrEmpty(getMonitoredAppointment().getOrgId()) ||
                        StringUtil.isNullOrEmpty(getMonitoredAppointment().getFirstUserId()))) {
            return false;
        }
        return monitoring;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(csn);
        out.writeSerializable(startTime);
        out.writeParcelable(patient, flags);
        // Flags are written in the order checkedIn, monitoring, eligible, and the Parcel
        // constructor reads them back by position. Note that eligible comes third here although
        // its field is declared before monitoring.
        out.writeBooleanArray(new boolean[] {checkedIn, monitoring, eligible});
        if (monitoredAppointment != null) {
            // toEncryptedString returns an empty string if building the JSON fails, and the reader
            // treats that the same as no appointment.
            out.writeString(monitoredAppointment.toEncryptedString());
        }
        else {
            out.writeString("");
        }
    }

    public CheckInData(String csn, Date startTime, PatientAccess patient, boolean checkedIn, boolean eligible, boolean monitoring, MonitoredForArrivalAppointment monitoredAppointment) {
        this.csn = csn;
        this.startTime = startTime;
        this.patient = patient;
        this.checkedIn = checkedIn;
        this.eligible = eligible;
        this.monitoring = monitoring;
        this.monitoredAppointment = monitoredAppointment;
    }

    public CheckInData(PatientAccess patient, Appointment appointment) {
        csn = appointment.getCsn();
        // startTime comes from the arrival-window-end computation: the arrival time when the
        // appointment displays it, otherwise its adjusted start. A value of 0 milliseconds gives
        // null.
        startTime = MonitoredForArrivalAppointment.arrivalWindowEndDate(appointment);
        this.patient = patient;
        checkedIn = false;
        eligible = true;
        monitoring = false;
        monitoredAppointment = null;
    }

    private CheckInData(Parcel in) {
        csn = in.readString();
        startTime = (Date)in.readSerializable();
        patient = in.readParcelable(PatientAccess.class.getClassLoader());
        // The array size must match the three flags written in writeToParcel.
        boolean[] switches = new boolean[3];
        in.readBooleanArray(switches);
        checkedIn = switches[0];
        monitoring = switches[1];
        eligible = switches[2];
        String monitoredAppointmentJson = in.readString();
        // A blank string means none was written; anything else is decrypted and parsed by the
        // MonitoredForArrivalAppointment string constructor.
        if (StringUtils.isBlank(monitoredAppointmentJson)) {
            monitoredAppointment = null;
        }
        else {
            monitoredAppointment = new MonitoredForArrivalAppointment(monitoredAppointmentJson);
        }
    }

    public static final Parcelable.Creator<CheckInData> CREATOR = new Parcelable.Creator<CheckInData>() {
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in);
        }

        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };
}
