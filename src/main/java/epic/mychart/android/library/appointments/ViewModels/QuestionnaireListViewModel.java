package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;

/**
 * The get-ready item listing the questionnaires to answer before the visit: one row for the
 * appointment, or one row for each of its linked appointments that has questionnaires.
 */
public class QuestionnaireListViewModel implements VisitStateListener, QuestionnaireRowViewModel.QuestionnaireRowListener {

    public interface QuestionnaireListener {
        void onQuestionnaireSelected(Appointment appointment);
    }

    public final PEChangeObservable<ArrayList<QuestionnaireRowViewModel>> items = new PEChangeObservable<>(null);

    private QuestionnaireListener listener;

    public static boolean shouldShowQuestionnaire(@NonNull AppointmentData appointmentData) {
        Appointment appointment = appointmentData.appointment;
        if (appointment.isCanceled()) {
            return false;
        }
        if (hasQuestionnaires(appointment)) {
            return true;
        }
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (hasQuestionnaires(component)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasQuestionnaires(@NonNull Appointment appointment) {
        return appointment.getQuestionnaires() != null && !appointment.getQuestionnaires().isEmpty();
    }

    @Override
    public void onVisitStatus(AppointmentData appointmentData) {
        Appointment appointment = appointmentData.appointment;
        ArrayList<QuestionnaireRowViewModel> rows = new ArrayList<>();
        if (hasQuestionnaires(appointment)) {
            rows.add(new QuestionnaireRowViewModel(appointment, this));
        }
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (hasQuestionnaires(component)) {
                    rows.add(new QuestionnaireRowViewModel(component, this));
                }
            }
        }
        items.setValue(rows);
    }

    @Override
    public void onUpdate(Object data) {
        if (data instanceof QuestionnaireListener) {
            listener = (QuestionnaireListener) data;
        }
    }

    @Override
    public void onQuestionnaireSelected(Appointment appointment) {
        if (listener != null) {
            listener.onQuestionnaireSelected(appointment);
        }
    }
}
