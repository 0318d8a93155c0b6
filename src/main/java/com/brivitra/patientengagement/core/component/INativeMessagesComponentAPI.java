package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Starts the native messaging screens instead of the web-based messaging fragments.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {
    /**
     * Creates an Intent to start the native Messaging component
     * @param patientContext The PatientContext of a user the intent is configured for.
     * @param callingActivityContext The Context in which the intent is going to be called from.
     * @param provider the IMessageProvider that is going to configure the compose header text
     * @return An Intent configured to start the "Messages" component.
     */
    Intent createNativeMessagesIntent(PatientContext patientContext, Context callingActivityContext, IMessagingComponentAPI.IMessageProvider provider);
}
