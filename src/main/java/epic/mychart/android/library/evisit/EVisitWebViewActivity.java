package epic.mychart.android.library.evisit;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.WebViewJsBridge;

/**
 * Activity that displays e-Visit in a web view
 *
 */
public class EVisitWebViewActivity extends JavaScriptWebViewActivity {
    /**
     * Override to customize activity initialization from intent extras.
     *
     * @param intent The Intent used to send in parameters.
     */
    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        buttonType = 1;
        title = BaseFeatureType.EVISIT.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        loadMyChartUrl("evisit", null, true);

        AlertManager.getInstance().refreshAllPatients(this);
    }

    /**
     * Creates the (optional for descendants to override) WebViewClient for interacting with the WebView.
     *
     * @return the created WebViewClient.
     */
    @Override
    protected WebViewClient createWebViewClient() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // Only errors for the main page URL, matched case-insensitively against baseUrl,
                // are reported. Failures of sub-resources such as images or scripts are ignored
                // here.
                if (baseUrl != null && request.getUrl() != null) {
                    String requestUrl = request.getUrl().toString();
                    if (requestUrl.equalsIgnoreCase(baseUrl)) {
                        onWebReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(webView, request, errorResponse);
                if (baseUrl != null && request.getUrl() != null) {
                    String requestUrl = request.getUrl().toString();
                    if (requestUrl.equalsIgnoreCase(baseUrl)) {
                        onWebHttpError(webView, request, errorResponse);
                    }
                }
            }

            // This is the older error callback. It reports every failure without filtering by URL.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                onWebReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                onWebSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onWebPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // shouldInterceptRequest runs off the UI thread, so showing the dialog and
                // stopping the load are posted to the UI thread. The request itself still goes
                // ahead through super.
                runOnUiThread(() -> {
                    String outUrl = request.getUrl().toString();
                    if (WebUtil.isUrlAllowed(outUrl, allowedHosts)) {
                        // The external URL is stored on the activity so the confirmation dialog
                        // can open it if the user agrees.
                        EVisitWebViewActivity.this.outUrl = outUrl;
                        showConfirmationDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, EVisitWebViewActivity.this.outUrl, EVisitWebViewActivity.this.getString(R.string.app_name));
                        view.stopLoading();
                    }
                });
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A load handled by the custom scheme handler is stopped and reported as
                // overridden. Any other URL loads normally in the web view.
                boolean handledCustomUrlScheme = handleUrlLoad(view, url);
                if (handledCustomUrlScheme) {
                    view.stopLoading();
                }

                return handledCustomUrlScheme;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onWebPageFinished(view, url);
            }
        };

        return webViewClient;
    }

    /**
     * Override to update the title of the toolbar.
     */
    @Override
    protected void updateTitle() {
        setTitle(title);
    }

    /**
     * Goes back in the web view history, or dismisses popups when there is no history.
     */
    @Override
    protected void goBackInWebView(){
        if(webView.canGoBack()){
            webView.goBack();
            // When the back press is consumed by web history, the flag is reset so the next back
            // press is evaluated again.
            backPressHandled.set(false);
        }
        else {
            dismissPopups();
        }
    }


    /**
     * Override to control what happens when we go to the previous step
     */
    @Override
    protected void goToPreviousStep() {
        // The listener must be registered before the probe script below runs, because the script
        // reports its result through Android.findElement.
        jsBridge.setElementListener(new WebViewJsBridge.ElementListener() {
            @Override
            public void onElementFound() {
                // Clicks only the first visible previous-step button. If the script throws, the
                // window is closed instead of leaving the workflow stuck.
                String js =
                        "javascript:(function(){" +
                                // Click the first visible previous step button; close the window on script errors
                                "try{" +
                                    "$('.button.previousstep').filter(':visible').each(function(){" +
                                        "if($(this).css('display')==='none'){" +
                                            // Skip buttons that are hidden
                                            "return;" +
                                        "}" +

                                        "$(this).click();" +

                                        // Stop iterating after the first click
                                        "return false;" +
                                    "});" +
                                "}catch(err){" +
                                    "Android.closeWindow();" +
                                "}" +
                        "})()";

                runJavaScript(js);
            }

            @Override
            public void onElementNotFound() {
                // Cancel the workflow when logout is available.
                if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT)) {
                    cancelWorkflow();
                }
            }
        });

        // The probe script returns 1 if any visible previous-step button exists and 0 otherwise,
        // including on script errors. Which listener callback fires depends on this value.
        String js =
                "javascript:(function(){" +
                        // Report whether there is a visible back button on the current view
                        "Android.findElement((function(){" +
                            "try{" +
                                "var n=0;" +
                                "$('.button.previousstep').filter(':visible').each(function(){" +
                                    "if($(this).css('display')!=='none'){n=1;return;}" +
                                "});" +
                                "return n;" +
                            "}catch(err){" +
                                "return 0;" +
                            "}" +
                        "})());" +
                "})()";
        runJavaScript(js);
    }


    /**
     * Override to handle eVisit workflow param after web page finished loading.
     *
     * @param workflowParamValue the string value of the workflow param.
     */
    @Override
    protected void handleWorkflowParam(String workflowParamValue) {
        Uri uri = Uri.parse(workflowParamValue);
        // Check if this phase is a success finished phase
        String status = uri.getQueryParameter("status");
        boolean filledSuccessfully = false;
        if (status != null) {
            // Only an exact "finished" status counts as success. A missing status is treated as
            // not finished.
            filledSuccessfully = status.equals("finished");
        }

        // Determine if its complete and close
        String moWorkflow = uri.getQueryParameter("moworkflow");
        boolean isCompleteAndClose = false;
        if (moWorkflow != null) {
            isCompleteAndClose = moWorkflow.equals("completeandclose");
        }

        if (filledSuccessfully) {
            Toast.makeText(this, R.string.wp_evisit_submitted, Toast.LENGTH_SHORT).show();
        }

        // If the questionnaire was filled out successfully, or if this is just a simple complete and close
        if (filledSuccessfully || isCompleteAndClose) {
            finishWithResult(true);
            this.closeOrFinish();
        }

        // Destinations are matched by case-insensitive substrings anywhere in the URI, not only in
        // a parameter. If several match, check-in wins, then the visits list, then visit details.
        boolean goBackToCheckIn = uri.toString().toLowerCase().contains("echeckin");
        boolean goBackToVisitsList = uri.toString().toLowerCase().contains("visitslist");
        boolean goBackToVisitDetails = uri.toString().toLowerCase().contains("visitdetails");
        String visitCSN = uri.getQueryParameter("csn");
        if (goBackToCheckIn || goBackToVisitDetails || goBackToVisitsList) {
            if (goBackToCheckIn) {
                startActivity(WebCheckInOnlineActivity.makeIntent(this, visitCSN, new OrganizationInfo(false), null, true, true));
            } else if (goBackToVisitsList) {
                startActivity(AppointmentsFragment.makeIntent(this));
            } else if (goBackToVisitDetails) {
                // Without a visit CSN the details screen cannot open. A toast is shown and the
                // home page is refreshed instead.
                if (!StringUtils.isNullOrEmpty(visitCSN)) {
                    startActivity(FutureAppointmentFragment.getIntentForCsn(this, visitCSN, true, null, null, null));
                } else {
                    Toast.makeText(this, getString(R.string.wp_cross_deployment_evisit_toast, CustomStrings.getString(this, CustomStrings.StringType.EVISIT_TITLE)), Toast.LENGTH_LONG).show();
                    // Refresh the home page so that the home screen is recreated and displayed
                    IHomePageComponentAPI rootHomePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                    if (rootHomePageComponentAPI != null) {
                        rootHomePageComponentAPI.refreshHome(this);
                    }
                }
            }

            finishWithResult(true);
            this.closeOrFinish();
        }
    }

    /**
     * Calls evisit workflow controller to cleanly navigate away from active workflows
     */
    @Override
    protected void logout() {
        // With no web view there is no workflow to clean up, so the activity finishes without the
        // base logout.
        if (webView == null) {
            // Just finish the activity if there is no web view.
            finish();
            return;
        }

        // Checks to see if there is a workflow we need to clean up. If we
        // are not in a workflow, the API call will do nothing.
        webView.evaluateJavascript("$$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The base logout runs only after the unload script has finished, so the workflow
                // gets cleaned up before the session ends.
                EVisitWebViewActivity.super.logout();
            }
        });
    }
}
