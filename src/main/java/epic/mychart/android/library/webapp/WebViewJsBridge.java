package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.brivitra.patientengagement.core.utilities.GooglePayUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.DeviceUtil;

@SuppressWarnings("unused")
public class WebViewJsBridge {
    /**
     * Must be an Activity; checkDigitalWalletSupport, closeWindow and setOrientation cast it to
     * one.
     */
    private final Context context;
    private IGooglePayListener googlePayListener;
    private TitleListener titleListener;
    private ElementListener elementListener = null;
    private UriListener uriListener = null;
    private boolean downloadEnabled = false;

    /**
     * Bridge between the WebView running JavaScript and native code.
     * Pass the calling Activity as context.
     * @param context calling Activity
     */
    public WebViewJsBridge(Context context) {
        this.context = context;
    }

    /**
     * Sets a callback for the title text.
     * The native Android WebView does not provide a programmatic way to set a
     * title within the WebView, so use this to pass it to the Activity.
     * @param titleListener callback that will be used when calling setMoWebViewTitle()
     */
    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * Sets if downloading is enabled.
     *
     * @param downloadEnabled Whether downloads are enabled.
     */
    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
    }

    /**
     * Sets the ElementListener.
     *
     * @param e The ElementListener.
     */
    public void setElementListener(ElementListener e) {
        elementListener = e;
    }

    /**
     * Checks if the device supports GooglePay.
     */
    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        GooglePayUtil.checkGooglePayReady((Activity) context, googlePayListener);
    }

    /**
     * Closes the WebView and returns user to previous Activity.
     */
    @JavascriptInterface
    public void closeWindow() {
        closeWindow(null);
    }

    /**
     * Closes the WebView and returns user to previous Activity.
     * @param message message to show when calling closeWindow()
     */
    @JavascriptInterface
    public void closeWindow(String message) {
        if (!StringUtils.isBlank(message)) {
            // A null or blank message closes the window without a toast; the no-argument
            // closeWindow goes through this path.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        ((Activity) context).finish();
    }

    /**
     * Sets the notification for when checking if Google Pay capabilities
     *
     * @param gp The GooglePay listener.
     */
    public void setGooglePayListener(IGooglePayListener gp) {
        googlePayListener = gp;
    }

    /**
     * Sets a listener to receive a URI.
     *
     * @param uriListener The listener.
     */
    public void setUriListener(UriListener uriListener) {
        this.uriListener = uriListener;
    }

    /**
     * looks for element and notfies listener on results.
     * @param findResult is either true or false
     */
    @JavascriptInterface
    public void findElement(String findResult) {
        // Only the exact strings "false", "0", "null" and "" count as not found; anything else,
        // such as "False", counts as found. A null argument throws here.
        if (findResult.equals("false") || findResult.equals("0") || findResult.equals("null") || findResult.equals("")) {
            // Without a listener the result is dropped.
            if (elementListener != null) {
                elementListener.onElementNotFound();
            }
        }
        else {
            if (elementListener != null) {
                elementListener.onElementFound();
            }
        }
    }


    /**
     * Gets the URI path that is sent to this JavaScriptInterface from the server, then will call {@link UriListener#onUriReceived(String)}
     * @param uri the received URI path
     */
    @JavascriptInterface
    public void getUriPath(String uri) {
        // A null or blank URI goes to onEmptyUri, and only non-blank text reaches onUriReceived.
        if (StringUtils.isBlank(uri)) {
            if (uriListener != null) {
                uriListener.onEmptyUri();
            }
        } else {
            if (uriListener != null)
                uriListener.onUriReceived(uri);
        }
    }

    /**
     * Sets the WebView title text.
     * This works in combination with TitleListener to change the title in the calling Activity
     * @param title text that will be the title's WebView
     */
    @JavascriptInterface
    public void setMoWebViewTitle(String title) {
        // titleListener must be set before the page calls this; there is no null check here.
        titleListener.onTitleChanged(title);
    }

    /**
     * Sets the orientation of the Activity.
     * @param orientation orientation to request
     */
    @JavascriptInterface
    public void setOrientation(String orientation) {
        // Tablets ignore orientation requests from the page.
        if (DeviceUtil.isTablet(this.context)) return;
        Activity activity = (Activity) this.context;
        switch (orientation) {
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                // Any other value, including an unknown word, returns the activity to the
                // orientation the system chooses.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Let server know if downloading is enabled or not
     * @return status of whether download is enabled or not
     */
    @JavascriptInterface
    public boolean webViewDownloadEnabled(){
        return downloadEnabled;
    }

    /**
     * Resets the timeout as the WebView is active
     */
    @JavascriptInterface
    public void webViewIsActive(){
        // Lets page activity count as user activity for the app idle timer.
        IdleTimeoutManager.resetTimer();
    }

    /**
     * Listens for title text of a WebView for Android to set since Android does not have this on its own
     */
    public interface TitleListener {
        void onTitleChanged(String title);
    }

    /**
     * To receive the URI field string, you must implement this interface.
     */
    public interface UriListener {
        void onEmptyUri();
        void onUriReceived(String uriString);
    }

    /**
     * Listener for when a select element is found in the WebView
     */
    public interface ElementListener {
        void onElementNotFound();
        void onElementFound();
    }
}
