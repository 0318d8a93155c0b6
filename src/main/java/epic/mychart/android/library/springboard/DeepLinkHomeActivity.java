/*
 * Executes a deep link carried in the launching intent and then opens the main screen for the
 * current local user. onCreate captures the user index and builds the pending link. onResume tries
 * to execute it: on success the activity stays; if H2G is unsupported it shows the matching alert
 * and waits for dismissal; otherwise it opens the main activity. A launched flag, kept across
 * state saves, makes the later main-activity launch use no homepage overlay once a link has run.
 */
package epic.mychart.android.library.springboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

public class DeepLinkHomeActivity extends TitledMyChartActivity {

    /**
     * Intent extra key under which the launcher stores the IDeepLink to execute.
     */
    public static String launchDeepLinkKey = "DeepLinkMainActivity_launchDeepLink";
    private static String launchedKey = "DeepLinkMainActivity_launched";

    /**
     * Captured in onCreate; used to pick the patient access and to switch the session's local user
     * before the main activity opens.
     */
    private int localUserIndex;
    /**
     * True once a deep link executed successfully. The main activity then opens with overlay NONE
     * instead of the default overlay logic.
     */
    private boolean launchedFlag = false;
    private DeepLink pendingDeepLink;

    /**
     * Clears the pending link first so a later onResume cannot run it again, switches the session
     * to the captured user, and finishes this activity after starting the main one.
     */
    private void launchMainActivity() {
        pendingDeepLink = null;
        PatientAccess patientAccess = SessionStore.getPatientAccess(localUserIndex);
        SessionStore.switchLocalUser(this, localUserIndex);
        startActivity(MyChartManager.getMainActivityIntentInternal(this, launchedFlag ?
                        IHomePageComponentAPI.HomepageOverlayType.NONE : IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, patientAccess)
        );
        finish();
    }

    @Override
    protected void saveState(Bundle outState) {
        // Persisting the flag lets a recreated activity still choose overlay NONE after a link
        // already ran.
        outState.putBoolean(launchedKey, launchedFlag);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        launchedFlag = savedInstanceState.getBoolean(launchedKey);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localUserIndex = SessionStore.getLocalUserIndex();

        Intent intent = getIntent();
        // Once a link has run, the intent's link is not read again.
        if (intent != null && !launchedFlag) {
            pendingDeepLink = DeepLink.fromDeepLink((IDeepLink) intent.getSerializableExtra(launchDeepLinkKey));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingDeepLink != null) {
            // Trace on success: the flag is set, the link is cleared and the activity stays. On
            // the next resume there is no pending link, so the main activity opens with overlay
            // NONE.
            WPAPIDeepLinkExecuteResult ret = DeepLinkRouter.executeDeepLink(this, pendingDeepLink);
            if (ret == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                launchedFlag = true;
                pendingDeepLink = null;
                return;
            } else if (ret == WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported) {
                // The suppression option is removed from the link before the link is handed to the
                // alert call.
                pendingDeepLink.getOptions2().remove(DeepLinkOption.SuppressH2GUnsupportedAlert);
                DeepLinkRouter.showH2GUnsupportedAlert(this, pendingDeepLink, new AlertDialogs.OkListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        continueAfterDismiss(DeepLinkHomeActivity.this);
                    }
                });
                // Returning here delays the main activity until the alert's dismiss callback,
                // which fires whether or not OK was pressed.
                return;
            }
        }
        // Reached when there is no pending link or for any other execute result.
        launchMainActivity();
    }

    static void continueAfterDismiss(DeepLinkHomeActivity deepLinkHomeActivity) {
        deepLinkHomeActivity.launchMainActivity();
    }

    /**
     * These template hooks do nothing or return fixed values, because this activity shows no
     * content of its own and only routes.
     */
    @Override
    protected void showContent() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_view;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean hasCustomActionBar() {
        return false;
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
