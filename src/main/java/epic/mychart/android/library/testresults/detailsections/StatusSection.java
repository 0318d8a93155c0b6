/*
 * Shows the detail's status string in a dedicated status view, with no header and no title. It is
 * offered only when the status is non-blank.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.views.TestResultDetailItemStatus;

/**
 * Status section of a test result detail
 */
public class StatusSection extends TestResultDetailSection<TestResultDetail> {

    /**
     * Takes no action listener; only the detail is passed to the base.
     */
    public StatusSection(TestResultDetail detail) {
        super(detail);
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemStatus row = new TestResultDetailItemStatus(context);
        row.setStatus(detail.getStatus());
        return row;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return !StringUtils.isBlank(detail.getStatus());
    }

    @Override
    public boolean hasHeader() {
        return false;
    }
}
