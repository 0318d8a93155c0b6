/*
 * Shows a patient's COVID status by observing a status LiveData from an activity-scoped view model
 * and rebuilding a CovidStatusDetails view each time a value arrives. Callbacks from that view
 * become actions: retry, continue, share, test results, screening submissions and the prelogin
 * access toggle. These lead to deep links, drill-down fragments or restricted-token calls on the
 * authentication component. A local questionnaire-complete broadcast and onboarding completion
 * both call resetStatus, which shows the loading view and asks the view model to refresh. A
 * vaccine record either opens a known document id or is fetched by a web service that is polled
 * once a second while the document is still being generated.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfInfo;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusDetails;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment for displaying the COVID-status details header
 */

public class CovidStatusFragment extends Fragment implements Observer<InfectionControlStatus>, InfectionControlListener, IOnboardingListener, IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener, IRemoteOrganizationSupport {
    /**
     * Latest status delivered to onChanged, and cleared by resetStatus. onViewPdf and onDone
     * return early while it is null, and the download path caches the generated PDF info on it.
     */
    private InfectionControlStatus covidStatus;
    private FrameLayout loadingFrame;
    /**
     * loadingView covers both the initial status load and record downloads; errorView is shown
     * when onChanged delivers a null status.
     */
    private View loadingView, errorView;
    private ViewGroup detailsHolder;
    private IPETheme theme;
    private PatientContext patientContext;
    private String title;
    private IComponentHost componentHost;
    private InfectionControlStatusViewModel viewModel;
    private CovidStatusDetails detailsView;
    /**
     * handleDownloadResult compares this count against 10 to decide whether a still-generating
     * document is polled again.
     */
    private int retryCount;
    /**
     * Recomputed in refreshDetailsView from the bound status; onDone uses it to decide whether to
     * offer the wallet export button.
     */
    private boolean canExport;
    private BroadcastReceiver covidStatusReceiver;
    /**
     * firstLoad, wasEnabled and isNewlyEnabled together detect prelogin access switching on
     * between two deliveries. For example, if the first status has it off and the next has it on,
     * isNewlyEnabled is true for that second bind only.
     */
    private boolean firstLoad = true;
    private boolean wasEnabled = false;
    private boolean isNewlyEnabled = false;
    /**
     * Cleared when the questionnaire is opened from onRefresh and set again by onClose. While it
     * is false, onOnboardingComplete skips the dismissal toast.
     */
    private boolean showDismissToast = true;

    /**
     * Puts the screen into its loading state, then subscribes to the status. patientContext comes
     * from onCreate, so it must already be set when observeStatus is called.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() != null && !StringUtils.isBlank(title)){
            getActivity().setTitle(title);
        }
        loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
        loadingFrame = view.findViewById(R.id.wp_covid_status_loading_frame);
        errorView = view.findViewById(R.id.wp_covid_status_errortext);
        detailsHolder = view.findViewById(R.id.wp_covid_status_details_holder);
        if(loadingView != null){
            loadingView.setVisibility(View.VISIBLE);
        }
        if(detailsHolder != null){
            detailsHolder.setVisibility(View.GONE);
        }
        theme = ContextProvider.getCurrentTheme();
        if(theme != null){
            // The background uses the theme's branded background color and is applied only when a
            // current theme exists.
            detailsHolder.setBackgroundColor(this.theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        FragmentActivity activity = getActivity();
        // The view model is scoped to the activity, so the same instance outlives this fragment's
        // view and is shared within that activity.
        viewModel = ViewModelProviders.of(activity).get(InfectionControlStatusViewModel.class);
        LiveData<InfectionControlStatus> statusLiveData = viewModel.observeStatus(patientContext);
        // Observing with the view lifecycle owner ties delivery to the current view. A recreated
        // view re-subscribes here and, per LiveData, receives any value already held.
        statusLiveData.observe(getViewLifecycleOwner(), this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            title = getArguments().getString(KEY_TITLE);
            // retryCount is set to zero here, when arguments are present, and again before each new
            // download. It counts download polls.
            retryCount = 0;
        }
        Context context = getContext();

        if(context != null){
            IntentFilter filter = new IntentFilter();
            filter.addAction("IQuestionnairesComponentAPI.ACTION_QUESTIONNAIRES_COMPLETE");
            covidStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A finished questionnaire can change the status, so the screen reloads it.
                    resetStatus();
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(covidStatusReceiver, filter);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.covid_status_fragment, container, false);
    }

    public static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_TITLE = ".infectioncontrol.CovidStatusFragment.KEY_TITLE";

    /**
     * The arguments stored here are read back in onCreate; the title is applied to the activity in
     * onViewCreated only if it is not blank.
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, String title) {
        CovidStatusFragment result = new CovidStatusFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putString(KEY_TITLE, title);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public boolean supportsRemoteOrganizations() {
        return true;
    }

    /**
     * Clears the cached status so that status-gated actions do nothing until the next onChanged,
     * which also hides the loading view again. viewModel is assigned in onViewCreated, so this
     * must not run before the view exists.
     */
    public void resetStatus(){
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if(detailsHolder != null){
            detailsHolder.setVisibility(View.GONE);
        }
        covidStatus = null;
        viewModel.refreshStatus(patientContext);
    }

    @Override
    public void onChanged(InfectionControlStatus infectionControlStatus) {
        covidStatus = infectionControlStatus;
        isNewlyEnabled = false;
        if (covidStatus != null) {
            if (!firstLoad && !wasEnabled && covidStatus.isPreloginEnabled()) {
                isNewlyEnabled = true;
            } else {
                isNewlyEnabled = false;
            }
            wasEnabled = covidStatus.isPreloginEnabled();
        }
        refreshDetailsView();
        IHomePageComponentAPI homepageCompontentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = getContext();
        if(context != null && homepageCompontentAPI != null) {
            homepageCompontentAPI.refreshHome(context);
        }
        firstLoad = false;
    }

    @Override
    public void onStatusUpdated(InfectionControlStatus status) {
        if(status != null) {
            viewModel.setStatus(status);
        }else{
            resetStatus();
        }
    }

    @Override
    public void onRetry() {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        Context context = getContext();
        if (deepLinkComponentAPI != null && context != null && !StringUtils.isBlank(covidStatus.getRetryLink())) {
            deepLinkComponentAPI.navigateWithParams(context, covidStatus.getRetryLink(), null);
        }
    }

    @Override
    public void onContinue() {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        Context context = getContext();
        if (deepLinkComponentAPI != null && context != null && !StringUtils.isBlank(covidStatus.getContinueLink())) {
            deepLinkComponentAPI.navigateWithParams(context, covidStatus.getContinueLink(), null);
        }
    }


    @Override
    public void onViewPdf() {
        if(covidStatus == null) {
            return;
        }
        BarcodeDisplayFragment fragment = BarcodeDisplayFragment.newInstance(patientContext, covidStatus);
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onDone() {
        if (covidStatus == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.wp_infection_control_status_share_title))
                .setNeutralButton(getString(R.string.wp_infection_control_status_share_cancel), null);

        boolean pdfEnabled = InfectionControlUtilities.canViewCovidPdf(covidStatus, patientContext);

        if(pdfEnabled && canExport){
            builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), (dialog, which) -> onDownloadRecordDialogClick(dialog, which));
            builder.setNegativeButton(getString(R.string.wp_infection_control_wallet_export_button), (dialog, which) -> onExportWalletDialogClick(dialog, which));
        }else if(pdfEnabled){
            builder.setPositiveButton(getString(R.string.wp_infection_control_download_record_button_text), (dialog, which) -> onDownloadRecordOnlyClick(dialog, which));
        }else if(canExport){
            builder.setPositiveButton(getString(R.string.wp_infection_control_wallet_export_button), (dialog, which) -> onExportWalletOnlyClick(dialog, which));
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Buttons can only be fetched after show(). Positive and negative buttons exist only when
        // one of the branches above added them, hence the null checks.
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setAllCaps(false);
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positiveButton != null) {
            positiveButton.setAllCaps(false);
        }
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negativeButton != null) {
            negativeButton.setAllCaps(false);
        }
    }

    /**
     * The four click handlers below come in two pairs that differ only in which dialog layout
     * created them; each pair leads to the same action.
     */
    private void onDownloadRecordDialogClick(DialogInterface dialog, int which) {
        openOrDownloadRecord();
    }

    private void onExportWalletDialogClick(DialogInterface dialog, int which) {
        openWalletExport();
    }

    private void onDownloadRecordOnlyClick(DialogInterface dialog, int which) {
        openOrDownloadRecord();
    }

    private void onExportWalletOnlyClick(DialogInterface dialog, int which) {
        openWalletExport();
    }

    @Override
    public void onScreeningSubmissionSelected(PreviousScreeningSubmission submission) {
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null && !StringUtils.isBlank(submission.getScreeningEpicHttp())) {
            Map<DeepLinkParam, Object> params = new HashMap<>();
            if (patientContext.getPatient() != null) {
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
            }
            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);
            deepLinkAPI.navigateToLink(getContext(), submission.getScreeningEpicHttp(), params, options);
        }
    }

    @Override
    public void onTestResultSelected(SupportingTestResult result){
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        PEOrganizationInfo orgInfo =  result.getOrganizationInfo() != null ? result.getOrganizationInfo() : covidStatus.getOrganizationInfo();
        ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
        String orgIdString = orgInfo.isExternal() ? orgInfo.getOrganizationID() : null;
        if (deepLinkAPI != null && testResultsComponentAPI != null) {
            HashMap<String, String> page2Params = new HashMap<>();
            page2Params.put("orderid", result.getId());
            page2Params.put("isOrderIdEncrypted", "false");

            if(result.isExternal()) {
                page2Params.put(testResultsComponentAPI.getTestResultsTag(), "1");
                String cedId = result.getKey();
                page2Params.put(testResultsComponentAPI.getTestResultsName(), cedId);
            }

            Map<DeepLinkParam, Object> params = new HashMap<>();
            if (patientContext.getPatient() != null) {
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
            }

            if(!StringUtils.isBlank(orgIdString)) {
                page2Params.put(testResultsComponentAPI.getTestResultsTitle(), orgIdString);
                params.put(DeepLinkParam.RemoteOrgId, orgIdString);
            }

            String page2Url = deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL2, page2Params).getUrl();
            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);

            deepLinkAPI.navigateToLink(getContext(), page2Url, params, options);

        }
    }

    /**
     * Turning access off removes the prelogin token from the device and the server, then updates
     * the toggle in the current details view.
     */
    private void onConfirmTurnOffAccess(IPEOrganization org, DialogInterface dialog, int button) {
        updateRestrictedAccessToken(org, true);
        detailsView.setPreloginEnabled(false);
    }

    /**
     * Replacing access removes only the device copy of the token. It refreshes the MyChartRef
     * component when the conflict came from secondary login, then opens the questionnaire so
     * onboarding can create a new token.
     */
    private void onConfirmReplaceAccess(IPEOrganization org, boolean refreshMyChart, DialogInterface dialog, int button) {
        updateRestrictedAccessToken(org, false);
        if (refreshMyChart) {
            refreshMyChartRef();
        }
        openCovidQuestionnaire();
    }

    /**
     * includeServer picks between device-only removal and removal from device and server. The
     * latter needs a user context built from the given organization and the patient context's
     * user.
     */
    private void updateRestrictedAccessToken(IPEOrganization org, boolean includeServer) {
        IAuthenticationComponentAPI iAuthenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (iAuthenticationComponentAPI == null) {
            return;
        }

        if (includeServer) {
            IPEUser user = patientContext.getUser();
            UserContext userContext = ContextProvider.getInstance().createUserContext(org, user);
            iAuthenticationComponentAPI.removeRestrictedAccessTokenFromDeviceAndServer(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, userContext);
        } else {
            iAuthenticationComponentAPI.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        }
    }

    private void refreshMyChartRef() {
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI == null) {
            return;
        }

        myChartRefAPI.refresh(getContext());
    }

    @Override
    public void onRefresh() {
        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org = patientContext.getOrganization();
        IPEUser user = patientContext.getUser();
        if (authApi == null || org == null || myChartRefApi == null || user == null) {
            return;
        }
        String orgId = org.getIdentifier();

        IAuthenticationComponentAPI.IRestrictedAccessToken token = authApi.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        boolean hasToken = token != null && token.hasValues();
        boolean tokenFromEMH = myChartRefApi.isSecondaryLoginEnabled(getContext());

        if (!hasToken && !tokenFromEMH) {
            // Prelogin token doesn't exist, can open questionnaire
            openCovidQuestionnaire();
            return;
        }

        // The existing token can only be turned off when it belongs to this organization and user; otherwise it is replaced
        boolean isTurningOffTogglePreference = hasToken && StringUtils.areEqual(token.getOrgId(), orgId) && StringUtils.areEqual(token.getUsername(), user.getUsername());

        String alertTitle;
        String alertMessage;
        String positiveButton;
        String negativeButton;
        DialogInterface.OnClickListener positiveButtonListener;
        if (isTurningOffTogglePreference) {
            alertTitle = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
            alertMessage = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
            positiveButton = getString(R.string.wp_core_generic_yes);
            negativeButton = getString(R.string.wp_core_generic_no);
            positiveButtonListener = (dialogInterface, i) -> onConfirmTurnOffAccess(org, dialogInterface, i);
        } else {
            alertTitle = getString (R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
            if (tokenFromEMH) {
                // The message names biometrics when it is one of the secondary login methods, otherwise the passcode
                List<IMyChartRefComponentAPI.SecondaryLoginMethod> methods = myChartRefApi.getAvailableSecondaryLoginMethods(getContext());
                String orgBrandName = org.getMyChartBrandName();
                alertMessage = methods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC) ?
                                getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, getString(R.string.wp_core_biometrics_label),
                                        orgBrandName) :
                                getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, orgBrandName);
            } else {
                alertMessage = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message );
            }
            positiveButton = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
            negativeButton = getString(R.string.wp_generic_cancel);
            positiveButtonListener = (dialogInterface, i) -> onConfirmReplaceAccess(org, tokenFromEMH, dialogInterface, i);
        }

        // componentHost is cast to Context here, so this relies on onAttach having received an
        // IComponentHost.
        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.newAlertDialog((Context) componentHost, org.getTheme(), alertTitle, alertMessage, true);
        dialogFragment.setPositiveButton(positiveButton, positiveButtonListener);
        dialogFragment.setNegativeButton(negativeButton, null);
        dialogFragment.show(getParentFragmentManager(), null);
    }

    @Override
    public void onClose() {
        showDismissToast = true;
        CovidOnboardingHostFragment fragment = CovidOnboardingHostFragment.newInstance(patientContext);
        fragment.setTargetFragment(this, getId());
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost){
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onError(String message){
        ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast,
                ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)), Toast.LENGTH_LONG).show();
    }

    /**
     * Same navigation as onClose, but it suppresses the dismissal toast for this onboarding run.
     */
    private void openCovidQuestionnaire() {
        showDismissToast = false;
        CovidOnboardingHostFragment fragment = CovidOnboardingHostFragment.newInstance(patientContext);
        fragment.setTargetFragment(this, getId());
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    @Override
    public void onSuccess() {
        ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
        detailsView.setPreloginEnabled(true);
    }

    /**
     * Passes the visible health card types and the primary and test organization info, all derived
     * from the current status, to the wallet onboarding screen.
     */
    private void openWalletExport(){
        PatientContext patientContext = this.patientContext;
        Fragment fragment = CovidWalletOnboardingFragment.newInstance(patientContext, InfectionControlUtilities.getVisibleHealthCardTypes(covidStatus, patientContext), InfectionControlUtilities.getPrimaryOrganizationInfo(covidStatus), InfectionControlUtilities.getTestOrganizationInfo(covidStatus), covidStatus);
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);

    }

    /**
     * Each call discards the previous details view and binds a new one. detailsView therefore
     * always points at the view currently shown, which is what setPreloginEnabled acts on.
     * canExport is recomputed from the same status.
     */
    private void refreshDetailsView() {
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if(covidStatus == null){
            if(errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
            if(detailsHolder != null){
                detailsHolder.setVisibility(View.GONE);
            }
            return;
        }
        if(errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if(detailsHolder == null){
            return;
        }
        detailsHolder.removeAllViews();
        detailsView = new CovidStatusDetails(getContext());
        detailsView.bind(covidStatus, patientContext, theme, false, this, isNewlyEnabled, this);
        detailsHolder.addView(detailsView);
        detailsHolder.setVisibility(View.VISIBLE);

        canExport = InfectionControlUtilities.canViewAnyHealthCard(covidStatus, patientContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext() instanceof AppCompatActivity){
            if(getContext() != null){
                AppCompatActivity activity = (AppCompatActivity) getContext();
                ActionBar actionBar = activity.getSupportActionBar();
                if(actionBar != null){
                    actionBar.show();
                }
            }

        }
    }
    @Override
    public void onStart(){
        super.onStart();
        if(covidStatus != null) {
            refreshDetailsView();
        }
    }

    @Override
    public void onOnboardingComplete(boolean askedQuestionnaires) {
        if (askedQuestionnaires) {
            IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            IPEUser user = patientContext.getUser();
            if (authApi != null && user != null) {
                authApi.createRestrictedAccessToken(getContext(), patientContext, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, user.getUsername(), this);
            }
        } else {
            if(showDismissToast){
                ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast,
                        ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)), Toast.LENGTH_LONG).show();
            }
        }

        resetStatus();
    }

    @Override
    public void onSelectVaccine() {
        Context context = getContext();
        InfectionControlUtilities.markPreloginOnboardingActed(patientContext);

        ToastUtil.makeText(context, context.getString(R.string.wp_infection_control_prelogin_onboarding_dismissed_toast, ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)),  Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy(){
        Context context = getContext();
        if(context != null && covidStatusReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(covidStatusReceiver);
        }
        super.onDestroy();
    }

    /**
     * A cached document id is opened directly. Otherwise the poll count restarts at zero and a new
     * download begins.
     */
    private void openOrDownloadRecord() {
        if (covidStatus.getVaccinePdfInfo() != null && !StringUtils.isBlank(covidStatus.getVaccinePdfInfo().getDocumentId())) {
            openAttachmentLink(covidStatus.getVaccinePdfInfo().getDocumentId());
        } else {
            retryCount = 0;
            requestDownload();
        }
    }

    /**
     * Builds an open-attachment deep link for the document id with a PDF extension. The org
     * parameter is added only for an external vaccine-status organization.
     */
    private void openAttachmentLink(String dcsId) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            HashMap<String, String> deepLinkPageParams = new HashMap<>();
            deepLinkPageParams.put("dcsId", dcsId);
            deepLinkPageParams.put("dcsExt", "PDF");
            if (covidStatus.getVaccineStatusOrganizationInfo() != null && covidStatus.getVaccineStatusOrganizationInfo().isExternal()) {
                deepLinkPageParams.put("org", covidStatus.getVaccineStatusOrganizationInfo().getOrganizationID());
            }
            String url = deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT, deepLinkPageParams).getUrl();
            Map<DeepLinkParam, Object> params = new HashMap<>();
            if (patientContext.getPatient() != null) {
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getWPRID());
            }
            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);
            deepLinkAPI.navigateToLink(getContext(), url, params, options);
        }
    }

    /**
     * Fails at once when the status has no vaccine-status organization. The listeners are attached
     * and the progress state is shown before run is called.
     */
    private void requestDownload() {
        PEOrganizationInfo orgInfo = covidStatus.getVaccineStatusOrganizationInfo();
        if(orgInfo == null){
            showDownloadError(getString(R.string.wp_infection_control_download_failed));
            return;
        }
        WebService downloadWebService = CovidDocumentServiceFactory.getInstance()
                .getVaccinePdf(patientContext, orgInfo.isExternal(), orgInfo.getOrganizationID());

        downloadWebService.setCompleteListener((OnWebServiceCompleteListener<VaccinePdfResponse>) response -> onDownloadSuccess(response));

        downloadWebService.setErrorListener(e -> {
            onDownloadFailure(e);
        });
        showDownloadInProgress();
        downloadWebService.run();
    }

    /**
     * A null response is ignored here; a non-null one is handled through its PDF info.
     */
    private void onDownloadSuccess(VaccinePdfResponse vaccinePdfResponse) {
        if (vaccinePdfResponse != null) {
            handleDownloadResult(vaccinePdfResponse.getVaccinePdfInfo());
        }
    }

    private void onDownloadFailure(WebServiceFailedException e) {
        showDownloadError(getString(R.string.wp_infection_control_download_failed));
    }

    /**
     * The count is incremented before each new request. The first request runs at 0, and polls run
     * at 1 through 10. If the 10th poll still reports generation in progress, handleDownloadResult
     * shows the taking-long error, so there are at most 11 requests.
     */
    private void pollDownloadStatus() {
        retryCount++;
        requestDownload();
    }

    /**
     * Shows the loading view over the content only when both loading views exist. The
     * accessibility announcement is made whenever a context is available.
     */
    private void showDownloadInProgress() {
        if (loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.VISIBLE);
        }
        if (getContext() != null) {
            AccessibilityUtil.announceResource(getContext(), R.string.wp_infection_control_download_record_in_progress);
        }
    }

    private void hideLoading() {
        if (loadingView != null && loadingFrame != null) {
            loadingView.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without action when the fragment has no context. GeneratingDocument schedules
     * another poll after one second. DocumentGenerated with a document id caches the info on the
     * status, so later taps open it directly. Every other outcome shows the failure alert.
     */
    private void handleDownloadResult(VaccinePdfInfo vaccinePdfInfo) {
        if (getContext() == null) {
            return;
        }
        if (vaccinePdfInfo == null) {
            showDownloadError(getString(R.string.wp_infection_control_download_failed));
            return;
        }
        switch (vaccinePdfInfo.getDocumentStatus()) {
            case GeneratingDocument:
                // Poll again every second, up to 10 times
                if (retryCount < 10) {
                    new Handler().postDelayed(this::pollDownloadStatus, 1000L);
                } else {
                    showDownloadError(getString(R.string.wp_infection_control_download_taking_long));
                }
                break;
            case DocumentGenerated:
                if (!StringUtils.isBlank(vaccinePdfInfo.getDocumentId())) {
                    covidStatus.setVaccinePdfInfo(vaccinePdfInfo);
                    openAttachmentLink(vaccinePdfInfo.getDocumentId());
                    hideLoading();
                } else {
                    showDownloadError(getString(R.string.wp_infection_control_download_failed));
                }
                break;
            default:
                showDownloadError(getString(R.string.wp_infection_control_download_failed));
                break;
        }
    }

    /**
     * The loading overlay is hidden before the alert so it does not stay up behind the error.
     */
    private void showDownloadError(String error) {
        hideLoading();
        showAlert(error);
    }

    /**
     * Blank messages are dropped, and so are alerts when there is no host or context. The alert
     * has an empty title, an OK button and is shown through the host's alert navigation.
     */
    private void showAlert(String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        Context context = getContext();
        if (componentHost == null || context == null) {
            return;
        }
        AlertUtil.AlertDialogFragment fragment = AlertUtil.newAlertDialog(context, theme, "", message, true);
        fragment.setOkButton(context, null);
        componentHost.navigateTo(fragment, NavigationType.ALERT);
    }
}
