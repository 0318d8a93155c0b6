/*
 * A get-ready row for one appointment's questionnaires. The constructor fills the title from the
 * appointment's visit type display and sets a fixed detail text and a button without an icon, then
 * calls showButtonState. A tap on the button calls onQuestionnaireClicked, which hands the same
 * appointment back to the listener that created the row.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

/**
 * The questionnaires of one appointment, as a row with a button that opens them.
 */
public class QuestionnaireRowViewModel extends FutureDetailItemViewModel {

    public interface QuestionnaireRowListener {
        void onQuestionnaireSelected(Appointment appointment);
    }

    /**
     * The appointment passed back on a tap; it stays the same for the life of the row.
     */
    private final Appointment appointment;
    private final QuestionnaireRowListener listener;

    public QuestionnaireRowViewModel(@NonNull Appointment appointment, QuestionnaireRowListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        setTitleText(appointment.getVisitTypeDisplay());
        setDetailText(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_questionnaires_detail));
        setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_questionnaires_button_title), (Integer) null));
        // Runs last, after the title, detail and button are all set.
        showButtonState();
    }

    /**
     * With no listener the tap is dropped.
     */
    public void onQuestionnaireClicked() {
        if (listener != null) {
            listener.onQuestionnaireSelected(appointment);
        }
    }
}
