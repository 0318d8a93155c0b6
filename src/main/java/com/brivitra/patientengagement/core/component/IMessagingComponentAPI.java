package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * Messaging entry points for one patient or encounter. The access methods report whether the
 * feature may be shown, and the remaining methods build fragments or bundles for it.
 */
public interface IMessagingComponentAPI extends IComponentAPI {

    /**
     * Determines whether messaging can be accessed for the given patient.
     *
     * @param patientContext A PatientContext that represents the patient to check access for
     * @return The ComponentAccessResult which indicates whether access is granted and if not, why.
     */
    ComponentAccessResult getMessagingAccess(PatientContext patientContext);

    /**
     * Determines whether messaging can be accessed for the given encounter.
     */
    ComponentAccessResult getEncounterMessagingAccess(EncounterContext encounterContext);

    /**
     * Retrieves an Inbox Fragment.
     *
     * @param patientContext A PatientContext that represents the patient for which the Fragment should be rendered
     * @param activityContext A Context that represents the Activity the Fragment belongs to.
     * @return A Fragment that can render the given content.
     */
    MyChartWebViewFragment getInboxFragment(PatientContext patientContext, Context activityContext);

    /**
     * Returns the messages fragment for the patient. The parameters match getInboxFragment.
     */
    MyChartWebViewFragment getMessagesFragment(PatientContext patientContext, Context activityContext);

    /**
     * Returns the web-based messages fragment. The parameters match getMessagesFragment, but it is
     * a separate entry point.
     */
    MyChartWebViewFragment getMessagesWebFragment(PatientContext patientContext, Context activityContext);

    /**
     * Returns a compose fragment whose recipient details come from the given IMessageProvider.
     */
    MyChartWebViewFragment getComposeFragmentForProvider(PatientContext patientContext, Context activityContext, IMessageProvider provider);


    /**
     * Creates the bundle that will start the messages component at the list of messages for the recipient specified.
     *
     * @param patientContext The PatientContext of a user the bundle is configured for.
     * @param recipientId The provider id of the the recipient
     * @param topic optional topic for app analytics logging
     * @return A Bundle configured to start the "Messages" component at the messages list with the specified recipient.
     */
    Bundle buildRecipientBundle(PatientContext patientContext, String recipientId, String topic);

    /**
     * Creates the bundle that will start the messages component to the compose message screen.
     *
     * @param patientContext The PatientContext of a user the bundle is configured for.
     * @param recipientId The provider id to use in the compose message header
     * @param composeTopic optional topic, populated in the subject field in the compose screen
     * @param launchedFromMyDoc whether this call to the messages page came from the MyDoc page.
     * @param body optional message starting contents
     * @return A Bundle configured to start the "Messages" component at the compose message screen.
     */
    Bundle buildComposeBundle(PatientContext patientContext, String recipientId, String composeTopic, boolean launchedFromMyDoc, String body);

    /**
     * Creates the bundle that will start the messages component at a message thread.
     *
     * @param patientContext The PatientContext of a user the bundle is configured for.
     * @param messageThreadId The thread id of the message thread to be displayed.
     * @param topic optional topic for app analytics logging
     * @return A Bundle configured to start the "Messages" component at the message thread with the given thread id.
     */
    Bundle buildThreadBundle(PatientContext patientContext, String messageThreadId, String topic);

    /**
     * Creates the bundle that will start the messages component to the compose message screen.
     *
     * @param patientContext The PatientContext of a user the bundle is configured for.
     * @param provider The IMessageProvider that is going to configure the compose header text
     * @return A Bundle configured to start the "Messages" component at the "Compose Message" screen with details from the given IMessageProvider.
     */
    Bundle buildProviderBundle(PatientContext patientContext, IMessageProvider provider);

    /**
     * Returns a fragment for starting a new message. No recipient is passed, unlike
     * getComposeFragmentForProvider.
     */
    MyChartWebViewFragment getNewMessageFragment(PatientContext patientContext, Context activityContext);

    /**
     * The first argument is an EncounterContext despite its name. endEncounterToolbarTitle
     * supplies the toolbar title shown for the encounter.
     */
    MyChartWebViewFragment getEncounterMessagesFragment(EncounterContext patientContext, Context activityContext, String endEncounterToolbarTitle);

    /**
     * Builds a bundle for the messages component keyed by identifier. What identifier refers to is
     * decided by the implementation.
     */
    Bundle createMessageBundle(PatientContext patientContext, String identifier);

    /**
     * Describes a message recipient, used to fill the compose header and to build provider bundles
     * and intents.
     */
    public interface IMessageProvider {
        String getName();
        String getId();
        /**
         * Tells whether getId returns an encrypted form of the id, so callers know how to pass it
         * on.
         */
        boolean isIdEncrypted();
        String getPhotoUrl();
        boolean isPcp();
        String getPcpType();
        /**
         * End of the provider's out-of-contact period. It can be compared with the current date to
         * warn the sender.
         */
        Date getOutOfContactEndDate();
        /**
         * Organization that a message to this provider belongs to.
         */
        PEOrganizationInfo getPEOrganizationForMessage();
    }
}
