/*
 * Shows one test component as a padded vertical stack of four text rows: name, value, reference
 * range and reference value. setComponent fills them through TestResultFormatter and the
 * component's own getters, hides the last two when blank, and sets one spoken description for the
 * whole row.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultFormatter;

/**
 * A component row with its name and units, its value, its reference range and its comments.
 */
public class TestResultDetailItemPlainComponent extends LinearLayout {
    private TextView nameText;
    private TextView valueText;
    private TextView rangeText;
    private TextView commentsText;

    public TestResultDetailItemPlainComponent(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemPlainComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    /**
     * Protected so subclasses can add views; it runs from this class's constructors, before any
     * subclass field initializers.
     */
    protected void initView() {
        Context context = getContext();
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);

        nameText = new TextView(context);
        addView(nameText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        valueText = new TextView(context);
        addView(valueText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rangeText = new TextView(context);
        // The range and last rows share the secondary style, while name and value keep the default
        // text look.
        rangeText.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        addView(rangeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        commentsText = new TextView(context);
        commentsText.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        addView(commentsText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setComponent(TestComponent component) {
        Context context = getContext();
        nameText.setText(TestResultFormatter.getComponentNameText(context, component));
        valueText.setText(TestResultFormatter.getComponentValueText(context, component));

        String range = component.getReferenceRangeText(context);
        // Visibility is set in both branches because the same row can be filled again with another
        // component.
        if (StringUtils.isBlank(range)) {
            rangeText.setVisibility(View.GONE);
        } else {
            // The range is inserted into the wp_testdetail_component_range string instead of being
            // shown bare.
            rangeText.setText(context.getString(R.string.wp_testdetail_component_range, range));
            rangeText.setVisibility(View.VISIBLE);
        }

        // This row shows the component's reference value and hides when StringUtils.isBlank
        // reports it blank.
        String comments = component.getReferenceValue();
        if (StringUtils.isBlank(comments)) {
            commentsText.setVisibility(View.GONE);
        } else {
            commentsText.setText(comments);
            commentsText.setVisibility(View.VISIBLE);
        }

        // Gives accessibility services one description for the whole row.
        setContentDescription(TestResultFormatter.getComponentDisplayText(context, component));
    }
}
