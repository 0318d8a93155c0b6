/*
 * Shows the detail's warning message as a headerless row with an info icon, drawn on the current
 * theme's branded warning background colour. It is offered only when the warning text is
 * non-blank, and it returns no title.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

public class MoreInfoSection extends TestResultDetailSection<TestResultDetail> {

    public MoreInfoSection(TestResultDetail detail, TestResultDetailActionListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContent(Context context) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        TestResultDetailItemRow testResultDetailItemRow = new TestResultDetailItemRow(context);

        ImageView imageView = new ImageView(context);
        // Padding is in raw pixels, eight on each horizontal side, and the icon is tinted black
        // whatever the theme.
        imageView.setPadding(8, 0, 8, 0);
        imageView.setImageResource(R.drawable.wp_icon_more_info);
        imageView.setColorFilter(Color.BLACK);

        testResultDetailItemRow.setIconView(imageView);

        // show the warning message on the branded warning background
        testResultDetailItemRow.setBodyText(detail.getWarningMessage());
        // The body view is taken as the row's first child after the body text is set, so the
        // background colour lands on whatever TestResultDetailItemRow holds at index zero.
        View body = testResultDetailItemRow.getChildAt(0);
        body.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        // Lays the row out again after the icon and background changes above.
        testResultDetailItemRow.updateLayout();

        return testResultDetailItemRow;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return !StringUtils.isBlank(detail.getWarningMessage());
    }

    @Override
    public boolean hasHeader() {
        return false;
    }
}
