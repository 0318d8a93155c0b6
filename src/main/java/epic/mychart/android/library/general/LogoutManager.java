package epic.mychart.android.library.general;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;

import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.api.classes.WPAPIAuthentication;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Handles the logout steps up to ending the session. Launches a LogoutActivity unless the logout
 * listener uses a custom UI, and finishes the logout locally if it does not complete within the
 * timeout.
 */
public class LogoutManager {
    private boolean showLogoutNotice = false;
    private boolean keepSessionAlive = false;
    private String redirectUrl = null;
    private boolean showLoginScreen = false;
    private Context context;
    private IWPOnLogoutListener wpLogoutListener;
    private SamlSessionManager.ISamlLogoutListener samlLogoutListener;
    private WebSessionManager.IWebSessionEventListener webSessionListener;
    private Handler handler;
    /**
     * Ten seconds after the flow starts, logout finishes locally whether or not the server steps
     * are complete.
     */
    private long timeoutMillis = 10000;
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Time out. Proceed with logout.
            logoutLocally();
        }
    };
    private boolean logoutInProgress = false;

    /**
     * Starts off the logout process. If there is a listener that shouldUseCustomUI(), the logout
     * proceeds immediately. Otherwise, a logout screen is launched and logout proceeds after that
     * screen is presented.
     *
     * @param context           The context.
     * @param showLogoutNotice  Whether or not to show a logout notice.
     * @param keepSessionAlive  Whether or not to keep the server session alive.
     * @param redirectUrl       The URL to redirect the user to after logout.
     * @param showLoginScreen   Whether or not to show the login screen after logout.
     */
    public void startLogout(final Context context, final boolean showLogoutNotice,
                            final boolean keepSessionAlive, final String redirectUrl,
                            final boolean showLoginScreen) {
        this.context = context;
        this.showLogoutNotice = showLogoutNotice;
        this.keepSessionAlive = keepSessionAlive;
        this.redirectUrl = redirectUrl;
        this.showLoginScreen = showLoginScreen;

        wpLogoutListener = WPAPIAuthentication.getOnLogoutListener();

        if (wpLogoutListener != null && wpLogoutListener.shouldUseCustomUI()) {
            // The cast requires the context to be an Activity when a custom-UI listener is set.
            wpLogoutListener.onLogoutStarted((Activity) context);
            startLogoutFlow();
        } else {
            Intent intent = LogoutActivity.createLaunchIntent(context);
            context.startActivity(intent);
            IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.general.LOGOUT_ACTIVITY_LAUNCHED");
            // The flow starts only once LogoutActivity broadcasts that it launched. The receiver
            // unregisters itself after the first broadcast, so the flow starts at most once per
            // startLogout.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = "";
                    if (intent.getAction() == null) {
                        action = "";
                    } else {
                        action = intent.getAction();
                    }
                    switch (action) {
                        case "epic.mychart.android.library.general.LOGOUT_ACTIVITY_LAUNCHED":
                            startLogoutFlow();
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                            break;
                    }
                }
            }, filter);
        }
    }

    // Cancels the logout timer.
    private void cancelTimeout() {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private SamlSessionManager.ISamlLogoutListener getSamlLogoutListener() {
        if (samlLogoutListener == null) {
            samlLogoutListener = new SamlSessionManager.ISamlLogoutListener() {
                @Override
                public void onComplete() {
                    if (logoutInProgress) {
                        // If the timeout already logged out locally, a late SAML completion must
                        // not finish the logout a second time.
                        return; //Avoids issue with logging out twice if saml times out and logs out locally
                    }
                    finishLogout(false);
                }
            };
        }
        return samlLogoutListener;
    }

    private WebSessionManager.IWebSessionEventListener getWebSessionListener() {
        if (webSessionListener == null) {
            webSessionListener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onComplete(boolean isComplete) {
                    performLogoutSequence();
                }
            };
        }
        return webSessionListener;
    }

    // Sends the intent to close the LogoutActivity, ends the session unless redirecting, and cancels the timer.
    private void finishLogout(boolean redirecting) {
        // Dereferences the context before the null check below, so the context must already be set
        // by startLogout.
        Resources res = context.getResources();
        LocaleUtil.resetResourcesLocale(res);
        LocaleUtil.resetContextLocale(context);
        SessionUtil.setLogoutInProgress(false);
        if (wpLogoutListener != null && wpLogoutListener.shouldUseCustomUI()) {
            wpLogoutListener.canDismissUI();
        } else if (context != null) {
            Intent finishIntent = LogoutActivity.createFinishIntent(redirecting);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
        }
        if (!redirecting) {
            // When redirecting, the session is left open here and ends later via completeLogout.
            SessionUtil.endSession(context, showLogoutNotice, keepSessionAlive, redirectUrl, showLoginScreen);
        }
        // Cancelling the timer here stops timeoutRunnable from firing logoutLocally after a normal
        // finish.
        cancelTimeout();
    }

    // Finishes the logout locally when the logout process times out.
    private void logoutLocally() {
        // Setting this first makes any later performLogoutSequence or SAML callback a no-op.
        logoutInProgress = true;
        SessionUtil.resetLogoutState(context);
        finishLogout(false);
    }

    // Starts the timeout and refreshes the web session if needed before calling performLogoutSequence.
    private void startLogoutFlow() {
        if (SessionStore.getUser() == null) {
            // With no user there is nothing to log out of, so finish now and skip the timer.
            finishLogout(false);
            return;
        }

        // A Handler with no Looper argument binds to the calling thread's looper, so this must run
        // on a thread that has one.
        handler = new Handler();
        handler.postDelayed(timeoutRunnable, timeoutMillis);

        if (WebSessionManager.isUserLoggedIn()) {
            WebSessionManager.refreshCurrentSession(context);
            WebSessionManager.awaitSessionIdle(getWebSessionListener());
        } else {
            performLogoutSequence();
        }
    }

    // What logout calls into after the session refresh.
    private void performLogoutSequence() {
        if (logoutInProgress || SessionStore.getUser() == null) {
            return;
        }
        boolean isSamlUser = SessionStore.isLoggedInWithSaml();
        String externalLogoutUrl = SamlSessionManager.getExternalLogoutUrl();
        boolean externalLogoutExists = !StringUtils.isBlank(externalLogoutUrl);
        // The external URL is read and then cleared, so it is used for only one logout.
        SamlSessionManager.clearExternalLogoutUrl();
        if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT) && SessionStore.getUser().isRestricted()) {
            SessionUtil.clearSessionCookies();
        }
        if (externalLogoutExists) {
            SessionUtil.setRedirectingToLogout(true);
            finishLogout(true);
            // finishLogout runs before the browser opens, so LogoutActivity is closed with the
            // redirecting flag set.
            WebUtil.openInBrowser((Activity) context, externalLogoutUrl);
        } else if (isSamlUser && SamlSessionManager.hasSessionToClear()) {
            // finishLogout is skipped here because the SAML listener calls it when the SAML logout
            // completes.
            SamlSessionManager.logoutOfSamlSession(context, getSamlLogoutListener(), true); //This calls finishLogout
        } else {
            finishLogout(false);
        }

        // This runs on every path that passes the early return, including the SAML path before its
        // callback arrives.
        SessionUtil.resetLogoutState(context);
    }

    /**
     * Ends the session after the LogoutActivity ends itself.
     */
    public void completeLogout() {
        SessionUtil.endSession(context, showLogoutNotice, keepSessionAlive, redirectUrl, showLoginScreen);
    }
}
