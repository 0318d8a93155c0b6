/*
 * Publishes a header and a list of per-appointment instruction view models for a composite
 * appointment through two observables. onVisitStatus returns early unless hasInstructions is true.
 * It then adds the primary appointment first, if it has instructions, followed by each qualifying
 * sub appointment in getSubAppointments order.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.LocalizedText.FormattedResourceText;

import java.util.ArrayList;
import java.util.List;

public class PatientInstructionsViewModel implements VisitStateListener {
    /**
     * Both observables start as null and stay null until a qualifying visit status arrives.
     */
    public final PEChangeObservable<LocalizedText> header = new PEChangeObservable<>(null);
    public final PEChangeObservable<List<PatientInstructionViewModel>> instructions = new PEChangeObservable<>(null);

    @Override
    public void onUpdate(@NonNull Object input) {

    }

    @Override
    public void onVisitStatus(@NonNull AppointmentData appointmentData) {
        // Ineligible data leaves both observables at their previous values.
        if (!hasInstructions(appointmentData)) return;

        header.setValue(new FormattedResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        final List<PatientInstructionViewModel> instructionViewModels = new ArrayList<>();
        // The primary appointment is added with setPrimaryAppointment only when it has its own
        // instructions; sub appointments are added with setLinkedAppointment.
        if (PatientInstructionViewModel.hasPatientInstructions(appointmentData.appointment)) {
            final PatientInstructionViewModel instruction = new PatientInstructionViewModel();
            instruction.setPrimaryAppointment(appointmentData.appointment);
            instructionViewModels.add(instruction);
        }
        for (Appointment subAppointment : appointmentData.appointment.getSubAppointments()) {
            if (PatientInstructionViewModel.hasPatientInstructions(subAppointment)) {
                final PatientInstructionViewModel instruction = new PatientInstructionViewModel();
                instruction.setLinkedAppointment(subAppointment);
                instructionViewModels.add(instruction);
            }
        }

        instructions.setValue(instructionViewModels);
    }

    /**
     * Checks if any of supplied AppointmentData's linked appointments have patient instructions.
     *
     * @param appointmentData {@link AppointmentData} to check whether or not patient instructions are available.
     * @return True if the supplied AppointmentData has patient instructions. False otherwise.
     */
    public static boolean hasInstructions(@NonNull AppointmentData appointmentData) {
        final Appointment appointment = appointmentData.appointment;
        // Only composite appointments qualify, and only sub appointments are tested. For example,
        // a composite whose instructions are on the primary appointment alone returns false, and
        // nothing is published.
        if (!appointment.isComposite()) return false;

        return ListUtil.containsMatch(appointment.getSubAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment subAppointment) {
                return PatientInstructionViewModel.hasPatientInstructions(subAppointment);
            }
        });
    }
}
