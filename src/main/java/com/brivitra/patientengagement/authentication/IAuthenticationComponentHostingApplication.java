package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;

/**
 * Hosting app must implement this interface to perform app specific functions like Login, Sign Up, Forgot Password etc.
 */
public interface IAuthenticationComponentHostingApplication {

    /**
     * Loads the theme for the given server and reports the result to the listener.
     * @param customServer {@link IAuthenticationComponentAPI.IPhonebookEntry} object for the server
     * @param loadCustomCSS Whether custom css should be loaded for the server
     * @param languageTag The language tag used to pick the localized theme info
     * @param listener Notified when the theme has loaded or failed
     */
    void loadThemeForServer(IAuthenticationComponentAPI.IPhonebookEntry customServer, boolean loadCustomCSS, String languageTag, IThemeListener listener);

    /**
     * Loads the phonebook entries
     * @param context android context
     * @param listener notified with the {@link LoadPhonebookEntriesResponse}
     */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener);

    /**
     * @return true if webSessionTool is on
     */
    boolean isWebSessionToolOn();

    /**
     * Create a device login token for the given username.
     */
    String getDeviceLoginToken(String username);

    /**
     * Retrieve username from a deviceTokenLoginToken
     * @return Username
     */
    String getDeviceTokenLoginUsername(String token);

    /**
     * Attempt a passcode login and return the result code of the login.
     */
    int tryPasscodeLogin(Context context, String passcode, String patientId);

    /**
     * Defines whether or not this hosting application should support Forgot Password workflow for the phonebookEntry provided.
     * Return true if this feature should be displayed on the login screen for the specified phonebook entry.
     *
     * Note: If this is true, then the hosting application should also implement {@link #launchForgotPasswordWorkflow}
     * to define what should occur when this option is selected.
     *
     */
    boolean canLaunchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    /**
     * Defines the Forgot Password workflow.
     * This method is only called if {@link #canLaunchForgotPasswordWorkflow} has returned true.
     */
    void launchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    /**
     * Defines whether or not this hosting application should support Sign Up workflow for the phonebookEntry provided.
     * Return true if this feature should be displayed on the login screen for the specified phonebook entry.
     *
     * Note: If this is true, then the hosting application should also implement {@link #launchSignUpWorkflow}
     * to define what should occur when this option is selected.
     *
     */
    boolean canLaunchSignUpWorkflow(IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    /**
     * Defines the Sign Up workflow.
     * This method is only called if {@link #canLaunchSignUpWorkflow} has returned true.
     */
    void launchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    /**
     * Hosting Application should return the intent for the identity provider selection
     * page
     * @param context Context
     * @param showAllOrgsOnStart -  Identity Provider Selection Activity intent param
     * @return Intent used to launch the org selection page
     */
    Intent getOrgSelectionIntent(Context context, boolean showAllOrgsOnStart);

    /**
     * Return true to keep the organization selection page from being shown on this device.
     */
    boolean shouldHideOrgSelection(Context context);

    /**
     * Defines the scheme portion of the branding launch URI.
     */
    public String getBrandingLaunchScheme(Context context);

    /**
     * Called to perform asynchronous tasks upon login completion.
     */
    void performAsyncLoginTasks(Context context);

    /**
     * Called when the login has completed.
     */
    void onLoginCompleted(Context context);

    /**
     * Lifecycle method called when the user successfully logs in.
     */
    void onInitialLoginCompleted(Context context, AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry loginRequestPhonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType loginRequestAuthType);

    /**
     * Hosting Application should return the intent for the EULA Activity
     */
    Intent getEULAIntent(Context context);

    /**
     * Whether or not the eula has been accepted
     */
    boolean isEULAAccepted(Context context);

    /**
     * Returns the intent shown when the password has expired.
     */
    Intent getPasswordChangeExpireActivity(Context context);

    /**
     * @return {@link Intent} for the terms and conditions page
     */
    Intent getTermsAndConditionsActivity(Context context);

    /**
     * Defines whether or not this hosting application should support Reset Password workflow for the phonebookEntry provided.
     * Return true if this feature should be displayed on the login screen for the specified phonebook entry.
     *
     * Note: If this is true, then the hosting application should also implement {@link #launchResetPasswordWorkflow}
     * to define what should occur when this option is selected.
     *
     */
    boolean canLaunchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    /**
     * Defines the Reset Password workflow.
     * This method is only called if {@link #canLaunchResetPasswordWorkflow} has returned true.
     */
    void launchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    /**
     * Defines whether or not this hosting application should support Forgot Username workflow for the phonebookEntry provided.
     * Return true if this feature should be displayed on the login screen for the specified phonebook entry.
     *
     * Note: If this is true, then the hosting application should also implement {@link #launchForgotUsernameWorkflow}
     * to define what should occur when this option is selected.
     *
     */
    boolean canLaunchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    /**
     * Defines the Forgot Username workflow.
     * This method is only called if {@link #canLaunchForgotUsernameWorkflow} has returned true.
     */
    void launchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    /**
     * Get the single custom server entry defined for the application.
     * <p/>
     * Return null if no custom server entry is defined.
     *
     * @param context -
     */
    IAuthenticationComponentAPI.IPhonebookEntry getCustomServerPhonebookEntry(Context context);

    /**
     * Method called after patients are loaded
     * @param patientAccessList List<{@link PatientAccess}>
     */
    void onPatientsLoaded(List<PatientAccess> patientAccessList);

    /**
     * Called when the Max Biometric Attempts threshold was reached
     * @param context
     * @param userOrgIdOrEmpty The User Org identifier or Empty
     */
    void onMaxAttemptsReachedForBiometrics(Context context, String userOrgIdOrEmpty);

    /**
     * This receives the result of loadThemeForServer. Exactly one of the two callbacks is expected
     * for each request.
     */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);

        /**
         * Callers may treat a failure as a no-op and keep their current theme.
         */
        void onThemeFailed();
    }

    /**
     * Get the current IAuthenticationComponentHostingApplication from the registered MyChartRef component API
     *
     * @return The Current IAuthenticationComponentHostingApplication or null if the current hosting app does not implement this interface
     */
    static IAuthenticationComponentHostingApplication getInstance() {
        // The hosting application is found through the registered MyChartRef API, which must also
        // implement this interface. Callers must handle a null result when it does not.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI instanceof IAuthenticationComponentHostingApplication) {
            return (IAuthenticationComponentHostingApplication) myChartRefComponentAPI;
        }
        return null;
    }
}
