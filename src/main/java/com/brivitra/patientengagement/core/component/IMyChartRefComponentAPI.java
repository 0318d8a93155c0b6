package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Authentication and login services: intents, login views, saved users, secondary login and locale
 * helpers.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /**
     * Gets an Intent that will initiate the portal authentication component
     * @param patientContextToLoad A PatientContext that contains the username, and application ID with which to log in a user.
     * @param callingContext The Context which we will startActivityForResult() from
     * @param offset An optional string that contains URL form variables
     * @param componentToRestore The component that should be restored after it is logged in
     * @param createNewAccount Set to true if logging in should create a new account, or false if it should just log in to an existing account
     * @return The Intent that will start the Authentication workflow
     */
    Intent createWebLoginIntent(PatientContext patientContextToLoad, Context callingContext, String offset, String componentToRestore, boolean createNewAccount);

    /**
     * Gets an Intent that will initiate the portal authentication component
     *
     * @param callingContext The calling Context
     * @param deepLink IDeepLink representation of the component and bundle you want to navigate to post authentication.
     * @return The Intent that will start the Authentication workflow;
     */
    Intent createDeepLinkIntent(Context callingContext, IDeepLink deepLink);

    /**
     * Gets an Intent that will initiate the Sign Up workflow
     * @param patientContext A PatientContext
     * @param callingContext The Context which we will startActivityForResult() from
     * @param zipCode Optional zip code
     * @param firstName Optional first name
     * @param lastName Optional last name
     * @param dob Optional date of birth
     * @return The Intent that will start the Sign Up workflow
     */
    Intent createSignUpIntent(PatientContext patientContext, Context callingContext, String zipCode, String firstName, String lastName, String dob);

    /**
     * Gets an Intent that will initiate account linking
     * @param patientContext A PatientContext with patient data
     * @param callingContext The Context from which we will startActivityForResult()
     * @param searchableAccountInformation The searchable account information
     * @return The Intent that will start the account linking workflow
     */
    Intent createAccountLinkIntent(PatientContext patientContext, Context callingContext, String searchableAccountInformation);

    /**
     * Checks to see if any of the Secure Login mechanisms are available for use.
     * @return Whether any secondary login mechanism is available for use
     */
    boolean isSecureLoginAvailable();

    /**
     * Reports whether a passcode has been set, one of the secondary login mechanisms.
     */
    boolean isPasscodeSet();

    /**
     * Gets the system's current locale.
     * @return the current locale of the device
     */
    Locale getSystemLocale();
    /**
     * Gets the app's current locale.
     * @return the current locale of the app
     */
    Locale getCurrentLocale();

    /**
     * Gets the IPETheme instance specific to Authentication component
     * @return The Authentication component's {@link IPETheme} implementation instance
     */
    IPETheme getPETheme();

    /**
     * Saves the user's login preference
     * @param username the user name
     * @param password the password to save
     */
    void saveLoginPreference(String username, String password);

    /**
     * Records which organization deployment subsequent logins apply to.
     */
    void setSelectedOrganization(String orgDeploymentId);

    /**
     * Returns a provisioned LoginView for the caller to inflate
     * @param callingContext The Context from which we will startActivity to the Login Workflow
     * @return provisioned LoginView to be inflated into the calling Activity
     */
    View createLoginView(Context callingContext, String loginButtonText, String signupUrl, String topImageTitle, String topImagePaneBackgroundColor, String linkUrl, boolean showSignUp, boolean showForgotUsername, boolean showForgotPassword, boolean showTopImage, String linkText, boolean showFooter, String footerText, String footerImageTitle);

    /**
     * Gets the login URL
     */
    String getLoginUrl(boolean loginSCAT);

    /**
     * Begins Silent Login process
     * @param username The username to log in with
     * @param hashedPassword The encrypted password of the patient context that should be logged in
     * @return AsyncTask loginTask
     */
    AsyncTask startSilentLogin(String username, String hashedPassword);

    /**
     * Gets a List containing usernames of users who have logged in to this device.
     * @return A list of usernames
     */
    List<String> getSavedUsernames();

    /**
     * Gets the keys of the applications whose menu items and configuration this app supports.
     * @return A list of application keys
     */
    List<String> getApplicationKeys();

    void showSecondaryLoginSetup(Context context);

    /**
     * Returns whether Sign Up is enabled / available.
     * @return Whether Sign Up is enabled / available to the end user
     */
    boolean isSignUpEnabled();

    /**
     * Opens the Authentication component.
     */
    void launchSignIn(Context callingActivity);

    /**
     * Returns the phonebook entries already held in memory. fetchPhonebookEntries loads them from
     * the web service.
     */
    List<IAuthenticationComponentAPI.IPhonebookEntry> getPhonebookEntries();

    /**
     * Loads phonebook entries asynchronously and delivers them to listener.
     */
    void fetchPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener);

    /**
     * Returns the Activity from which logins will originate
     */
    Class<? extends Activity> getLoginActivityClass();

    /**
     * Formats the username string.
     * @param username The username to format.
     * @param externalId Optionally the external identifier of the user. Can be null.
     */
    String formatUsername(String username, Boolean externalId);

    /**
     * Builds the login label text. This takes a primitive boolean, while formatUsername takes a
     * Boolean that may be null.
     */
    String formatLoginLabel(String username, boolean externalId);

    /**
     * Set the user for remember tracking
     * @param username The username to set as remembered
     * @param rememberMe Set to true if this user should be set as the remembered user
     */
    void setRememberedUser(String username, boolean rememberMe);

    /**
     * Gets the welcome text to display on the login page
     * @param context the calling Context
     * @return A String containing text to display in welcome message on the login page
     */
    String getWelcomeText(Context context);

    /**
     * Gets the text to display for the login message on the login page
     * @param context the calling Context
     * @return A String containing text to display in the login message on the login page
     */
    String getLoginMessage(Context context);


    /**
     * Whether a login has been started but not yet finished.
     */
    boolean hasPendingLogin();

    /**
     * Resets the login state
     */
    void resetLoginState();

    /**
     * Gets an Intent that will open the Login workflow
     * @param callingContext The Context from which we will startActivity to the Login Workflow
     * @return The Intent that will open the Login Workflow
     */
    Intent createLoginIntent(Context callingContext);

    /**
     * Records a login attempt for username. shouldCallIn controls whether the attempt is also
     * reported.
     */
    void recordLoginAttempt(String username, String authToken, boolean shouldCallIn);

    /**
     * Secondary login mechanisms that getAvailableSecondaryLoginMethods can report for a device.
     */
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        TOUCHID,
        FACEID;
    }

    /**
     * Returns the secondary login methods available in the given Context
     */
    List<SecondaryLoginMethod> getAvailableSecondaryLoginMethods(Context context);

    /**
     * Turns secondary login on or off. isSecondaryLoginEnabled reads the setting back.
     */
    void setSecondaryLoginEnabled(boolean enabled);

    /**
     * Needs a Context because the answer may depend on the device's available methods.
     */
    boolean isSecondaryLoginEnabled(Context context);

    /**
     * Shows prominent disclosures for the given permissions
     * @return true if disclosures are shown
     */
    boolean showProminentDisclosures(Context context, String[] permissions, IOnProminentDisclosuresCompleted listener);

    /**
     * Determines if biometrics should be offered on this device
     * @param callingContext the calling Context
     * @return True if biometrics should be offered to this user
     */
    boolean canUseBiometrics(Context callingContext);

    /**
     * Clears the user session
     * @param context The context from which this method is called.
     */
    void clearSession2(Context context);

    /**
     * Clears the user's cached credentials
     */
    void clearCachedCredentials();

    /**
     * Returns the default language tag
     * @return String with default tag
     */
    default String getDefaultLanguageTag() {
        // Default implementation; implementers may override it to return another language tag.
        return "en-US";
    }

    /**
     * Context of the hosting application.
     */
    Context getHostContext();

    /**
     * Whether this is the app's first launch.
     */
    boolean isFirstLaunch();

    /**
     * Whether the sign-up workflow may start for the given organization entry.
     */
    boolean canLaunchSignUpWorkflow(IAuthenticationComponentAPI.IPhonebookEntry entry);

    /**
     * Whether the user must log in before continuing.
     */
    boolean isLoginRequired();

    /**
     * Parses the provided string into a Date object
     * @param value The string to parse a date from
     * @return The Date from the string
     */
    Date parseDate(String value);

    /**
     * Whether login can proceed automatically without user input.
     */
    boolean canAutoLogin();

    /**
     * Prepares the storage used by {@link #storeString} and {@link #getStoredString}.
     */
    void initializeStorage(Context context);

    /**
     * Stores a value under the key; encrypted values are stored encrypted.
     */
    void storeString(String value, String key, boolean encrypted);

    /**
     * Gets the value stored under the key, or null when there is none.
     */
    String getStoredString(String key, boolean encrypted);

    /**
     * Removes the value stored under the key.
     */
    void removeStoredString(String key);

    /**
     * Brings the saved login state of the current organization up to date after its device token
     * was replaced, so a secondary login that used the old token is set up again.
     */
    void refresh(Context context);

    /**
     * Whether the phonebook has organizations to choose from.
     */
    boolean isPhonebookAvailable(Context context);

    /**
     * Whether the pre-login COVID-19 status is turned on for the current organization.
     */
    boolean isPreloginCovidEnabled();

    /**
     * Records that the user was asked to review the app.
     */
    void setAppReviewRequested(boolean requested);

    /**
     * Creates an intent to schedule the procedure a health advisory is for.
     */
    Intent createScheduleAdvisoryIntent(PatientContext patientContext, Context callingContext, String encryptedRfvId, String encryptedTopicId, boolean dontEncryptTopicId);

    /**
     * Creates an intent to show a health advisory, where it can also be marked complete.
     */
    Intent createAdvisoryDetailsIntent(PatientContext patientContext, Context callingContext, String topicId, String status, String detail, String title);

}
