/*
 * Builds questionnaire web view fragments and decides whether a patient may open them. Access
 * checks run in a fixed order (authentication, then security points, then the MOBILE_OPTIMIZED_WEB
 * server feature) and return the first failing ComponentAccessResult. Fragment factories pack a
 * web path and query parameters into MyChartWebArgs and pair them with a fragment manager. The
 * list and encounter screens use the plain questionnaires manager, while a single questionnaire
 * uses the answering manager so its stop broadcasts fire. Titles come either from the caller or
 * from the organization's custom string, with a resource fallback.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

/**
 * An implementation of {@link IQuestionnairesComponentAPI}.
 */
public class QuestionnairesComponentAPI implements IQuestionnairesComponentAPI {

    @Override
    public Fragment getEncounterQuestionnairesFragment(EncounterContext encounterContext, Context context, String title) {
        IPEEncounter encounter = encounterContext.getEncounter();
        // Without an encounter there is no CSN or UCI to send, so no fragment is built and callers
        // get null.
        if (encounter == null) {
            return null;
        }
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("nowencountercsn", encounter.getIdentifier()));
        parameters.add(new Parameter("nowencounteruci", encounter.getUci()));
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(encounterContext, encounterContext, encounterContext,
                "Questionnaires", parameters);
        QuestionnairesWebViewFragmentManager fragmentManager = new QuestionnairesWebViewFragmentManager();
        // The manager keeps the encounter context in its extras and reads it back on start and
        // refresh to load the tutorial and send the Now request.
        fragmentManager.setEncounterContext(encounterContext);
        return MyChartWebViewFragment.newWebInstance(myChartWebArgs, fragmentManager,
                title, MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public Fragment getQuestionnairesFragment(PatientContext patientContext, Context context) {
        // This is the patient-level list, so no query parameters are added and the parameter list
        // is null.
        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(patientContext, patientContext,
                "Questionnaires", null);
        QuestionnairesWebViewFragmentManager fragmentManager = new QuestionnairesWebViewFragmentManager();
        return MyChartWebViewFragment.newWebInstance(myChartWebArgs, fragmentManager,
                getQuestionnairesTitle(context), MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public ComponentAccessResult getEncounterQuestionnaireAccess(EncounterContext encounterContext) {
        // An EncounterContext is passed where a PatientContext is expected, and the true flag
        // selects the bedside rules.
        return checkQuestionnaireAccess(encounterContext, true);
    }

    @Override
    public ComponentAccessResult getQuestionnairesAccess(PatientContext patientContext) {
        return checkQuestionnaireAccess(patientContext, false);
    }

    @Override
    public ComponentAccessResult getQuestionnairesListAccess(PatientContext patientContext) {
        return checkSecurityPointAccess(patientContext, "GENERALQUESTIONNAIRE");
    }

    @Override
    public ComponentAccessResult getQuestionnaireAccess(PatientContext patientContext) {
        return checkSecurityPointAccess(patientContext, "HISTORYQUESTIONNAIRE");
    }

    /**
     * With no organization or no patient the result is NOT_AUTHENTICATED. Otherwise the named
     * security point is tested before the server feature, so a patient lacking both gets
     * MISSING_SECURITY rather than MISSING_SERVER_UPDATE.
     */
    private ComponentAccessResult checkSecurityPointAccess(PatientContext patientContext, String securityPoint) {
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();

        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patient.hasSecurityPoint(securityPoint)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!organization.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    private ComponentAccessResult checkQuestionnaireAccess(PatientContext patientContext, boolean isEncounterContext) {
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        boolean hasQuestionnairesSecurity = false;

        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // In the bedside case, access starts from the absence of the deny point, and only servers
        // with NEW_BDSD_QNR_SECURITY also require GENERALQUESTIONNAIRE. Example: no deny point,
        // feature on and no GENERALQUESTIONNAIRE gives false and MISSING_SECURITY, while the same
        // patient on a server without the feature passes.
        if (isEncounterContext) {
            hasQuestionnairesSecurity = !patient.hasSecurityPoint("DENYBEDSIDEGENERALQUESTIONNAIRES");
            if (organization.isFeatureAvailable(SupportedFeature.NEW_BDSD_QNR_SECURITY)) {
                hasQuestionnairesSecurity = hasQuestionnairesSecurity && patient.hasSecurityPoint("GENERALQUESTIONNAIRE");
            }
        } else {
            // Outside an encounter either security point is enough; with neither, the result is
            // MISSING_SECURITY.
            hasQuestionnairesSecurity = patient.hasSecurityPoint("GENERALQUESTIONNAIRE") || patient.hasSecurityPoint("HISTORYQUESTIONNAIRE");
        }

        if (!hasQuestionnairesSecurity) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!organization.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    private String getQuestionnairesTitle(Context context) {
        String questionnairesTitle = "";
        // The organization's custom string is tried only when both an organization context and its
        // organization exist.
        if (ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            questionnairesTitle = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.QUESTIONNAIRES);
        }
        // A blank or missing custom string falls back to the packaged
        // wp_questionnaires_activity_title resource.
        if (StringUtils.isBlank(questionnairesTitle)) {
            questionnairesTitle = context.getResources().getString(R.string.wp_questionnaires_activity_title);
        }

        return questionnairesTitle;
    }

    @Override
    public MyChartWebArgs buildQuestionnaireArgs(PatientContext context, ArrayList<Parameter> parameters) {
        // The two builders differ only in the web path (historyquestionnaire here, questionnaire
        // below), and the caller's parameters are passed through as given.
        return buildWebArgs(context, parameters, "historyquestionnaire");
    }

    @Override
    public MyChartWebArgs buildQuestionnaireWebArgs(PatientContext context, ArrayList<Parameter> parameters) {
        return buildWebArgs(context, parameters, "questionnaire");
    }

    private MyChartWebArgs buildWebArgs(PatientContext context, ArrayList<Parameter> parameters, String path) {
        return new MyChartWebArgs(context, context, path, parameters);
    }

    @Override
    public Fragment getQuestionnaireFragment(PatientContext patientContext, Context context, String epicHttp) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        // The caller's epicHttp value is sent as the epichttp parameter to the handleepichttp
        // page. The answering manager is used so that stopping this fragment broadcasts refresh
        // and completion.
        parameters.add(new Parameter("epichttp", epicHttp));

        return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(patientContext, patientContext,
                        "handleepichttp", parameters), new QuestionnairesAnswerWebViewFragmentManager(),
                getQuestionnairesTitle(context), MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }
}
