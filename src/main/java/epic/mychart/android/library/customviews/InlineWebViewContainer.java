package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.utilities.StringUtil;

/**
 * Shows a piece of HTML inline with the native views around it, sized to its content.
 */
public class InlineWebViewContainer extends LinearLayout {

    private WebView mWebView;
    private boolean mOpenLinks;

    public InlineWebViewContainer(Context context) {
        this(context, false);
    }

    public InlineWebViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, false, null);
    }

    /**
     * @param openLinks true to open links the user taps outside the view
     */
    public InlineWebViewContainer(Context context, boolean openLinks) {
        super(context);
        init(context, openLinks, null);
    }

    /**
     * Shows the HTML of an outside organization under its name.
     */
    public InlineWebViewContainer(Context context, boolean openLinks, String organizationName, String organizationId, String logoUrl) {
        super(context);
        init(context, openLinks, organizationName);
    }

    private void init(Context context, boolean openLinks, String organizationName) {
        setOrientation(VERTICAL);
        mOpenLinks = openLinks;

        if (!StringUtil.isNullOrEmpty(organizationName)) {
            TextView organizationLabel = new TextView(context);
            organizationLabel.setText(organizationName);
            addView(organizationLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        mWebView = new WebView(context);
        mWebView.setBackgroundColor(0);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (mOpenLinks) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                }
                return true;
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void loadHtml(String html) {
        mWebView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
