package epic.mychart.android.library.pushnotifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.deeplink.DeepLinkAlertProvider;
import epic.mychart.android.library.deeplink.DeepLinkDataLoader;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Activity class used to handle deep linking, sending users to the desired location within the MyChart app.
 */
public class NotificationActivity extends MyChartActivity implements RetainedDialogFragment.DialogEventListener {

    /**
     * Set to true in onCreate; only a mismatched-organization result clears it, so the activity
     * stays open for the org alert.
     */
    private boolean shouldFinishOnResume;

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean handleRetainedState(Object state) {
        return false;
    }

    @Override
    protected void showContent() {
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    private boolean isAsyncNotification(Intent intent) {
        return intent.getBooleanExtra("H2GPPAsynNotifications", false);
    }

    private void handleDeepLink(Intent intent) {
        String notificationOrgId = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver");
        String urlOrgId = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid");
        Map<DeepLinkParam, Object> additionalParams = new HashMap<>();
        if (!StringUtil.isNullOrEmpty(notificationOrgId)) {
            DeepLinkContext pushNotificationContext = DeepLinkContext.PushNotification;
            // This changes the shared enum constant PushNotification, so the ID it carries
            // outlives this call.
            pushNotificationContext.setId(notificationOrgId);
            additionalParams.put(DeepLinkParam.Context, pushNotificationContext);
            DeepLinkDataLoader deepLinkDataLoader = new DeepLinkDataLoader(notificationOrgId, null, null);
            additionalParams.put(DeepLinkParam.DataLoader, deepLinkDataLoader);
        }

        DeepLinkAlertProvider alertProvider = new DeepLinkAlertProvider(urlOrgId);
        additionalParams.put(DeepLinkParam.AlertProvider, alertProvider);
        additionalParams.put(DeepLinkParam.OrgId, urlOrgId);
        Set<DeepLinkOption> options = new HashSet<>();
        options.add(DeepLinkOption.PreventSwitchOrgsOnLoginPage);
        options.add(DeepLinkOption.RetrieveExtraDataFromServer);
        options.add(DeepLinkOption.ShowAlertForMismatchedOrg);
        options.add(DeepLinkOption.ExternalDeepLink);
        String deepLinkUrl = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl");
        DeepLinkRouter.executeUrlWithOptions(this, deepLinkUrl, additionalParams, options);
    }

    /**
     * Launch the app if it isn't running, so the deep link can be handled by the appropriate Activity.
     */
    private void launchAppIfTaskRoot() {
        if(isTaskRoot()){
            // When this activity is the only one in its task, the main app is started so the deep
            // link has an app to land in.
            startActivity(MyChartManager.getLaunchIntent(this));
        }
    }

    /**
     * Notify the appointment location manager that the user has responded to the arrival reminder notification.
     *
     * @param intent The intent with which this activity was started.
     * @return true if an arrival was handled.
     */
    private boolean handleArrivalNotification(Intent intent) {
        String appointmentID = intent.getStringExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt");
        if (!StringUtil.isNullOrEmpty(appointmentID)) {
            // Arrival notifications only record the appointment; no deep link runs and the
            // activity finishes on resume.
            AppointmentLocationManager.setMonitoredAppointment(new MonitoredForArrivalAppointment(appointmentID));
            return true;
        }

        return false;
    }

    /**
     * Check if a push notification was received with an error.
     */
    private boolean handleErrorAndRemoteMessage(Intent intent) {
        // Check for an applicationError when clicking on a notification in the status bar.
        if (intent.getBooleanExtra("ApplicationError", false) &&
                WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            String errorOrgId = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#errororgid");
            if (!StringUtil.isNullOrEmpty(errorOrgId)) {
                PushErrorHandler.getInstance().handleError(errorOrgId);
            }
        }

        // Check if a remote message was received from FCM.
        RemoteMessage message = intent.getParcelableExtra("epic.mychart.android.library.utilities.NotificationUtil#remotemessage");
        if (message != null) {
            WPAPIDeepLinkExecuteResult deepLinkExecuteResult = DeepLinkRouter.executeRemoteMessage(this, message);
            // Any other result, including other failures, still lets the activity finish on
            // resume.
            if (deepLinkExecuteResult == WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization) {
                // If execution failed due to mismatched org, don't finish the activity on resume.
                shouldFinishOnResume = false;
            }
            return true;
        }
        return false;
    }

    /**
     * This will be executed when the async notification is tapped and this will load up
     * the particular deeplink for the given WPR id.
     */
    public void openDeepLinkUrl(String wprId, String extensionPrefix, String orgId) {
        Map<DeepLinkParam, Object> additionalParams = new HashMap<>();
        additionalParams.put(DeepLinkParam.WprId, wprId);
        additionalParams.put(DeepLinkParam.OrgId, orgId);
        DeepLinkRouter.executeUrlWithParams(this, extensionPrefix, additionalParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldFinishOnResume = true;

        setContentView(R.layout.wp_web_view);
        Intent intent = getIntent();
        // Runs before any branch, so the app launches even for arrival notifications.
        launchAppIfTaskRoot();

        if (handleArrivalNotification(intent)) {
            return;
        }

        if (isAsyncNotification(intent)) {
            String wprid = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid");
            String deepLinkUrl = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl");
            String customerId = intent.getStringExtra("customerID");
            openDeepLinkUrl(wprid, deepLinkUrl, customerId);
            return;
        }

        if (!handleErrorAndRemoteMessage(intent)) {
            // If none of the above actions are needed, handle the intent as a deep link.
            handleDeepLink(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Finish once the dialog has been dismissed.
        if (!isFinishing()) {
            // Guarded so that finish is not called again on an activity that is already finishing.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finish the activity on resume unless a mismatched org deep link is still pending.
        if (!isFinishing() && shouldFinishOnResume ) {
            finish();
        }
    }
}
