package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.deeplink.DeepLinkDataLoader;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.pushnotifications.PushNotification;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Activity that handles displaying and allowing the user to accept the terms and conditions when required.
 */
public class TermsConditionsActivity extends PreLoginMyChartActivity
{
    private TermsConditions m_termsConditions;
    private boolean m_termsLoaded;
    private boolean m_workflowComplete;
    private boolean m_shouldEndTimer = true;

    /**
     * Generates the alert message to display for the current terms and conditions option.
     *
     * @return The terms conditions alert message.
     */
    private String getTermsAlertMessage()
    {
        // Only the proxy-disclaimer and updated-terms options produce a message; every other
        // option returns an empty string, which onCreate treats as no alert.
        TermsConditionsEnum termOption = SessionStore.getTermsOption();
        String alertMessage = "";
        switch(termOption)
        {
            case PROXYDISCLAIMERONLY:
                alertMessage = CustomStrings.getString(this, CustomStrings.StringType.GRANTED_PATIENT_ACCESS);
                break;

            case UPDATEDTERMS:
                alertMessage = getString(R.string.wp_login_updatedtermsconditionsalert);
                break;

            default:break;
        }
        return alertMessage;
    }

    /**
     * Loads the terms, then loads the page displaying the terms.
     *
     * @param shouldCheckProxy Whether or not to request only proxy terms.
     */
    private void loadTerms(boolean shouldCheckProxy)
    {
        AuthenticationService.loadTermsConditions(shouldCheckProxy, new AuthenticationService.TermsConditionsCallback()
        {
            @Override
            public void onTermsLoaded(TermsConditions terms)
            {
                // The idle and session timers start only once the terms arrive, so the time spent
                // waiting on the server does not count against the session.
                IdleTimeoutManager.startTimer();
                SessionTimeoutTimer.restartTimer();
                m_termsConditions = terms;
                // The patient-list marker is replaced before the first render, so refreshUI never
                // shows the raw marker text.
                m_termsConditions.setTermsText(buildPatientListText(m_termsConditions.getTermsText()));
                showContent();
                // Set after refreshUI so that isDataLoaded reports true only once the terms have
                // been shown.
                m_workflowComplete = true;
            }

            @Override
            public void onFailed()
            {
                // A load failure ends the activity right away, and the launcher receives the
                // TermsConditionsLoadFailed result.
                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    /**
     * Generates a string with the patients linked to the account.
     *
     * @param termsRegex The terms text containing the patient list marker (@MYCHART@PATIENTLIST@)
     * @return The terms text with the marker replaced by the patients accessible from the current account.
     */
    private String buildPatientListText(String termsRegex){
        // With no patients the marker is replaced by an empty string.
        List<PatientAccess> patients = SessionStore.getPatientAccesses();
        StringBuilder patientListBuilder = new StringBuilder();
        int patientSize = patients.size();

        for(int i=0; i<patientSize; i++)
        {
            // Add the separator before the next patient name.
            if (patientListBuilder.length() > 0) {
                // The last name is preceded by the localized "and", so three names read "A, B and
                // C".
                if (i == patientSize - 1) {
                    patientListBuilder.append(" " + getString(R.string.wp_general_and) + " ");
                } else {
                    patientListBuilder.append(CustomStrings.getString(this, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
                }
            }

            // Include the account holder unless the account is proxy-only.
            if((i == 0) && SessionStore.getCurrentUser().isPatient() || (i > 0)) {
                patientListBuilder.append("<b>");
                patientListBuilder.append(describePatientAccess(patients.get(i)));
                patientListBuilder.append("</b>");
            }
        }

        // Replace the marker string with the generated patient list.
        return termsRegex.replace("@MYCHART@PATIENTLIST@", patientListBuilder.toString());
    }

    /**
     * Builds a name to display for the patient associated with the specified PatientAccess object.
     *
     * @param patientAccess The patient access about which to build a string.
     */
    private String describePatientAccess(PatientAccess patientAccess)
    {
        // Determine if full names should be shown.
        boolean shouldShowComplexNames = patientAccess.showsComplexName();

        // Build and return the a display string with the appropriate name formatting.
        return shouldShowComplexNames ?
            Html.escapeHtml(PatientNameFormatter.formatComplexName(this, patientAccess, false)) :
            Html.escapeHtml(PatientNameFormatter.getDisplayName(patientAccess));
    }

    /**
     * Finishes the current activity with the provided result.
     *
     * @param isSuccess Whether the result was successful or not.
     * @param reason Why the result should (or should not) be published, if unsuccessful.
     */
    private void finishWithResult(boolean isSuccess, AuthenticationService.LoginResult reason)
    {
        // Broadcast that this activity is finished to interested receivers.
        androidx.localbroadcastmanager.content.LocalBroadcastManager settingsBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        // A failed result carries the login-result intent for its reason, so listeners can tell
        // why the workflow ended; a success sends a plain intent.
        Intent finishedIntent = isSuccess ? new Intent() : AuthenticationService.createResultIntent(reason);
        finishedIntent.setAction("termsConditionsFinished");
        finishedIntent.putExtra("termsConditionsWorkflowComplete", isSuccess);

        settingsBroadcastManager.sendBroadcast(finishedIntent);
        hideLoadingDialog();

        // Set a result for our launching activity and end our current activity.
        if(isSuccess)
        {
            // Launchers tell the outcome apart by request result: 10000 means accepted, 0 means
            // not accepted.
            setResult(10000, finishedIntent);
        }
        else
        {
            setResult(RESULT_CANCELED, finishedIntent);
        }

        this.finish();
    }

    @Override
    protected Object getRetainedState()
    {
        // The loaded terms are kept across configuration changes so they are not fetched again.
        return m_termsConditions;
    }

    @Override
    protected void saveState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void initialize()
    {
        final CoreButton btnAccept = findViewById(R.id.TermsConditions_Accept);
        btnAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLoadingDialog(getString(R.string.wp_loadingdialog_general));
                AuthenticationService.acceptTerms(new AuthenticationService.TermsAcceptCallback()
                {
                    @Override
                    public void onSucceeded()
                    {
                        AuthenticationService.executeDeepLink(TermsConditionsActivity.this,new DeepLinkDataLoader.LoadCallback()
                        {
                                    @Override
                                    public void onLoaded(PushNotification pushNotification, IDeepLink deepLink)
                                    {
                                        // Keeping the timers running is required because the
                                        // logged-in session continues after this activity;
                                        // onDestroy would otherwise cancel them.
                                        m_shouldEndTimer = false;
                                        finishWithResult(true, null);
                                    }
                        });
                    }

                    @Override
                    public void onFailed()
                    {
                        finishWithResult(false, AuthenticationService.LoginResult.LoginServerError);
                    }
                });
            }
        });

        final CoreButton declineButton = findViewById(R.id.TermsConditions_Decline);
        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The decline is audited before endSession, while the session is still active.
                StreamUtil.addAuditLogItem(new AuditLogItem(AuditLogItem.LogType.DeclineTermsAndConditions, AuditLogItem.CommandActionType.Put, "", true));
                StreamUtil.endSession();
                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    protected boolean requiresLogin()
    {
        return false;
    }

    @Override
    protected boolean handleRetainedState(Object restored)
    {
        if(restored != null)
        {
            m_termsConditions = (TermsConditions) restored;
            // Restored terms count as loaded, which makes isDataLoaded true so the base class can
            // skip loadData.
            m_termsLoaded = true;
        }
        return m_termsLoaded;
    }

    @Override
    protected void showContent()
    {
        // Escape percent signs that are not already part of an encoded sequence.
        String safeTermsText = m_termsConditions.getTermsText().replaceAll("%(?![0-9a-fA-F]{2})", "%25");

        WebView termsText = findViewById(R.id.TermsConditions_Text);
        if(termsText!=null)
        {
            termsText.loadDataWithBaseURL(null, StringUtils.wrapHtmlWithStyle(getApplicationContext(),safeTermsText), "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The user-canceled result is broadcast after the default back handling has started
        // finishing the activity.
        finishWithResult(false, AuthenticationService.LoginResult.UserCanceled);
    }

    @Override
    protected void loadData()
    {
        // The current account must be set on the device before the terms request is made.
        DeviceUtil2.setAccount(SessionStore.getCurrentUser().getAccountId(), null);

        // Only the proxy-disclaimer option requests the proxy terms alone.
        boolean isProxyOnly = SessionStore.getTermsOption() == TermsConditionsEnum.PROXYDISCLAIMERONLY;
        loadTerms(isProxyOnly);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_terms_conditions);
        // If this activity is finishing or was restored, don't continue with setup.
        if(!isFinishing() && !StreamUtil.wasRestored(savedInstanceState, this))
        {
            // If an alert message should be shown, show it.
            String alertMessage = getTermsAlertMessage();
            if(!StringUtil.isNullOrEmpty(alertMessage))
            {
                showAlert(alertMessage, "", false);
            }

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This stays true unless login completed, so leaving in any other way stops both session
        // timers.
        if(m_shouldEndTimer)
        {
            IdleTimeoutManager.stopTimer();
            SessionTimeoutTimer.cancelTimer();
        }
    }


    @Override
    protected boolean hasData()
    {
        return m_termsLoaded || m_workflowComplete;
    }

    @Override
    protected void restoreState(Bundle savedState)
    {

    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_terms_conditions;
    }

    @Override
    protected boolean isContentLoaded()
    {
        return false;
    }

    @Override
    protected void showUnavailable()
    {
    }
}
