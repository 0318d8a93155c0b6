/*
 * A padded vertical row holding one centered line that shows a test result's status. The text view
 * is built at construction, so setStatus can be called any time after that.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * Row that shows the status of a test result.
 */
public class TestResultDetailItemStatus extends LinearLayout {
    private TextView statusText;

    public TestResultDetailItemStatus(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemStatus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
        statusText = new TextView(getContext());
        statusText.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        statusText.setGravity(Gravity.CENTER);
        addView(statusText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The status fills the placeholder of a string resource, so the wording around it comes from
     * resources.
     */
    public void setStatus(String status) {
        statusText.setText(getContext().getString(R.string.wp_testdetail_status, status));
    }
}
