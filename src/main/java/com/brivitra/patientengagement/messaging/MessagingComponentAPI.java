/*
 * Builds the entry points other components use to reach messaging: web view fragments that open a
 * messages screen in a given MessagingMode, and bundles carrying the same web arguments for
 * callers that create the fragment themselves. The builders collect URL parameters, URL-encoding
 * some of the values, and wrap them with the patient context in MyChartWebArgs. Every bundle also
 * gets a close button and a flag to refresh alerts and the home feed. Outpatient screens use an
 * OutpatientConversationWebViewFragmentManager for their mode, while encounter messages use the
 * inpatient manager. Access checks combine a server feature flag with the patient's security
 * points.
 */
package com.brivitra.patientengagement.messaging;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MessagingComponentAPI implements IMessagingComponentAPI {

    /**
     * Returns the organization's custom Messages string when one is set, otherwise the app's
     * default title; with a null context it returns the empty string.
     */
    private String getMessagesTitle(Context context) {
        String messageTitle = "";
        if (context != null) {
            // createOrganizationContext is called again for each null check and for the lookup,
            // rather than once.
            if (ContextProvider.getInstance().createOrganizationContext() != null &&
                    ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
                messageTitle = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.MESSAGES);
            }
            // A blank custom string counts as unset, so the resource title is used instead.
            if (StringUtils.isBlank(messageTitle)) {
                messageTitle = context.getResources().getString(R.string.wp_messages_component_title);
            }
        }
        return messageTitle;
    }

    @Override
    public MyChartWebViewFragment getComposeFragmentForProvider(PatientContext patientContext, Context context, IMessageProvider provider) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // The provider id is sent as given, and isProvEncrypted tells the web page whether it is
        // encrypted ("1") or plain ("0").
        parameters.add(new Parameter("provRecip", provider.getId()));
        parameters.add(new Parameter("isProvEncrypted", provider.isIdEncrypted() ? "1" : "0"));
        // Only an external organization adds an org parameter, and its id is URL-encoded before it
        // is added.
        if (provider.getPEOrganizationForMessage().isExternal()) {
            String encodedOrgID;
            try {
                encodedOrgID = URLEncoder.encode(provider.getPEOrganizationForMessage().getOrganizationID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // A failed encoding yields null instead of a fragment, so callers must handle
                // null; UTF-8 is a charset every Java platform supports.
                return null;
            }
            parameters.add(new Parameter("org", encodedOrgID));
        }
        // Uses the same parameters as buildProviderBundle, but returns a ready fragment with the
        // outpatient manager and the Messages title.
        return MyChartWebViewFragment.newWebInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getValue(), parameters, new PEOrganizationInfo()),
                new OutpatientConversationWebViewFragmentManager(MessagingMode.MEDICAL_ADVICE), getMessagesTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public Bundle createMessageBundle(PatientContext patientContext, String ltkId) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("task", ltkId));
        // The task id passed in is always flagged as encrypted here.
        parameters.add(new Parameter("isLtkIdEncrypted", "1"));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.EDUCATION_QUESTION.getValue(), parameters);
        Bundle messageBundle = new Bundle();
        // Whatever reads this bundle must look up these exact key strings; the same three entries
        // appear in every bundle builder in this class.
        messageBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        messageBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        // Asks for alerts and the home feed to refresh, as the other bundle builders here do.
        messageBundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return messageBundle;
    }

    @Override
    public Bundle buildComposeBundle(PatientContext patientContext, String recipientId, String ltkId, boolean isOrgExternal, String orgID) {
        String encodedRecipientId;
        try {
            // The recipient id is URL-encoded first, and a failure returns null before any
            // parameter is built.
            encodedRecipientId = URLEncoder.encode(recipientId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        ArrayList<Parameter> parameters = new ArrayList<>();
        // The caller's ltkId becomes the parameter name, not its value, with the encoded recipient
        // as the value; for example, ltkId "x" and recipient "a b" give the pair x = "a+b".
        parameters.add(new Parameter(ltkId, encodedRecipientId));
        // isencrypted follows isOrgExternal: "1" when true, "0" when false.
        parameters.add(new Parameter("isencrypted", isOrgExternal ? "1" : "0"));
        // A blank orgID adds no org parameter; otherwise it is URL-encoded like the recipient.
        if (!StringUtils.isBlank(orgID)) {
            String encodedOrgID;
            try {
                encodedOrgID = URLEncoder.encode(orgID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            parameters.add(new Parameter("org", encodedOrgID));
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.DETAILS.getValue(), parameters);
        Bundle myChartBundle = new Bundle();
        myChartBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        myChartBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        myChartBundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return myChartBundle;
    }

    @Override
    public Bundle buildThreadBundle(PatientContext patientContext, String billingNumber, String billingContext) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // The account number and billing context are passed as given, without encoding, for the
        // billing customer service mode.
        parameters.add(new Parameter("account", billingNumber));
        parameters.add(new Parameter("context", billingContext));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.BILLING_CUSTOMER_SERVICE.getValue(), parameters);
        Bundle messageBundle = new Bundle();
        messageBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        messageBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        messageBundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return messageBundle;
    }

    /**
     * Checks whether the patient may access messages.
     *
     * @param checkOnlyInbox true if the Inbox security point is also required, otherwise false
     * @return The access result for messages.
     */
    private ComponentAccessResult checkAccess(PatientContext patientCtx, boolean checkOnlyInbox) {
        // A missing context, patient or organization leads to NOT_AUTHENTICATED.
        if (patientCtx != null && patientCtx.getPatient() != null && patientCtx.getOrganization() != null) {
            // The feature check comes first, so an organization without MO_MESSAGES reports
            // MISSING_SERVER_UPDATE even when the patient also lacks security points.
            if (!patientCtx.getOrganization().isFeatureAvailable(SupportedFeature.MO_MESSAGES)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }

            // CommCenter is required in every case, and Inbox only when checkOnlyInbox is true; a
            // patient with CommCenter but no Inbox gets ACCESS_ALLOWED from getMessagingAccess but
            // MISSING_SECURITY from getEncounterMessagingAccess.
            if (patientCtx.getPatient().hasSecurityPoint("CommCenter")) {
                if (checkOnlyInbox && !patientCtx.getPatient().hasSecurityPoint("Inbox")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            } else {
                return ComponentAccessResult.MISSING_SECURITY;
            }

            return ComponentAccessResult.ACCESS_ALLOWED;
        }

        return ComponentAccessResult.NOT_AUTHENTICATED;
    }

    @Override
    public ComponentAccessResult getMessagingAccess(PatientContext patientCtx) {
        return checkAccess(patientCtx, false);
    }

    @Override
    public ComponentAccessResult getEncounterMessagingAccess(EncounterContext encounterCtx) {
        // The encounter context is checked as a patient context, and encounter messaging also
        // requires the Inbox point.
        return checkAccess(encounterCtx, true);
    }

    @Override
    public MyChartWebViewFragment getMessagesFragment(PatientContext patientContext, Context context) {
        // The compose, new-message and list fragments differ only in the MessagingMode given to
        // both the web args and the manager; none of them sends parameters.
        return MyChartWebViewFragment.newWebInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, MessagingMode.COMPOSE.getValue(), null),
                new OutpatientConversationWebViewFragmentManager(MessagingMode.COMPOSE), getMessagesTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment getNewMessageFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newWebInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, MessagingMode.CUSTOMER_SERVICE.getValue(), null),
                new OutpatientConversationWebViewFragmentManager(MessagingMode.CUSTOMER_SERVICE), getMessagesTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment getMessagesWebFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newWebInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, MessagingMode.LIST.getValue(), null),
                new OutpatientConversationWebViewFragmentManager(MessagingMode.LIST), getMessagesTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public Bundle buildRecipientBundle(PatientContext patientContext, String encounterCSN, String encounterContact) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // Each optional value adds its parameter only when it is not blank, so with both blank the
        // bundle carries an empty parameter list.
        if (!StringUtils.isBlank(encounterCSN)) {
            parameters.add(new Parameter("subject", encounterCSN));
        }
        // The encounter contact is URL-encoded and sent as the org parameter; an encoding failure
        // returns null.
        if (!StringUtils.isBlank(encounterContact)) {
            String encodedOrgText;
            try {
                encodedOrgText = URLEncoder.encode(encounterContact, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            parameters.add(new Parameter("org", encodedOrgText));
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getValue(), parameters, new PEOrganizationInfo());
        Bundle messageBundle = new Bundle();
        messageBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        messageBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        messageBundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return messageBundle;
    }

    @Override
    public Bundle buildProviderBundle(PatientContext patientContext, IMessageProvider messageProvider) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // Builds the same parameters as getComposeFragmentForProvider, but returns a bundle
        // instead of a fragment.
        parameters.add(new Parameter("provRecip", messageProvider.getId()));
        parameters.add(new Parameter("isProvEncrypted", messageProvider.isIdEncrypted() ? "1" : "0"));
        if (messageProvider.getPEOrganizationForMessage().isExternal()) {
            String encodedOrgID;
            try {
                encodedOrgID = URLEncoder.encode(messageProvider.getPEOrganizationForMessage().getOrganizationID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            parameters.add(new Parameter("org", encodedOrgID));
        }

        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getValue(), parameters, new PEOrganizationInfo());
        Bundle messageBundle = new Bundle();
        messageBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        messageBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        messageBundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return messageBundle;
    }

    @Override
    public MyChartWebViewFragment getInboxFragment(PatientContext patientContext, Context context) {
        // The inbox opens in medical advice mode with no parameters, unlike the provider compose
        // fragment, which passes recipient details.
        return MyChartWebViewFragment.newWebInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, MessagingMode.MEDICAL_ADVICE.getValue(), null),
                new OutpatientConversationWebViewFragmentManager(MessagingMode.MEDICAL_ADVICE), getMessagesTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment getEncounterMessagesFragment(EncounterContext encounterContext, Context context, String title) {
        // With no encounter there is nothing to show, so null is returned; encounterContext itself
        // must not be null here.
        if (encounterContext.getEncounter() == null) {
            return null;
        }
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("folder", "8"));
        MessagingMode messageMode = MessagingMode.LIST;
        // Unlike the outpatient fragments, this one uses newWebInstance with the caller's title,
        // no button, and the folder value "8" as given. Its inpatient manager holds the encounter
        // so that it can show the tutorial and route back to that encounter's Now screen when the
        // fragment stops.
        return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(encounterContext, encounterContext, messageMode.getValue(),
                parameters), InpatientConversationWebViewFragmentManager.newInstance(encounterContext), title, MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
