/*
 * Displays one set of appointment instructions as a header plus a body, which is either plain text
 * or HTML shown in an inline web view. initViews inflates the layout into this view and looks up
 * its parts. setViewModel subscribes to the view model's header text and its display state. The
 * display-state listener decides which body view is visible, if either.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.PatientInstructionViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A view to display a single set of appointment instructions.
 */
public class PatientInstructionView extends LinearLayout implements DetailViewModelSetter {
    /**
     * This is the inner layout from the inflated file; clearPadding zeroes its padding, not this
     * view's padding.
     */
    private LinearLayout rootLayout;
    private TextView headerLabel;
    private TextView plainTextLabel;
    private InlineWebViewContainer htmlInstructionWebView;

    @Keep
    public PatientInstructionView(Context context) {
        super(context);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PatientInstructionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The layout is attached as children of this view, so the lookups below search this view.
        LinearLayout.inflate(getContext(), R.layout.wp_apt_item_instructions, this);
        rootLayout = (LinearLayout) this.findViewById(R.id.wp_root);

        headerLabel = (TextView) this.findViewById(R.id.wp_header_label);
        htmlInstructionWebView = (InlineWebViewContainer) this.findViewById(R.id.wp_html_instruction_web_view);
        plainTextLabel = (TextView) this.findViewById(R.id.wp_plain_text_instructions_text_view);
    }

    /**
     * Removes any built-in padding from the view.
     */
    public void clearPadding() {
        rootLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        // Other VisitStateListener types are ignored, and any existing subscriptions stay as they
        // are.
        if (viewModel instanceof PatientInstructionViewModel) {
            setViewModel((PatientInstructionViewModel)viewModel);
        }
    }

    public void setViewModel(PatientInstructionViewModel viewModel) {
        // Earlier subscriptions owned by this view are released, so rebinding replaces them
        // instead of adding to them.
        PEBindingManager.release(this);

        viewModel.instructionText.subscribeAndNotify(this, new IPEChangeEventListener<PatientInstructionView, LocalizedText>() {
            @Override
            public void onChange(PatientInstructionView sender, LocalizedText oldValue, LocalizedText newValue) {
                // A null header passes null to SessionUtil.setText for the label.
                SessionUtil.setText(sender.headerLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.displayState.subscribeAndNotify(this, new IPEChangeEventListener<PatientInstructionView, PatientInstructionViewModel.InstructionDisplayState>() {
            @Override
            public void onChange(PatientInstructionView sender, PatientInstructionViewModel.InstructionDisplayState oldValue, PatientInstructionViewModel.InstructionDisplayState newValue) {
                // Both body views are hidden when there is no state, no text, or text that is
                // blank once localized, for example text made only of spaces.
                if (newValue == null || newValue.text == null || StringUtils.isBlank(newValue.text.getString(sender.getContext()))) {
                    sender.plainTextLabel.setVisibility(GONE);
                    sender.htmlInstructionWebView.setVisibility(GONE);
                    return;
                }

                String text = newValue.text.getString(sender.getContext());

                // From here on exactly one body view is visible: HTML goes to the web view and any
                // other text goes to the plain label.
                if (newValue.isHtml) {
                    sender.plainTextLabel.setVisibility(GONE);
                    sender.htmlInstructionWebView.setVisibility(VISIBLE);
                    sender.htmlInstructionWebView.loadHtml(text);
                } else {
                    sender.plainTextLabel.setVisibility(VISIBLE);
                    sender.htmlInstructionWebView.setVisibility(GONE);
                    sender.plainTextLabel.setText(text);
                }
            }
        });
    }
}
