/*
 * Renders an appointment's Get Ready section as a header plus a vertical list of item rows that
 * follows a view model's observable item list. setViewModel subscribes to the view model's section
 * value and to its item list. Each list event (insert, remove, replace or reset) is mirrored onto
 * the detail container's children. Each child wraps an item view, built by reflection from the
 * item's type, followed by a thin separator. Container child i is kept matching item i in the
 * list, which is why rows without a view model are hidden instead of skipped.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentGetReadyViewModel;
import epic.mychart.android.library.appointments.ViewModels.GetReadyItemType;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Defines a getReadySection that renders components for the Get Ready section.
 */
public class GetReadySectionView extends LinearLayout implements DetailViewModelBinder {

    /**
     * Shows the section header, and is GONE while the view model's section value is null.
     */
    private SectionHeaderView headerView;
    /**
     * Holds one GetReadyItemRow per item in list order, so the item at index i maps to child i.
     */
    private LinearLayout detailViewContainer;

    /**
     * Inflates the layout into this view and caches its two children. Every constructor calls it,
     * so these fields are set before setViewModel can run.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_get_ready_section_view, this);
        headerView = findViewById(R.id.wp_section_header_view);
        detailViewContainer = findViewById(R.id.wp_detail_view_container);
    }

    /**
     * Builds the item view for a type by calling that class's single-Context constructor through
     * reflection. Any failure, such as a missing constructor, an abstract class or an exception
     * thrown inside the constructor, is rethrown as an Error. Because it is an Error, a catch
     * (Exception) around setViewModel will not intercept it.
     */
    private DetailViewModelSetter createItemView(GetReadyItemType itemType) {
        Class<? extends DetailViewModelSetter> viewType = itemType.getItemViewClass();
        try {
            Constructor<? extends DetailViewModelSetter> constructor =
                    viewType.getDeclaredConstructor(Context.class);
            return constructor.newInstance(getContext());
        } catch (Exception e) {
            throw new Error("GetReadySectionView - classes that implement IGetReadyItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
        }
    }

    @Keep
    public GetReadySectionView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Any other binder type is ignored, which leaves the existing bindings and child views
        // untouched.
        if (!(viewModel instanceof AppointmentGetReadyViewModel)) {
            return;
        }

        AppointmentGetReadyViewModel getReadyViewModel = (AppointmentGetReadyViewModel) viewModel;


        // Bindings registered under this view by an earlier call are released before the new ones
        // are added. Releasing after subscribing would drop the fresh subscriptions as well.
        PEBindingManager.release(this);

        getReadyViewModel.sectionsChanges
                .subscribeAndNotify(this, new IPEChangeEventListener<GetReadySectionView, OrganizationSectionViewModel>() {
                    @Override
                    public void onChange(GetReadySectionView observer, OrganizationSectionViewModel oldValue, OrganizationSectionViewModel newValue) {
                        // A null section hides the header instead of binding it.
                        if (newValue == null) {
                            headerView.setVisibility(View.GONE);
                        } else {
                            headerView.setVisibility(View.VISIBLE);
                            headerView.setViewModel(newValue);
                        }
                    }
                });
        getReadyViewModel.getReadyManager.items
                .subscribeAndNotify(this, new IPEListEventListener<GetReadySectionView, AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState>() {
                    @Override
                    public void onRangeRemoved(GetReadySectionView observer, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> oldItems, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> newItems, PEIndexRange indexRange) {
                        // The range end is exclusive, and removal runs backwards so the indices
                        // still to be removed do not shift. For start 2 and end 5, it removes
                        // children 4, 3 and 2 in that order.
                        for (int i = indexRange.getEnd() - 1; i >= indexRange.getStart(); --i) {
                            detailViewContainer.removeViewAt(i);
                        }
                    }

                    @Override
                    public void onRangeInserted(GetReadySectionView observer, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> oldItems, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> newItems, PEIndexRange indexRange) {
                        // Each new item is inserted at its own list index. For start 1 and end 3,
                        // newItems[1] and newItems[2] go to children 1 and 2, and later rows move
                        // down.
                        for (int i = indexRange.getStart(); i < indexRange.getEnd(); ++i) {
                            AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState item = newItems.get(i);
                            DetailViewModelSetter itemView = createItemView(item.itemType);
                            GetReadyItemRow itemRow = new GetReadyItemRow(getContext(), itemView);

                            VisitStateListener itemViewModel = item.itemViewModel; // hide items without a viewModel

                            // A row is still added when the item has no view model, only hidden,
                            // so child positions stay aligned with item positions for later
                            // removals.
                            if (itemViewModel == null) {
                                itemRow.setVisibility(View.GONE);
                            } else {
                                itemView.setViewModel(itemViewModel);
                            }
                            detailViewContainer.addView(itemRow, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    @Override
                    public void onListReset(GetReadySectionView observer, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> oldItems, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> newItems) {
                        // A reset rebuilds from scratch: every old row is dropped, then one row
                        // per new item is appended in list order.
                        detailViewContainer.removeAllViews();

                        for (AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState item : newItems) {
                            DetailViewModelSetter itemView = createItemView(item.itemType);
                            GetReadyItemRow itemRow = new GetReadyItemRow(getContext(), itemView);

                            VisitStateListener itemViewModel = item.itemViewModel; // hide items without a viewModel

                            if (itemViewModel == null) {
                                itemRow.setVisibility(View.GONE);
                            } else {
                                itemView.setViewModel(itemViewModel);
                            }
                            detailViewContainer.addView(itemRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    @Override
                    public void onRangeReplaced(GetReadySectionView observer, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> oldItems, List<AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState> newItems, PEIndexRange oldIndexRange, PEIndexRange newIndexRange) {
                        // Old rows are removed back to front first, then new rows are inserted at
                        // their new indices. With an old range of 2..4 and a new range of 2..5, it
                        // removes children 3 and 2, then inserts items 2, 3 and 4.
                        for (int i = oldIndexRange.getEnd() - 1; i >= oldIndexRange.getStart(); --i) {
                            detailViewContainer.removeViewAt(i);
                        }
                        for (int i = newIndexRange.getStart(); i < newIndexRange.getEnd(); ++i) {
                            AppointmentGetReadyViewModel.GetReadyItemsManager.GetReadyItemState item = newItems.get(i);
                            DetailViewModelSetter itemView = createItemView(item.itemType);
                            GetReadyItemRow itemRow = new GetReadyItemRow(getContext(), itemView);

                            VisitStateListener itemViewModel = item.itemViewModel; // hide items without a viewModel

                            if (itemViewModel == null) {
                                itemRow.setVisibility(View.GONE);
                            } else {
                                itemView.setViewModel(itemViewModel);
                            }
                            detailViewContainer.addView(itemRow, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }
                });
    }

    public GetReadySectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GetReadySectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Stacks one item view with a separator beneath it, so every row gets a separator, including
     * the last.
     */
    private static class GetReadyItemRow extends LinearLayout {

        private View separatorView;

        public GetReadyItemRow(Context context, DetailViewModelSetter detailView) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);

            View dummy = new View(context);
            // If the item view is not an Android View, an empty View is added in its slot instead,
            // so only the separator shows.
            View detailViewAsView  = detailView instanceof View ? (View) detailView : dummy;

            separatorView = inflate(context, R.layout.wp_thin_separator, null);

            this.addView(
                    detailViewAsView,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            // The separator height comes from a dimension resource and is rounded to whole pixels,
            // because layout params take ints.
            this.addView(
                    separatorView,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(getResources().getDimension(R.dimen.wp_separator_height))
                    )
            );
        }

    }
}
