/*
 * Shows one prompt label for an inactive wait-list offer. At inflation, the label is tinted with
 * the current theme's warning background colour. Its text comes from a WaitListEntryText view
 * model and is applied through ViewUtil.setTextOrHide.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListEntryText;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * Shows the prompt for an offer that is no longer active.
 */
public class InactiveOfferView extends FrameLayout implements ViewModelBindable {

    private TextView promptLabel;

    private void initViews() {
        // Inflates the layout into this frame; every constructor runs this before setViewModel can
        // use promptLabel.
        View view = inflate(getContext(), R.layout.wp_appointment_inactive_offer_view, this);
        promptLabel = view.findViewById(R.id.wp_inactive_offer_prompt_label);
        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the label keeps the background given by the layout.
        if (theme != null) {
            promptLabel.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        // Other list item types are ignored, so the label keeps whatever text it last had.
        if (!(viewModel instanceof WaitListEntryText)) {
            return;
        }
        WaitListEntryText textViewModel = (WaitListEntryText) viewModel;
        ViewUtil.setTextOrHide(promptLabel, textViewModel.getText(getContext()));
    }

    @Keep
    public InactiveOfferView(Context context) {
        super(context);
        initViews();
    }

    public InactiveOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InactiveOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

}
