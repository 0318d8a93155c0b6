package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.GooglePayUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * This class contains the javascript and interface that directly interacts with the WebView of the MyChartWebViewFragment.
 */
public class MyChartJavascriptInterface {
    private final Activity activity;
    private final WebView webView;
    private final Listener listener;

    /**
     * The Listener interface provides the necessary hooks for the implementing class to handle events from the MyChartJavascriptInterface
     *
     */
    public interface Listener {
        void onCloseRequested();
        void onWebViewTitle(String title);
        void onDisableCloseButton();
        void onReenableCloseButton();
        void onWebViewActive();
    }


    /**
     * Default constructor for MyChartJavascriptInterface.
     * @param activity the Activity that contains the webView
     * @param webView the webView that will be interacted with
     * @param listener the Listener that will receive events that happen on the webView
     */
    public MyChartJavascriptInterface(Activity activity, WebView webView, Listener listener)
    {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Determines if the string is something or is not something. A string of false, 0, "null", or blank will return as false.
     * @param string the string to analyze
     * @return true is the string is something, false if it is not
     */
    private boolean isTruthyString(@Nullable String string) {
        // The WebView passes script results back as JSON text, so a JavaScript false arrives as
        // "false", 0 as "0" and undefined or null as "null". Anything else, such as "1", "3" or
        // "true", counts as true.
        return string != null && !string.equals("false") && !string.equals("0") && !string.equals("null") && !string.equals("");
    }

    /**
     * Enables or disables Google Pay as necessary
     * @param enabled whether Google Pay should be shown or hid
     */
    private void updateDigitalWalletSupport(boolean enabled) {
        if (enabled) {
            enableDigitalWallet();
        } else {
            disableDigitalWallet();
        }
    }

    //region JavascriptInterface
    /*
     * All methods with the JavascriptInterface annotation are exposed to the MyChart web code.
     * Avoid changing the signature of these methods to avoid breaking the exposed interface.
     */

    /**
     * Checks to see whether Google Pay is available and enables or disables Google Pay in the WebView accordingly.
     */
    @SuppressWarnings("unused") //This method is called from inside Javascript.
    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        // This may be invoked on the WebView's JavaScript bridge thread rather than the UI thread.
        // The result only reaches the page through evaluateScript, which posts to the UI thread.
        GooglePayUtil.checkGooglePayReady(activity, this::updateDigitalWalletSupport);
    }

    /**
     * Closes the WebView
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void closeWindow() {
        closeWindow(null);
    }

    /**
     * Closes the WebView and displays a toast based on the provided message
     * @param message the toast display message
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void closeWindow(@Nullable String message) {
        // A blank or null message closes the window with no toast.
        if (!StringUtils.isBlank(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        // The close request always goes to the listener, whether or not a toast was shown.
        listener.onCloseRequested();
    }

    /**
     * Disables the close button in the title bar
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void disableCloseButton() {
       listener.onDisableCloseButton();
    }

    /**
     * Tells the web code that downloads are enabled in the WebView.
     * @return true to enable downloads
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean webViewDownloadEnabled()
    {
        // This always returns true. The page reads the result as a capability flag.
        return true;
    }

    /**
     * Displays a toast with the provided message
     * @param message the toast display message
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void displayToast(String message) {
        if(!StringUtils.isBlank(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables the re-enabling of the close button on the title bar
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void reenableCloseButton() {
        listener.onReenableCloseButton();
    }

    /**
     * Sets the title of the WebView
     * @param title the title to set to
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void setWebViewTitle(String title) {
        listener.onWebViewTitle(title);
    }

    /**
     * Notifies the listener that the WebView is active
     */
    @SuppressWarnings("unused") // This method is called from inside Javascript.
    @JavascriptInterface
    public void webViewIsActive() {
        listener.onWebViewActive();
    }

    //endregion

    //region Javascript Methods

    /**
     * A helper used to construct our evaluation method
     * @param javascript the javascript to execute on the WebView
     * @param receiveValueCallback the callback to exercise when the evaluation is done, or null if no callback is required
     */
    private void evaluateScript(final String javascript, @Nullable final ValueCallback<String> receiveValueCallback) {
        // evaluateJavascript must run on the UI thread, but these helpers can be reached from the
        // bridge thread, so the call is always posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder script = new StringBuilder();
                // The script is wrapped in an immediately invoked function so it can use bare
                // return statements and keep its variables out of the page's global scope. The
                // function's return value becomes the callback result.
                script.append("(function(){");
                script.append(javascript);
                script.append("})();");
                getWebView().evaluateJavascript(script.toString(), receiveValueCallback);
            }
        });
    }

    /**
     * Determines whether the cancel workflow button is visible or not
     * @param callback the callback to receive the result to
     */
    void isCancelWorkflowVisible(@NonNull final ValueCallback<Boolean> callback) {
        // The try/catch returns 0 if jQuery is missing or the selector throws, so the callback
        // still gets a falsy "0" instead of an error.
        evaluateScript(
                "try {"+
                "var n=0;$('.button.cancelworkflow').filter(':visible').each( function() {" +
                "if($(this).css('display')!=='none') {" +
                "n=1;return;}});return n;" +
                "} catch(err) {return 0;}"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if the Continue Later button exists
     * @param callback the callback to receive the result to
     */
    void hasContinueLaterButton(@NonNull final ValueCallback<Boolean> callback) {
        // The script returns the element count, so 0 becomes "0", which isTruthyString treats as
        // false, and any positive count is true.
        evaluateScript("return document.getElementsByClassName('button continuelater').length;"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if the mobile back handler is still used or not
     * @param callback the callback to receive the result to
     */
    @Deprecated
    void hasMobileBackHandler(@NonNull final ValueCallback<Boolean> callback) {
        evaluateScript("if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {" +
                        "return true;}return false;"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if the mobile back handler exists in the integration layer
     * @param callback the callback to receive the result to
     */
    void hasMobileBackIntegration(@NonNull final ValueCallback<Boolean> callback) {
        // Each property is checked in turn so the script returns false, rather than throwing, when
        // any level of the chain is absent.
        evaluateScript("if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileBack) { return true } return false"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if the mobile close handler exists in the integration layer
     * @param callback the callback to receive the result to
     */
    void hasMobileCloseIntegration(@NonNull final ValueCallback<Boolean> callback) {
        evaluateScript("if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileClose) { return true } return false"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if a popup exists
     * @param callback the callback to receive the result to
     */
    void hasPopup(@NonNull final ValueCallback<Boolean> callback) {
        // A count of zero is reported as false, and any number of popups as true.
        evaluateScript("return document.getElementsByClassName('Popup').length;"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Determines if the Previous step button is visible
     * @param callback the callback to receive the result to
     */
    void isPreviousStepVisible(@NonNull final ValueCallback<Boolean> callback) {
        evaluateScript(
                "try {"+
                "var n=0;$('.button.previousstep').filter(':visible').each( function() {" +
                "if($(this).css('display')!=='none') {" +
                "n=1;return;}});return n;" +
                "} catch(err) {return 0;}"
                ,new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        callback.onReceiveValue(isTruthyString(result));
                    }
                });
    }

    /**
     * Dismisses any overlays that might exist on the WebView
     */
    void dismissLightboxOverlays() {
        // Every visible overlay is clicked, not just the first. Errors are swallowed because no
        // callback reads the result.
        evaluateScript("try {$('.lightbox_overlay:visible').each(function(index) {$(this).click();});} catch(err) { return false;}return true;"
                ,null);
    }

    /**
     * Enables the GooglePay digital wallet in the WebView
     */
    void enableDigitalWallet() {
        // This appends an entry rather than replacing one, so repeated checks add further entries
        // to MobileSupportedDigitalWallets. The push only happens when the page has already
        // created that list.
        evaluateScript("try {" +
                "if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}" +
                "} catch(err) { return String(err); }"
                ,null);
    }

    /**
     * A helper method to click the Continue Later button within the WebView
     */
    void clickContinueLater() {
        // Only the first matching element is clicked. If none exists, the index access throws and
        // the catch returns false.
        evaluateScript("try {document.getElementsByClassName('button continuelater')[0].click();} catch(err) {return false;}return true;"
                ,null);
    }

    /**
     * Disables the GooglePay digital wallet in the WebView
     */
    void disableDigitalWallet() {
        evaluateScript("try {" +
                "if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}" +
                "} catch(err) { return String(err); }"
                ,null);
    }

    /**
     * Retrieves the logout link from the WebView
     * @param callback the callback to receive the result to
     */
    void getLogoutLink(@NonNull final ValueCallback<String> callback) {
        // If makeLink is undefined or throws, the script returns an empty string, which the
        // callback receives JSON-encoded.
        evaluateScript("try { return makeLink('Home/Logout'); } catch(err) { return ''; }", callback);
    }

    /**
     * A helper method to press the previous step button within the WebView
     */
    void clickPreviousStep() {
        // Returning false from the each callback stops jQuery's iteration, so at most one visible
        // previous-step button is clicked.
        evaluateScript("try {$('.button.previousstep').filter(':visible').each( function() {" +
                "if($(this).css('display')==='none') {" +
                "return;}$(this).click();return false;});} catch(err) {return false;}return true;"
                ,null);
    }

    /**
     * Triggers the mobile back event in the WebView
     */
    @Deprecated
    void triggerMobileBack() {
        evaluateScript("$afe.jq(window).trigger(\"mobile_back\");", null);
    }

    /**
     * Calls out for mobile back via the integration layer
     */
    void callMobileBack() {
        // Unlike the has... checks, this does not guard the property chain. If onMobileBack is
        // absent, the script throws and nothing reaches Java. Callers are expected to check
        // hasMobileBackIntegration first.
        evaluateScript("window.EpicPx.MobileIntegration.onMobileBack()", null);
    }

    /**
     * Calls out for mobile close via the integration layer
     */
    void callMobileClose() {
        // This has no guard, so callers are expected to check hasMobileCloseIntegration first.
        evaluateScript("window.EpicPx.MobileIntegration.onMobileClose()", null);
    }

    //endregion

    /**
     * A helper method to retrieve the WebView
     * @return the WebView this class manages
     */
    private WebView getWebView() {
        return webView;
    }

    /**
     * Cancels a workflow in the WebView
     */
    void cancelWorkflow() {
        // Only the first element with both classes is clicked. A missing button is caught and
        // returns false.
        evaluateScript("try {document.getElementsByClassName('button cancelworkflow')[0].click();} catch(err) {return false;}return true;"
                ,null);
    }
}
