/*
 * Shows the HTML narrative impression of a test result as a single row under a titled header, and
 * hides the section when that text is blank.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class TestResultDetailNarrativeSection extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailNarrativeSection(TestResultDetail data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        return !StringUtils.isBlank(detail.getHtmlNarrativeImpression());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_htmlnarrativeimpressiontitle);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // True makes the row render the impression as HTML rather than as plain text.
        row.setContent(detail.getHtmlNarrativeImpression(), true);
        return row;
    }
}
