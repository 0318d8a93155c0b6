/*
 * Enumerates the items that can appear in an appointment's get-ready list. For each item it names
 * the view-model class (a VisitStateListener), the view class (a DetailViewModelSetter) and a
 * check on AppointmentData that decides whether the item shows. Each of the ten constants
 * overrides the same three abstract methods and delegates its check to a static method on the
 * view-model class it returns. The predicate takes only AppointmentData, so it can be evaluated
 * before any view model or view is built. Every getter returns a class literal, which keeps the
 * non-null promise made in the getter docs.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentArrivalDetailView;
import epic.mychart.android.library.appointments.Views.CompositePatientInstructionsView;
import epic.mychart.android.library.appointments.Views.ConfirmationDetailView;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.DetailViewModelSetter;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.HardwareTestView;
import epic.mychart.android.library.appointments.Views.PatientInstructionView;
import epic.mychart.android.library.appointments.Views.QuestionnairesSectionView;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailView;

public enum GetReadyItemType {
    /**
     * Declared first, so it has ordinal 0 and comes first from values().
     * EcheckinDetailViewModel.canCheckIn decides whether it shows.
     */
    ECHECKIN {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return EcheckinDetailViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return EcheckinDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return EcheckinDetailViewModel.canCheckIn(appointmentData);
        }
    },
    /**
     * Shown when ConfirmAppointmentViewModel.isConfirmable accepts the data; the same class then
     * drives ConfirmationDetailView.
     */
    CONFIRMATION {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return ConfirmAppointmentViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return ConfirmationDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return ConfirmAppointmentViewModel.isConfirmable(appointmentData);
        }
    },
    /**
     * CopayDetailViewModel both binds CopayDetailView and owns the shouldShowCopay rule, so a
     * change to when the copay appears belongs in that class.
     */
    COPAY {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return CopayDetailViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return CopayDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return CopayDetailViewModel.shouldShowCopay(appointmentData);
        }
    },
    /**
     * The view-model and view names differ in form (QuestionnaireListViewModel and
     * QuestionnairesSectionView); this constant is where the two are paired.
     */
    QUESTIONNAIRES {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return QuestionnaireListViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return QuestionnairesSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return QuestionnaireListViewModel.shouldShowQuestionnaire(appointmentData);
        }
    },
    /**
     * Pairs FeatureLinksViewModel with CustomFeatureSectionView, and shows the item only when
     * shouldShowFeatureLinks finds links to display.
     */
    CUSTOM_FEATURES {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return FeatureLinksViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return FeatureLinksViewModel.shouldShowFeatureLinks(appointmentData);
        }
    },
    VISIT_GUIDE {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return VisitGuideDetailViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return VisitGuideDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return VisitGuideDetailViewModel.shouldShowVisitGuide(appointmentData);
        }
    },
    /**
     * Pairs GeoMonitoredHelloViewModel with AppointmentArrivalDetailView; neither name follows the
     * constant's name, so trace through this constant to find which view renders it.
     */
    HELLO_PATIENT {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return GeoMonitoredHelloViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return AppointmentArrivalDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return GeoMonitoredHelloViewModel.isEligible(appointmentData);
        }
    },
    /**
     * Uses PatientInstructionViewModel (singular), which is distinct from the
     * PatientInstructionsViewModel used by COMPOSITE_INSTRUCTIONS. Each has its own predicate, and
     * nothing here stops both items from showing at once.
     */
    PATIENT_INSTRUCTIONS {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return PatientInstructionViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return PatientInstructionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return PatientInstructionViewModel.shouldShowInstructions(appointmentData);
        }
    },
    /**
     * Shown when PatientInstructionsViewModel.hasInstructions is true; this check runs
     * independently of PATIENT_INSTRUCTIONS's shouldShowInstructions.
     */
    COMPOSITE_INSTRUCTIONS {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return PatientInstructionsViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return CompositePatientInstructionsView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return PatientInstructionsViewModel.hasInstructions(appointmentData);
        }
    },
    /**
     * Declared last, so it comes last from values(). HardwareTestViewModel.canShowHardwareTest
     * decides whether the item shows.
     */
    HARDWARE_TEST {
        @Override
        public Class<? extends VisitStateListener> getItemViewModelClass() {
            return HardwareTestViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelSetter> getItemViewClass() {
            return HardwareTestView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentData appointmentData) {
            return HardwareTestViewModel.canShowHardwareTest(appointmentData);
        }
    };


    // Getters:


    /**
     * The {@link Class} of the {@link VisitStateListener} associated with this item type.
     *
     * @return A non-nullable {@link Class} for the view model constructor and binding.
     */
    public abstract Class<? extends VisitStateListener> getItemViewModelClass ();


    /**
     * The {@link Class} of the {@link DetailViewModelSetter} associated with this item type.
     *
     * @return A non-nullable {@link Class} for the view constructor and view model setter.
     */
    public abstract Class<? extends DetailViewModelSetter> getItemViewClass ();


    /**
     * Determines whether the item should be displayed.
     *
     * @param appointmentData The appointment data object.
     *
     * @return The boolean value of whether the item should be displayed.
     */
    public abstract boolean shouldDisplayItem (AppointmentData appointmentData);
}
