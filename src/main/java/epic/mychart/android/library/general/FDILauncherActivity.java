/*
 * Reads the query parameters passed in its intent and picks one launch target in a fixed order: a
 * custom feature identified by androidid or webid, an installed app by package, an app URI with an
 * optional store URL, or a plain URL opened in the browser. Feature launches go through
 * CustomFeature.resolveAndLaunch with this activity as the callback, so failures come back to
 * onLaunchFailed. onLaunchFailed shows a toast when needed and finishes at most once. A
 * finishOnResume flag, set by requestFinishOnResume and saved across recreation, makes the
 * activity close the next time it returns to the foreground.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.custominterfaces.ActivityCallbacks;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that resolves and launches an FDI feature, an external app or a URL from the
 * query parameters of its intent, and finishes if nothing can be launched.
 */
public class FDILauncherActivity extends TitledMyChartActivity implements CustomFeature.LaunchCallback, ActivityCallbacks {

    // Whether this activity should finish as soon as it is back in the foreground.
    private boolean finishOnResume = false;

    /**
     * When accessibility is enabled, asks the user to confirm before opening the url in the browser.
     * Finishes this activity once the url is opened or the dialog is declined or dismissed.
     * @param url The url to be sent to the user's default browser.
     */
    private void openUrlWithConfirmation(final String url) {
        // With accessibility on, the user confirms before the browser opens. Otherwise the browser
        // opens and the activity finishes at once.
        if (AccessibilityUtil.isAccessibilityEnabled(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wp_mychart_custom_feature_external_launch_title)
                   .setPositiveButton(R.string.wp_mychart_custom_feature_external_launch_yes, new DialogInterface.OnClickListener() {
                       @Override public void onClick(DialogInterface dialog, int which) {
                           WebUtil.openInBrowser(FDILauncherActivity.this, url);
                           FDILauncherActivity.this.finish();
                       }
                   })
                   .setNegativeButton(R.string.wp_mychart_custom_feature_external_launch_no, new DialogInterface.OnClickListener() {
                       @Override public void onClick(DialogInterface dialog, int which) {
                           FDILauncherActivity.this.finish();
                       }
                   })
                   .setOnDismissListener(new DialogInterface.OnDismissListener() {
                       @Override
                       public void onDismiss(DialogInterface dialog) {
                           FDILauncherActivity.this.finish();
                       }
                   });
            AlertDialog dlg = builder.create();
            dlg.show();
        } else {
            WebUtil.openInBrowser(this, url);
            finish();
        }
    }

    /**
     * Sets the flag that onResume checks. onSaveInstanceState also writes it, so the request
     * survives recreation of the activity.
     */
    public void requestFinishOnResume() {
        finishOnResume = true;
    }

    /* Tracks whether finish has already been requested, so that it is only requested once. */
    private boolean finishRequested;

    /**
     * Reached through the feature launch callback and called directly by onCreate when no target
     * fits. The finishRequested guard turns repeat calls into no-ops, so the toast appears at most
     * once. The toast shows only when couldNotResolve is true; with false the activity finishes
     * silently.
     */
    @Override
    public void onLaunchFailed(boolean couldNotResolve) {
        if(finishRequested) {
            // If we already requested finish, don't do anything else.
            return;
        }

        finishRequested = true;
        if (couldNotResolve) {
            Toast.makeText(this, getString(R.string.wp_deeplink_notsupported), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Handles the creation of this activity.
     * Immediately checks the intent for relevant parameters and tries to open the proper FDI feature.
     * @param savedInstanceState The saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent there is nothing to parse, so the final else goes straight to the
        // failure path.
        if (getIntent() != null) {

            // Both ids can be defined in the parameters. androidid is checked first, then webid.
            String fdiId = null;
            String androidId = null;
            String webId = null;

            // Indicates whether warning popup for view RTC encounters is needed
            boolean webRTCContextNeeded = false;

            String packageId = null;
            String fdiContext = null;
            String externalContext = null;
            String storeUrl = null;
            String csn = null;
            String encryptedCsn = null;
            String orderEncryptedId = null;
            String departmentEncryptedId = null;
            String linkToken = null;

            String organizationId = null;
            String nowEncounterId = null;
            String nowCsn = null;

            // Names are matched case-insensitively, and each parameter is tested against every
            // known name. If a name repeats, the last value wins; unknown names are ignored. A
            // missing list is treated as empty, which ends in the failure branch.
            List<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
            if (parameters == null) { parameters = new ArrayList<>(); }
            for (Parameter parm : parameters) {
                if ("webid".equalsIgnoreCase(parm.getName())) {
                    webId = parm.getValue();
                }
                if ("androidid".equalsIgnoreCase(parm.getName())) {
                    androidId = parm.getValue();
                }
                if ("package".equalsIgnoreCase(parm.getName())) {
                    packageId = parm.getValue();
                }
                // The url value is kept as fdiContext and is used only by the browser path at the
                // end of the launch chain.
                if ("url".equalsIgnoreCase(parm.getName())) {
                    fdiContext = parm.getValue();
                }
                if ("documentid".equalsIgnoreCase(parm.getName())) {
                    nowEncounterId = parm.getValue();
                }
                if ("csn".equalsIgnoreCase(parm.getName())) {
                    csn = parm.getValue();
                }
                if ("ecsn".equalsIgnoreCase(parm.getName())) {
                    encryptedCsn = parm.getValue();
                }
                if ("nowencountercsn".equalsIgnoreCase(parm.getName())) {
                    nowCsn = parm.getValue();
                }
                // nowencounteruci fills fdiId, which goes to createWithTileTitle together with the
                // documentid and nowencountercsn values.
                if ("nowencounteruci".equalsIgnoreCase(parm.getName())) {
                    fdiId = parm.getValue();
                }
                if ("appuri".equalsIgnoreCase(parm.getName())) {
                    externalContext = parm.getValue();
                }
                if ("appstoreurl".equalsIgnoreCase(parm.getName())) {
                    storeUrl = parm.getValue();
                }
                if ("ltkid".equalsIgnoreCase(parm.getName())) {
                    linkToken = parm.getValue();
                }
                if ("eordId".equalsIgnoreCase(parm.getName())) {
                    orderEncryptedId = parm.getValue();
                }
                if ("edat".equalsIgnoreCase(parm.getName())) {
                    departmentEncryptedId = parm.getValue();
                }
                if ("webrtccontext".equalsIgnoreCase(parm.getName())) {
                    // Only the value 1 enables the warning. Any other value, including empty, sets
                    // it back to false, and a later webrtccontext overrides an earlier one.
                    webRTCContextNeeded = "1".equalsIgnoreCase(parm.getValue());
                }
                if ("h2g_org_id".equalsIgnoreCase(parm.getName())) {
                    organizationId = parm.getValue();
                }
            }

            // Prefer the android id, fall back to the web id
            String mustExist = androidId;
            // Example: androidid empty and webid=abc gives mustExist abc. If both are set,
            // androidid wins whatever their order in the list.
            if (StringUtils.isNullOrEmpty(mustExist)) { mustExist = webId; }

            // Restore finishOnResume if saved.
            if (savedInstanceState != null && (finishOnResume = savedInstanceState.getBoolean("finishonresume"))) return;

            // Execution reaches here only if there was no saved state or the saved finishonresume
            // was false; when it was true, onCreate returned above and onResume finishes without
            // relaunching. Only the first non-empty target is used: feature id, then package, then
            // appuri, then url. For example, a request carrying both package and url launches the
            // app and ignores the url.
            if (!StringUtil.isNullOrEmpty(mustExist)) {
                List<FdiParameter> fdiParameterList = new ArrayList<>();
                // csn and ecsn both map to the CSN key, so if both arrive the list holds two CSN
                // entries. The encrypted values (ecsn, eordId, edat) use the constructor form with
                // the extra true argument.
                if (!StringUtil.isNullOrEmpty(csn)) {
                    fdiParameterList.add(new FdiParameter("1", "CSN", csn));
                }
                if (!StringUtil.isNullOrEmpty(encryptedCsn)) {
                    fdiParameterList.add(new FdiParameter("1", "CSN", encryptedCsn, true));
                }
                if (!StringUtil.isNullOrEmpty(orderEncryptedId)) {
                    fdiParameterList.add(new FdiParameter("1", "ORD", orderEncryptedId, true));
                }
                if (!StringUtil.isNullOrEmpty(departmentEncryptedId)) {
                    fdiParameterList.add(new FdiParameter("1", "DAT", departmentEncryptedId, true));
                }
                // orgInfo stays null unless h2g_org_id was supplied.
                OrganizationInfo orgInfo = null;
                if (!StringUtil.isNullOrEmpty(organizationId)) {
                    orgInfo = new OrganizationInfo(organizationId, null, true);
                }
                CustomFeature feature =
                        CustomFeature.createWithTileTitle(
                                mustExist,
                                true,
                                nowEncounterId,
                                nowCsn,
                                fdiId,
                                linkToken);
                // The warning flag is set first. resolveAndLaunch then receives this activity both
                // as the context and as the LaunchCallback that reports through onLaunchFailed and
                // onLaunched.
                feature.setShowPopupWarning(webRTCContextNeeded);
                feature.resolveAndLaunch(this, fdiParameterList, orgInfo, this, true);
            } else if (!StringUtil.isNullOrEmpty(packageId)) {
                // Launching external app using package id
                Intent i = SessionUtil.getLaunchIntentForPackage(FDILauncherActivity.this, packageId, null);
                // A null launch intent means the package could not be resolved. That leads to the
                // same toast-and-finish path as an unknown request.
                if (i != null) {
                    // Request code 423 and WPFeatureType.APP are passed the same way on both
                    // external-app paths. This method does not call finish itself on either of
                    // them.
                    SessionUtil.startExternalActivity(this, i, null, false, 423, CustomFeature.WPFeatureType.APP, true);
                } else {
                    onLaunchFailed(true);
                }
            } else if (!StringUtil.isNullOrEmpty(externalContext)) {
                // Launching external app using app URI
                SessionUtil.startExternalActivityWithStoreUrl(this, new Intent(Intent.ACTION_VIEW, Uri.parse(externalContext)),
                                                null, false, 423, CustomFeature.WPFeatureType.APP, true, storeUrl);
            } else if (!StringUtil.isNullOrEmpty(fdiContext)) {
                // Launching external URL
                openUrlWithConfirmation(fdiContext);
            } else {
                // Don't know how to handle this request
                onLaunchFailed(true);
            }
        } else {
            // missing intent, just finish.
            onLaunchFailed(true);
        }
    }

    /**
     * Handles the onResume lifecycle event.
     * Finishes the activity immediately if the finish has been delayed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Finish right away if a finish on resume was requested.
        if (finishOnResume) {
            // Pairs with requestFinishOnResume and the restore check in onCreate. A recreated
            // activity whose flag was saved as true skips launching and closes here.
            finish();
        }
    }

    /**
     * Saves whether this activity should finish on resume.
     * @param savedInstanceState A bundle for saving instance state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one read back in onCreate, or the saved flag would be lost.
        savedInstanceState.putBoolean("finishonresume", finishOnResume);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The base-class hooks from here on are empty or return fixed values: no retained state, no
     * data, content never loaded. This activity shows only a loading view while it hands off to
     * something else.
     */
    @Override
    protected void initialize() {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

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
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected void showUnavailable() {

    }

    @Override
    protected void showContent() {

    }

    @Override
    protected int getLayoutId() {
        // This container layout is where loadData looks for the loading view.
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void loadData() {
        // The null check allows for a layout without Loading_Container. When the view is present,
        // it is made visible so the screen shows a loading state.
        View loadingContainer = findViewById(R.id.Loading_Container);
        if(loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLauncherActivity() {
        return true;
    }

    /**
     * A successful launch needs no action here. The activity closes through the failure path, the
     * URL dialog or a requested finish on resume.
     */
    @Override
    public void onLaunched() {

    }
}
