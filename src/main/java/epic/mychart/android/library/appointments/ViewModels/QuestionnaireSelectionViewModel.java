/*
 * Builds the screen where the patient picks which appointment of a visit to answer questionnaires
 * for. loadAppointment puts one row per appointment that has questionnaires into a single finished
 * section, the visit first and then its components in order, and publishes the section on
 * sectionChanges. A tap on a row comes back through onQuestionnaireSelected and is fired on
 * selectionEvent with that appointment's CSN and organization.
 */
package epic.mychart.android.library.appointments.ViewModels;


import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointments of a visit that have questionnaires, for the patient to choose which to answer.
 */
public class QuestionnaireSelectionViewModel extends RowListViewModel<QuestionnaireRowViewModel> implements QuestionnaireRowViewModel.QuestionnaireRowListener {

    /**
     * Fires once per tap, carrying the chosen appointment's CSN and organization info.
     */
    public final PEEventInfoObservable<FutureAppointmentsViewModel.OrganizationSelection> selectionEvent = new PEEventInfoObservable<>();

    @Override
    public void loadAppointment(@NonNull Appointment appointment) {
        Section<QuestionnaireRowViewModel> section = new Section<>();
        // The section is complete when it is published, so it is marked as not loading.
        section.setLoading(false);
        // Unlike the questionnaire list item, rows are never collapsed here, so every appointment
        // with questionnaires gets its own row; if none have any, the section is published with no
        // rows.
        List<QuestionnaireRowViewModel> rows = new ArrayList<>();
        if (QuestionnaireListViewModel.hasQuestionnaires(appointment)) {
            rows.add(new QuestionnaireRowViewModel(appointment, this));
        }
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (QuestionnaireListViewModel.hasQuestionnaires(component)) {
                    rows.add(new QuestionnaireRowViewModel(component, this));
                }
            }
        }
        section.setRows(rows);
        section.setHeaderText(new LocalizedText.FormattedResourceText(R.string.wp_appointment_questionnaires_title));
        sectionChanges.setValue(section);
    }

    @Override
    public void onQuestionnaireSelected(Appointment appointment) {
        selectionEvent.fire(new FutureAppointmentsViewModel.OrganizationSelection(appointment.getCsn(), appointment.getOrganizationInfo()));
    }
}
