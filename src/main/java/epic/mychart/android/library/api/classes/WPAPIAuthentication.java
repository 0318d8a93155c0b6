package epic.mychart.android.library.api.classes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.api.enums.WPAPILoginResult;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLoginListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A class containing APIs for removing the authenticated user and checking the result of the
 * authentication process.
 */
@SuppressWarnings("JavadocReference")
public final class WPAPIAuthentication {
    /**
     * A request code for continuing login.
     */
    public static int WP_RESULT_CONTINUE_LOGIN = 10000;

    /**
     * Only one logout listener is held at a time. Setting a new one replaces the old, and the
     * remove method clears it to null.
     */
    private static IWPOnLogoutListener logoutListener;

    private WPAPIAuthentication() {}

    /**
     * Returns the {@link WPAPILoginResult} from an activity result Intent returned to the
     *  {@link LoginActivity}.
     * @param intent The {@link Activity#onActivityResult(int, int, Intent)} Intent.
     * @return The {@link WPAPILoginResult} from the activity result Intent
     *  returned to the {@link LoginActivity}.
     */
    public static WPAPILoginResult getLoginResult(@NonNull Intent intent){
        return WPAPILoginResult.getLoginResult(AuthenticationService.getLoginResultFromIntent(intent));
    }

    /**
     * Returns the on logout listener associated with the authenticated session.
     * @return The on logout listener associated with the authenticated session.
     */
    public static IWPOnLogoutListener getOnLogoutListener(){
        return logoutListener;
    }

    /**
     * Returns the saved username for secondary login, or an empty string if neither passcode
     * nor biometric login is enabled.
     * @param context The application context.
     * @return The saved username for secondary login, or an empty string if neither passcode
     * nor biometric login is enabled.
     */
    @NonNull
    public static String getUsernameForSecondaryLogin(@NonNull Context context) {
        WebServer server = WebServer.getBrandedWebServer(context);
        // The saved username is looked up by the branded server's org id. If neither passcode nor
        // biometric login is available, the empty string is returned without reading it.
        return isPasscodeEnabled(context) || isBiometricEnabled(context)
                ? DeviceUtil2.getSavedUsername(server.getOrgId())
                : "";
    }

    /**
     * Returns whether biometric login is enabled on this device. If this
     * returns true, the user can optionally be presented with the ability to
     * log in using biometrics.
     * @param context The application context.
     * @return Whether biometric login is enabled on this device.
     */
    public static boolean isBiometricEnabled(@NonNull Context context){
        return DeviceSettingsHelper.isBiometricLoginAvailable(context, WebServer.getBrandedWebServer(context));
    }

    /**
     * Returns whether passcode login is enabled on this device. If this
     * returns true, the user can optionally be presented with the ability to
     * log in using a passcode.
     * @param context The application context.
     * @return Whether passcode login is enabled on this device.
     */
    public static boolean isPasscodeEnabled(@NonNull Context context){
        return DeviceSettingsHelper.canUseSavedCredentials(WebServer.getBrandedWebServer(context));
    }

    /**
     * Returns whether or not logout for SAML authentication is completed or not.
     * @return True if the SAML logout is complete.
     */
    public static boolean isSAMLLogoutComplete() {
        return SessionUtil.isSamlLogoutComplete();
    }

    /**
     * Authenticates the provided username and password with a login attempt.
     *
     * @param listener The listener for the login attempt.
     * @param username The username to login with.
     * @param password The password for the username to login with.
     * @param requestCode A request code to use.
     * @return The {@link AsyncTask} that authenticates the login.
     */
    public static AsyncTask login(@NonNull IWPOnLoginListener listener, @NonNull String username,
                           @NonNull String password, int requestCode) {
        // The same AuthenticationService.login is used here and for token login. The boolean is
        // true for a password login and false for a token login.
        return AuthenticationService.login(listener, username, password, true, requestCode);
    }

    /**
     * Requests biometric authentication using an authenticated user.
     * @param listener The listener for the biometric login attempt.
     * @param requestCode A request code to use.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void loginWithBiometric(@NonNull IWPOnLoginListener listener, int requestCode){
        AuthenticationService.biometricLogin(listener, requestCode);
    }

    /**
     * Authenticates the login with the locally stored authorization.
     * @param passcode The passcode to authenticate with
     * @param listener The listener for the passcode authentication attempt.
     * @param requestCode A request code to use.
     */
    public static AsyncTask loginWithPasscode(@NonNull IWPOnLoginListener listener, @NonNull String passcode, int requestCode) {
        return AuthenticationService.passcodeLogin(listener, passcode, requestCode);
    }

    /**
     * Authenticates the provided credentials with a login attempt.
     * @param listener The listener for the token login attempt.
     * @param username The username to login with.
     * @param token The token for the username to login with.
     * @param requestCode A request code to use.
     */
    public static AsyncTask loginWithToken(@NonNull IWPOnLoginListener listener, @NonNull String username,
                           @NonNull String token, int requestCode){
        return AuthenticationService.login(listener, username, token, false, requestCode);
    }

    /**
     * Logs the current user out of the application.
     * @param activityForNextLogin An activity to use for the logout.
     */
    public static void logout(@NonNull Activity activityForNextLogin){
        // Both flags are passed as false here. Their meaning is defined in SessionUtil.logout.
        SessionUtil.logout(activityForNextLogin, false, false);
    }

    /**
     * Returns an intent that can be used to launch the login interface for this app.
     * @param context A context object to use.
     * @return An intent that can be used to launch the login interface for this app.
     */
    public static Intent makeLoginIntent(Context context){
        IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // A registered authentication component provides the login activity. LoginActivity is used
        // only when no component is registered.
        if(api != null){
            return new Intent(context, api.getClassForLogin());
        }
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Sets the on logout listener.
     * @param listener A listener to be called on logout.
     */
    public static void setOnLogoutListener(@NonNull IWPOnLogoutListener listener){
        logoutListener = listener;
    }

    /**
     * Removes the on logout listener. By default, no listener is set.
     */
    public static void removeOnLogoutListener() {
        logoutListener = null;
    }

}
