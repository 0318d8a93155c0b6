/*
 * Shows a header label above a stack of patient instruction views, both bound to a
 * PatientInstructionsViewModel. setViewModel drops any previous bindings, then subscribes to the
 * header text and to the instruction list. Each change to the list clears the stack and rebuilds
 * one PatientInstructionView per entry.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.PatientInstructionViewModel;
import epic.mychart.android.library.appointments.ViewModels.PatientInstructionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;
import epic.mychart.android.library.customobjects.LocalizedText;

import java.util.List;

/// <summary>
/// This class is a custom view that is based on LinearLayout. It contains a header label and a list of patient instructions, and can be set with a view model to control those parameters.
/// </summary>
public class CompositePatientInstructionsView extends LinearLayout implements DetailViewModelSetter {
    /**
     * Filled by initViews from the inflated layout. The binding listeners reach these views
     * through the sender parameter rather than through this.
     */
    private TextView headerLabel;
    private LinearLayout instructionsLayout;

    @Keep
    public CompositePatientInstructionsView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public CompositePatientInstructionsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CompositePatientInstructionsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating into this view makes the header and list container its children before the
     * lookups.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_composite_patient_instructions_view, this);
        headerLabel = findViewById(R.id.wp_header_label);
        instructionsLayout = findViewById(R.id.wp_instructions_linear_layout);
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        // Only a PatientInstructionsViewModel is handled. Any other listener type, or null, leaves
        // the current content and bindings in place.
        if (!(viewModel instanceof PatientInstructionsViewModel)) {
            return;
        }
        PatientInstructionsViewModel patientInstructionsViewModel = (PatientInstructionsViewModel) viewModel;
        // Releasing before subscribing keeps a reused view from receiving updates from an earlier
        // view model.
        PEBindingManager.release(this);

        //Subscribe to header text updates
        patientInstructionsViewModel.header.subscribeAndNotify(this, new IPEChangeEventListener<CompositePatientInstructionsView, LocalizedText>() {
            @Override
            public void onChange(@NonNull CompositePatientInstructionsView sender, @Nullable
                    LocalizedText oldValue, @Nullable LocalizedText newValue) {
                // A null header clears the label text rather than leaving the previous text in
                // place.
                sender.headerLabel.setText(newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        //Subscribe to list of patient instructions updates
        patientInstructionsViewModel.instructions.subscribeAndNotify(this, new IPEChangeEventListener<CompositePatientInstructionsView, List<PatientInstructionViewModel>>() {
            @Override
            public void onChange(@NonNull CompositePatientInstructionsView sender, @Nullable List<PatientInstructionViewModel> oldValue, @Nullable List<PatientInstructionViewModel> newValue) {
                // The stack is cleared before the null check, so a null list empties the view
                // instead of keeping the old instructions.
                sender.instructionsLayout.removeAllViews();
                if (newValue == null) {
                    return;
                }

                // An empty list leaves the stack empty; otherwise rows are added in list order,
                // one new view per entry, none reused.
                for (PatientInstructionViewModel itemViewModel : newValue) {
                    PatientInstructionView patientInstructionView = new PatientInstructionView(sender.getContext());
                    patientInstructionView.setViewModel(itemViewModel);
                    // Each row fills the width, sizes to its content and gets a top margin of
                    // wp_general_margin rounded to pixels, e.g. 7.5 becomes 8.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = Math.round(sender.getContext().getResources().getDimension(R.dimen.wp_general_margin));
                    // Padding is cleared on each row, so the gap between rows comes from the
                    // margin alone.
                    patientInstructionView.clearPadding();

                    sender.instructionsLayout.addView(patientInstructionView, params);
                }
            }
        });
    }

}
