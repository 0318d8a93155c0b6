/*
 * Shows a fixed localized message under its own header, telling the patient that the result has
 * more data than this view displays. The body text comes from a resource, not from the detail.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class MoreDataSection extends TestResultDetailSection<TestResultDetail> {

    public MoreDataSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        row.setBodyText(context.getString(R.string.wp_testdetail_moredata));
        return row;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_moredatatitle);
    }

    @Override
    public boolean isAvailable() {
        // True in any of three cases: transcriptions exist but none are HTML
        // (TranscriptionsSection shows only HTML ones), the ECG flag is set, or the scans flag is
        // set while the scan list is null or empty.
        return (detail.hasTranscriptions() && !detail.hasHtmlTranscriptions())
                || detail.isEcgFlag()
                || (detail.hasScansFlag() &&
                (detail.getScans() == null || detail.getScans().getList().isEmpty()));
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
