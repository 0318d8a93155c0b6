/*
 * Shows one test comment as a vertical stack: the provider's name, the comment text (which can be
 * selected) and a line with the comment's date and time. initView builds the three views once at
 * construction, and setComment can then fill them any number of times. The provider's name is
 * hidden when blank, and the date line is hidden when the comment has no date. The date line comes
 * from a string resource filled with the date and the time, each formatted on its own.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * A comment shown as spoken by its provider: the provider's name above the comment text and its date.
 */
public class TestResultDetailItemSpoken extends LinearLayout {
    private TextView providerName;
    private TextView commentText;
    private TextView commentDate;

    public TestResultDetailItemSpoken(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemSpoken(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        Context context = getContext();
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        // Uses the same margin dimension as the status view and the padding of the row body.
        setPadding(padding, padding, padding, padding);

        providerName = new TextView(context);
        providerName.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        addView(providerName);
        commentText = new TextView(context);
        commentText.setTextAppearance(context, R.style.WP_Text_Body);
        commentText.setTextIsSelectable(true);
        addView(commentText);
        commentDate = new TextView(context);
        commentDate.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        addView(commentDate);
    }

    /**
     * The comment must not be null, since every step reads from it. Each call overwrites the texts
     * and recomputes which views are visible.
     */
    public void setComment(TestComment comment) {
        providerName.setText(comment.getProviderName());
        providerName.setVisibility(StringUtils.isBlank(comment.getProviderName()) ? View.GONE : View.VISIBLE);
        commentText.setText(comment.getText());
        // Without a date, any earlier date text stays in the view but is hidden.
        if (comment.getDate() != null) {
            String date = DateUtil.formatDate(getContext(), comment.getDate());
            String time = DateUtil.formatDateWithType(getContext(), comment.getDate(), DateUtil.DateFormatType.TIME);
            // The resource takes the formatted date as its first argument and the formatted time
            // as its second.
            commentDate.setText(getContext().getString(R.string.wp_testdetail_commmentviewed, date, time));
            commentDate.setVisibility(View.VISIBLE);
        } else {
            commentDate.setVisibility(View.GONE);
        }
    }
}
