package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Opens a single questionnaire in the bridge Activity. Either questionnaireTag or responseTag
 * selects what is rendered.
 */
public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI
{
    /**
     * Returns an intent to start the Questionnaires Bridge Activity at the given Questionnaire
     * @param patientContext The PatientContext that represents the patient
     * @param context The calling Context
     * @param questionnaireTag The identifier for the specific questionnaire to render.
     * @param responseTag The identifier for the specific questionnaire response to render.
     * @param questionnaireUrl The questionnaire URL.
     * @return The Intent to run to start the Questionnaires Bridge Activity.
     */
    Intent createQuestionnaireIntent(PatientContext patientContext, Context context, String questionnaireTag, String responseTag, String questionnaireUrl);
}
