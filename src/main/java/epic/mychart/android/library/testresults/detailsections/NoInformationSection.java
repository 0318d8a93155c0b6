/*
 * Shows a centred placeholder saying no information is available, with no header or title. Unlike
 * the other sections, its detail is an Integer count of sections rather than a test result, and it
 * takes no listener.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

public class NoInformationSection extends TestResultDetailSection<Integer> {

    public NoInformationSection(Integer numberOfSections) {
        super(numberOfSections);
    }

    @Override
    protected View createContent(Context context) {
        TextView noInfo = new TextView(context);
        noInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        noInfo.setGravity(Gravity.CENTER);
        noInfo.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        noInfo.setText(context.getText(R.string.wp_testdetail_no_information));
        // Making the text focusable, including in touch mode, and important for accessibility lets
        // screen readers land on the placeholder even though it has no action.
        noInfo.setFocusable(true);
        noInfo.setFocusableInTouchMode(true);
        noInfo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return noInfo;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        // Available only when the count is zero: 0 sections gives true and 3 gives false.
        return detail == 0;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }
}
