/*
 * Handles to-do web view fragments. Its extras bundle carries the patient context and, optionally,
 * a task position. shouldOpenInApp routes URLs coming from the page in three ways. Medical-advice
 * links go to a deep link. Other ordinary links open as a new direct-URL web fragment through the
 * component host. Special mobile URIs with a result parameter send local broadcasts carrying the
 * task position. onFragmentStart copies that position from the extras into a field, so it must run
 * before those broadcasts will report it.
 */
package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EscalationProvider;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ToDoWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Defaults to 0; it is set only in onFragmentStart, and only when the two-argument constructor
     * stored a position.
     */
    private int taskPosition;

    public ToDoWebViewFragmentManager(){}

    /**
     * getExtras comes from the base manager; the context is stored there under this class's key.
     */
    public ToDoWebViewFragmentManager(PatientContext patientContext)
    {
        Bundle bundleOfArguments = getExtras();
        bundleOfArguments.putParcelable("ToDoWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT", patientContext);
    }

    /**
     * The position is stored only in the extras here, not in the field; onFragmentStart reads it
     * back.
     */
    public ToDoWebViewFragmentManager(PatientContext patientContext, int taskPosition)
    {
        Bundle bundleOfArguments = getExtras();
        bundleOfArguments.putParcelable("ToDoWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT", patientContext);
        bundleOfArguments.putInt("ToDoWebViewFragmentManager.KEY_TASK_POSITION", taskPosition);

    }

    @Override
    public boolean shouldKeepSession () {
        return false;
    }

    /**
     * Prefers the parent fragment over the activity, and returns null when neither implements
     * IComponentHost.
     */
    private IComponentHost findComponentHost(MyChartWebViewFragment frag){
        IComponentHost host = null;
        if(frag.getParentFragment() instanceof IComponentHost){
            host = (IComponentHost)frag.getParentFragment();
        }
        else if(frag.getActivity() instanceof IComponentHost){
            host = (IComponentHost)frag.getActivity();
        }
        return host;
    }

    /**
     * Returns false only when no deep-link API is registered. Otherwise it builds the
     * medical-advice link and navigates. When the link targets an external organization, its ID is
     * passed as a RemoteOrgId navigation parameter.
     */
    private boolean openMedicalAdvice(Context ctx, String providerRecipient, PEOrganizationInfo org){
        IDeepLinkComponentAPI deeplinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if(deeplinkApi == null){
            return false;
        }

        //add parameter to the deep link
        HashMap<String, String> params = new HashMap<>();
        // A blank recipient adds no provider parameter. Otherwise the EscalationProvider is
        // serialized to JSON with Gson and URL-encoded; if encoding throws, the map is cleared so
        // the link carries no provider.
        if(!StringUtils.isBlank(providerRecipient)) {
            EscalationProvider provider = new EscalationProvider(providerRecipient, org, true);
            String json = (new Gson()).toJson(provider);
            try {
                params.put("provider", URLEncoder.encode(json, "UTF-8"));
            } catch (Exception ex) {
                params.clear();
            }
        }

        //URL params for external org
        Map<DeepLinkParam, Object> tempParams = new HashMap<>();
        if(org.isExternal()){
            tempParams.put(DeepLinkParam.RemoteOrgId, org.getOrganizationID());
        }

        deeplinkApi.navigateWithParams(ctx,
                deeplinkApi.createDeepLink(DeepLinkFeatureIdentifier.MEDICAL_ADVICE, params).getUrl(),
                tempParams);
        return true;
    }

    @Override
    public boolean shouldOpenInApp(MyChartWebViewFragment frag, Uri uriFromWeb, boolean isSpecialMobileURI)
    {
        // The base manager's handling wins; the to-do rules apply only when it declines.
        if(super.shouldOpenInApp(frag, uriFromWeb, isSpecialMobileURI)){
            return true;
        }

        // A substring match anywhere in the URL; a missing provRecip query value is treated like a
        // blank one in openMedicalAdvice.
        if(uriFromWeb.toString().contains("communication-center/medical-advice"))
        {
            String providerRecipient = uriFromWeb.getQueryParameter("provRecip");
            return openMedicalAdvice(frag.getContext(), providerRecipient, frag.getOrgInfo());
        }
        else if (!isSpecialMobileURI)
        {

            // When the fragment has no allow-list cookies, linkTaskArgs stays null and is passed
            // on as is.
            DirectUrlArgs linkTaskArgs = null;
            if(frag.getAllowListCookies() != null) {
                ArrayList<String> allowListCookies = new ArrayList<>(frag.getAllowListCookies());
                UserContext userContext = (frag.getWebArgs() == null ? null : frag.getWebArgs().getUserContext());
                // Only the user context from the current web args goes along, with no patient
                // context.
                linkTaskArgs = new DirectUrlArgs(uriFromWeb.toString(), allowListCookies, /*patientContext*/null, userContext);
            }
            String title = null;
            if(frag.getArguments() != null){
                // The new fragment reuses the current fragment's title.
                title = frag.getArguments().getString("MyChartWebViewFragment.KEY_TITLE");
            }
            IComponentHost host = findComponentHost(frag);
            // Returns true whether or not a host was found to navigate.
            if(host != null) {
                host.navigateTo(MyChartWebViewFragment.newDirectUrlInstanceWithOptions
                                (linkTaskArgs, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE),
                        NavigationType.DRILLDOWN);
            }
            return true;
        }
        else
        {
            // Example: result=Done sends LINK_TASK_COMPLETED with taskPosition and then the
            // refresh broadcast. Any other non-blank value sends only the refresh broadcast. A
            // blank result, or a missing context, sends nothing.
            String result = uriFromWeb.getQueryParameter("result");
            if(!StringUtils.isBlank(result) && frag.getContext() != null) {
                LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(frag.getContext());
                if (result.equalsIgnoreCase("done")) {
                    Intent intent = new Intent("LINK_TASK_COMPLETED");
                    intent.putExtra("position", taskPosition);
                    localBroadcast.sendBroadcast(intent);
                } else if (result.equalsIgnoreCase("skip")) {
                    Intent intent = new Intent("LINK_TASK_SKIPPED");
                    intent.putExtra("position", taskPosition);
                    localBroadcast.sendBroadcast(intent);
                }
                localBroadcast.sendBroadcast(new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH"));
            }
        }

        // Special mobile URIs and the medical-advice case with no deep-link API both reach false.
        return false;
    }

    @Override
    public void onFragmentStart(MyChartWebViewFragment frag)
    {
        super.onFragmentStart(frag);

        // When no position is stored, the field keeps its previous value.
        if(getExtras().containsKey("ToDoWebViewFragmentManager.KEY_TASK_POSITION")) {
            taskPosition = getExtras().getInt("ToDoWebViewFragmentManager.KEY_TASK_POSITION");
        }
    }
}
