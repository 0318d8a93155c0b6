/*
 * Shows education content in a web view and turns in-app URLs into status broadcasts, Medical
 * Advice or education-question deep links, and workflow completion. The constructors only write
 * their arguments into the extras bundle, and onFragmentStart copies them into fields, so the
 * fields that the URL handling, the broadcasts and the deep links read are set only after the
 * fragment has started. shouldOpenInApp first builds the status broadcast intent with the task
 * extras, then finds the component host; that lookup sets hostInParentFragment, which picks the
 * button style of any read-more fragment it opens. The tutorial model is loaded at start, shown on
 * refresh and dismissed on detach.
 */
package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Concrete WebViewFragmentManager for use when showing education content
 */
public class EducationWebViewFragmentManager extends MyChartWebViewFragmentManager
{
    /**
     * Keys under which the constructors store their arguments in the extras bundle;
     * onFragmentStart reads them back under the same keys.
     */
    public static final String KEY_SHOULD_LAUNCH_MED_ADVICE = "EducationWebViewFragmentManager.KEY_SHOULD_LAUNCH_MED_ADVICE";
    public static final String KEY_EDUCATION_NAME = "EducationWebViewFragmentManager.KEY_EDUCATION_NAME";
    public static final String KEY_PATIENT_CONTEXT = "EducationWebViewFragmentManager.KEY_PATIENT_CONTEXT";
    public static final String KEY_TASK_ID = "EducationWebViewFragmentManager.KEY_TASK_ID";
    public static final String KEY_TASK_INSTANT = "EducationWebViewFragmentManager.KEY_TASK_INSTANT";

    /**
     * Sent as the "fromActivity" extra parameter in both the Medical Advice and the education
     * question deep links.
     */
    private static final int MED_ADVICE_FROM_ACTIVITY_ID = 4;
    /**
     * Public and also filled from extras in onFragmentStart; it gates the deep link launch and the
     * fallback alert for a "questions" result.
     */
    public boolean shouldLaunchMedAdvice;

    private String educationName;
    private PatientContext patientContext;
    /**
     * Stays null unless a non-null patient context was in the extras at fragment start.
     */
    private PETutorialUIModel tutorialUIModel;
    private String taskId;
    private String taskInstant;
    /**
     * Written only by findComponentHost, which shouldOpenInApp calls before reading this flag, so
     * the value always matches the host found in the same call.
     */
    private boolean hostInParentFragment;

    /**
     * Creates an EducationWebViewFragmentManager without any extras.
     */
    public EducationWebViewFragmentManager()
    {
    }

    /**
     * Creates an EducationWebViewFragmentManager for the given patient context.
     */
    public EducationWebViewFragmentManager(PatientContext patientContext)
    {
        // Only the extras are written here; the patientContext field stays null until
        // onFragmentStart copies it out.
        getExtras().putParcelable(KEY_PATIENT_CONTEXT,patientContext);
    }

    /**
     * Creates an EducationWebViewFragmentManager for use when showing education content.
     *
     * @param shouldLaunchMedAdvice If this instance should attempt to launch Medical Advice
     * @param educationName         The name of the education topic - used only for Medical Advice
     * @param patientContext        The patient context for this instance
     * @param taskID                The taskID for the education task instance
     * @param taskInstant           The task instant for the taskID
     */
    public EducationWebViewFragmentManager(boolean shouldLaunchMedAdvice, String educationName, PatientContext patientContext, String taskID, String taskInstant)
    {
        // All five values live only in the extras until onFragmentStart runs, including null
        // strings, which that method skips.
        getExtras().putBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE, shouldLaunchMedAdvice);
        getExtras().putString(KEY_EDUCATION_NAME, educationName);
        getExtras().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        getExtras().putString(KEY_TASK_ID, taskID);
        getExtras().putString(KEY_TASK_INSTANT, taskInstant);
    }

    @Override
    public boolean shouldKeepSession()
    {
        return false;
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment fragment)
    {
        super.onFragmentStart(fragment);

        // The field is changed only when the key exists, so a manager built without extras keeps
        // whatever value the public field already has.
        if (getExtras().containsKey(KEY_SHOULD_LAUNCH_MED_ADVICE))
        {
            shouldLaunchMedAdvice = getExtras().getBoolean(KEY_SHOULD_LAUNCH_MED_ADVICE);
        }

        if (getExtras().containsKey(KEY_EDUCATION_NAME))
        {
            // A stored null is ignored, so an earlier value in the field is never replaced by
            // null.
            if (getExtras().getString(KEY_EDUCATION_NAME) != null)
            {
                educationName = getExtras().getString(KEY_EDUCATION_NAME);
            }
        }

        if (getExtras().containsKey(KEY_PATIENT_CONTEXT))
        {
            if (getExtras().getParcelable(KEY_PATIENT_CONTEXT) != null)
            {
                patientContext = getExtras().getParcelable(KEY_PATIENT_CONTEXT);
                // The tutorial is loaded only together with a non-null patient context, so
                // onFragmentRefresh can use patientContext != null as the sign that a model was
                // loaded.
                tutorialUIModel = PETutorialController.loadFromResource(fragment.getContext(), R.raw.education_tutorial, patientContext);
            }
        }

        if (getExtras().containsKey(KEY_TASK_ID))
        {
            if (getExtras().getString(KEY_TASK_ID) != null)
            {
                this.taskId = getExtras().getString(KEY_TASK_ID);
            }
        }

        if (getExtras().containsKey(KEY_TASK_INSTANT))
        {
            if (getExtras().getString(KEY_TASK_INSTANT) != null)
            {
                this.taskInstant = getExtras().getString(KEY_TASK_INSTANT);
            }
        }
    }

    @Override
    public void onRefreshFragment(MyChartWebViewFragment fragment)
    {
        super.onRefreshFragment(fragment);

        Context context = fragment.getContext();
        // Read straight from the extras rather than from the field, and this local hides the field
        // for the rest of the method.
        PatientContext patientContext = getExtras().getParcelable(KEY_PATIENT_CONTEXT);

        // Null check conditions
        if (context == null)
        {
            // With no context the fragment is not attached, so neither component API is called.
            return;
        }

        // Always show Secondary Login Setup for container
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI != null)
        {
            myChartRefComponentAPI.showSecondaryLoginSetup(context);
        }

        // A plain PatientContext or a null value fails this test, so MyChartNow opens only for
        // encounters.
        if (patientContext instanceof EncounterContext)
        {
            EncounterContext encounterContext = (EncounterContext) patientContext;

            // If encounter, open MyChartNow for it
            IMyChartNowComponentAPI nowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (nowComponentAPI != null)
            {
                nowComponentAPI.openNowForEncounter(context, encounterContext, "WB_EDUCATION");
            }
        }

    }

    @Override
    public boolean shouldOpenInApp(final MyChartWebViewFragment fragment, Uri url, final boolean isInApp)
    {
        //find broadcast manager if any
        final Intent intent = new Intent("EDUCATION_POINT_STATUS_UPDATE");
        // prepareBroadcast adds taskID, taskInstant and iedID to the intent and returns null when
        // the fragment has no context or no web parameters, in which case every later status
        // broadcast in this call does nothing.
        LocalBroadcastManager broadcastManager = prepareBroadcast(fragment, intent);
        //Find Host if present
        IComponentHost host = findComponentHost(fragment);

        if (!isInApp)
        {
            // The title is taken from the fragment's arguments under the web fragment's title key,
            // and is null when there are no arguments.
            String title = fragment.getArguments() == null ? null : fragment.getArguments().getString("MyChartWebViewFragment.KEY_TITLE");
            //Launch education in new WebViewFragment
            Uri readMoreUrl = url;
            // Without allow-list cookies, an empty cookie list is passed on.
            ArrayList<String> allowCookies = new ArrayList<>();
            // The allow-list cookies are copied into a new list for the new fragment's arguments.
            if (fragment.getAllowListCookies() != null)
            {
                allowCookies = new ArrayList<>(fragment.getAllowListCookies());
            }
            UserContext userContext = fragment.getWebArgs() != null ? fragment.getWebArgs().getUserContext() : null;
            DirectUrlArgs directUrlArgs = new DirectUrlArgs(readMoreUrl.toString(),allowCookies, null,userContext);
            MyChartWebViewFragment readMoreFragment;
            if (hostInParentFragment)
            {
                //If our container is a fragment, we want to remove the default buttons from this instance and allow the container to add what it wants.
                readMoreFragment = MyChartWebViewFragment.newDirectUrlInstanceWithOptions(directUrlArgs,null,title,MyChartWebViewFragment.ButtonStyle.NONE);
            }
            else
            {
                //If our container was an Activity, we need to allow Education to add the Close button.
                readMoreFragment = MyChartWebViewFragment.newDirectUrlInstanceWithOptions(directUrlArgs,null,title,MyChartWebViewFragment.ButtonStyle.CLOSE);
            }

            // With no host nothing opens, yet true is still returned, so the URL is treated as
            // handled either way.
            if (host != null)
                host.navigateTo(readMoreFragment, NavigationType.NEW_WORKFLOW);
            return true;
        }
        else
        {
            // check result
            String result = url.getQueryParameter("result");
            // A missing or blank result returns false at once, and moworkflow is not checked.
            if (StringUtils.isBlank(result))
            {
                return false;
            }
            boolean medAdviceLaunched = false;
            // Example: a URL with result=questions&task=42 broadcasts status 4, then, if Medical
            // Advice is enabled, launches the education question deep link with ltkId 42; without
            // a task parameter the Medical Advice deep link is used.
            if (result.equalsIgnoreCase("questions"))
            {
                intent.putExtra("status", 4);
                sendLocalBroadcast(broadcastManager,intent);
                if (shouldLaunchMedAdvice)
                {
                    String linkId = url.getQueryParameter("task");
                    if (!StringUtils.isNullOrEmpty(linkId))
                    {
                        //LTK
                        medAdviceLaunched = launchEducationQuestion(fragment, linkId);
                    }
                    else
                    {
                        //WP
                        medAdviceLaunched = launchMedicalAdvice(fragment);
                    }
                }

                // The alert is shown only when a launch was attempted and failed, for example when
                // no deep link API or patient was found, and it needs both a context and a host to
                // show.
                if (shouldLaunchMedAdvice && !medAdviceLaunched && fragment.getContext() != null && host != null)
                {
                    Context context = fragment.getContext();
                    AlertUtil.AlertDialogFragment alertDialogFragment =
                            AlertUtil.newAlertDialogForOrganization(context, patientContext,
                                    fragment.getString(R.string.wp_education_web_questions_title),
                                    fragment.getString(R.string.wp_education_web_questions_message),
                                    true);
                    alertDialogFragment.setOkButton(context, null);
                    host.navigateTo(alertDialogFragment, NavigationType.ALERT);
                }
            }
            else if (result.equalsIgnoreCase("understand"))
            {
                // "understand" maps to status 2 and "read" to status 1; any other result sends no
                // broadcast but still goes on to the moworkflow check.
                intent.putExtra("status", 2);
                sendLocalBroadcast(broadcastManager,intent);
            }
            else if (result.equalsIgnoreCase("read"))
            {
                intent.putExtra("status", 1);
                sendLocalBroadcast(broadcastManager,intent);
            }

            // check moworkflow
            String nextWorkflowIdentifier = url.getQueryParameter("moworkflow");
            // Once a result was present, a missing moworkflow counts as handled.
            if (StringUtils.isBlank(nextWorkflowIdentifier))
            {
                return true;
            }

            // Example: result=read&moworkflow=complete broadcasts status 1, then a refresh
            // broadcast, closes the fragment and returns true; any other moworkflow value returns
            // false.
            if (nextWorkflowIdentifier.equalsIgnoreCase("complete") || nextWorkflowIdentifier.equalsIgnoreCase("completeandclose"))
            {
                Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                // The refresh intent also gets the task and iedID extras through prepareBroadcast.
                LocalBroadcastManager refreshBroadcaster = prepareBroadcast(fragment,refreshIntent);
                sendLocalBroadcast(refreshBroadcaster,refreshIntent);
                closeFragment(fragment);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onFragmentDetach(MyChartWebViewFragment fragment)
    {
        // The script result is ignored, since the callback is null.
        super.onFragmentDetach(fragment);
        //Pause media
        fragment.evaluateJavascript("$$WP.Education.Utilities.PauseMedia()", null);
        //Dismiss Tutorial, if any
        PETutorialController.dismiss(tutorialUIModel);
    }

    @Override
    public void onFragmentRefresh(MyChartWebViewFragment fragment)
    {
        super.onFragmentRefresh(fragment);

        //At this point there may be a Tutorial attached, show it
        if (patientContext != null)
        {
            PETutorialController.show(tutorialUIModel, fragment);
        }
    }

    /**
     * Launches Medical Advice question screen for a Wp Education point.
     *
     * @return True, if MedicalAdvice was able to be launched
     */
    private boolean launchMedicalAdvice(MyChartWebViewFragment fragment)
    {
        // Relies on the patientContext field having been set by onFragmentStart, because
        // getPatient is called on it directly.
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        IPEPatient patient = patientContext.getPatient();
        if (deepLinkComponentAPI == null || patient == null)
        {
            return false;
        }

        // The subject comes from a string resource formatted with educationName, which is null
        // when the extras lacked it.
        String subject = fragment.getString(R.string.wp_todo_education_question_subject, educationName);
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("subject", subject);
        extraParams.put("fromActivity", Integer.toString(MED_ADVICE_FROM_ACTIVITY_ID));
        Map<DeepLinkParam, Object> objParams = new HashMap<>();
        // The patient's WPR ID and the SwitchPersonContext option go along with the deep link.
        objParams.put(DeepLinkParam.WprId, patient.getWPRID());
        Set<DeepLinkOption> options = new HashSet<>();
        options.add(DeepLinkOption.SwitchPersonContext);
        deepLinkComponentAPI.navigateToLink(fragment.getContext(), deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.MEDICAL_ADVICE, extraParams).getUrl(), objParams, options);
        // True means only that navigateToLink was called, not that the screen opened.
        return true;

    }

    /**
     * Same flow as launchMedicalAdvice, but for the EDUCATION_QUESTION feature, sending the URL's
     * task value as ltkId instead of a subject.
     */
    private boolean launchEducationQuestion(MyChartWebViewFragment fragment, String linkId)
    {
        final IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        IPEPatient patient = patientContext.getPatient();
        if (deepLinkComponentAPI == null || patient == null)
        {
            return false;
        }

        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("fromActivity", Integer.toString(MED_ADVICE_FROM_ACTIVITY_ID));
        extraParams.put("ltkId", linkId);
        Map<DeepLinkParam, Object> objParams = new HashMap<>();
        objParams.put(DeepLinkParam.WprId, patient.getWPRID());
        Set<DeepLinkOption> options = new HashSet<>();
        options.add(DeepLinkOption.SwitchPersonContext);
        deepLinkComponentAPI.navigateToLink(fragment.getContext(), deepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.EDUCATION_QUESTION, extraParams).getUrl(), objParams, options);
        return true;
    }

    private void sendLocalBroadcast(LocalBroadcastManager broadcaster, Intent intent)
    {
        // A null broadcaster comes from prepareBroadcast finding no context or web parameters.
        if(broadcaster != null)
        {
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Adds the task extras onto the passed in intent when the fragment has a context and web parameters.
     * @param fragment Current fragment to check for extras.
     * @param intent Intent to add extras to.
     * @return A {@link LocalBroadcastManager} if it can be broadcasted. Null otherwise.
     */
    private LocalBroadcastManager prepareBroadcast(MyChartWebViewFragment fragment, Intent intent)
    {
        LocalBroadcastManager broadcaster = null;
        Context context = fragment.getContext();
        if(context == null || fragment.getWebArgs() == null || fragment.getWebArgs().getParameters() == null)
        {
            return null;
        }
        else
        {
            broadcaster = LocalBroadcastManager.getInstance(fragment.getContext());
        }
        // The first parameter named exactly "iedID" wins; with none, iedID is put on the intent as
        // null.
        String iedId = null;
        for(Parameter p : fragment.getWebArgs().getParameters())
        {
            if  ("iedID".equals(p.getName())){
                iedId = p.getValue();
                break;
            }
        }
        // These fields are null until onFragmentStart has copied them from the extras.
        intent.putExtra("taskID", taskId);
        intent.putExtra("taskInstant", taskInstant);
        intent.putExtra("iedID", iedId);
        return broadcaster;
    }

    /**
     * Returns a component host to navigate to if possible.
     * @param fragment Current Fragment for finding application or parent fragment.
     * @return Component Host or Null.
     */
    private IComponentHost findComponentHost(MyChartWebViewFragment fragment)
    {
        // The parent fragment is checked before the activity, so a host parent fragment wins; when
        // neither is a host, null is returned and hostInParentFragment keeps its previous value.
        if (fragment.getParentFragment() instanceof IComponentHost)
        {
            hostInParentFragment = true;
            return (IComponentHost) fragment.getParentFragment();
        }
        else if (fragment.getActivity() instanceof IComponentHost)
        {
            hostInParentFragment = false;
            return (IComponentHost) fragment.getActivity();
        }
        return null;
    }

}
