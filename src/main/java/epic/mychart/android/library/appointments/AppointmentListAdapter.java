/*
 * Turns appointment list view models into rows of a RecyclerView with sticky section headers.
 * SectionHeaderSection takes its rows and header banner from an AppointmentListViewModel, and it
 * refreshes its header when the banner changes. RefreshingSection adds a notification for past
 * appointments. FooterSpacerSection appends one row without a header, and that row's height lives
 * in a CounterViewModel. Sections report view type ints from AppointmentListItemType, and
 * onCreateViewHolder maps each int back to a view class that it builds by reflection, with a blank
 * View as the fallback.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.ViewModels.AppointmentListItemType;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.ViewModels.CounterViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.NoOpViewModel;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentsViewModel;
import epic.mychart.android.library.appointments.Views.ViewModelBindable;
import epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter.StickyHeaderSectionAdapter;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class AppointmentListAdapter extends StickyHeaderSectionAdapter {

    public AppointmentListAdapter(Context context) {
        super(context);
    }

    /**
     * Only a SectionHeaderView can open the organization popup; a tap on any other header view
     * does nothing.
     */
    @Override
    protected void onStickyHeaderClicked(int position, View headerView) {
        if (headerView instanceof SectionHeaderView) {
            ((SectionHeaderView)headerView).showOrganizationPopup();
        }
    }

    /**
     * Section that notifies a past appointments view model when a no-op item is bound past the first row.
     */
    public static class RefreshingSection extends SectionHeaderSection {
        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, ListItemViewModel item) {
            super.bindItem(holder, position, item);
            // The base binding runs first, and then this check runs on each bind. A NoOpViewModel
            // at position 0 never notifies, but the same item at position 2 does, and it notifies
            // again each time that row is rebound.
            if (item instanceof NoOpViewModel && position != 0 && viewModel instanceof PastAppointmentsViewModel) {
                ((PastAppointmentsViewModel)viewModel).notifyPastEmpty();
            }
        }
    }

    /**
     * This class adds a single spacer cell to the end of the list using a section without a header.
     * Its height can be updated through setSpacerHeight.
     */
    public static class FooterSpacerSection extends ObservableSection<ListItemViewModel> {
        /**
         * This is the only row item, and its counter holds the spacer height, so setSpacerHeight
         * writes to the same model the row view is bound to.
         */
        private final CounterViewModel model = new CounterViewModel(0);
        public FooterSpacerSection(int height) {
            // An instance field cannot be referenced in the super call, so super gets an empty
            // list here; the list holding the model is swapped in once the fields have been
            // initialized.
            super(new PEListObservable<>(new ArrayList<ListItemViewModel>()));
            model.counter.setValue(height);
            ArrayList<ListItemViewModel> items = new ArrayList<ListItemViewModel>() {{
                add(model);
            }};
            setObservable(new PEListObservable<>(items));
        }

        public void setSpacerHeight(int height) {
            model.counter.setValue(height);
        }

        @Override
        public boolean hasHeader() {
            return false;
        }

        @Override
        public int getRowViewType(int position, ListItemViewModel item) {
            // There is only one row, so position and item are ignored and the view type is always
            // the footer spacer.
            return AppointmentListItemType.FOOTER_SPACER.intValue();
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, ListItemViewModel item) {
            // A view that is not ViewModelBindable is skipped without logging.
            View view = holder.itemView;
            if (view instanceof ViewModelBindable) {
                ((ViewModelBindable)view).setViewModel(item);
            }
        }
    }

    /**
     * Plain ViewHolder wrapping the item views of this list
     */
    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        AppointmentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Section whose rows and header banner come from an appointment list view model
     */
    public static class SectionHeaderSection extends ObservableSection<ListItemViewModel> {
        /**
         * This stays null until setViewModel is called; hasHeader and the header binding both
         * check for null and return early.
         */
        protected AppointmentListViewModel viewModel;

        public SectionHeaderSection() {
            // With this constructor the section starts with an empty row list until setViewModel
            // replaces it.
            this(new PEListObservable<ListItemViewModel>(new ArrayList<ListItemViewModel>()));
        }

        public SectionHeaderSection(PEListObservable<ListItemViewModel> observable) {
            super(observable);
        }

        public void setViewModel(AppointmentListViewModel vm) {
            viewModel = vm;
            // The view model's own item list becomes the row source, replacing whatever observable
            // the section held before.
            setObservable(vm.items);;
            // The section subscribes as the event sender, so every banner change calls
            // refreshHeader on this same section.
            vm.bannerItem.subscribe(this, new IPEChangeEventListener<SectionHeaderSection, OrganizationSectionViewModel>() {
                @Override
                public void onChange(SectionHeaderSection eventSender, OrganizationSectionViewModel oldValue, OrganizationSectionViewModel newValue) {
                    eventSender.refreshHeader();
                }
            });
        }

        /**
         * This overload and onBindHeader both go through the private bindHeaderView, and they
         * ignore any view that is not a SectionHeaderView.
         */
        @Override
        public void bindHeaderView(View view) {
            if (!(view instanceof SectionHeaderView)) {
                return;
            }
            bindHeaderView((SectionHeaderView) view);
        }

        @Override
        public int getHeaderViewType() {
            return AppointmentListItemType.SECTION_HEADER.intValue();
        }

        @Override
        public boolean hasHeader() {
            if (viewModel == null) {
                return false;
            }
            // A header shows only when the view model has both items and a banner; a view model
            // with items but no banner gives a section with no header row.
            return viewModel.hasItems() && viewModel.hasBanner();
        }

        @Override
        public void onBindHeader(RecyclerView.ViewHolder holder) {
            View view = holder.itemView;
            if (!(view instanceof SectionHeaderView)) {
                return;
            }
            bindHeaderView((SectionHeaderView) view);
        }

        @Override
        public int getRowViewType(int position, ListItemViewModel item) {
            AppointmentListItemType type = AppointmentListItemType.typeForItemViewModel(item);
            if (type == null) {
                // An Error is thrown rather than an Exception, so a handler that catches only
                // Exception lets an unmapped item model go through.
                throw new Error("Unexpected AppointmentListItemViewModel type in getRowViewType in AppointmentListAdapterSection");
            }
            return type.intValue();
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, ListItemViewModel item) {
            View view = holder.itemView;
            if (view instanceof ViewModelBindable) {
                ((ViewModelBindable) view).setViewModel(item);
            } else {
                // This fires for the blank fallback View made in onCreateViewHolder, because it is
                // not ViewModelBindable.
                Log.e("MyChartError", "AppointmentListAdapter - invalid view holder item view");
            }
        }

        private void bindHeaderView(SectionHeaderView sectionHeaderView) {
            if (viewModel == null) {
                return;
            }
            // If there is no view model or no banner value, the header view keeps whatever it was
            // last bound to.
            OrganizationSectionViewModel osvm = viewModel.bannerItem.getValue();
            if (osvm == null) {
                return;
            }
            sectionHeaderView.setViewModel(osvm);
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        // Header views are SectionHeaderView instances, which matches the instanceof checks in the
        // click handler and the header binding.
        return new SectionHeaderView(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The int comes from getRowViewType or getHeaderViewType, and it is resolved back to its
        // enum entry, which names the view class to build.
        AppointmentListItemType type = AppointmentListItemType.get(viewType);
        View view;
        if (type != null) {
            Class itemViewClass = type.getViewClass();
            try {
                // getDeclaredConstructor also finds a non-public constructor, but newInstance on
                // one that is not accessible throws, and the catch below then falls back to a
                // blank View.
                Constructor<?> constructor = itemViewClass.getDeclaredConstructor(Context.class);
                view = (View) constructor.newInstance(parent.getContext());
                // The row fills the parent's width and wraps its content's height.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Exception e) {
                // Item view classes are instantiated by reflection, so each must extend View
                // and provide a constructor that takes a single Context.
                Log.e("MyChartError", "AppointmentListAdapter - classes that implement IAppointmentListItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
                view = new View(parent.getContext());
            }
        } else {
            Log.e("MyChartError", "AppointmentListAdapter - invalid view type");
            // An unknown type still gets a plain View, so a holder is always returned and the
            // failure shows only in the log.
            view = new View(parent.getContext());
        }
        return new AppointmentViewHolder(view);
    }
}
