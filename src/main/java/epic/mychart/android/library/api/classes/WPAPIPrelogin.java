package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * A class that contains all prelogin related functionality.
 */
public class WPAPIPrelogin {

    /**
     * Produces an Intent that will display the password recovery functionality.
     *
     * @param context The current Context.
     *
     * @return An Intent to display the password recovery screen.
     */
    public static Intent makeRecoverPasswordIntent(Context context) {
        // Each prelogin intent uses the branded server for this context, and passes null as the
        // last argument.
        WebServer server = WebServer.getBrandedWebServer(context);
        return AccountManagementWebViewActivity.createIntent(context,
                server,
                AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery,
                null);
    }

    /**
     * Generates an intent that can be used to launch the Recover Username box.
     *
     * @param context The context from which the Intent should be created.
     *
     * @return An Intent to display the Recover Username box.
     */
    public static Intent makeRecoverUsernameIntent(Context context) {
        WebServer server = WebServer.getBrandedWebServer(context);
        return AccountManagementWebViewActivity.createIntent(context,
                server,
                AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery,
                null);
    }

    /**
     * Generates an intent that can be used to launch the Reset Password Screen on Max Password Attempt Exceeded
     *
     * @param context The context from which the Intent should be created.
     *
     * @return An Intent to display the Reset Password Screen on Max Password Attempt Exceeded
     */
    public static Intent makeResetPasswordOnMaxPasswordAttemptsExceededIntent(Context context) {
        WebServer server = WebServer.getBrandedWebServer(context);
        return AccountManagementWebViewActivity.createIntent(context,
                server,
                AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded,
                null);
    }

    /**
     * Generates an intent that can be used to launch the Sign Up Screen.
     *
     * @param context The context from which the Intent should be created.
     *
     * @return An Intent to display the Sign Up Screen.
     */
    public static Intent makeSignUpIntent(Context context) {
        WebServer server = WebServer.getBrandedWebServer(context);
        return AccountManagementWebViewActivity.createIntent(context,
                server,
                AccountManagementWebViewActivity.AcctManagementType.SignUp,
                null);
    }
}
