/*
 * A padded vertical row holding one full-width button that runs the listener set by
 * setActionClickListener. The button starts with the send-message text, and setActionText replaces
 * it.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * Row with the button that starts a message to the provider about the result.
 */
public class TestResultDetailItemAction extends LinearLayout {
    private Button actionButton;

    public TestResultDetailItemAction(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemAction(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        // The same margin dimension pads all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
        actionButton = new Button(getContext());
        actionButton.setText(R.string.wp_testdetail_send_message);
        // With no current theme the button keeps its default text color; otherwise it takes the
        // theme's branded link color.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            actionButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        }
        addView(actionButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Both constructors call initView, so actionButton exists before either setter can be called.
     */
    public void setActionText(CharSequence text) {
        actionButton.setText(text);
    }

    public void setActionClickListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
