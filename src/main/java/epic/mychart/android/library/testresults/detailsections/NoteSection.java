/*
 * Shows the note written on the test result as a titled section, offered only when the note text
 * is non-blank. The row's body is exactly the note string.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class NoteSection extends TestResultDetailSection<TestResultDetail> {

    public NoteSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow noteRow = new TestResultDetailItemRow(context);
        noteRow.setBodyText(detail.getResultNote());
        return noteRow;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_notetitle);
    }

    @Override
    public boolean isAvailable() {
        // createContent reads the same note again, so this check is what keeps a blank note from
        // rendering an empty titled row.
        return !StringUtils.isBlank(detail.getResultNote());
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
