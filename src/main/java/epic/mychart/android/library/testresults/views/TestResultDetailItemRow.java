/*
 * Builds a vertical row whose first child is a horizontal body, created on first use, with an
 * optional icon at its left and a column holding body text and a subtext. Item views are appended
 * below the body. Every setter that touches the body calls ensureBody first, so the body is built
 * only once. It is always inserted at index 0, which keeps it above any item views added earlier.
 * Body text is either plain or parsed from HTML with tappable links, and the subtext hides itself
 * when blank.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * A detail row with an optional icon, a body text (plain or HTML) and an optional subtext, followed
 * by any item views added to it.
 */
public class TestResultDetailItemRow extends LinearLayout {
    /**
     * Null until ensureBody runs; updateLayout relies on that null to skip padding a body that
     * does not exist yet.
     */
    private LinearLayout bodyLayout;
    private ImageView iconView;
    private TextView bodyText;
    private TextView subtext;

    public TestResultDetailItemRow(Context context) {
        super(context);
        initView();
    }

    public TestResultDetailItemRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Returns at once after the first call, so every setter can call it without building duplicate
     * views.
     */
    private void ensureBody() {
        if (bodyLayout != null) {
            return;
        }
        Context context = getContext();
        bodyLayout = new LinearLayout(context);
        bodyLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        bodyText = new TextView(context);
        bodyText.setTextAppearance(context, R.style.WP_Text_Body);
        bodyText.setTextIsSelectable(true);
        textLayout.addView(bodyText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        subtext = new TextView(context);
        subtext.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        // Starts hidden and becomes visible only when setSubtext gets a non-blank string.
        subtext.setVisibility(View.GONE);
        textLayout.addView(subtext, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Zero width with weight 1 lets the text column take all the width the icon leaves.
        bodyLayout.addView(textLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        // Index 0 puts the body above item views that addItemView appended before the body
        // existed.
        addView(bodyLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The body only gets its padding here, because updateLayout returned early while
        // bodyLayout was still null.
        updateLayout();
    }

    public void setIconView(ImageView icon) {
        ensureBody();
        // Removing the previous icon first keeps at most one icon in the body, so passing null
        // simply clears it.
        if (iconView != null) {
            bodyLayout.removeView(iconView);
        }
        iconView = icon;
        if (icon != null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = android.view.Gravity.CENTER_VERTICAL;
            // Index 0 places the icon before the text column.
            bodyLayout.addView(icon, 0, params);
        }
    }

    public void setBodyText(String text) {
        setContent(text, false);
    }

    public void setBodyHtml(String html, boolean isHtml) {
        setContent(html, isHtml);
    }

    public void setContent(String content, boolean isHtml) {
        ensureBody();
        if (isHtml) {
            // Null content becomes an empty string before parsing, and compact mode separates
            // block elements with single line breaks. The link movement method makes anchors in
            // the parsed HTML respond to taps.
            bodyText.setText(Html.fromHtml(content == null ? "" : content, Html.FROM_HTML_MODE_COMPACT));
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Any movement method set by an earlier HTML call stays on the view.
            bodyText.setText(content);
        }
    }

    public void setContentWithSubtext(String content, boolean isHtml, String subtextString) {
        setContent(content, isHtml);
        setSubtext(subtextString);
    }

    public void setContentWithDetails(String content, boolean isHtml, ImageView icon, String subtextString) {
        setContentWithSubtext(content, isHtml, subtextString);
        // A null icon keeps whatever icon is already shown, unlike setIconView(null), which
        // removes it.
        if (icon != null) {
            setIconView(icon);
        }
    }

    private void setSubtext(String subtextString) {
        ensureBody();
        // A blank string hides the view and leaves its old text in place, out of sight.
        if (StringUtils.isBlank(subtextString)) {
            subtext.setVisibility(View.GONE);
        } else {
            subtext.setText(subtextString);
            subtext.setVisibility(View.VISIBLE);
        }
    }

    public void addItemView(View itemView) {
        // Item views are appended after the body in the order of the calls.
        addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void updateLayout() {
        // There is nothing to pad before the body exists; ensureBody calls this method again once
        // it has built the body.
        if (bodyLayout == null) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        bodyLayout.setPadding(padding, padding, padding, padding);
        bodyLayout.requestLayout();
    }
}
