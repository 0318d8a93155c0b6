/*
 * Shows a provider's details in an alert dialog and turns each action chosen in that view into app
 * work: scheduling, messaging, hiding or unhiding the provider on the care team, or opening a
 * details page, with every action then closing the dialog. newInstance packs the patient context,
 * provider and hide flag into the arguments, which onCreate reads back before onCreateDialog
 * builds the view. onAttach takes the listener from the target fragment, and only the hide/unhide
 * web request reports back to it. A component host, set only through newInstanceWithHost, is used
 * solely to navigate to the web compose screen.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebService;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.views.ProviderDetailView;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;

/**
 * A fragment for a dialog that shows the detail view for a provider.
 */

public class OutpatientProviderDetailFragment extends DialogFragment implements ProviderDetailView.ProviderActionListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";
    private static final String KEY_CAN_HIDE_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_CAN_HIDE_PROVIDER";

    private OutpatientProvider mProvider;
    private PatientContext mPatientContext;
    /**
     * Passed on to ProviderDetailView, which receives it together with the provider and patient
     * context.
     */
    private boolean mCanHideProvider;
    /**
     * Null when no target fragment is set, so each notification checks it first.
     */
    private DetailListener mListener;
    /**
     * Set only by newInstanceWithHost and not kept in the arguments; when null, the web compose
     * branch of onMessageClick shows nothing and only dismisses.
     */
    IComponentHost componentHost;

    /**
     * Implemented by the target fragment and told whether the care team status request from
     * onHideClick succeeded.
     */
    public interface DetailListener {
        void onUpdated();
        void onUpdateFailed();
    }

    /**
     * Handler for the OK button; which button was pressed is ignored because the only action is
     * closing.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs from the show listener because the dialog's buttons can be looked up only once it is
     * shown; getButton returns null when no positive button was added, as happens when
     * onCreateDialog skipped building the view.
     */
    private void tintPositiveButton(AlertDialog dialog, DialogInterface d) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        Button actionButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (actionButton != null && theme != null) {
            actionButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * The local provider's status changes only after the server reports success, so a failed
     * request leaves the shown status as it was; the response body is not used.
     */
    private void onStatusUpdated(OutpatientProvider provider, ProviderCareTeamStatus status, CareTeamWebService.SuccessResponse response) {
        provider.setCareTeamStatus(status);

        if (mListener != null) {
            mListener.onUpdated();
        }
    }

    /**
     * The exception is not passed on; the listener only learns that the update failed.
     */
    private void onStatusUpdateFailed(WebServiceFailedException exception) {
        if (mListener != null) {
            mListener.onUpdateFailed();
        }
    }

    /**
     * Everything goes into the arguments bundle so the values survive when the system recreates
     * the fragment.
     */
    public static OutpatientProviderDetailFragment newInstance(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider) {
        OutpatientProviderDetailFragment result = new OutpatientProviderDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putParcelable(KEY_PROVIDER, provider);
        arguments.putBoolean(KEY_CAN_HIDE_PROVIDER, canHideProvider);
        result.setArguments(arguments);
        return result;
    }

    /**
     * The host is assigned directly to the field, so a fragment recreated from its arguments alone
     * has no host.
     */
    public static OutpatientProviderDetailFragment newInstanceWithHost(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider, IComponentHost componentHost) {
        OutpatientProviderDetailFragment outpatientProviderDetailFragment = newInstance(patientContext, provider, canHideProvider);
        outpatientProviderDetailFragment.componentHost = componentHost;
        return outpatientProviderDetailFragment;
    }

    //region ProviderDetailView.ProviderActionListener

    @Override
    public void onScheduleClick(OutpatientProvider provider) {
        // If no appointment component is registered, nothing is started, but the dialog is still
        // dismissed.
        IAppointmentComponentAPI appointmentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        // The intent receives the copy returned by copyForScheduling, not the provider object
        // shown in the dialog.
        OutpatientProvider schedulingProvider = provider.copyForScheduling();
        if (appointmentAPI != null) {
            startActivity(appointmentAPI.createCheckInIntent(getContext(), schedulingProvider));
        }
        dismiss();
    }

    @Override
    public void onMessageClick(OutpatientProvider provider) {
        IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        // Web compose is used only when the messaging component exists, grants access for this
        // patient, and the provider also has access; failing any of the three falls back to native
        // messages.
        boolean hasCommCenterAccess = messagingComponentAPI != null
                && messagingComponentAPI.getMessagingAccess(mPatientContext) == ComponentAccessResult.ACCESS_ALLOWED;

        if (!hasCommCenterAccess || !provider.hasCommCenterAccess()) {
            INativeMessagesComponentAPI nativeMessagesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.NativeMessages, INativeMessagesComponentAPI.class);
            if (nativeMessagesComponentAPI != null) {
                startActivity(nativeMessagesComponentAPI.createNativeMessagesIntent(mPatientContext, getContext(), provider.copyForMessaging()));
            }
        } else {
            // messagingComponentAPI is non-null here because hasCommCenterAccess was true.
            MyChartWebViewFragment mychartFragment = messagingComponentAPI.getComposeFragmentForProvider(mPatientContext,getContext(), provider.copyForMessaging());
            if (componentHost != null){
                componentHost.navigateTo(mychartFragment, NavigationType.NEW_WORKFLOW);
            }
        }
        dismiss();
    }

    @Override
    public void onHideClick(OutpatientProvider provider) {
        // Toggles hiding: any status other than Hidden becomes Hidden, and Hidden becomes
        // NoStatus. For example, a provider with NoStatus is sent Hidden, and a Hidden one is sent
        // NoStatus.
        ProviderCareTeamStatus newStatus = (provider.getCareTeamStatus() != ProviderCareTeamStatus.Hidden) ? ProviderCareTeamStatus.Hidden : ProviderCareTeamStatus.NoStatus;

        WebService webService = (WebService) CareTeamServices.getWebService().updateCareTeamStatus(mPatientContext, provider.getProviderID(), newStatus);
        // The callbacks capture this provider and newStatus so that onStatusUpdated applies
        // exactly the status that was sent.
        webService.setCompleteListener((OnWebServiceCompleteListener<CareTeamWebService.SuccessResponse>) success -> onStatusUpdated(provider, newStatus, success))
                .setErrorListener(exception -> onStatusUpdateFailed(exception))
                .run();

        // The dialog closes right after the request starts, without waiting here for the result;
        // the result still reaches mListener through the callbacks.
        dismiss();
    }

    @Override
    public void onViewDetailsClick(OutpatientProvider provider) {
        // If no deep link component is registered, the method only dismisses.
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        HashMap<String, String> parameters = new HashMap<>();
        IDeepLink deepLink;

        if (deepLinkAPI != null) {
            // Without a web page URL, it builds a provider details link from the id and its
            // encryption flag; otherwise it opens that URL with mode set to mychart.
            if (StringUtils.isNullOrEmpty(provider.getWebPageUrl())) {
                parameters.put("id", provider.getId());
                parameters.put("isIdEncrypted", String.valueOf(provider.isIdEncrypted()));

                // Only external providers add the organization ID, read from getOrganization
                // without a null check.
                if (provider.isExternalOrganization()) {
                    parameters.put("h2g_org_id", provider.getOrganization().getOrganizationID());
                }

                deepLink = deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.PROVIDER_DETAILS, parameters);

            } else {
                parameters.put("url", provider.getWebPageUrl());
                parameters.put("mode", "mychart");

                deepLink = deepLinkAPI.createDeepLinkWithOptions(DeepLinkFeatureIdentifier.OPEN_URL, parameters, Boolean.TRUE);
            }

            deepLinkAPI.openDeepLink(getContext(), deepLink);
        }

        dismiss();
    }

    //endregion

    //region DialogFragment

    @Override
    public void onAttach(Context context) {
        // A listener is taken only when a target fragment is set; a target that does not implement
        // DetailListener fails fast with an exception.
        super.onAttach(context);

        Fragment parentFragment = getTargetFragment();
        if (parentFragment == null) {
            return;
        }

        if (!(parentFragment instanceof DetailListener)) {
            throw new IllegalArgumentException(parentFragment.toString()
                    + " must implement " + DetailListener.class.getName());
        }

        mListener = (DetailListener)parentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was made without newInstance; the fields then
        // stay null and onCreateDialog builds an empty dialog.
        Bundle arguments = getArguments();

        if (arguments != null) {
            mPatientContext = arguments.getParcelable(KEY_PATIENT_CONTEXT);
            mProvider = arguments.getParcelable(KEY_PROVIDER);
            mCanHideProvider = arguments.getBoolean(KEY_CAN_HIDE_PROVIDER);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        // If any of these is missing, the dialog gets neither the detail view nor the OK button.
        if (getContext() != null &&  mProvider != null && mPatientContext != null) {
            ProviderDetailView view = new ProviderDetailView(getContext(), mProvider, mPatientContext, mCanHideProvider);
            // This fragment receives the view's action clicks, so each on...Click method above is
            // reached from it.
            view.setActionListener(this);
            dialogBuilder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> dismissDialog(dialog, which));
            dialogBuilder.setView(view.getView());
        }

        final AlertDialog dialog = dialogBuilder.create();
        // Tinting is deferred to the show listener, as the buttons cannot be looked up before the
        // dialog is shown.
        dialog.setOnShowListener(d -> tintPositiveButton(dialog, d));

        return dialog;
    }

    //endregion
}
