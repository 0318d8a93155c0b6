/*
 * Publishes a header text and an InstructionDisplayState for one set of instructions. Every setter
 * passes its HTML and plain strings through setInstructions, which picks one of them, so the
 * header and the body always change together. The no-argument constructor leaves both observables
 * null until setPrimaryAppointment, setLinkedAppointment or onVisitStatus is called.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The patient instructions of one appointment or surgical case, shown as HTML when the
 * organization wrote them as HTML and as plain text otherwise.
 */
public class PatientInstructionViewModel implements VisitStateListener {

    /**
     * The text wraps the raw string in either case; isHtml tells the view whether to render it as
     * HTML.
     */
    public static final class InstructionDisplayState {
        public final LocalizedText text;
        public final boolean isHtml;

        InstructionDisplayState(LocalizedText text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
        }
    }

    public final PEChangeObservable<LocalizedText> instructionText = new PEChangeObservable<>(null);
    public final PEChangeObservable<InstructionDisplayState> displayState = new PEChangeObservable<>(null);

    public PatientInstructionViewModel() {
    }

    public PatientInstructionViewModel(@NonNull SurgicalCase surgicalCase) {
        instructionText.setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        setInstructions(surgicalCase.getPatientInstructions(), surgicalCase.getPlainPatientInstructions());
    }

    public static boolean hasPatientInstructions(@Nullable Appointment appointment) {
        return appointment != null && (!StringUtils.isBlank(appointment.getHtmlPatientInstructions())
                || !StringUtils.isBlank(appointment.getDisplayPatientInstruction()));
    }

    public static boolean hasInstructions(@Nullable SurgicalCase surgicalCase) {
        return surgicalCase != null && (!StringUtils.isBlank(surgicalCase.getPatientInstructions())
                || !StringUtils.isBlank(surgicalCase.getPlainPatientInstructions()));
    }

    public static boolean shouldShowInstructions(@NonNull AppointmentData appointmentData) {
        // appointmentData.appointment must be non-null here, because it is read before
        // hasPatientInstructions checks for null. Visits made of component appointments never show
        // this section.
        return !appointmentData.appointment.hasComponentAppointments() && hasPatientInstructions(appointmentData.appointment);
    }

    public void setPrimaryAppointment(@NonNull Appointment appointment) {
        instructionText.setValue(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        setInstructions(appointment.getHtmlPatientInstructions(), appointment.getDisplayPatientInstruction());
    }

    public void setLinkedAppointment(@NonNull Appointment appointment) {
        // A linked appointment is headed by its visit type instead of the fixed instructions
        // title.
        instructionText.setValue(appointment.getVisitTypeDisplay());
        setInstructions(appointment.getHtmlPatientInstructions(), appointment.getDisplayPatientInstruction());
    }

    private void setInstructions(@Nullable String htmlInstructions, @Nullable String plainInstructions) {
        // HTML wins whenever it is non-blank. With HTML "<p>Fast</p>" and plain "Fast", the state
        // holds the HTML with isHtml true; with blank HTML, it holds "Fast" with isHtml false.
        if (!StringUtils.isBlank(htmlInstructions)) {
            displayState.setValue(new InstructionDisplayState(new LocalizedText.PlainText(htmlInstructions), true));
        } else if (!StringUtils.isBlank(plainInstructions)) {
            displayState.setValue(new InstructionDisplayState(new LocalizedText.PlainText(plainInstructions), false));
        } else {
            // Null when both strings are blank, so a view can hide the body.
            displayState.setValue(null);
        }
    }

    @Override
    public void onVisitStatus(AppointmentData appointmentData) {
        // Every visit status is shown as the primary appointment, under the fixed title.
        setPrimaryAppointment(appointmentData.appointment);
    }

    /**
     * Other updates are ignored.
     */
    @Override
    public void onUpdate(Object data) {
    }
}
