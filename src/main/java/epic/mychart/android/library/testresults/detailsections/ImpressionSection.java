/*
 * Shows a test result's plain-text impression as a titled section with a header. It is offered
 * only when the detail has no HTML narrative impression and its plain impression is non-blank, the
 * same rule NarrativeSection applies to the narrative.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class ImpressionSection extends TestResultDetailSection<TestResultDetail> {

    public ImpressionSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        row.setBodyText(detail.getImpression());
        return row;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_impressiontitle);
    }

    @Override
    public boolean isAvailable() {
        // Example: an HTML impression that is blank with an impression of "Normal study" gives
        // true, while any non-blank HTML impression gives false whatever the plain text holds.
        return StringUtils.isBlank(detail.getHtmlNarrativeImpression()) && !StringUtils.isBlank(detail.getImpression());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
