package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Questionnaire fragments and web arguments. The separate access checks cover the list, a single
 * questionnaire and the encounter view.
 */
public interface IQuestionnairesComponentAPI extends IComponentAPI
{
    /**
     * Returns the Fragment that will render a single Questionnaire, specified by the given questionnaireTag
     * @param patientContext The PatientContext that represents the patient for which the Fragment should be rendered
     * @param context The Activity Context
     * @param questionnaireTag The string that identifies a single questionnaire
     * @return The Fragment that will render the questionnaire with the given tag
     */
    Fragment getQuestionnaireFragment(PatientContext patientContext, Context context, String questionnaireTag);

    /**
     * Returns the Fragment that will render the list of Patient Questionnaires
     * @param patientContext The PatientContext that represents the patient for which the Fragment should be rendered
     * @param context The Activity Context
     * @return The Fragment that will render the questionnaires list
     */
    Fragment getQuestionnairesFragment(PatientContext patientContext, Context context);

    /**
     * Encounter-level questionnaire list with the given title.
     */
    Fragment getEncounterQuestionnairesFragment(EncounterContext encounterContext, Context context, String title);

    ComponentAccessResult getQuestionnairesAccess(PatientContext patientContext);

    ComponentAccessResult getEncounterQuestionnaireAccess(EncounterContext encounterContext);

    ComponentAccessResult getQuestionnairesListAccess(PatientContext patientContext);

    ComponentAccessResult getQuestionnaireAccess(PatientContext patientContext);

    /**
     * Builds web arguments from args for the web-based questionnaire page.
     */
    MyChartWebArgs buildQuestionnaireWebArgs(PatientContext patientContext, ArrayList<Parameter> args);

    /**
     * Builds questionnaire arguments from args. It has the same signature as
     * buildQuestionnaireWebArgs but is a separate builder.
     */
    MyChartWebArgs buildQuestionnaireArgs(PatientContext patientContext, ArrayList<Parameter> args);
}
