package epic.mychart.android.library.appointments.Views;

import android.view.View;

import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentsViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireRowViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireSelectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * A dialog to allow selection of a questionnaire for an appointment
 */
public class QuestionnaireDetailDialog extends AppointmentSelectionDialog<QuestionnaireRowViewModel, QuestionnaireSelectionViewModel> {
    /**
     * Handler used to notify the instantiating caller of selected questionnaire
     */
    public interface QuestionnaireListener extends DismissListener {
        /**
         * This method is called when the patient selects an organization to take their questionnaire.
         * @param pendingAction is the action to retrieve and answer the questionnaire
         * @param organization is the organization the user selected
         */
        void onOrganizationSelected(String pendingAction, OrganizationInfo organization);
    }

    /**
     * Held directly, not saved in arguments, so it is null after the fragment is recreated unless
     * setListener is called again.
     */
    private QuestionnaireListener listener;

    /**
     * Basic constructor
     */
    public QuestionnaireDetailDialog() {
        super(new QuestionnaireSelectionViewModel());
    }

    /**
     * Gets a new instance of this class
     */
    public static QuestionnaireDetailDialog newInstance(Appointment appointment, QuestionnaireListener listener) {
        QuestionnaireDetailDialog dialog = new QuestionnaireDetailDialog();
        dialog.setArguments(createArguments(appointment));
        dialog.listener = listener;
        return dialog;
    }

    @Override
    protected DismissListener getDismissListener() {
        return listener;
    }

    @Override
    protected View createRowView(QuestionnaireRowViewModel rowViewModel) {
        QuestionnaireDetailView rowView = new QuestionnaireDetailView(getContext());
        rowView.setViewModel(rowViewModel);
        return rowView;
    }

    @Override
    protected void bindViewModel(QuestionnaireSelectionViewModel viewModel) {
        // The base binding releases earlier bindings first, so the selection listener must be
        // added after it.
        super.bindViewModel(viewModel);
        viewModel.selectionEvent.addEventListener(this, new IPEEventInfoListener<QuestionnaireDetailDialog, FutureAppointmentsViewModel.OrganizationSelection>() {
            @Override
            public void onEvent(QuestionnaireDetailDialog sender, FutureAppointmentsViewModel.OrganizationSelection newValue) {
                // A selection with a blank provider name is dropped, because that value is passed
                // on as the pending action.
                if (listener != null && newValue != null && !StringUtils.isBlank(newValue.providerName)) {
                    listener.onOrganizationSelected(newValue.providerName, newValue.organization);
                }
            }
        });
    }

    /**
     * Adds the specified listener
     * @param listener is the listener to add
     */
    public void setListener(QuestionnaireListener listener) {
        this.listener = listener;
    }
}
