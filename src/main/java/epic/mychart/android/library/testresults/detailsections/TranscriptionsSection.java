/*
 * Shows each of the detail's HTML transcriptions as its own HTML-rendered row inside a multi-item
 * container, under a transcriptions header. It is offered only when HTML transcriptions exist;
 * MoreDataSection covers transcriptions that have no HTML form.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestTranscription;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

public class TranscriptionsSection extends TestResultDetailSection<TestResultDetail> {

    public TranscriptionsSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailMultipleItemContainerView multiMatrixView = new TestResultDetailMultipleItemContainerView(context);
        // Transcriptions with blank text are skipped, so a list of three entries with one blank
        // yields two rows. If all are blank, the container comes back empty while the section
        // still reports available.
        for (TestTranscription transcription : detail.getHtmlTranscriptions().getList()) {
            String body = transcription.getText();
            if (StringUtils.isBlank(body)) continue;

            TestResultDetailItemRow transcriptionRow = new TestResultDetailItemRow(context);
            // The body is passed as HTML rather than plain text, unlike the other text sections.
            transcriptionRow.setBodyHtml(body, true);
            multiMatrixView.addItem(transcriptionRow);
        }
        return multiMatrixView;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_transcriptionstitle);
    }

    @Override
    public boolean isAvailable() {
        return detail.hasHtmlTranscriptions();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
