/*
 * Renders the addenda of a test result as a titled list of rows, using the HTML addenda when
 * present and otherwise the plain ones. Each addendum with non-blank text becomes a row. Its
 * subtext names the signer and gives the signing date and time, when those values exist.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultAddenda;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

public class TestResultDetailAddendaSection extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailAddendaSection(TestResultDetail data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        return detail.hasHtmlAddenda() || detail.hasAddenda();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_addendatitle);
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailMultipleItemContainerView containerView = new TestResultDetailMultipleItemContainerView(context);

        // HTML addenda win when both kinds exist, and the same flag tells every row whether to
        // render its text as HTML.
        boolean isHtml = detail.hasHtmlAddenda();
        for (TestResultAddenda addendum : (isHtml ? detail.getHtmlAddenda() : detail.getAddenda()).getItems()) {
            String itemContent = addendum.getDisplayText();
            // Blank addenda are skipped rather than shown as empty rows, so the container can hold
            // fewer rows than there are items.
            if (StringUtils.isBlank(itemContent)) {
                continue;
            }

            // Subtext has up to two lines: with both a name and a date it is the signed-by line, a
            // newline, then the date-time line; with only one of them it is that single line and
            // no newline.
            StringBuilder subtext = new StringBuilder();
            if (!StringUtil.isNullOrEmpty(addendum.getName())) {
                subtext.append(context.getString(R.string.wp_testdetail_addendumsignedby, addendum.getName()));
            }
            if (addendum.getDateTime() != null) {
                String date = DateUtil.formatDate(context, addendum.getDateTime());
                String time = DateUtil.formatDateWithType(context, addendum.getDateTime(), DateUtil.DateFormatType.TIME);
                String formattedDateTime = context.getString(R.string.wp_testdetail_addendumsigneddatetime, date, time);
                if (subtext.length() > 0) {
                    subtext.append("\n");
                }
                subtext.append(formattedDateTime);
            }

            TestResultDetailItemRow row = new TestResultDetailItemRow(context);
            // Null is passed instead of an empty string when neither a name nor a date was
            // present.
            if (subtext.length() > 0) {
                row.setContentWithDetails(itemContent, isHtml, null, subtext.toString());
            } else {
                row.setContentWithDetails(itemContent, isHtml, null, null);
            }
            containerView.addItem(row);
        }

        return containerView;
    }
}
