/*
 * Describes each kind of row in the appointment list. Each constant pairs an integer view type (0
 * to 13, each used once) with the view class that draws the row and the view-model class that
 * supplies its data. typeForItemViewModel finds a row kind from a view-model instance. intValue
 * and get convert between a kind and its integer, and the two class getters give the paired
 * classes. This lets code holding only a view model or a view-type integer reach the matching view
 * and view-model classes.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentRequestItemView;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.FooterSpacerItemView;
import epic.mychart.android.library.appointments.Views.FutureAppointmentItemView;
import epic.mychart.android.library.appointments.Views.GenericMessageItemView;
import epic.mychart.android.library.appointments.Views.InactiveOfferView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.LoadMoreItemView;
import epic.mychart.android.library.appointments.Views.LoadingItemView;
import epic.mychart.android.library.appointments.Views.PastAppointmentItemView;
import epic.mychart.android.library.appointments.Views.StandAloneOfferView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentItemView;
import epic.mychart.android.library.appointments.Views.VisitGuideItemView;
import epic.mychart.android.library.appointments.Views.ViewModelBindable;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

public enum AppointmentListItemType {
    /**
     * The number passed to each constant is what intValue returns and what get searches for. Every
     * value must stay unique, because get returns the first constant that matches.
     */
    VISIT_GUIDE(0) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return VisitGuideItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return VisitGuideViewModel.class; }
    },
    UPCOMING_APPOINTMENT(1) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return UpcomingAppointmentItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return AppointmentViewModel.class; }
    },
    FUTURE_APPOINTMENT(2) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return FutureAppointmentItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return AppointmentItemViewModel.class; }
    },
    PAST_APPOINTMENT(3) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return PastAppointmentItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return AppointmentCellViewModel.class; }
    },
    /**
     * The three offer rows each use a different view-model class, so typeForItemViewModel can tell
     * them apart by instance type.
     */
    STANDALONE_OFFER(4) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return StandAloneOfferView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return WaitListOfferViewModel.class; }
    },
    LINKED_OFFER(5) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return LinkedOfferView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return WaitListViewModel.class; }
    },
    INACTIVE_OFFER(6) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return InactiveOfferView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return WaitListEntryText.class; }
    },
    /**
     * LOADING is paired with NoOpViewModel: the row is identified by its type alone.
     */
    LOADING(7) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return LoadingItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return NoOpViewModel.class; }
    },
    LOAD_MORE(8) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return LoadMoreItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return ItemSelectionViewModel.class; }
    },
    GENERIC_MESSAGE(9) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return GenericMessageItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return ResourceTextViewModel.class; }
    },
    SECTION_HEADER(10) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return SectionHeaderView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return OrganizationSectionViewModel.class; }
    },
    FOOTER_SPACER(11) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return FooterSpacerItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return CounterViewModel.class; }
    },
    JUST_SCHEDULED_BANNER(12) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return BannerView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return JustScheduledBannerViewModel.class; }
    },
    APPOINTMENT_REQUESTS(13) {
        @Override
        public Class<? extends ViewModelBindable> getViewClass() { return AppointmentRequestItemView.class; }
        @Override
        public Class<? extends ListItemViewModel> getViewModelClass() { return AppointmentRequestViewModel.class; }
    };

    /**
     * Only the constructor assigns this field. It is private, so nothing outside the enum can
     * change it.
     */
    private int _viewType;

    /**
     * Enum constructors are implicitly private. Each constant passes its own view-type number here
     * once, when the class loads.
     */
    private AppointmentListItemType(int viewType) {
        _viewType = viewType;
    }

    /**
     * Declared final so no constant body can override it; the number always comes from the
     * constructor argument.
     */
    public final int intValue() {
        return _viewType;
    }

    /**
     * Linear scan over the 14 constants. A number with no match, such as 14 or -1, returns null,
     * so callers must handle null.
     */
    public static AppointmentListItemType get(int viewType) {
        for (AppointmentListItemType type : values()) {
            if (type._viewType == viewType) {
                return type;
            }
        }

        return null;
    }

    public abstract Class<? extends ViewModelBindable> getViewClass();
    public abstract Class<? extends ListItemViewModel> getViewModelClass();

    /**
     * Tests each constant's view-model class with isInstance, in declaration order. A subclass
     * instance therefore matches its parent's constant. An object that is an instance of more than
     * one listed class resolves to the earliest constant. Because isInstance is false for null, a
     * null view model, or one of an unlisted class, returns null.
     */
    public static AppointmentListItemType typeForItemViewModel(ListItemViewModel itemViewModel) {
        for (AppointmentListItemType type : AppointmentListItemType.values()) {
            if (type.getViewModelClass().isInstance(itemViewModel)) {
              return type;
            }
        }

        return null;
    }
}
