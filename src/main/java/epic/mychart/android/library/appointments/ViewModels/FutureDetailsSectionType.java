/*
 * Maps each section of a future-appointment details screen to three things: the view-model class
 * that binds its data, the view class that draws it, and a test on an AppointmentBinding that
 * decides whether the section appears. Every constant overrides the same three abstract methods. A
 * caller can therefore walk the constants, ask shouldDisplaySection first, and only then build the
 * paired view model and view from the returned Class objects. Declaration order fixes ordinal()
 * and the order values() returns, so moving a constant changes any iteration that relies on that
 * order. Apart from USER_INITIATED_ARRIVAL, each test delegates to a static method on the same
 * view-model class the constant returns, so the binding logic and the visibility rule live
 * together in that class.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.BarcodeView;
import epic.mychart.android.library.appointments.Views.CancelledIndicatorView;
import epic.mychart.android.library.appointments.Views.CaseSectionView;
import epic.mychart.android.library.appointments.Views.ComponentVisitSectionView;
import epic.mychart.android.library.appointments.Views.DetailViewModelBinder;
import epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView;
import epic.mychart.android.library.appointments.Views.GetReadySectionView;
import epic.mychart.android.library.appointments.Views.InpatientDetailsView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.ProviderDepartmentView;
import epic.mychart.android.library.appointments.Views.TelehealthVisitModeBannerView;
import epic.mychart.android.library.appointments.Views.TimeAndWaitListView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentArrivalView;
import epic.mychart.android.library.appointments.Views.VideoVisitBannerView;
import epic.mychart.android.library.appointments.Views.VideoVisitQueueTimeView;

public enum FutureDetailsSectionType {
    /**
     * Declared first, so it has ordinal 0 and comes first from values(). It binds and gates the
     * section through CancellationRequestViewModel alone, which is the pattern most constants
     * follow.
     */
    CANCELLED_INDICATOR {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return CancellationRequestViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return CancelledIndicatorView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return CancellationRequestViewModel.shouldShowCancellationRequest(binding);
        }
    },
    /**
     * The header is gated by its view model's isValid check rather than by a content flag, so a
     * binding that AppointmentDetailsViewModel rejects leaves the screen without a header.
     */
    HEADER {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return AppointmentDetailsViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return FutureDetailsHeaderView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return AppointmentDetailsViewModel.isValid(binding);
        }
    },
    /**
     * Gated only by whether the binding's video visit is joinable. VIDEO_VISIT_QUEUE_TIME and
     * VISIT_MODE have their own tests, so this enum does not tie them to this banner.
     */
    VIDEO_VISIT {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return VideoVisitBannerViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return VideoVisitBannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return VideoVisitBannerViewModel.isVideoVisitJoinable(binding);
        }
    },
    VISIT_MODE {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return VisitModeViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return TelehealthVisitModeBannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return VisitModeViewModel.shouldShowVisitMode(binding);
        }
    },
    /**
     * Wait-list content is split across two constants: this one pairs WaitListViewModel with
     * LinkedOfferView, and TIME_AND_WAIT_LIST below pairs AppointmentActionsViewModel with
     * TimeAndWaitListView.
     */
    WAIT_LIST_OFFER {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return WaitListViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return WaitListViewModel.shouldDisplaySection(binding);
        }
    },
    /**
     * Arrival is handled by two constants with different view models: this one shows a barcode
     * through ArrivalViewModel, and USER_INITIATED_ARRIVAL uses ArrivalBannerViewModel with a
     * separate test.
     */
    BARCODE {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return ArrivalViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return BarcodeView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return ArrivalViewModel.shouldShowBarcode(binding);
        }
    },
    TIME_AND_WAIT_LIST {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return AppointmentActionsViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return TimeAndWaitListView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            // Visibility here comes from isVisibleAppointment, a check on the appointment as a
            // whole rather than on wait-list data.
            return AppointmentActionsViewModel.isVisibleAppointment(binding);
        }
    },
    INPATIENT {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return InpatientDetailsViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return InpatientDetailsView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return InpatientDetailsViewModel.shouldDisplaySection(binding);
        }
    },
    PROVIDER_DEPARTMENT {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return ProviderDepartmentViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return ProviderDepartmentView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return ProviderDepartmentViewModel.shouldShowProviderDepartment(binding);
        }
    },
    /**
     * Shown only when SurgicalCaseViewModel reports surgical cases on the binding; the same class
     * then binds CaseSectionView.
     */
    CASES {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return SurgicalCaseViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return CaseSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return SurgicalCaseViewModel.hasSurgicalCases(binding);
        }
    },
    GET_READY {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return AppointmentGetReadyViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return GetReadySectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return AppointmentGetReadyViewModel.shouldDisplaySection(binding);
        }
    },
    /**
     * Mirrors CASES: the section exists only when ComponentVisitSectionViewModel finds component
     * appointments on the binding.
     */
    COMPONENT_APPOINTMENTS {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return ComponentVisitSectionViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return ComponentVisitSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return ComponentVisitSectionViewModel.hasComponentAppointments(binding);
        }
    },
    USER_INITIATED_ARRIVAL {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return ArrivalBannerViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return UpcomingAppointmentArrivalView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            // This constant alone reads the binding's appointment directly instead of handing the
            // whole binding to its view model's static test.
            Appointment appointment = binding.appointment;

            // A binding without an appointment hides the section here, so
            // AppointmentDisplayUtils.shouldShowArrivalStatus is only ever called with a non-null
            // appointment.
            if (appointment == null) {
                return false;
            }

            return AppointmentDisplayUtils.shouldShowArrivalStatus(appointment);
        }
    },
    /**
     * Pairs AppointmentTimeViewModel with VideoVisitQueueTimeView; the enum adds no video-specific
     * condition, so that view model's shouldDisplaySection alone decides.
     */
    VIDEO_VISIT_QUEUE_TIME {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return AppointmentTimeViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return VideoVisitQueueTimeView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return AppointmentTimeViewModel.shouldDisplaySection(binding);
        }
    },
    /**
     * Uses BannerView, as JUST_SCHEDULED_BANNER does. The two differ only in view model and test,
     * so that one view class must draw both kinds of banner.
     */
    ECHECKIN_BANNER {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return AppointmentBannerViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            return AppointmentBannerViewModel.isHolderEligible(binding);
        }
    },
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends ViewModelBinder> getSectionViewModelClass() {
            return JustScheduledBannerViewModel.class;
        }

        @Override
        public Class<? extends DetailViewModelBinder> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentBinding binding) {
            // isJustScheduledSection dereferences binding.appointment. It returns false for
            // on-demand appointments, for missing just-scheduled details and for an Unknown
            // web-view mode; otherwise it returns the details' getJustScheduled() flag.
            return JustScheduledBannerViewModel.isJustScheduledSection(binding);
        }
    };


    // Getters:


    /**
     * The {@link Class} of the {@link ViewModelBinder} associated with this section type.
     *
     * @return A {@link Class} for the view model constructor and binding.
     */
    public abstract Class<? extends ViewModelBinder> getSectionViewModelClass ();


    /**
     * The {@link Class} of the {@link DetailViewModelBinder} associated with this section type.
     *
     * @return A {@link Class} for the view constructor.
     */
    public abstract Class<? extends DetailViewModelBinder> getSectionViewClass ();


    /**
     * Determines whether the section should be displayed.
     *
     * @param binding the binding instance.
     * @return The boolean value of whether the section should be displayed.
     */
    public abstract boolean shouldDisplaySection(AppointmentBinding binding);
}
