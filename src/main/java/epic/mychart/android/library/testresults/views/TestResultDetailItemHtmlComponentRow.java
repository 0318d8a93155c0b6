/*
 * A vertical row with a small header line above selectable body text, filled either as plain text
 * or, for non-comment content, as rendered HTML.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * A labelled row under an HTML component: the reference range, or the component's comment or notes.
 */
public class TestResultDetailItemHtmlComponentRow extends LinearLayout {
    private TextView headerText;
    private TextView contentText;

    public TestResultDetailItemHtmlComponentRow(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemHtmlComponentRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        Context context = getContext();
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
        headerText = new TextView(context);
        // Header and content get different text styles, and the content can be selected and
        // copied.
        headerText.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentText = new TextView(context);
        contentText.setTextAppearance(context, R.style.WP_Text_Body);
        contentText.setTextIsSelectable(true);
        addView(contentText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setContent(String header, String content) {
        headerText.setText(header);
        // Both texts are shown exactly as given, with no HTML handling.
        contentText.setText(content);
    }

    public void setCommentContent(String header, String content, boolean isComment) {
        headerText.setText(header);
        // With isComment true the text is shown raw; otherwise it is parsed as HTML and the link
        // movement method makes its links tappable.
        if (isComment) {
            contentText.setText(content);
        } else {
            // Compact mode separates block elements with single line breaks instead of blank
            // lines.
            contentText.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
