/*
 * Shows the visits of a composite appointment as stops in a SubwayView. setViewModel accepts only
 * a ComponentVisitSectionViewModel and binds to its items list. On every change it replaces all
 * stops with freshly built ComponentVisitView instances, each shown with its details collapsed.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentItemViewModel3;
import epic.mychart.android.library.appointments.ViewModels.ComponentVisitSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.shared.Views.SubwayView;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// This class is a custom view based of SubwayView, that contains a section of ComponentVisitViews. It can also be set with a view model.
/// </summary>
public class ComponentVisitSectionView extends SubwayView implements DetailViewModelBinder {
    @Keep
    public ComponentVisitSectionView(@NonNull Context context) {
        super(context);
        initView();
    }

    public ComponentVisitSectionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ComponentVisitSectionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The padding dimension is rounded to whole pixels and applied equally to all four sides.
        final int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Any other binder type, including null, is ignored, and the existing stops and bindings
        // stay as they are.
        if (!(viewModel instanceof ComponentVisitSectionViewModel)) {
            return;
        }
        ComponentVisitSectionViewModel listViewModel = (ComponentVisitSectionViewModel) viewModel;
        // Dropping the bindings held for this view before subscribing keeps a reused section from
        // reacting to an earlier view model's list.
        PEBindingManager.release(this);

        //Set binding on the list of visits from this processed object.
        listViewModel.items.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitSectionView, ArrayList<AppointmentItemViewModel3>>() {
            @Override
            public void onChange(@NonNull ComponentVisitSectionView sender, @Nullable
                    ArrayList<AppointmentItemViewModel3> oldVal,
                          @Nullable ArrayList<AppointmentItemViewModel3> newVal) {
                // Stops are rebuilt from scratch on each change rather than diffed. A null list
                // produces an empty stop list, which clears the section.
                List<View> newStops = new ArrayList<>();
                if (newVal != null) {
                    for (AppointmentItemViewModel3 apt : newVal) {
                        final ComponentVisitView componentView = new ComponentVisitView(sender.getContext());
                        componentView.setViewModel(apt);
                        // Collapsing without animation gives each new visit its compact form
                        // before it has been laid out. When accessibility is enabled,
                        // collapseDetails expands the details instead.
                        componentView.collapseDetails(false);
                        newStops.add(componentView);
                    }
                }
                //Filling the subway view with the collapsed versions of the requested visits
                sender.setStops(newStops);
            }
        });
    }

}
