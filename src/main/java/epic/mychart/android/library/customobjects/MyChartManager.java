/*
 * Central static registry and startup for the library. initialize creates the single instance, and
 * its init registers the component APIs with ComponentAPIProvider, sets the app id, preferences,
 * locale and idle-timeout support, and hooks up local broadcast receivers and activity lifecycle
 * callbacks. The static getters read static fields for the server URLs, organization, app id and
 * login labels, so init or the matching setters must run before those getters return meaningful
 * values. One receiver turns appointment-arrival broadcasts into a check-in activity while a
 * session is active. Another tracks community update statuses, posts a refresh banner and a
 * notification, and re-polls after five seconds while any organization is still updating. Intent
 * builders choose between a deep-link screen, the home page component and MainActivity, and the
 * version helpers compare dotted version strings or a double encoding of the app version.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponent;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.messaging.MessagingComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mydocuments.MyDocumentsComponentAPI;
import com.brivitra.patientengagement.preventivecare.PreventiveCareComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.requests.RequestsComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.upcomingorders.UpcomingOrdersComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.listeners.IWPMonitoredAppointmentArrivalListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.community.CommunityUpdateStatus;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.deeplink.DeepLinkComponentAPI;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.TestLibraryUtil;
import epic.mychart.android.library.utilities.TutorialHost;

import java.util.List;
import java.util.Locale;

/**
 * Subclasses can override the instance hooks getAppointmentArrivalListener,
 * getIdleTimeoutActivityClass and getMainActivityIntent, and an instance that is a
 * WPAPIApplication marks the app as self-submitted.
 */
public class MyChartManager {
    /**
     * Returned by getPrivacyPolicyURL only for the generic app, which is neither self-submitted
     * nor branded and submitted.
     */
    public static final String EPIC_PRIVACY_POLICY_URL = "https://privacy.example/about/privacypolicies#mobile-policy-patient";
    /**
     * setApplicationVariables assigns this id when the package name is exactly
     * "epic.mychart.android", and getAppId returns it regardless of package when
     * TestLibraryUtil.isExpirationSet is true.
     */
    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";

    /**
     * Singleton set once by initialize and returned by getMyChartManager, which throws while it is
     * still null.
     */
    protected static MyChartManager sMyChartManager;

    /**
     * Base server URL. setServerUrl stores null as "" and clears redirectToHomeUrl, so
     * getUrlForWebServices falls back to this value until a redirect is set again.
     */
    private static String serverUrl = "";
    /**
     * Takes precedence over serverUrl in both getUrlForWebServices overloads while it is
     * non-empty, and is reset to "" by each setServerUrl call.
     */
    private static String redirectToHomeUrl = "";
    /**
     * Starts as null and is only written by setOrganization and read by getOrganization.
     */
    private static WebServer organization;
    private static String appId = "";
    /**
     * Cache for getAppVersionAsDouble, where NaN means not yet computed. A version that cannot be
     * parsed leaves it NaN, so it is recomputed on each call.
     */
    private static Double appVersion = Double.NaN;
    /**
     * Uppercased copy of the Branding_MenuApplicationKey string. setApplicationVariables sets it
     * only when that string is not blank; otherwise it stays "".
     */
    private static String applicationKey = "";
    /**
     * Decided in init from whether the manager instance is a WPAPIApplication; drives
     * isSelfSubmittedApp and the branding checks built on it.
     */
    private static boolean selfSubmittedApp = false;
    /**
     * Both login labels stay "" until their setter receives a non-empty value; null or empty input
     * keeps the previous label.
     */
    private static String loginIdLabel = "";
    private static String loginPasswordLabel = "";
    /**
     * Guard on this instance so that a repeated init on the same object does not register the
     * activity lifecycle callbacks twice.
     */
    private boolean activityCallbacksRegistered = false;
    /**
     * In-memory mirror of the custom server switch, starting false. setCustomServerEnabled
     * compares against it so that it persists and broadcasts only on a real change.
     */
    private boolean customServerEnabled;
    /**
     * These preference keys are read from string resources in init and are null until then, so
     * code using them must run after initialization.
     */
    public static String sPrefKeyCustomServerSwitch;
    public static String sPrefKeyCustomServerUrl;
    public static String sPrefKeyPhoneBook;
    public static String sPrefKeyGFitLogs;

    /**
     * Current screenshot permission, applied to each activity in onActivityResumed.
     */
    private boolean screenshotEnabled;
    /**
     * Set after the first onActivityCreated loads the persisted screenshot flag, so later
     * activities reuse the in-memory value instead of reading the preference again.
     */
    private boolean screenshotInitialized;

    /**
     * Locale overrides returned by the Internal getters, where null means no override. Each setter
     * stores the value and then calls LocaleUtil.refreshLocale.
     */
    private Locale languageLocaleOverride;
    private Locale formatterLocaleOverride;

    /**
     * Action the arrival receiver listens for. The receiver is registered with this filter when an
     * activity resumes and removed when it pauses.
     */
    private static final IntentFilter arrivedFilter = new IntentFilter("epic.mychart.android.library.location.ARRIVED");
    /**
     * A single static receiver object for arrival broadcasts, so whichever activity is currently
     * resumed holds the registration.
     */
    private static final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no active session the broadcast is dropped and no check-in activity is started.
            if (!SessionUtil.isSessionActive()) {
                return;
            }
            // Proceeds only when both the action and the "appt" extra are non-empty; the extra
            // holds the appointment as JSON that MonitoredForArrivalAppointment parses.
            if (!StringUtil.isNullOrEmpty(intent.getAction())) {
                String arrivedApptJson = intent.getStringExtra("appt");
                if (!StringUtil.isNullOrEmpty(arrivedApptJson)) {
                    MonitoredForArrivalAppointment updatedAppt = new MonitoredForArrivalAppointment(arrivedApptJson);
                    // The self-arrival mechanism becomes two flags, one for beacon arrival and one
                    // for user-initiated arrival; any other mechanism passes false for both.
                    WPAPIAppointmentSelfArrivalMechanism selfArrivalMechanism = updatedAppt.getSelfArrivalMechanism();
                    Intent checkInIntent = AppointmentLocationManager.buildCheckInIntent(context, updatedAppt.getCsn(), updatedAppt.getDisplayTime(),
                            updatedAppt.getPatient(), selfArrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS,
                            selfArrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED, true, updatedAppt);
                    // buildCheckInIntent may return null, and then nothing is started.
                    if (checkInIntent != null) {
                        context.startActivity(checkInIntent);
                    }
                }
            }
        }
    };

    /**
     * Application context stored by init. Static getters such as getPrivacyPolicyURL,
     * shouldEnableLogoutButton and shouldHideToolBar dereference it, so they need init to have
     * run.
     */
    public static Context applicationContext;

    /**
     * Registered in init for the campaign refresh, community connection and care team widget
     * reload actions.
     */
    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();

    // Broadcast Receivers to handle updating the community
    private final BroadcastReceiver communityUpdatingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The response bundle carries an updating flag and, while the update is running, a
            // serialized CommunityUpdateResponse under a second key.
            Bundle extras  = intent.getBundleExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE");
            boolean isUpdating = extras.getBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS");

            // A false flag means the whole update stopped. Each tracked org is cleared from the
            // updating preferences, and the load state and last update id are reset to -1 with no
            // banner or notification.
            if (!isUpdating) {
                // the update was stopped
                List<String> ids = CommunityUtil.getUpdatingPrefKeys(context);
                for (String id : ids) {
                    CommunityUtil.setUpdatingPref(context, false, id, "");
                }

                CommunityManager.getInstance().setLoadState(context, -1);
                CommunityManager.getInstance().setLastUpdateId("-1");

                return;
            }

            final CommunityUpdateResponse updateResponse = (CommunityUpdateResponse)extras.getSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE");

            // Dispatch info for communitydatarefreshview to display to the user
            String nameSuccess = "", nameFailed = "", nameUpdating = "", focusWpr="", focusIBId="";
            // The counters and names feed the refresh banner. Each name variable ends up holding
            // the last org seen in its state, while the StringBuilders collect the names of all
            // orgs.
            int successNum = 0, failNum = 0, updatingNum = 0;
            StringBuilder statusSuccess = new StringBuilder();
            StringBuilder statusFailed = new StringBuilder();
            boolean notSupported = false;

            // The updating preferences map an org's DxoId to a stored id; the entry of a
            // successful org becomes focusIBId for the system notification.
            SharedPreferences preference = context.getSharedPreferences(CommunityUtil.getUpdatingPrefsName(), Context.MODE_PRIVATE);
            // Snapshot of the orgs tracked as updating before this response is applied, so orgs
            // marked during the loop below are not part of it.
            List<String> updatingIds = CommunityUtil.getUpdatingPrefKeys(context);

            if (updateResponse != null) {
                // if it's not null, then the update has actually been broadcast
                for (CommunityUpdateStatus status : updateResponse.getStatuses()) {
                    // No success nor failure, so it's still updating (success == 0)
                    // Success of 1 means that it was successful
                    // And a success of -1 means it failed
                    if (status.getSuccess() == 1) {
                        // With several successes, focusIBId and focusWpr come from the last
                        // successful status. Each successful org stops being tracked as updating.
                        ++successNum;
                        nameSuccess = status.getOrganizationName();
                        focusIBId = preference.getString(status.getDxoId(), "");
                        focusWpr = status.getFocusWpr();
                        statusSuccess.append(nameSuccess).append(",");
                        CommunityUtil.setUpdatingPref(context, false, status.getDxoId(), "");
                        continue;
                    }

                    if (status.getSuccess() == -1) {
                        ++failNum;
                        nameFailed = status.getOrganizationName();
                        statusFailed.append(nameFailed).append(",");

                        // a failed org that was not being tracked as updating suppresses the notification
                        if (!updatingIds.contains(status.getDxoId())) {
                            // A failed org missing from the snapshot sets notSupported, which
                            // skips both the in-app message and the system notification for the
                            // whole response.
                            notSupported = true;
                        }
                        CommunityUtil.setUpdatingPref(context, false, status.getDxoId(), "");
                        continue;
                    }

                    // An org that is still updating starts being tracked if it was not already, so
                    // the check at the end keeps polling for it.
                    if (status.getSuccess() == 0) {
                        ++updatingNum;
                        nameUpdating = status.getOrganizationName();

                        if (!updatingIds.contains(status.getDxoId())) {
                            CommunityUtil.setUpdatingPref(context, true, status.getDxoId(), "");
                        }
                    }
                }
            }

            // Strips the trailing comma, so "A,B," becomes "A,B"; an empty builder is left
            // unchanged.
            if (statusSuccess.length() > 0) {
                statusSuccess = statusSuccess.deleteCharAt(statusSuccess.length() - 1);
            }
            if (statusFailed.length() > 0) {
                statusFailed = statusFailed.deleteCharAt(statusFailed.length() - 1);
            }

            //Update the communitydatarefreshview with the appropriate views.
            CommunityUtil.sendRefreshBannerBroadcast(context, new CommunityDataSourceRefreshView.CommunityDataRefreshInfo(successNum, nameSuccess, failNum, nameFailed, updatingNum, nameUpdating, CommunityUtil.isWorkflowUpdateEnabled()));

            // A foreground app shows an in-app completion message. Otherwise a system notification
            // is built from the session brand name and the user's nickname, plus the focus values
            // of the last successful org.
            if (!notSupported) {
                if (MyChartManager.isAppInForeground()) {
                    CommunityUtil.showUpdateCompleteNotification(context, statusSuccess.toString(), statusFailed.toString());
                }
                else {
                    // Send a system-level notification.
                    NotificationUtil.sendCommunityUpdateNotification(context,
                            SessionStore.getBrandName(),
                            statusSuccess.toString(),
                            statusFailed.toString(),
                            SessionStore.getUser().getNickname(),
                            focusWpr,
                            focusIBId);
                }
            }

            // Check if other orgs are still updating.
            if (CommunityUtil.getUpdatingPrefKeys(context).size() > 0) {
                // Wait 5 seconds before refreshing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public  void run() {
                        // After the 5000 ms delay the load state is set to 0 and then
                        // CommunityManager.refresh runs, and this repeats on each later response
                        // while any org is still tracked.
                        CommunityManager.getInstance().setLoadState(context, 0);
                        CommunityManager.refresh(context);
                    }
                }, 5000);
            } else {
                // No org is left updating, so the same reset as in the stopped case is applied.
                CommunityManager.getInstance().setLoadState(context, -1);
                CommunityManager.getInstance().setLastUpdateId("-1");
            }
        }
    };

    /**
     * Compares dot-separated version strings, for example "7" vs "7.1" vs "7.1.4", piece by piece.
     * Leading zeroes in version pieces are removed before comparing.
     * @param my     - The current version of the app.
     * @param target - The target version of the app.
     * @return An int representing the comparison of the two values:
     * -1 - The current version is older than the target version, or equal with fewer pieces.
     *  0 - The current version is the same as the target version.
     *  1 - The current version is newer than the target version, or equal with more pieces.
     */
    public static int compareByPieces(final String my, final String target) {
        // Null inputs are treated as empty strings before both values are split on literal dots.
        String fixedTarget = target;
        String fixedMy = my;
        if (fixedTarget == null) {
            fixedTarget = "";
        }
        if (fixedMy == null) {
            fixedMy = "";
        }
        String[] myPieces = fixedMy.split("\\.");
        String[] targetPieces = fixedTarget.split("\\.");
        // Walks my pieces in order. For "7.1.4" against "7.1", index 2 finds only two target
        // pieces and returns 1.
        for (int i = 0; i < myPieces.length; ++i) {
            if (targetPieces.length < i + 1) {
                // if mine has more pieces, it counts as newer
                return 1;
            }
            //remove leading zeroes
            myPieces[i] = StringUtil.trimLeadingZeros(myPieces[i]);
            targetPieces[i] = StringUtil.trimLeadingZeros(targetPieces[i]);
            // Each piece must be a decimal integer in int range; otherwise Integer.parseInt throws
            // NumberFormatException to the caller.
            int myInt = Integer.parseInt(myPieces[i]);
            int targetInt = Integer.parseInt(targetPieces[i]);
            if (myInt < targetInt) {
                // if mine is 1.#.# and target is 2.#.# then mine == older
                return -1;
            }
            if (myInt > targetInt) {
                // if mine is 3.#.# and target is 2.#.# then mine == newer
                return 1;
            }
        }
        // All shared pieces are equal here, so fewer pieces counts as older: "7.1" against "7.1.4"
        // returns -1, and "7.1" against "7.1" returns 0.
        if (myPieces.length < targetPieces.length) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns whether the app's process lifecycle is started or resumed.
     * @return True if the app is in the foreground.
     */
    public static boolean isAppInForeground() {
        // ProcessLifecycleOwner reports a state aggregated over all activities; the CREATED state
        // after the last activity stops counts as background.
        Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        return currentState == Lifecycle.State.STARTED || currentState == Lifecycle.State.RESUMED;
    }

    /**
     * Returns whether the application is branded or generic.
     * @return - Boolean - Whether the app is "branded"
     */
    public static boolean isBrandedApp() {
        // Covers both self-submitted apps and branded submitted apps, that is, any app id other
        // than EPIC_MYCHART_APPID.
        return !isVanillaApp();
    }

    /**
     * Returns whether the application is branded and not self-submitted.
     * @return - Boolean - Whether the app is "Epic submitted"
     */
    @Keep
    public static boolean isEpicSubmittedApp() {
        // True only when the app id differs from EPIC_MYCHART_APPID and the manager is not a
        // WPAPIApplication.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    /**
     * Returns whether the app was self-submitted, i.e. the application is a WPAPIApplication.
     * @return
     */
    public static boolean isSelfSubmittedApp() {
        // Reads the flag that init sets, so it is false before init runs.
        return selfSubmittedApp;
    }

    /**
     * Returns whether this is a valid (by only looking at the current version vs the specified minimum version)
     * @param minimumVersionString The minimum acceptable version as a string like "1.0.3000", "1.0.4000", or "3.2".
     */
    public static boolean isValidVersion(String minimumVersionString) {
        double minimumVersion;
        try {
            // A plain number such as "3.2" is compared as a double. "1.0.3000" has two dots, so
            // parsing fails and it takes the piece-by-piece path.
            minimumVersion = Double.parseDouble(minimumVersionString);
        }
        catch (NumberFormatException e) {
            // This is OK, this just means the version string isn't a number so we can't parse it into a number.
            // In this case we should compare versions the old fashioned way, using compareByPieces()
            minimumVersion = -1;
        }
        boolean validVersion;
        // On the piece path the version is valid when it is equal or newer; for example, a current
        // "1.0.4000" against "1.0.3000" gives 1.
        if (minimumVersion < 0) {
            int versionResult = MyChartManager.compareByPieces(AppVersion.getVersion(), minimumVersionString);
            validVersion = (versionResult >= 0);
        }
        else {
            // If getAppVersionAsDouble returns NaN, the comparison is false and the version counts
            // as invalid.
            validVersion = (MyChartManager.getAppVersionAsDouble() >= minimumVersion);
        }
        return validVersion;
    }

    /**
     * Returns whether this application is the 'generic' version, by checking the App Id
     * @return - Boolean - Whether the app is "vanilla"
     */
    public static boolean isVanillaApp() {
        // Uses the raw appId rather than getAppId, so the TestLibraryUtil override does not affect
        // this check.
        return EPIC_MYCHART_APPID.equals(appId);
    }

    private String buildNewLoginKey(Context context) {
        // Key under UseNewLoginPrefs for the new-login choice, scoped by package name, e.g.
        // "com.example.app#newloginpage".
        return context.getPackageName() + "#newloginpage";
    }

    private boolean isNewLoginPageEnabled() {
        // A true branding resource wins over the stored preference. Otherwise the preference
        // decides, defaulting to false.
        if (applicationContext.getResources().getBoolean(R.bool.Branding_Use_New_Login_Page)) {
            return true;
        }

        // Mode 0 is Context.MODE_PRIVATE. setShouldUseNewLogin writes to the same file and key.
        SharedPreferences prefs = applicationContext.getSharedPreferences("UseNewLoginPrefs", 0);
        return prefs.getBoolean(buildNewLoginKey(applicationContext), false);
    }

    private static void clearRedirectToHomeUrl() {
        // Called from setServerUrl, so a redirect left from the previous server is dropped.
        redirectToHomeUrl = "";
    }

    /**
     * Returns the application's AppId as specified in global values.
     * @return String - AppId
     */
    public static String getAppId() {
        // When TestLibraryUtil.isExpirationSet is true, the generic id is reported whatever the
        // package is, and init passes this value to the user agent.
        return (TestLibraryUtil.isExpirationSet() ? EPIC_MYCHART_APPID : appId);
    }

    /**
     * Returns the application's version as a double: "major.minor" followed by the build id
     * zero-padded to 10 digits, e.g. "22.14.1234" is returned as 22.140000001234.
     * @return The app's version in double form, or NaN if it cannot be determined.
     */
    public static double getAppVersionAsDouble() {
        // Computed once and then cached; the early NaN returns below leave the cache untouched.
        if(Double.isNaN(appVersion)) {
            // A version string of "0" yields NaN without any parsing.
            if (AppVersion.getVersion().equals("0")) {
                return Double.NaN;
            }

            // A string made only of dots, such as ".", splits to zero pieces and yields NaN.
            String[] versionPieces = AppVersion.getVersion().split("\\.");
            if (versionPieces.length == 0) {
                return Double.NaN;
            }

            // Only the first three pieces are used: "22" or "22.14" are parsed as they are, and a
            // fourth piece is ignored.
            String versionToParse = versionPieces[0];
            if (versionPieces.length > 1) {
                versionToParse += "." + versionPieces[1];
            }
            if (versionPieces.length > 2) {
                //pad the beginning of the BuildID with 0's such that it is 10 chars long
                final int BUILD_ID_LENGTH = 10;
                // The padded build id is appended directly after the minor part, e.g. "22.14" plus
                // "0000001234".
                versionToParse += padWithZeros(versionPieces[2], BUILD_ID_LENGTH);
            }

            try {
                // A non-numeric piece makes parsing fail, which leaves the cache at NaN so the
                // next call tries again.
                appVersion = Double.parseDouble(versionToParse);
            } catch (NumberFormatException e) {
                appVersion = Double.NaN;
            }
        }

        return appVersion;
    }

    // Prepends zeros until the value is at least the given length.
    private static String padWithZeros(String value, int length) {
        // padWithZeros("1234", 10) gives "0000001234". A value already at or past the length comes
        // back unchanged and is never trimmed.
        int valueLength = value.length();
        String padding = "";
        if (valueLength < length) {
            int missing = length - valueLength;
            for (int index = 0; index < missing; index++) {
                padding = padding + "0";
            }
        }
        return padding + value;
    }

    /**
     * Stays empty until setApplicationVariables finds a non-blank branding key.
     */
    public static String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Returns the application's name as specified in AndroidManifest.xml's
     * <application> tag's android:label field.
     * @param applicationContext The Application.getApplicationContext() of the calling activity.
     * @return - String - Application name.
     */
    public static String getApplicationName(Context applicationContext) {
        // Requires android:label to reference a string resource, because only labelRes is read and
        // resolved.
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return applicationContext.getString(stringId);
    }

    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal() {
        // Static entry point that also works before init. If getMyChartManager throws, the same
        // lookup as getIdleTimeoutActivityClass runs here, falling back to LoginActivity when no
        // authentication component is registered.
        try
        {
            return getMyChartManager().getIdleTimeoutActivityClass();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            if (authenticationComponentAPI != null)
            {
                return authenticationComponentAPI.getClassForLogin();
            }
            else
            {
                return LoginActivity.class;
            }
        }
    }

    public static Intent getLaunchIntent(Context context){
        // PackageManager returns null when the package has no launcher activity.
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(context.getPackageName());
    }

    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }

    public static Intent getMainActivityIntentInternal(Context context) {
        // Each shorter overload goes home with isGoHome true; they differ only in the overlay,
        // person and deep link they pass on.
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, null);
    }

    public static Intent getMainActivityIntentInternal(Context context, IHomePageComponentAPI.HomepageOverlayType overlay, IPEPerson mostRecentPerson) {
        return getMainActivityIntentInternal(context, true, overlay, mostRecentPerson, null);
    }

    public static Intent getMainActivityIntentInternal(Context context, IWPDeepLink wpDeepLink) {
        // The IWPDeepLink is converted with DeepLink.fromWPDeepLink before joining the common
        // path.
        IDeepLink deepLink = DeepLink.fromWPDeepLink(wpDeepLink);

        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, deepLink);
    }

    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, deepLink);
    }

    public static Intent getMainActivityIntentInternal(Context context, boolean isGoHome, IHomePageComponentAPI.HomepageOverlayType homepageOverlay, IPEPerson mostRecentPatientAdapter, IDeepLink deepLink) {
        // Delegates to the singleton so that a subclass override of getMainActivityIntent applies.
        // Before init, or on any exception, a plain MainActivity intent is returned instead.
        try {
            MyChartManager myChartManager = MyChartManager.getMyChartManager();
            return myChartManager.getMainActivityIntent(context, isGoHome, homepageOverlay, mostRecentPatientAdapter, deepLink);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Intent(context, MainActivity.class);
        }
    }

    public static MyChartManager getMyChartManager() throws Exception {
        // Callers must run initialize first; the static helpers that must work without init catch
        // this exception.
        if(sMyChartManager != null) {
            return sMyChartManager;
        } else {
            throw new Exception("You must initialize the MyChart Library.");
        }
    }

    /**
     * Gets the organization set through setOrganization.
     * @return The current organization.
     */
    public static WebServer getOrganization() {
        return organization;
    }

    /**
     * Returns the URL of the privacy policy for the current app.
     * @return The privacy policy for the app  or null if the app is self-submitted.
     */
    public static String getPrivacyPolicyURL() {
        //Get the base link, without checking base organization.
        if (isSelfSubmittedApp()) {
            return null;
        }

        // Branded submitted apps read their URL from the Branding_Privacy_Policy_URL resource,
        // which needs the applicationContext set by init; the generic app falls through to the
        // constant.
        if (isEpicSubmittedApp()) {
            //Branded apps show their own urls.
            return applicationContext.getResources()
                    .getString(R.string.Branding_Privacy_Policy_URL);
        }

        return EPIC_PRIVACY_POLICY_URL;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getUrlForWebServices() {
        // The redirect URL wins while it is non-empty; otherwise the base server URL is used,
        // which is "" if it was never set.
        if (!StringUtil.isNullOrEmpty(redirectToHomeUrl)) {
            return redirectToHomeUrl;
        } else {
            return serverUrl;
        }
    }

    public static String getUrlForWebServices(PatientAccess patientAccess) {
        // Precedence is the patient access home URL when non-blank, then the redirect URL, then
        // the server URL; a null patientAccess skips the first step.
        if (patientAccess != null && !StringUtils.isBlank(patientAccess.getHomeUrl())) {
            return patientAccess.getHomeUrl();
        } else if (!StringUtil.isNullOrEmpty(redirectToHomeUrl)) {
            return redirectToHomeUrl;
        } else {
            return serverUrl;
        }
    }

    public static void setApplicationVariables(Context context) {
        String packageName = context.getPackageName();
        // The package name picks the app id: exactly "epic.mychart.android" gives
        // EPIC_MYCHART_APPID, and any other name gets "-Android" appended, e.g. "com.example.app"
        // becomes "com.example.app-Android".
        if (packageName.equals("epic.mychart.android")) {
            appId = EPIC_MYCHART_APPID;
        } else {
            appId = packageName.concat("-Android");
        }
        String menuApplicationKey = context.getResources().getString(R.string.Branding_MenuApplicationKey);
        if (!StringUtils.isBlank(menuApplicationKey)) {
            // Uppercased with the default locale; a blank resource keeps the earlier value.
            applicationKey = menuApplicationKey.toUpperCase();
        }
    }

    public static void setLoginIdLabel(String label) {
        if (!StringUtil.isNullOrEmpty(label)) {
            loginIdLabel = label;
        }
    }

    public static void setLoginPasswordLabel(String label) {
        if (!StringUtil.isNullOrEmpty(label)) {
            loginPasswordLabel = label;
        }
    }

    public static void setOrganization(WebServer webServer) {
        organization = webServer;
    }

    public static void setRedirectToHomeUrl(String url) {
        // Null is stored as "", so getUrlForWebServices falls through to serverUrl.
        if (url == null) {
            redirectToHomeUrl = "";
        } else {
            redirectToHomeUrl = url;
        }
    }

    public static void setServerUrl(String url) {
        if (url == null) {
            serverUrl = "";
        } else {
            serverUrl = url;
        }
        // Every new server URL drops the redirect, so a redirect has to be set after the server
        // URL to take effect.
        clearRedirectToHomeUrl();
    }

    public static boolean shouldEnableLogoutButton() {
        // Only self-submitted apps consult the Branding_Enable_Logout_Button resource; all other
        // apps enable logout.
        if (!isSelfSubmittedApp()) {
            return true;
        }
        return applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    public static boolean shouldHideToolBar() {
        // Apps that are not self-submitted keep the toolbar. Self-submitted apps hide it when
        // Branding_ShowEpicLogo is false.
        if (!isSelfSubmittedApp()) {
            return false;
        }
        return !applicationContext.getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    public static void initialize(Application application) throws Exception {
        // A second call throws rather than replacing the instance, so the receivers and callbacks
        // that init registers are set up once per process.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }
        // The instance is published before init runs, so even if init throws, later initialize
        // calls still see it and throw.
        sMyChartManager = new MyChartManager();
        sMyChartManager.init(application);
    }

    protected IWPMonitoredAppointmentArrivalListener getAppointmentArrivalListener() {
        // Hook for subclasses. The default null means no arrival handler is installed.
        return null;
    }

    private AppointmentLocationManager.ArrivalHandler createArrivalListener() {
        // With no listener this returns null, which init passes on to
        // AppointmentLocationManager.setArrivalHandler.
        if (getAppointmentArrivalListener() == null) {
            return null;
        }

        return new AppointmentLocationManager.ArrivalHandler() {
            @Override
            public void onArrival(Context context, MonitoredForArrivalAppointment arrivedAppointment) {
                if (arrivedAppointment != null) {
                    // The listener is fetched again on each arrival, and null appointments are
                    // dropped.
                    MyChartManager.this.getAppointmentArrivalListener().didArriveForMonitoredAppointment(context, arrivedAppointment);
                }
            }
        };
    }

    public void broadcastCustomServerStatusChanged(Context context, boolean isEnabled) {
        // A null context does nothing. The intent goes through LocalBroadcastManager, so only
        // receivers in this process see it.
        if (context == null) {
            return;
        }
        Intent intent = new Intent("MyChart.Preferences.CustomServerStatusChanged");
        intent.putExtra("MyChart.Preferences.CustomServerStatus", isEnabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void broadcastInternalPhonebookChanged(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("MyChart.Preferences.InternalPhonebookChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String buildScreenshotKey(Context context) {
        // Preference key for the screenshot flag, scoped by package name, e.g.
        // "com.example.app#screenshot".
        return context.getPackageName() + "#screenshot";
    }

    public Locale getFormatterLocaleOverrideInternal() {
        return formatterLocaleOverride;
    }

    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        // Uses the login class of the registered authentication component, or LoginActivity when
        // none is registered.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI != null) {
            return authenticationComponentAPI.getClassForLogin();
        } else {
            return LoginActivity.class;
        }
    }

    public Locale getLanguageLocaleOverrideInternal() {
        return languageLocaleOverride;
    }

    protected Intent getMainActivityIntent(Context context, boolean isGoHome, IHomePageComponentAPI.HomepageOverlayType homepageOverlay, IPEPerson mostRecentPerson, IDeepLink deepLink) {
        // A deep link takes priority: isGoHome, the overlay and the person are ignored, and
        // DeepLinkHomeActivity receives the link as an extra.
        if (deepLink != null) {
            Intent intent = new Intent(context, DeepLinkHomeActivity.class);
            intent.putExtra(DeepLinkHomeActivity.launchDeepLinkKey, deepLink);
            return intent;
        }

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        ContextProvider contextProvider = ContextProvider.getInstance();
        // The user context is built from the server and user currently held in SessionStore.
        UserContext userContext = contextProvider.createUserContext(SessionStore.getServer(), SessionStore.getUser());

        // The home page fragment is used only when going home, the component is registered, a user
        // context exists and home access is ACCESS_ALLOWED; every other case opens MainActivity.
        if (isGoHome && homePageComponentAPI != null && userContext != null && homePageComponentAPI.checkHomeAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return ComponentActivity.createIntent(context, homePageComponentAPI.createOverlayFragment(userContext, homepageOverlay, mostRecentPerson));
        } else {
            return new Intent(context, MainActivity.class);
        }
    }

    protected Intent getMainActivityIntent(Context context, boolean isGoHome, IPEPerson mostRecentPatientAdapter) {
        // Convenience overload with the default overlay logic and no deep link.
        return getMainActivityIntent(context, isGoHome, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, mostRecentPatientAdapter, null);
    }

    public Locale getMyChartFormatterLocaleInternal() {
        // These return the locales currently in effect from LocaleUtil, not the override fields.
        return LocaleUtil.getFormatterLocale();
    }

    public Locale getMyChartLanguageLocaleInternal() {
        return LocaleUtil.getLanguageLocale();
    }

    public void init(final Application myChartApplication) {
        // Set first, because shouldUseNewLogin, which is called during the registrations below,
        // reads applicationContext.
        applicationContext = myChartApplication.getApplicationContext();

        try
        {
            // One MyChartRefComponentAPI object is registered under many keys, so all of those
            // keys resolve to the same instance.
            MyChartRefComponentAPI myChartRefAPI = new MyChartRefComponentAPI();
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Medications, new MedicationsComponentAPI());

            // The following Component APIs are implemented by the above MyChartRefComponentAPI,
            // so just point to its singleton instance
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MedicationsBridging, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.QuestionnairesBridging, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Appointment, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TrackMyHealth, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResultDetail, myChartRefAPI);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Education, new EducationComponentAPI());

            // Built with the value shouldUseNewLogin returns at init time.
            AuthenticationComponentAPI authenticationComponentAPI = new AuthenticationComponentAPI(shouldUseNewLogin());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, authenticationComponentAPI);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappeningSoon, new HappeningSoonComponent());

            // Happy Together functionality is implemented by the above MyChartRefComponentAPI,
            // so just point to its singleton instance.
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogether, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HealthSummaryBridging, myChartRefAPI);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.PreventiveCare, new PreventiveCareComponentAPI());

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyDocuments, new MyDocumentsComponentAPI());

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Questionnaires, new QuestionnairesComponentAPI());

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Requests, new RequestsComponentAPI());

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, myChartRefAPI);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, myChartRefAPI);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.UpcomingOrders, new UpcomingOrdersComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Messages, new MessagingComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.NativeMessages, myChartRefAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Billing, myChartRefAPI);
        }
        catch (Exception exception)
        {
            // An exception here stops the remaining registrations in this block, but init
            // continues with the steps below.
            exception.printStackTrace();
        }

        // Process-wide system property that HttpURLConnection reads to turn off persistent
        // connections.
        System.setProperty("http.keepAlive", "false");

        // Decided from the runtime type of this manager.
        MyChartManager.selfSubmittedApp = this instanceof WPAPIApplication;

        // Must come before setProduct below, which reads getAppId.
        MyChartManager.setApplicationVariables(myChartApplication);

        // PreferenceStore has to be ready before the lifecycle callbacks read the screenshot and
        // custom server switches.
        PreferenceStore.init(myChartApplication);
        PETutorialController.init(new TutorialHost(myChartApplication));

        IdleTimeoutManager.initialize(myChartApplication);

        // The resources are handed to LocaleUtil before the locale is applied to the application.
        LocaleUtil.initResources(myChartApplication.getResources());
        LocaleUtil.applyLocale(myChartApplication, true);

        // Load Preference Keys.
        sPrefKeyCustomServerSwitch = myChartApplication.getString(R.string.wp_key_preferences_custom_server_switch);
        sPrefKeyCustomServerUrl = myChartApplication.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = myChartApplication.getString(R.string.wp_key_preferences_custom_phone_book);
        sPrefKeyGFitLogs = myChartApplication.getString(R.string.wp_key_preferences_google_fit_debug_switch);

        // set up a listener to handle location arrival events
        AppointmentLocationManager.setArrivalHandler(createArrivalListener());

        // register the springboard receiver for campaign, community connection and care team updates
        IntentFilter filter = new IntentFilter();
        // These three actions are delivered to springboardReceiver through the local broadcast
        // manager, so they stay within this process.
        filter.addAction("WPCampaigns.PatientCampaignsRefresh");
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        filter.addAction("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED");

        LocalBroadcastManager.getInstance(myChartApplication).registerReceiver(springboardReceiver, filter);

        IntentFilter updatingFilter = new IntentFilter();
        // Community progress broadcasts reach communityUpdatingReceiver; neither receiver is
        // unregistered anywhere in this class.
        updatingFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        LocalBroadcastManager.getInstance(myChartApplication).registerReceiver(communityUpdatingReceiver, updatingFilter);

        // The user agent product is the app id, which is EPIC_MYCHART_APPID when
        // TestLibraryUtil.isExpirationSet is true.
        UserAgentProvider.getInstance().setProduct(MyChartManager.getAppId());

        // register activity lifecycle callbacks for screenshots, idle timeouts and arrival broadcasts
        if (!activityCallbacksRegistered) {
            // These callbacks run for every activity in the application, not only for the
            // library's own screens.
            myChartApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Only the first created activity loads the persisted screenshot flag, and
                    // setScreenshotEnabledInternal writes it back and applies it to that activity.
                    if (!screenshotInitialized) {
                        setScreenshotEnabledInternal(activity,
                                PreferenceStore.getBooleanOrDefault(MyChartManager.this.buildScreenshotKey(activity), false));
                        screenshotInitialized = true;
                    }
                    // The custom server switch is read again on each activity creation;
                    // setCustomServerEnabled acts only when the value differs from the cached one.
                    MyChartManager.this.setCustomServerEnabled(activity.getBaseContext(), PreferenceStore.getBooleanOrDefault(sPrefKeyCustomServerSwitch, false));
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // A fresh listener bound to the activity being started, so a timeout is
                    // handled by that activity.
                    IWPOnIdleTimeoutListener idleTimeoutListener = new IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            SessionUtil.handleIdleTimeout(activity, true, false);
                        }

                        @Override
                        public void onIdleTimeoutComplete() {
                            // no-op
                        }
                    };
                    // Replaces any previous listener; onActivityPaused clears it again.
                    IdleTimeoutManager.setIdleTimeoutListener(idleTimeoutListener);
                    // if no pending timeout was fired, check the idle timeout now
                    if (!IdleTimeoutManager.fireTimeoutIfPending()) {
                        // When no pending timeout was fired, the session timer is asked to check
                        // the idle timeout using the same listener.
                        SessionTimeoutTimer.checkIdleTimeout(idleTimeoutListener);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // no-op
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Screenshot permission is applied again on every resume, so a change made in
                    // one activity reaches the others when they resume.
                    SessionUtil.setScreenshotAllowed(activity, isScreenshotEnabledInternal());
                    // The arrival receiver is registered only while an activity is resumed, and
                    // RECEIVER_NOT_EXPORTED keeps it unavailable to other apps.
                    activity.registerReceiver(arrivalReceiver, arrivedFilter, Context.RECEIVER_NOT_EXPORTED);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    IdleTimeoutManager.clearIdleTimeoutListener();
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered with this activity, and that case is ignored.
                        activity.unregisterReceiver(arrivalReceiver);
                    } catch (IllegalArgumentException ex) {
                        // the receiver was not registered
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // no-op
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // no-op
                }
            });
            activityCallbacksRegistered = true;
        }
    }

    public boolean isCustomServerEnabled() {
        return customServerEnabled;
    }

    public boolean isScreenshotEnabledInternal() {
        return screenshotEnabled;
    }

    public void setCustomServerEnabled(Context context, boolean enabled) {
        // Returns early when nothing changes, so repeated calls with the same value neither write
        // preferences nor broadcast.
        if(enabled == customServerEnabled){
            return;
        }
        // The cached flag is updated first and then persisted under sPrefKeyCustomServerSwitch,
        // before any broadcast is sent.
        customServerEnabled = enabled;
        // Save custom server switch option to non-default private storage.
        PreferenceStore.putBooleanSync(MyChartManager.sPrefKeyCustomServerSwitch, enabled);
        // Broadcast Phone Book status or custom server status.
        // If current custom url is one of Phone Book url or Phone Book staging url.
        // Phone Book Preference will be broadcast otherwise Custom Server Url will be.
        String customUrl = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl);
        // The type of the stored custom URL picks the broadcast: a phone book URL sends
        // InternalPhonebookChanged, and anything else sends CustomServerStatusChanged with the new
        // flag.
        WebServer.CustomServerType type = WebServer.getCustomServerTypeForUrl(customUrl);
        if(type == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            broadcastInternalPhonebookChanged(context);
        } else {
            broadcastCustomServerStatusChanged(context, enabled);
        }
    }

    public void setFormatterLocaleOverrideInternal(Context context, Locale locale) {
        // The override is stored as given, including null, and then LocaleUtil.refreshLocale runs
        // with false as its second argument.
        formatterLocaleOverride = locale;
        LocaleUtil.refreshLocale(context, false);
    }

    public void setLanguageLocaleOverrideInternal(Context context, Locale locale) {
        languageLocaleOverride = locale;
        LocaleUtil.refreshLocale(context, false);
    }

    public void setScreenshotEnabledInternal(Activity context, boolean enabled) {
        // Updates the in-memory flag, persists it under the package-scoped key and applies it to
        // the given activity; other activities pick it up on their next resume.
        screenshotEnabled = enabled;
        PreferenceStore.putBooleanSync(buildScreenshotKey(context), enabled);
        SessionUtil.setScreenshotAllowed(context, screenshotEnabled);
    }

    public void setShouldUseNewLogin(boolean shouldUseNewLogin) {
        // Written with commit, which saves synchronously, to the same file and key that
        // isNewLoginPageEnabled reads.
        SharedPreferences prefs = applicationContext.getSharedPreferences("UseNewLoginPrefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(buildNewLoginKey(applicationContext), shouldUseNewLogin);
        prefsEditor.commit();
    }

    public boolean shouldUseNewLogin() {
        // The result is ignored; the new login page is always used.
        isNewLoginPageEnabled();
        // init passes this value to the AuthenticationComponentAPI constructor.
        return true;
    }
}
