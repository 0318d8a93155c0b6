/*
 * Lists the sections of the appointment list and ties each one to the view-model class that builds
 * it. Declaration order is the display order, so reordering the constants reorders the screen.
 */
package epic.mychart.android.library.appointments.ViewModels;

import java.util.Arrays;
import java.util.List;

/**
 * The sections of the appointment list, in display order.
 */

public enum AppointmentListSectionType {
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return JustScheduledSectionViewModel.class;
        }
    },
    PVG {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return VisitGuideSectionViewModel.class;
        }
    },
    APPOINTMENT_REQUESTS{
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return AppointmentRequestsViewModel.class;
        }
    },
    OFFERS {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return OffersSectionViewModel.class;
        }
    },
    INPROGRESS {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return InProgressSectionViewModel.class;
        }
    },
    UPCOMING {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return UpcomingAppointmentsViewModel.class;
        }
    },
    FUTURE {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return FutureSectionViewModel.class;
        }
    },
    PAST {
        @Override
        public Class<? extends AppointmentListViewModel> getViewModelClass() {
            return PastAppointmentsViewModel.class;
        }
    };

    /**
     * values() returns a new array on each call. Arrays.asList wraps it in a fixed-size list,
     * where set works but add and remove throw UnsupportedOperationException.
     */
    public static List<AppointmentListSectionType> orderedSections() {
        return Arrays.asList(AppointmentListSectionType.values());
    }

    /**
     * Finds this constant in a freshly built list, so the result equals its declaration position.
     * For example, JUST_SCHEDULED_BANNER gives 0, OFFERS gives 3 and PAST gives 7.
     */
    public final int index() {
        return orderedSections().indexOf(this);
    }

    public abstract Class<? extends AppointmentListViewModel> getViewModelClass();

}
