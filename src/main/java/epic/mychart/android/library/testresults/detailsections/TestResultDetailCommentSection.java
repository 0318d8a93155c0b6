/*
 * Shows the comments attached to a test result under a titled header, one item per comment whose
 * text is not blank. A comment that ImageLoader2 reports as loadable gets the spoken item view.
 * Any other comment becomes a plain-text row with an optional date and time subtext. The section
 * is available only if some comment has non-blank text, the same filter used when building rows.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailItemSpoken;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

public class TestResultDetailCommentSection extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailCommentSection(TestResultDetail data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        // A non-empty list holding only blank comments still yields false, because every item is
        // checked before giving up.
        if (detail.getComments() != null && !detail.getComments().isEmpty()) {
            // Verify that there are comments to display
            for (TestComment comment : detail.getComments().getItems()) {
                String commentContent = comment.getText();
                if (!StringUtils.isBlank(commentContent)) {
                    // There is at least one comment, so this section should be shown
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_commenttitle);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailMultipleItemContainerView containerView = new TestResultDetailMultipleItemContainerView(context);
        // getComments() is read here without the null check made in isAvailable, so this relies on
        // content being built only after isAvailable returned true.
        for (TestComment comment : detail.getComments().getItems()) {
            String itemContent = comment.getText();
            if (StringUtils.isBlank(itemContent)) {
                continue;
            }

            // A loadable comment is handed whole to the spoken item, which gets no date subtext
            // from this method.
            if (ImageLoader2.isLoadable(comment)) {
                TestResultDetailItemSpoken spokenItem = new TestResultDetailItemSpoken(context);
                spokenItem.setComment(comment);
                containerView.addItem(spokenItem);
            } else {
                TestResultDetailItemRow row = new TestResultDetailItemRow(context);
                String subtext = null;
                // Without a date the subtext stays null and the row shows the text alone; with
                // one, date and time are formatted separately and passed as two arguments to the
                // format string.
                if (comment.getDate() != null) {
                    String date = DateUtil.formatDate(context, comment.getDate());
                    String time = DateUtil.formatDateWithType(context, comment.getDate(), DateUtil.DateFormatType.TIME);
                    subtext = StringUtil.getFormattedString(context, R.string.wp_testdetail_commmentviewed, date, time);
                }

                // False marks the comment text as plain text rather than HTML.
                row.setContentWithSubtext(itemContent, false, subtext);
                containerView.addItem(row);
            }
        }

        return containerView;
    }
}
