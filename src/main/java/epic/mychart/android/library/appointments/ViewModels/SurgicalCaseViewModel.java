/*
 * Turns an appointment's surgical cases into a list of per-case view models published through one
 * observable. Each onAppointmentEvent builds a new list, or publishes null when the appointment
 * has no cases.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;

import java.util.ArrayList;
import java.util.List;

public class SurgicalCaseViewModel implements ViewModelBinder {

    /**
     * Holds null until the first event and whenever the appointment has no surgical cases, never
     * an empty list.
     */
    public final PEChangeObservable<List<SurgicalCaseViewModel2>> surgicalCases;

    public SurgicalCaseViewModel() {
        surgicalCases = new PEChangeObservable<>(null);
    }

    /**
     * True only for a non-null, non-empty case list; the binding's appointment must be non-null.
     */
    public static boolean hasSurgicalCases(AppointmentBinding appointmentBinding) {
        Appointment appointment = appointmentBinding.appointment;
        List<SurgicalCase> surgicalCases = appointment.getSurgicalCases();
        return surgicalCases != null && surgicalCases.size() > 0;
    }

    @Override
    public void setListener(Object listener) {

    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        Appointment appointment = appointmentBinding.appointment;
        List<SurgicalCase> surgicalCaseList = appointment.getSurgicalCases();
        // Any null or empty list takes the else branch and publishes null.
        if (hasSurgicalCases(appointmentBinding) && surgicalCaseList != null && surgicalCaseList.size() != 0) {
            List<SurgicalCaseViewModel2> surgicalCases = new ArrayList<>();
            for (SurgicalCase sc : surgicalCaseList) {
                // Every case receives the appointment's display time zone.
                surgicalCases.add(new SurgicalCaseViewModel2(sc, appointment.getDisplayTimeZone()));
            }
            this.surgicalCases.setValue(surgicalCases);
        } else {
            this.surgicalCases.setValue(null);
        }
    }
}
