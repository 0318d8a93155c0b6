/*
 * Presents one test component whose value arrives as HTML, as a titled section with a card
 * beneath. The card stacks a padded inline web view of that HTML, then an optional reference-range
 * row, then an optional comments row. The header title is the component name, highlighted when the
 * component is flagged. When the unit is not blank, it is appended to the title in a secondary
 * style; getSummary returns that same unit.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

public class TestResultDetailSingleComponentSection extends TestResultDetailSection<TestComponent> {

    public TestResultDetailSingleComponentSection(TestComponent data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        // A blank HTML value hides the section, since the web view would have nothing to load.
        return !StringUtils.isBlank(detail.getHtmlValue());
    }

    @Override
    public String getTitle(Context context) {
        return detail.getName();
    }

    @Override
    public boolean isHighlighted() {
        return detail.isFlagged();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    public String getSummary() {
        return detail.getUnit();
    }

    @Override
    protected View createContent(Context context) {
        LinearLayout layout = createLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        InlineWebViewContainer htmlWebView = new InlineWebViewContainer(context);
        // The web view joins the layout before its HTML is loaded and padded. The padding is the
        // general margin dimension, truncated from float to whole pixels by the cast.
        layout.addView(htmlWebView, params);
        htmlWebView.loadHtml(detail.getHtmlValue());
        int padding = (int) context.getResources().getDimension(R.dimen.wp_general_margin);
        htmlWebView.setPadding(padding, padding, padding, padding);

        String range = detail.getDisplayRange();
        // The range row is added only for a non-blank display range, so a component without one
        // shows just the HTML value and perhaps a comments row.
        if (!StringUtils.isBlank(range)) {
            TestResultDetailItemHtmlComponentRow itemHtmlComponentRow = new TestResultDetailItemHtmlComponentRow(context);
            itemHtmlComponentRow.setContent(context.getString(R.string.wp_testdetail_rangeheader), range);
            layout.addView(itemHtmlComponentRow, params);
        }

        String text = null;
        boolean isComment = false;
        // At most one comments row is shown. The reference value takes precedence over the HTML
        // comments, and the flag passed to the row is true only when the reference value was
        // chosen.
        if (!StringUtils.isBlank(detail.getReferenceValue())) {
            isComment = true;
            text = detail.getReferenceValue();
        } else if (!StringUtils.isBlank(detail.getHtmlComments())) {
            text = detail.getHtmlComments();
        }
        if (text != null) {
            TestResultDetailItemHtmlComponentRow itemHtmlComponentRow = new TestResultDetailItemHtmlComponentRow(context);
            itemHtmlComponentRow.setCommentContent(context.getString(R.string.wp_testdetail_commentsheader), text, isComment);
            layout.addView(itemHtmlComponentRow, params);
        }

        CardView cardView = new CardView(context);
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(layout, CardView.LayoutParams.MATCH_PARENT, CardView.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    @Override
    public TestResultDetailSectionHeader createHeader(Context context) {
        TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getListener());

        String title = getTitle(context);
        String units = detail.getUnit();

        // Without units, the header is styled the same way the base class does it.
        if (StringUtils.isBlank(units)) {
            header.setSectionNameStyled(title, isHighlighted());
        } else {
            // With units, the text is the title, a space, then the units. For title Glucose (7
            // characters) and units mg/dL, the 13-character string gets the header style and brand
            // header color on 0 to 7 and the secondary style on 7 to 13. The separating space
            // therefore takes the unit style.
            String titleWithUnits = title + " " + units;
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleWithUnits);

            TextAppearanceSpan titleAppearance = new TextAppearanceSpan(context, R.style.WP_Text_Callout_Header);
            TextAppearanceSpan unitAppearance = new TextAppearanceSpan(context, R.style.WP_Text_Subhead_Secondary);
            ForegroundColorSpan titleColorAppearance = new ForegroundColorSpan(ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            spanBuilder.setSpan(titleAppearance, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(titleColorAppearance, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(unitAppearance, title.length(), titleWithUnits.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The highlight flag still reaches the header, so a flagged component is highlighted
            // with or without units.
            header.setSectionNameSpannable(spanBuilder, isHighlighted());
        }

        return header;
    }
}
