/*
 * Shows the detail's plain-text narrative under a narrative header. It steps aside whenever an
 * HTML narrative impression exists, so the plain narrative is shown only when that HTML form is
 * absent.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class NarrativeSection extends TestResultDetailSection<TestResultDetail> {

    public NarrativeSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        row.setBodyText(detail.getNarrative());
        return row;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_narrativetitle);
    }

    @Override
    public boolean isAvailable() {
        // Example: a blank HTML narrative impression with a non-blank narrative gives true, and a
        // blank narrative gives false even when there is no HTML form.
        return StringUtils.isBlank(detail.getHtmlNarrativeImpression()) && !StringUtils.isBlank(detail.getNarrative());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
