/*
 * Answers the component framework's calls on behalf of the hosting app, turning each interface
 * method into a call on the app's own classes. SessionStore supplies the session and its patients,
 * PreferenceStore and DeviceUtil2 saved settings, passcodes and tokens, and PhonebookCache the
 * organization list, while activity and fragment factories build the screens. The instance keeps
 * three fields: the first system locale it saw, the last silent login task, and the last phonebook
 * list loaded, which getPhonebookEntries falls back on. Pairs of methods share data through
 * preference keys, such as saveLoginPreference with formatUsername and storeString with
 * getStoredString.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.classes.WPAPIInfectionControl;
import epic.mychart.android.library.api.classes.WPAPIPrelogin;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.billing.BillingWebFragmentManager;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.community.OrganizationPickerDialog;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.BrandingConfigurationLoader;
import epic.mychart.android.library.healthsummary.HealthSummaryWebFragmentManager;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.medications.MedicationsFragment;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebSchedulingActivity;

/**
 * The hosting application's component API. A single instance is registered under every key whose
 * interface it implements.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IApplicationComponentAPI, IBillingComponentAPI,
        IMedicationsBridgingComponentAPI, IQuestionnairesBridgingComponentAPI, IAppointmentComponentAPI,
        ITrackMyHealthComponentAPI, ITestResultDetailComponentAPI, IHealthSummaryBridgingComponentAPI,
        INativeMessagesComponentAPI, IH2GOrgPopupComponentAPI, IH2GManageMyAccountComponentAPI,
        IAuthenticationComponentHostingApplication, IWPDeepLinkActionListener {

    /**
     * Failed passcode tries allowed per organization before tryPasscodeLogin removes the stored
     * passcode.
     */
    private static final int MAX_PASSCODE_ATTEMPTS = 5;
    private static final String PREF_FIRST_LAUNCH = "MyChartRef_FirstLaunch";
    private static final String PREF_REMEMBERED_USER = "MyChartRef_RememberedUser";
    /**
     * Keys ending in # are only prefixes; callers append a username or token to form the full key.
     */
    private static final String PREF_LOGIN_PREFERENCE = "MyChartRef_LoginPreference#";
    private static final String PREF_SECONDARY_LOGIN_ENABLED = "MyChartRef_SecondaryLoginEnabled";
    private static final String PREF_APP_REVIEW_REQUESTED = "MyChartRef_AppReviewRequested";
    private static final String PREF_LOGIN_ATTEMPT = "MyChartRef_LoginAttempt#";
    /**
     * Namespace prepended to every key used by storeString, getStoredString and
     * removeStoredString, so caller keys cannot collide with the other preferences here.
     */
    private static final String STORAGE_PREFIX = "MyChartRef_Stored_";
    /**
     * Alias of the Android Keystore entry that encrypts and decrypts stored strings.
     */
    private static final String STORAGE_KEY_ALIAS = "MyChart_StorageKey";

    /**
     * Captured on first use and then kept, so later changes to the default locale are not
     * reflected.
     */
    private Locale mSystemLocale;
    /**
     * Last task from startSilentLogin; hasPendingLogin and resetLoginState read and clear it.
     */
    private AsyncTask mPendingLogin;
    /** The phonebook entries last loaded, for a phonebook (a custom one) that is not kept in the cache. */
    private List<IAuthenticationComponentAPI.IPhonebookEntry> mLoadedPhonebookEntries = new ArrayList<>();

    /**
     * Makes the patient with the given account ID the current patient.
     *
     * @return false when no patient of the session has that account ID
     */
    public static boolean selectAccountById(Context context, String accountId) {
        // A null id would never match, so it returns false before the loop.
        if (accountId == null) {
            return false;
        }
        // Linear scan over the session's patients; the first index whose account id matches wins.
        for (int i = 0; i < SessionStore.getPatientAccessCount(); i++) {
            if (accountId.equals(SessionStore.getPatientAccountId(i))) {
                // Only writes the index when it differs; an already-current patient still returns
                // true.
                if (i != SessionStore.getLocalUserIndex()) {
                    SessionStore.setLocalUserIndex(context, i);
                }
                return true;
            }
        }
        return false;
    }

    private static IAuthenticationComponentAPI getAuthenticationAPI() {
        // Can be null when no Authentication component is registered; getLoginActivityClass
        // handles that case.
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
    }

    private static UserContext createUserContext() {
        // Builds a new user context from the session's current server and user on each call.
        return ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
    }

    private static PatientContext orCurrent(PatientContext patientContext) {
        // A null context means the session's current patient.
        return patientContext != null ? patientContext : SessionStore.getPatientContext();
    }

    private static int patientIndexOf(PatientContext patientContext) {
        // Only the library's own PatientAccess type can be looked up. Any other patient type, a
        // null context or an index below 0 falls back to the local user index.
        if (patientContext != null && patientContext.getPatient() instanceof epic.mychart.android.library.general.PatientAccess) {
            int index = SessionStore.indexOfPatient((epic.mychart.android.library.general.PatientAccess) patientContext.getPatient());
            if (index >= 0) {
                return index;
            }
        }
        return SessionStore.getLocalUserIndex();
    }

    private static String currentOrgId() {
        // Null when no server is selected; DeviceUtil2 then receives a null org id.
        WebServer server = SessionStore.getServer();
        return server != null ? server.getOrgId() : null;
    }

    // region IMyChartRefComponentAPI

    @Override
    public Intent createWebLoginIntent(PatientContext patientContextToLoad, Context callingContext, String offset, String componentToRestore, boolean createNewAccount) {
        // New-account requests go to sign-up; every other request opens the login activity,
        // whichever class getLoginActivityClass reports.
        if (createNewAccount) {
            return WPAPIPrelogin.makeSignUpIntent(callingContext);
        }
        return new Intent(callingContext, getLoginActivityClass());
    }

    @Override
    public Intent createDeepLinkIntent(Context callingContext, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(callingContext, deepLink);
    }

    @Override
    public Intent createSignUpIntent(PatientContext patientContext, Context callingContext, String zipCode, String firstName, String lastName, String dob) {
        return WPAPIPrelogin.makeSignUpIntent(callingContext);
    }

    @Override
    public Intent createAccountLinkIntent(PatientContext patientContext, Context callingContext, String searchableAccountInformation) {
        return WebCommunityManageMyAccountsActivity.createIntent(callingContext);
    }

    @Override
    public boolean isSecureLoginAvailable() {
        // True when the current organization has either a passcode or biometrics turned on.
        String orgId = currentOrgId();
        return DeviceUtil2.isPasscodeEnabled(orgId) || DeviceUtil2.isBiometricEnabled(orgId);
    }

    @Override
    public boolean isPasscodeSet() {
        // A stored passcode of only whitespace counts as unset.
        return !StringUtil.isNullOrWhiteSpace(DeviceUtil2.getStoredPasscode());
    }

    @Override
    public Locale getSystemLocale() {
        if (mSystemLocale == null) {
            mSystemLocale = Locale.getDefault();
        }
        return mSystemLocale;
    }

    @Override
    public Locale getCurrentLocale() {
        return LocaleUtil.getCurrentLocale();
    }

    @Override
    public IPETheme getPETheme() {
        // The session's server doubles as the theme; before a server is set, the default branding
        // theme is used.
        WebServer server = SessionStore.getServer();
        return server != null ? server : DefaultBrandingTheme.getInstance();
    }

    @Override
    public void saveLoginPreference(String username, String password) {
        // The username is trimmed and lowercased in the root locale, so "  User1 " and "user1"
        // share one key. A null username yields the bare prefix.
        String key = PREF_LOGIN_PREFERENCE + (username == null ? "" : username.trim().toLowerCase(Locale.ROOT));
        // A null password deletes the entry instead of storing null.
        if (password == null) {
            PreferenceStore.removeKey(key);
        } else {
            PreferenceStore.putString(key, password);
        }
    }

    @Override
    public void setSelectedOrganization(String orgDeploymentId) {
        // The first cached server with a matching non-null org id is applied. No match, including
        // a null argument, leaves the organization unchanged.
        for (WebServer server : PhonebookCache.getWebServers().getItems()) {
            if (server.getOrgId() != null && server.getOrgId().equals(orgDeploymentId)) {
                MyChartManager.setOrganization(server);
                return;
            }
        }
    }

    @Override
    public View createLoginView(Context callingContext, String loginButtonText, String signupUrl, String topImageTitle, String topImagePaneBackgroundColor, String linkUrl, boolean showSignUp, boolean showForgotUsername, boolean showForgotPassword, boolean showTopImage, String linkText, boolean showFooter, String footerText, String footerImageTitle) {
        // Its only caller, the To Do change detail, passes a message recipient's values in these places: objectId, name,
        // photoUrl, displayLabel, oocEndDate, canMessage, false, hasPhotoOnBlob, isPcpFlag, pcpType, isSchedulable,
        // roleLabel, specialtyLabel; it gets the recipient's card.
        Provider provider = new Provider(loginButtonText, signupUrl, topImageTitle, null, linkUrl, showSignUp, showForgotUsername,
                showForgotPassword, showTopImage, linkText, false, footerImageTitle, footerText, false);
        // The card is inflated without a parent. The message and schedule actions are hidden, so
        // it only displays the recipient.
        View card = LayoutInflater.from(callingContext).inflate(R.layout.wp_spr_patient_providers_detail_fragment, null);
        ((ProviderImageView) card.findViewById(R.id.wp_fragment_pt_providers_photo)).setProvider(provider, signupUrl);
        ((TextView) card.findViewById(R.id.wp_fragment_pt_providers_title)).setText(signupUrl);
        SessionUtil.setTextIfPresent((TextView) card.findViewById(R.id.wp_fragment_pt_providers_type), footerText);
        SessionUtil.setTextIfPresent((TextView) card.findViewById(R.id.wp_fragment_pt_providers_specialty), footerImageTitle);
        card.findViewById(R.id.wp_fragment_pt_providers_detail_message).setVisibility(View.GONE);
        card.findViewById(R.id.wp_fragment_pt_providers_detail_schedule).setVisibility(View.GONE);
        return card;
    }

    @Override
    public String getLoginUrl(boolean loginSCAT) {
        return WebServer.getLoginUrl(getHostContext());
    }

    @Override
    public AsyncTask startSilentLogin(String username, String hashedPassword) {
        // The reference is kept so hasPendingLogin can report progress and resetLoginState can
        // cancel it.
        mPendingLogin = AuthenticationService.login(null, username, hashedPassword, false, 0);
        return mPendingLogin;
    }

    @Override
    public List<String> getSavedUsernames() {
        // The remembered user comes first, then the secondary-login user if different, so the list
        // holds at most two names. Duplicates are detected by exact, case-sensitive match.
        List<String> usernames = new ArrayList<>();
        String remembered = PreferenceStore.getString(PREF_REMEMBERED_USER, null);
        if (!StringUtil.isNullOrWhiteSpace(remembered)) {
            usernames.add(remembered);
        }
        String secondary = DeviceUtil2.getSecondaryLoginUsername();
        if (!StringUtil.isNullOrWhiteSpace(secondary) && !usernames.contains(secondary)) {
            usernames.add(secondary);
        }
        return usernames;
    }

    @Override
    public List<String> getApplicationKeys() {
        List<String> keys = new ArrayList<>();
        // Yields an empty list, never null, when no application key is configured.
        if (!StringUtil.isNullOrWhiteSpace(MyChartManager.getApplicationKey())) {
            keys.add(MyChartManager.getApplicationKey());
        }
        return keys;
    }

    @Override
    public void showSecondaryLoginSetup(Context context) {
        // Does nothing where passcodes are unsupported or a passcode or biometric login is already
        // on.
        if (!DeviceSettingsHelper.isPasscodeSupported() || isSecureLoginAvailable()) {
            return;
        }
        Intent intent = AccountSettingsActivity.createPasscodeIntent(context);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean isSignUpEnabled() {
        // Without a branded server sign-up is allowed; with one, that server must have a sign-up
        // URL.
        WebServer server = WebServer.getBrandedWebServer(getHostContext());
        return server == null || canLaunchSignUpWorkflow(server);
    }

    @Override
    public void launchSignIn(Context callingActivity) {
        Intent intent = new Intent(callingActivity, getLoginActivityClass());
        if (!(callingActivity instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        callingActivity.startActivity(intent);
    }

    @Override
    public List<IAuthenticationComponentAPI.IPhonebookEntry> getPhonebookEntries() {
        // Copies the cached servers into a list of phonebook entries. When the cache is empty it
        // returns the list last stored by loadPhonebookEntries, which starts out empty.
        List<IAuthenticationComponentAPI.IPhonebookEntry> entries = new ArrayList<IAuthenticationComponentAPI.IPhonebookEntry>(PhonebookCache.getWebServers().getItems());
        return entries.isEmpty() ? mLoadedPhonebookEntries : entries;
    }

    @Override
    public void fetchPhonebookEntries(Context context, final OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener) {
        // Adapts the full load response to the listener type, which only wants the entries.
        loadPhonebookEntries(context, data -> listener.onWebServiceComplete(data.getPhonebookEntries()));
    }

    @Override
    public Class<? extends Activity> getLoginActivityClass() {
        IAuthenticationComponentAPI authenticationAPI = getAuthenticationAPI();
        // Falls back to the library's LoginActivity when no Authentication component is
        // registered.
        return authenticationAPI != null ? authenticationAPI.getClassForLogin() : epic.mychart.android.library.prelogin.LoginActivity.class;
    }

    @Override
    public String formatUsername(String username, Boolean externalId) {
        // A null username gives an empty string, not a preference lookup.
        if (username == null) {
            return "";
        }
        // Normalised the same way as in saveLoginPreference, so it reads the entry that method
        // wrote. With nothing stored, external ids give "" and other names give the normalised
        // username.
        String formatted = username.trim().toLowerCase(Locale.ROOT);
        return PreferenceStore.getString(PREF_LOGIN_PREFERENCE + formatted, Boolean.TRUE.equals(externalId) ? "" : formatted);
    }

    @Override
    public String formatLoginLabel(String username, boolean externalId) {
        // External ids use the configured login id label. Otherwise it reads the value
        // recordLoginAttempt saved under this prefix, which matches only when the argument equals
        // the token used there.
        return externalId ? MyChartManager.getLoginIdLabel() : PreferenceStore.getString(PREF_LOGIN_ATTEMPT + username, "");
    }

    @Override
    public void setRememberedUser(String username, boolean rememberMe) {
        // Turning remember-me off deletes the key, so getSavedUsernames no longer lists that user.
        if (rememberMe) {
            PreferenceStore.putString(PREF_REMEMBERED_USER, username);
        } else {
            PreferenceStore.removeKey(PREF_REMEMBERED_USER);
        }
    }

    @Override
    public String getWelcomeText(Context context) {
        WebServer server = SessionStore.getServer();
        return server != null ? server.getWebsiteName() : MyChartManager.getApplicationName(context);
    }

    @Override
    public String getLoginMessage(Context context) {
        WebServer server = SessionStore.getServer();
        return server != null ? server.getMyChartBrandName() : "";
    }

    @Override
    public boolean hasPendingLogin() {
        // Stays true until the task reaches FINISHED; null means no login was started or the last
        // one was reset.
        return mPendingLogin != null && mPendingLogin.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void resetLoginState() {
        // Cancels with interruption and drops the reference, so hasPendingLogin returns false
        // afterwards.
        if (mPendingLogin != null) {
            mPendingLogin.cancel(true);
            mPendingLogin = null;
        }
    }

    @Override
    public Intent createLoginIntent(Context callingContext) {
        return new Intent(callingContext, epic.mychart.android.library.preferences.PreferencesFragmentActivity.class);
    }

    @Override
    public void recordLoginAttempt(String username, String authToken, boolean shouldCallIn) {
        // The token is the key suffix and the username the stored value.
        PreferenceStore.putString(PREF_LOGIN_ATTEMPT + authToken, username);
    }

    @Override
    public List<SecondaryLoginMethod> getAvailableSecondaryLoginMethods(Context context) {
        List<SecondaryLoginMethod> methods = new ArrayList<>();
        // Passcode is always offered; biometric is added only when the device reports weak
        // biometrics usable.
        methods.add(SecondaryLoginMethod.PASSCODE);
        if (canUseBiometrics(context)) {
            methods.add(SecondaryLoginMethod.BIOMETRIC);
        }
        return methods;
    }

    @Override
    public void setSecondaryLoginEnabled(boolean enabled) {
        PreferenceStore.putBoolean(PREF_SECONDARY_LOGIN_ENABLED, enabled);
    }

    @Override
    public boolean isSecondaryLoginEnabled(Context context) {
        // Defaults to on when the preference was never written, but still needs a passcode or
        // biometric login for the current organization.
        return PreferenceStore.getBooleanOrDefault(PREF_SECONDARY_LOGIN_ENABLED, true) && isSecureLoginAvailable();
    }

    @Override
    public boolean showProminentDisclosures(Context context, String[] permissions, IOnProminentDisclosuresCompleted listener) {
        return false;
    }

    @Override
    public boolean canUseBiometrics(Context callingContext) {
        // Accepts weak-class biometrics; any status other than BIOMETRIC_SUCCESS, such as no
        // hardware or nothing enrolled, gives false.
        return androidx.biometric.BiometricManager.from(callingContext).canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void clearSession2(Context context) {
        clearSession(context);
    }

    @Override
    public void clearCachedCredentials() {
        // Removes the access token stored under the current user's preference key.
        DeviceUtil2.clearAccessToken(PreferenceStore.buildUserKey());
    }

    @Override
    public Context getHostContext() {
        return MyChartManager.applicationContext;
    }

    @Override
    public void refresh(Context context) {
        // Clears the settings kept for the current organization; the org id is null when no server
        // is selected.
        DeviceUtil2.clearOrgSettings(context, currentOrgId());
    }

    @Override
    public boolean isPhonebookAvailable(Context context) {
        // Checks the cache only; entries held by loadPhonebookEntries do not count.
        return !PhonebookCache.getWebServers().getItems().isEmpty();
    }

    @Override
    public boolean isPreloginCovidEnabled() {
        return WPAPIInfectionControl.isPreloginCovidStatusEnabled(getHostContext());
    }

    @Override
    public void setAppReviewRequested(boolean requested) {
        PreferenceStore.putBoolean(PREF_APP_REVIEW_REQUESTED, requested);
    }

    @Override
    public Intent createScheduleAdvisoryIntent(PatientContext patientContext, Context callingContext, String encryptedRfvId, String encryptedTopicId, boolean dontEncryptTopicId) {
        return WebSchedulingActivity.createProcedureIntent(callingContext, encryptedRfvId, encryptedTopicId, dontEncryptTopicId);
    }

    @Override
    public Intent createAdvisoryDetailsIntent(PatientContext patientContext, Context callingContext, String topicId, String status, String detail, String title) {
        return HealthAdvisoryMarkCompleteActivity.buildAvailableIntent(callingContext, title, status, detail, topicId);
    }

    @Override
    public boolean isFirstLaunch() {
        return PreferenceStore.getBooleanOrDefault(PREF_FIRST_LAUNCH, true);
    }

    @Override
    public boolean canLaunchSignUpWorkflow(IAuthenticationComponentAPI.IPhonebookEntry entry) {
        return entry instanceof WebServer && !StringUtil.isNullOrWhiteSpace(((WebServer) entry).getSignupUrl());
    }

    @Override
    public boolean isLoginRequired() {
        return !SessionUtil.isLoggedIn();
    }

    @Override
    public Date parseDate(String value) {
        return DateUtil.parseServerDate(value);
    }

    @Override
    public boolean canAutoLogin() {
        String orgId = currentOrgId();
        return DeviceUtil2.isBiometricLoginEnabled(orgId) && !StringUtil.isNullOrWhiteSpace(DeviceUtil2.getSecondaryLoginToken(orgId));
    }

    @Override
    public void initializeStorage(Context context) {
        // Initializes the preference store once; later calls skip this and only retry key
        // creation.
        if (!PreferenceStore.isInitialized()) {
            PreferenceStore.init(context);
        }
        // A key failure is logged rather than thrown, and getStorageKey creates the key again on
        // demand if it is still missing.
        try {
            KeyStoreHelper.generateKey(STORAGE_KEY_ALIAS, false, context);
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            android.util.Log.e("MyChartRefComponentAPI", "Storage key could not be created", e);
        }
    }

    @Override
    public void storeString(String value, String key, boolean encrypted) {
        // Plain storage is used for unencrypted requests, and also for null values, which cannot
        // be encrypted.
        if (!encrypted || value == null) {
            PreferenceStore.putString(STORAGE_PREFIX + key, value);
            return;
        }
        try {
            // The provider picks a fresh IV on each init, so the IV is stored with the ciphertext.
            // A 5-byte value pads to 16 bytes, and with a 16-byte IV both parts encode to 24
            // characters, giving a 49-character entry.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getStorageKey());
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            PreferenceStore.putString(STORAGE_PREFIX + key, android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP)
                    + ":" + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            // On failure the key is removed, so a later read never returns an older value.
            PreferenceStore.removeKey(STORAGE_PREFIX + key);
        }
    }

    @Override
    public String getStoredString(String key, boolean encrypted) {
        // Encrypted reads of a missing key return null before any decoding.
        String stored = PreferenceStore.getString(STORAGE_PREFIX + key, null);
        if (!encrypted || stored == null) {
            return stored;
        }
        // Base64 output has no colon, so the first colon always divides the IV from the data; a
        // value with no colon cannot be decrypted.
        int separator = stored.indexOf(':');
        if (separator < 0) {
            return null;
        }
        try {
            byte[] iv = android.util.Base64.decode(stored.substring(0, separator), android.util.Base64.NO_WRAP);
            byte[] data = android.util.Base64.decode(stored.substring(separator + 1), android.util.Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getStorageKey(), new javax.crypto.spec.IvParameterSpec(iv));
            return new String(cipher.doFinal(data), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | java.io.IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void removeStoredString(String key) {
        PreferenceStore.removeKey(STORAGE_PREFIX + key);
    }

    private static java.security.Key getStorageKey() throws java.security.GeneralSecurityException, java.io.IOException {
        // The Android Keystore has to be loaded, with a null parameter, before aliases can be
        // queried.
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Recreates the key if it was never made or has been removed. Data encrypted under a lost
        // key then fails to decrypt and reads as null.
        if (!keyStore.containsAlias(STORAGE_KEY_ALIAS)) {
            KeyStoreHelper.generateKey(STORAGE_KEY_ALIAS, false, MyChartManager.applicationContext);
        }
        return keyStore.getKey(STORAGE_KEY_ALIAS, null);
    }

    // endregion

    // region IApplicationComponentAPI

    @Override
    public UserContext getUserContext() {
        return SessionStore.getUserContext();
    }

    @Override
    public PatientContext getPatientContext() {
        return SessionStore.getPatientContext();
    }

    @Override
    public String getAppVersion() {
        return UserAgentProvider.getInstance().getVersion();
    }

    @Override
    public boolean isPinEnabled() {
        return DeviceUtil2.isPasscodeEnabled();
    }

    @Override
    public boolean isTouchIdEnabled() {
        return DeviceUtil2.isBiometricEnabled();
    }

    @Override
    public void openUrl(Context context, String url, boolean inMyChart) {
        if (inMyChart) {
            // Only an exact match between the URL and an entry's org id, for an entry that allows
            // sign-up, goes to the sign-up workflow, with a null theme.
            for (IAuthenticationComponentAPI.IPhonebookEntry entry : getPhonebookEntries()) {
                // The linked accounts card's sign-up hands the organisation's id.
                if (entry.getOrgId() != null && entry.getOrgId().equals(url) && canLaunchSignUpWorkflow(entry)) {
                    launchSignUpWorkflow(context, entry, null);
                    return;
                }
            }
            // Any other in-app URL opens in the custom web view.
            Intent webIntent = epic.mychart.android.library.customactivities.CustomWebViewActivity.createIntent(context, url, null, null, true);
            if (!(context instanceof Activity)) {
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(webIntent);
        } else {
            // The URL leaves the app through a view intent.
            Intent intent = com.brivitra.patientengagement.core.utilities.IntentUtil.createViewIntent(url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public String getUserAgent(Context context) {
        return UserAgentProvider.getInstance().getUserAgent();
    }

    @Override
    public String getInstallationId(Context context) {
        return getDeviceId();
    }

    @Override
    public String getAppId() {
        return MyChartManager.getAppId();
    }

    @Override
    public String getDeviceId() {
        return DeviceUtil2.getDeviceId();
    }

    @Override
    public String getApiBaseUrl() {
        return MyChartManager.getUrlForWebServices();
    }

    @Override
    public boolean isDebugBuild() {
        // Tests the debuggable bit of the host app's flags.
        return (getHostContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public String getEnvironmentName() {
        WebServer server = SessionStore.getServer();
        return server != null ? server.getName() : "";
    }

    @Override
    public void onAppBackground() {
        // onAppBackground, refreshSession and resetState all just restart the idle timer.
        IdleTimeoutManager.resetTimer();
    }

    @Override
    public void refreshSession() {
        IdleTimeoutManager.resetTimer();
    }

    @Override
    public void resetState() {
        IdleTimeoutManager.resetTimer();
    }

    @Override
    public void clearSession(Context context) {
        SessionUtil.logOut(context, false, false);
    }

    @Override
    public void onPersonSelected(Context context, IPEPerson person) {
        // A null person is ignored. An unknown identifier leaves the current patient in place,
        // because selectAccountById then changes nothing.
        if (person != null) {
            selectAccountById(context, person.getIdentifier());
        }
    }

    @Override
    public boolean onDeepLinkInvoked(IWPDeepLink deepLink, Map<String, String> parameters) {
        return false;
    }

    @Override
    public boolean shouldExecuteDeepLink(IWPDeepLink deepLink, IWPPerson person) {
        // Deep links run only when person selection is allowed; the deep link and person are not
        // inspected.
        return isPersonSelectionAllowed();
    }

    @Override
    public boolean isSessionActive() {
        return SessionUtil.isSessionActive();
    }

    @Override
    public boolean isWebSessionEnabled() {
        return SessionStore.isWebAppSupported();
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return false;
    }

    @Override
    public boolean isOfflineModeEnabled() {
        return TestLibraryUtil.isExpired();
    }

    // endregion

    // region IBillingComponentAPI

    private MyChartWebViewFragment createBillingFragment(PatientContext patientContext, String path, List<Parameter> parameters) {
        // A null patient context means the current patient, and the fragment gets a newly built
        // user context. Callers choose the web path, for example billing or billingdetails.
        MyChartWebArgs args = new MyChartWebArgs(createUserContext(), orCurrent(patientContext), path, parameters);
        return MyChartWebViewFragment.newWebInstance(args, new BillingWebFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public MyChartWebViewFragment createBillingWebFragment(Context context) {
        return createBillingFragment(null, "billing", null);
    }

    @Override
    public MyChartWebViewFragment createBillingHistoryFragment(Context context, PatientContext patientContext) {
        return createBillingFragment(patientContext, "billingpayments", null);
    }

    @Override
    public MyChartWebViewFragment createBillingPaymentFragment(Context context, PatientContext patientContext) {
        return createBillingFragment(patientContext, "billingpayments", null);
    }

    @Override
    public MyChartWebViewFragment createBillingOverviewFragment(Context context) {
        return createBillingFragment(null, "billingdetails", null);
    }

    @Override
    public ComponentAccessResult checkBillingAccess(PatientContext patientContext) {
        // Missing patient or organization is reported before the security point is checked, so the
        // check never runs on a null patient.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patientContext.getPatient().hasSecurityPoint("BILLING")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Bundle getBillingBundle(Context context, String titleId, List<Parameter> parameters) {
        // Builds a whole fragment only to return its arguments bundle; the title id serves as the
        // web path.
        return createBillingFragment(null, titleId, parameters).getArguments();
    }

    @Override
    public ComponentAccessResult checkBillingPaymentAccess(PatientContext patientContext) {
        return checkBillingAccess(patientContext);
    }

    @Override
    public Bundle getBillingPaymentBundle(Context context, String titleId, PatientContext patientContext, List<Parameter> parameters) {
        return createBillingFragment(patientContext, titleId, parameters).getArguments();
    }

    @Override
    public ComponentAccessResult checkEstimatesAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patientContext.getPatient().hasSecurityPoint("PATIENTESTIMATES")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public MyChartWebViewFragment getEstimatesFragment(Context context) {
        return createBillingFragment(null, "patientestimates", null);
    }

    // endregion

    // region Bridging component APIs

    @Override
    public Fragment createMedicationsFragment() {
        return MedicationsFragment.newInstance();
    }

    @Override
    public boolean hasMedications() {
        // A null list and an empty list both count as having no medications.
        return SessionStore.getMedicationList() != null && !SessionStore.getMedicationList().isEmpty();
    }

    @Override
    public Intent createQuestionnaireIntent(PatientContext patientContext, Context context, String questionnaireTag, String responseTag, String questionnaireUrl) {
        return PatientAssignedQuestionnaireWebViewActivity.createIntent(context, questionnaireTag, responseTag, questionnaireUrl);
    }

    @Override
    public Intent createAppointmentIntent(PatientContext patientContext, Context context, String appointmentId, String deepLink) {
        return FutureAppointmentFragment.getIntentForCsn(context, appointmentId, true, null, null, null);
    }

    @Override
    public Intent createVisitIntent(PatientContext patientContext, Context context, String appointmentType) {
        return WebSchedulingActivity.createDefaultIntent(context, WebSchedulingActivity.SchedulingLaunchedFrom.UNKNOWN);
    }

    @Override
    public Intent createCheckInIntent(Context context, IAppointmentProvider appProvider) {
        return WebSchedulingActivity.createProviderIntent(context, appProvider);
    }

    @Override
    public Intent createDetailsIntent(PatientContext patientContext, Context context, String appointmentId) {
        return FutureAppointmentFragment.getIntentForCsn(context, appointmentId, true, null, null, null);
    }

    @Override
    public Intent createTrackMyHealthIntent(PatientContext patientContext, Context callingContext) {
        return TrackMyHealthActivity.createIntent(callingContext);
    }

    @Override
    public ComponentAccessResult getTestResultDetailAccess(PatientContext currentPatient, IOrganizationInfo organizationInfo) {
        // Unlike the billing checks, no organization is required here.
        if (currentPatient == null || currentPatient.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!currentPatient.getPatient().hasSecurityPoint("LABS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent createTestResultDetailIntent(PatientContext patientContext, EncounterContext context, Context callingContext, String testResultUrl, String encounterIdentifier, IOrganizationInfo organizationInfo, String testName, String testResultIdId, boolean encounterClosed) {
        // Resolved before branching so every variant opens the matching patient.
        int patientIndex = patientIndexOf(patientContext);
        // An encounter context takes precedence over a result URL, which takes precedence over the
        // plain intent.
        if (context != null) {
            return TestResultDetailActivity.createIntentWithEncounter(callingContext, patientIndex, testResultIdId, context);
        }
        if (!StringUtil.isNullOrWhiteSpace(testResultUrl)) {
            return TestResultDetailActivity.createIntentWithOverride(callingContext, patientIndex, testResultIdId, testResultUrl, false);
        }
        return TestResultDetailActivity.createIntent(callingContext, patientIndex, testResultIdId);
    }

    @Override
    public Fragment createHealthSummaryFragment(Context context) {
        MyChartWebArgs args = new MyChartWebArgs(createUserContext(), SessionStore.getPatientContext(), "healthsummary", null);
        return MyChartWebViewFragment.newWebInstance(args, new HealthSummaryWebFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public Intent createNativeMessagesIntent(PatientContext patientContext, Context callingActivityContext, IMessagingComponentAPI.IMessageProvider provider) {
        // Maps the messaging provider's fields into the library's Provider by position. The
        // booleans and nulls are fixed values for this composer path.
        Provider messageProvider = new Provider(provider.getId(), provider.getName(), provider.getPhotoUrl(), null, null,
                true, true, false, provider.isPcp(), provider.getPcpType(), false, null, null, provider.isIdEncrypted());
        return ComposeActivity.createProviderIntent(callingActivityContext, messageProvider);
    }

    // endregion

    // region Happy Together

    @Override
    public DialogFragment createOrgPopup(List<PEOrganizationInfo> orgs, String selectionText, boolean allowSelection) {
        // Wraps each organization one to one, keeping the input order.
        List<OrganizationInfo> organizations = new ArrayList<>();
        for (PEOrganizationInfo org : orgs) {
            organizations.add(new OrganizationInfo(org));
        }
        return OrganizationPickerDialog.newInstance(organizations, selectionText);
    }

    @Override
    public DialogFragment createOrgSelectionPopup(List<PEOrganizationInfo> orgs, String selectionText) {
        return createOrgPopup(orgs, selectionText, true);
    }

    @Override
    public Intent createUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateContext) {
        return WebCommunityManageMyAccountsActivity.createIntentForFeature(context, updateContext.getValue().getFeatureString());
    }

    @Override
    public void showManageAccount(Context context) {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean isManageAccountEnabled() {
        return SessionStore.hasFeature2018(epic.mychart.android.library.general.AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS);
    }

    @Override
    public void openAccountLink(String redirectPath) {
        Context context = getHostContext();
        // Starts from the application context, so the new-task flag is always added.
        Intent intent = WebCommunityManageMyAccountsActivity.createIntentWithRedirect(context, redirectPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // endregion

    // region IAuthenticationComponentHostingApplication

    @Override
    public void loadThemeForServer(IAuthenticationComponentAPI.IPhonebookEntry customServer, boolean loadCustomCSS, String languageTag, IThemeListener listener) {
        BrandingConfigurationLoader.loadThemeForEntry(customServer, loadCustomCSS, languageTag, listener);
    }

    @Override
    public void loadPhonebookEntries(Context context, final OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener) {
        // Runs the load on the application context rather than the caller's.
        PhonebookCache.loadPhonebook(context.getApplicationContext(), new PhonebookCache.Listener() {
            @Override
            public void onPhonebookLoaded(ItemList<WebServer> webServers, boolean fromCache) {
                // The list is replaced before the listener is called, so getPhonebookEntries
                // already sees it during the callback.
                mLoadedPhonebookEntries = new ArrayList<IAuthenticationComponentAPI.IPhonebookEntry>(webServers.getItems());
                listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(webServers.getItems(), fromCache));
            }

            @Override
            public void onPhonebookLoadFailed(ServiceError serviceError) {
                // Failure reports null entries and fromCache false, and leaves the last good list
                // in place.
                listener.onWebServiceComplete(new LoadPhonebookEntriesResponse(null, false));
            }
        });
    }

    @Override
    public boolean isWebSessionToolOn() {
        // Needs both the custom server switch preference and web app support.
        return PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyCustomServerSwitch) && SessionStore.isWebAppSupported();
    }

    @Override
    public String getDeviceLoginToken(String orgId) {
        return DeviceUtil2.getSecondaryLoginToken(orgId);
    }

    @Override
    public String getDeviceTokenLoginUsername(String orgId) {
        return DeviceUtil2.getSecondaryLoginUsername(orgId);
    }

    @Override
    public int tryPasscodeLogin(Context context, String passcode, String orgId) {
        // A null passcode always counts as a failure. A match resets the counter and returns -1,
        // which tells success apart from any attempts-left count.
        if (passcode != null && StringUtil.matches(passcode, DeviceUtil2.getStoredPasscode(orgId))) {
            DeviceUtil2.setFailedPasscodeAttempts(0, orgId);
            return -1;
        }
        // With 3 failures stored, this try makes 4 and leaves 1. With 4 stored, it makes 5 and
        // leaves 0, so the passcode is removed and the counter reset.
        int failedAttempts = DeviceUtil2.getFailedPasscodeAttempts(orgId) + 1;
        int attemptsLeft = Math.max(0, MAX_PASSCODE_ATTEMPTS - failedAttempts);
        if (attemptsLeft == 0) {
            DeviceUtil2.removePasscode(context, orgId);
            DeviceUtil2.setFailedPasscodeAttempts(0, orgId);
        } else {
            DeviceUtil2.setFailedPasscodeAttempts(failedAttempts, orgId);
        }
        return attemptsLeft;
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        // Only a WebServer with a password recovery URL qualifies; launchForgotPasswordWorkflow
        // casts to WebServer, so callers should check this first.
        return phonebookEntry instanceof WebServer && !StringUtil.isNullOrWhiteSpace(((WebServer) phonebookEntry).getPasswordRecoveryUrl());
    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, (WebServer) phonebookEntry, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery, theme));
    }

    @Override
    public void launchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, (WebServer) phonebookEntry, AccountManagementWebViewActivity.AcctManagementType.SignUp, theme));
    }

    @Override
    public Intent getOrgSelectionIntent(Context context, boolean showAllOrgsOnStart) {
        Intent intent = new Intent(context, PreferredProvidersActivity.class);
        intent.putExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd", showAllOrgsOnStart);
        return intent;
    }

    @Override
    public boolean shouldHideOrgSelection(Context context) {
        // Org selection is hidden for a branded app unless its custom server type is the
        // phonebook.
        return WebServer.getBrandedWebServer(context) != null && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    @Override
    public String getBrandingLaunchScheme(Context context) {
        return context.getString(epic.mychart.android.library.R.string.Branding_Launch_Scheme);
    }

    @Override
    public void performAsyncLoginTasks(Context context) {
        AuthenticationService.fetchBrandingConfiguration(context);
    }

    @Override
    public void onLoginCompleted(Context context) {
        // Clears the first-launch flag, so isFirstLaunch returns false from now on.
        PreferenceStore.putBoolean(PREF_FIRST_LAUNCH, false);
        AuthenticationService.completeLoginSetup(context);
    }

    @Override
    public void onInitialLoginCompleted(Context context, AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry loginRequestPhonebookEntry, IAuthenticationComponentAPI.LoginRequest.AuthType loginRequestAuthType) {
        SessionStore.startSession(context, response, loginRequestPhonebookEntry, loginRequestAuthType);
    }

    @Override
    public Intent getEULAIntent(Context context) {
        return new Intent(context, EulaActivity.class);
    }

    @Override
    public boolean isEULAAccepted(Context context) {
        return EulaActivity.isEulaAccepted(context);
    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    @Override
    public Intent getTermsAndConditionsActivity(Context context) {
        return new Intent(context, TermsConditionsActivity.class);
    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        return canLaunchForgotPasswordWorkflow(context, phonebookEntry);
    }

    @Override
    public void launchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, (WebServer) phonebookEntry, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded, theme));
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        return phonebookEntry instanceof WebServer && !StringUtil.isNullOrWhiteSpace(((WebServer) phonebookEntry).getUsernameRecoveryUrl());
    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, (WebServer) phonebookEntry, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery, theme));
    }

    @Override
    public IAuthenticationComponentAPI.IPhonebookEntry getCustomServerPhonebookEntry(Context context) {
        // Only the web server custom type yields an entry; it is built from the saved custom
        // server URL and the configured labels.
        if (WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return null;
        }
        return WebServer.createCustomServer(context, PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl),
                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
    }

    @Override
    public void onPatientsLoaded(List<PatientAccess> patientAccessList) {
        SessionStore.setPatientAccessList(patientAccessList);
    }

    @Override
    public void onMaxAttemptsReachedForBiometrics(Context context, String userOrgIdOrEmpty) {
        // The org id string may be empty, which the parameter name allows.
        DeviceUtil2.disableBiometricLogin(context, userOrgIdOrEmpty);
    }

    // endregion
}
