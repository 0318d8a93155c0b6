/*
 * A LinearLayout that creates one WebView on the first loadInstructions call and shows styled
 * instruction HTML in it. The styling follows the current layout direction. The WebView fills the
 * width and wraps its height, with zoom and scrollbars off and link navigation blocked.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.HtmlUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

public class AppointmentInstructionsHTMLView extends LinearLayout {

    public AppointmentInstructionsHTMLView(Context context) {
        super(context);
    }

    WebView webView;

    private void initWebView() {
        WebView view = new WebView(getContext());
        addView(view);
        webView = view;
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // Remove extra wiggle room in Webview
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.getSettings().setSupportZoom(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Returning true takes over every link navigation, so tapping a link leaves the
                // instructions page where it is.
                return true;
            }
        });

    }

    public void loadInstructions(String rawHTML, EncounterContext encounterContext) {
        if (webView == null) {
            initWebView();
        }
        boolean isRtl;
        // If resources are null, the HTML is styled left to right.
        isRtl = getResources() != null && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The styled HTML replaces the raw HTML and is what gets loaded below.
        rawHTML = HtmlUtil.applyHtmlStyles(getContext(), rawHTML, isRtl);
        // A null encoding makes loadData read the data as URL-encoded text rather than base64.
        webView.loadData(WebUtil.escapeHash(rawHTML), "text/html", null);
    }

}
