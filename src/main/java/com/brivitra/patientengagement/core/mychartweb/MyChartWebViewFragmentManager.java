package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Compontent API call back methods for MyChartWebViewFragment
 *
 */
public class MyChartWebViewFragmentManager implements IRemoteOrganizationSupport {

    /**
     * Created lazily by getExtras, so getExtras never returns null.
     */
    private Bundle extras;

    /**
     * Returns true if regular refresh requests can be handled internally by the {@link MyChartWebViewFragment}, otherwise returns false if they are handled externally
     */
    public boolean isRefreshAllowed() {
        return true;
    }

    /**
     * Returns true if the patient must supply credentials before loading the webpage.
     */
    public boolean isLoginRequired() {
        return false;
    }

    /**
     * Get the extra data which was set by {@link #setExtras(Bundle)}.
     */
    public Bundle getExtras() {
        if (extras == null){
            extras = new Bundle();
        }
        return extras;
    }

    /**
     * Set the extra data to be saved on this object
     */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /***
     * Method to get the intent filter for the refresh action
     * @return An IntentFilter for the refresh action.
     */
    public IntentFilter getRefreshIntentFilter() {
        // Any refresh broadcast must use this exact action string to be received.
        return new IntentFilter("MyChartWebViewFragmentManager.ACTION_REFRESH");
    }

    public void onFragmentStart(MyChartWebViewFragment fragment) {}

    public void onFragmentStop(MyChartWebViewFragment fragment) {}

    public void onFragmentDestroy(MyChartWebViewFragment fragment) { }

    public void onFragmentAttach(MyChartWebViewFragment fragment) { }

    public void onFragmentDetach(MyChartWebViewFragment fragment) {}

    public void onFragmentRefresh(MyChartWebViewFragment fragment) {}

    /**
     * Default implementation hides the loading indicator.
     */
    protected void onFragmentResume(MyChartWebViewFragment fragment){
        // Also runs after every onRefreshFragment call.
        fragment.hideLoading();
    }

    /**
     * Called upon request for refresh (default implementation).
     */
    protected void onRefreshRequested(MyChartWebViewFragment fragment){
        fragment.showLoading();
    }

    /**
     * Closes the fragment by logging out (default implementation).
     */
    protected void closeFragment(MyChartWebViewFragment fragment){
        fragment.logout();
    }

    private void onMoWorkflowComplete(MyChartWebViewFragment fragment) {
        // Does nothing.
    }

    private void handleMoWorkflow(MyChartWebViewFragment fragment, Uri uri) {
        // getQueryParameter throws on opaque uris, such as mailto:, so those uris are skipped.
        if (uri.isOpaque()) {
            return;
        }

        String moworkflow = uri.getQueryParameter("moworkflow");
        if ("complete".equalsIgnoreCase(moworkflow)) {
            onMoWorkflowComplete(fragment);
        }
        // This is a separate if, not an else, but one value cannot equal both "complete" and
        // "completeandclose", so at most one branch runs.
        if ("completeandclose".equalsIgnoreCase(moworkflow)) {
            closeFragment(fragment);
        }
    }

    public void onRefreshFragment(MyChartWebViewFragment fragment) {
        fragment.updateFinishLaterButton();
        onFragmentResume(fragment);
    }

    /**
     * Handles any moworkflow parameter of the url.
     *
     * @param fragment reference to MyChartWebViewFragment
     * @param url      The Uri of the page to load.
     * @return false by default.
     */
    public boolean shouldOpenInApp(MyChartWebViewFragment fragment, Uri url, boolean isFilePost) {
        handleMoWorkflow(fragment, url);
        return false;
    }

    /**
     * Called when the url changes.
     */
    public void onUrlChanged(MyChartWebViewFragment fragment, String url){
        onRefreshRequested(fragment); // Default functionality.
    }

    /**
     * Called when a MyChartWebViewFragment is dismissed.
     */

    public void onDismiss(MyChartWebViewFragment fragment){
        finishFragment(fragment);
    }

    /**
     * Logs out of the fragment
     */
    public void finishFragment(MyChartWebViewFragment fragment) {
        fragment.logout();
    }

    /**
     * logout and finish activity
     */
    public void logoutAndFinish(final MyChartWebViewFragment fragment) {
        fragment.logout();

        IApplicationComponentAPI API = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (API != null) {
            API.openUrl(fragment.getContext(), null, false);
        }

        Activity activity = fragment.getActivity();
        if (activity != null) {
            // Sets the activity result to 10001 before finishing, so the caller can tell this exit
            // apart from others.
            activity.setResult(10001);
            activity.finish();
        }
    }

    @Override
    public boolean supportsRemoteOrganizations() { return true; }

    /**
     * Whether the web session stays alive while the fragment is not showing.
     */
    public boolean shouldKeepSession() {
        return false;
    }

    /**
     * opens a deep link for the given organization, switching the person context
     */
    public void openDeepLink(MyChartWebViewFragment fragment, final IDeepLink uri, final PEOrganizationInfo org){
        IDeepLinkComponentAPI API = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (API != null){
            // A logout link logs out and finishes the activity, and the deep link is not opened
            // afterwards.
            if (uri.toString().toLowerCase().contains(DeepLinkFeatureIdentifier.LOGOUT.getFeatureString())){
                logoutAndFinish(fragment);
                return;
            }
            // This changes the caller's IDeepLink in place.
            uri.getOptions2().add(DeepLinkOption.SwitchPersonContext);
            uri.setOrganizationInfo(org);
            API.openDeepLink(fragment.getContext(), uri);
        }
    }

    /**
     * Shows an error toast for a connect to community deep link, then logs out.
     * @param fragment to obtain various fields to determine mychart org error code or personal connect error.
     */
    public void showCommunityDeeplinkError(MyChartWebViewFragment fragment){
        final Context context = fragment.getContext();
        Activity activity = fragment.getActivity();

        if (context != null && activity != null) {
            // The org-specific message needs every object along the chain, because getOrganization
            // is read for the brand name.
            boolean hasOrgContext = fragment.getOrgInfo() != null && fragment.getWebArgs() != null &&
                    fragment.getWebArgs().getPatientContext() != null &&
                    fragment.getWebArgs().getPatientContext().getOrganization() != null;

            if (fragment.hasOrgIdParameter() && hasOrgContext) {
                final String orgName = fragment.getOrgInfo().getOrganizationName();
                final String myChartBrandName = fragment.getWebArgs().getPatientContext().getOrganization().getMyChartBrandName();
                // When the organization name is empty, the message is built with the brand name
                // only.
                final String errorMessage = StringUtils.isNullOrEmpty(orgName) ? context.getString(R.string.wp_community_deeplink_error_message_no_org_name, myChartBrandName)
                        : context.getString(R.string.wp_community_deeplink_error_message, myChartBrandName, orgName);

                // The toast is posted to the UI thread because this method may be called from
                // another thread.
                activity.runOnUiThread(() -> showToast(context, errorMessage));
            } else {
                activity.runOnUiThread(() -> showServerError(context));
            }
        }

        // Logs out in every case, even when there is no context or activity to show a toast.
        fragment.logout();
    }

    private static void showToast(final Context context, final String message) {
        Toast errorToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        errorToast.show();
    }

    private static void showServerError(final Context context) {
        Toast errorToast = Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT);
        errorToast.show();
    }

}
