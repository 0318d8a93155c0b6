/*
 * Decides whether the questionnaires item is shown and builds its rows from the appointment and
 * its component appointments. onVisitStatus makes one row per appointment that has questionnaires;
 * if there are two or more, it collapses them into a single row for the parent visit and sets
 * choosesVisit. A tapped row calls back onQuestionnaireSelected here, and choosesVisit decides
 * which QuestionnaireListener method receives the appointment. So onVisitStatus must run before
 * taps mean anything.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;

/**
 * The get-ready item listing the questionnaires to answer before the visit: one row for the
 * appointment, or for the one linked appointment, that has questionnaires; when several have them,
 * one row for the visit that opens the list of them.
 */
public class QuestionnaireListViewModel implements VisitStateListener, QuestionnaireRowViewModel.QuestionnaireRowListener {

    /**
     * onChooseQuestionnaireVisit gets the parent visit when several of its appointments have
     * questionnaires; onQuestionnaireSelected gets the single appointment otherwise.
     */
    public interface QuestionnaireListener {
        void onQuestionnaireSelected(Appointment appointment);
        void onChooseQuestionnaireVisit(Appointment appointment);
    }

    public final PEChangeObservable<ArrayList<QuestionnaireRowViewModel>> items = new PEChangeObservable<>(null);

    private QuestionnaireListener listener;
    /**
     * Set by the latest onVisitStatus and false before the first call.
     */
    private boolean choosesVisit;

    /**
     * A canceled appointment never shows the item, even if it or its components have
     * questionnaires; otherwise one appointment with a nonempty questionnaire list is enough.
     */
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

    /**
     * A null list and an empty list both count as no questionnaires.
     */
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
        // Example: a parent with questionnaires and one component with them give two rows, which
        // are replaced by one row for the parent; a single matching component on its own keeps its
        // own row.
        choosesVisit = rows.size() > 1;
        if (choosesVisit) {
            rows.clear();
            rows.add(new QuestionnaireRowViewModel(appointment, this));
        }
        items.setValue(rows);
    }

    /**
     * Only a QuestionnaireListener is taken; other objects are ignored.
     */
    @Override
    public void onUpdate(Object data) {
        if (data instanceof QuestionnaireListener) {
            listener = (QuestionnaireListener) data;
        }
    }

    @Override
    public void onQuestionnaireSelected(Appointment appointment) {
        // Without a listener the tap is dropped.
        if (listener != null && choosesVisit) {
            listener.onChooseQuestionnaireVisit(appointment);
        } else if (listener != null) {
            listener.onQuestionnaireSelected(appointment);
        }
    }
}
