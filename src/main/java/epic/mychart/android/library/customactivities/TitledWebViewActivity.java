/*
 * Opens a URL in a web view whose chrome client copies each page's title into the screen title.
 * createIntent packs the URL and the allowed hosts into the intent. readIntentExtras unpacks them,
 * adds the hosts to the inherited allowedHosts list and installs the chrome client. It then loads
 * the URL, either straight away or after the user accepts a warning dialog.
 */
package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.Intent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * Shows a web page from a URL, outside the patient portal, with the page's title as the screen's
 * title. Links to other hosts than the allowed ones leave the app. A page with video visits
 * (WebRTC) may use the camera and microphone.
 */
public class TitledWebViewActivity extends JavaScriptWebViewActivity {

    protected static final String EXTRA_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#url";
    protected static final String EXTRA_ALLOWED_HOSTS = "epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedHosts";
    /**
     * createIntent never sets these two extras, so both read as false unless the caller adds them
     * to the intent itself.
     */
    private static final String EXTRA_WEB_RTC = "is WebRTC";
    private static final String EXTRA_SHOW_WEB_RTC_WARNING = "show popup warning for embedded WebRTC";

    /**
     * Decides every permission request from the page: when true they go to PermissionUtil,
     * otherwise each one is denied.
     */
    private boolean mWebRtc;

    public static Intent createIntent(Context context, String url, ArrayList<String> allowedHosts) {
        Intent intent = new Intent(context, TitledWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putStringArrayListExtra(EXTRA_ALLOWED_HOSTS, allowedHosts);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        // A missing host list leaves allowedHosts as the superclass filled it.
        ArrayList<String> hosts = intent.getStringArrayListExtra(EXTRA_ALLOWED_HOSTS);
        if (hosts != null) {
            allowedHosts.addAll(hosts);
        }
        mWebRtc = intent.getBooleanExtra(EXTRA_WEB_RTC, false);
        // The client is installed before any loadUrl call, so the first page's title and
        // permission requests already reach it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title = pageTitle;
                updateTitle();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (mWebRtc) {
                    PermissionUtil.handleWebPermissionRequest(TitledWebViewActivity.this, request);
                } else {
                    request.deny();
                }
            }
        });
        final String url = intent.getStringExtra(EXTRA_URL);
        // Without a URL the screen shows a server error and loads nothing, and baseUrl keeps
        // whatever value it had before.
        if (url == null) {
            showServerError();
            return;
        }
        baseUrl = url;
        if (mWebRtc && intent.getBooleanExtra(EXTRA_SHOW_WEB_RTC_WARNING, false)) {
            // The dialog cannot be cancelled, so the user must choose: OK loads the page, and the
            // other button closes the screen without loading it.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.wp_web_rtc_warning)
                    .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> webView.loadUrl(url))
                    .setNegativeButton(R.string.wp_calendar_add_cancel, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        } else {
            webView.loadUrl(url);
        }
    }
}
