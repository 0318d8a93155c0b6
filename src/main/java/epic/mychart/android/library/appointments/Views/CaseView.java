/*
 * Renders one surgical case as a vertical block: an optional organization header, a rebuilt list
 * of procedure rows separated by thin dividers, and an optional patient instruction section. Each
 * constructor inflates the same layout and caches the three child views. setViewModel then fills
 * them from a SurgicalCaseViewModel2 and hides any section whose model is missing.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.CaseProcedureViewModel;
import epic.mychart.android.library.appointments.ViewModels.PatientInstructionViewModel;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel2;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;

import java.util.List;

/// <summary>
/// A display for rendering the data inside a surgical case.
/// </summary>
public class CaseView extends LinearLayout {
    /**
     * These child views are looked up once in initViews. setViewModel uses them without null
     * checks, so the layout must contain all three ids.
     */
    private SectionHeaderView headerView;
    private LinearLayout proceduresContainer;
    private PatientInstructionView instructionsView;

    @Keep
    public CaseView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public CaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with this view as the root makes the layout's contents children of this
     * LinearLayout before the ids are looked up.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_surgical_case, this);
        headerView = findViewById(R.id.wp_header_view);
        proceduresContainer = findViewById(R.id.wp_procedures_container);
        instructionsView = findViewById(R.id.wp_instructions_view);
    }

    /// <summary>
    /// Sets this view's view model.
    /// </summary>
    /// <param name="viewModel">The view model to set, a data structure containing the relevant display information.</param>
    public void setViewModel(SurgicalCaseViewModel2 viewModel) {
        // The case itself is dereferenced without a check, so callers must pass a non-null view
        // model.
        final OrganizationSectionViewModel orgViewModel = viewModel.getTitleModel();
        if (orgViewModel == null) {
            headerView.setVisibility(GONE);
        } else {
            headerView.setVisibility(VISIBLE);
            headerView.setViewModel(orgViewModel);
        }

        // Clearing first lets setViewModel be called again on the same view without stacking the
        // previous case's procedures.
        proceduresContainer.removeAllViews();
        //Build and add procedure displays
        List<CaseProcedureViewModel> proceduresViewModel = viewModel.getProcedureRows();
        boolean isFirst = true;
        // A null procedure list leaves the container empty rather than failing.
        if (proceduresViewModel != null) {
            for (CaseProcedureViewModel procedureViewModel : proceduresViewModel) {
                // A divider goes only between rows. With three procedures the container ends up as
                // procedure, divider, procedure, divider, procedure: five children.
                if (!isFirst) {
                    //add a separator
                    View v = inflate(getContext(), R.layout.wp_thin_separator, null);
                    // The dimension is a float in pixels, and rounding gives the integer height
                    // that LayoutParams needs, e.g. 1.5 becomes 2.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                    proceduresContainer.addView(v, params);
                }
                isFirst = false;
                CaseProcedureView view = new CaseProcedureView(getContext());
                view.setViewModel(procedureViewModel);
                proceduresContainer.addView(view);
            }
        }

        PatientInstructionViewModel instructionsModel = viewModel.getCaseDetails();
        if (instructionsModel == null) {
            instructionsView.setVisibility(GONE);
        } else {
            instructionsView.setVisibility(VISIBLE);
            instructionsView.setViewModel(instructionsModel);
        }
    }
}
