package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Top level entry point for the ToDo Component
 */

public class ToDoComponentAPI implements IToDoComponentAPI {

    /**
     * Creates the web view fragment for the ToDo component's landing page.
     * @param context The patient context to associate any server calls and analytics with.
     * @param hostContext Used to get the title of the page.
     * @param viewChanges If true, the changes view is requested.
     * @param viewOverdue If true, the overdue tasks view is requested.
     * @param taskId The task to open, if any.
     * @param taskInstant The instant of the task to open, if any.
     * @return {@link MyChartWebViewFragment}
     */
    private MyChartWebViewFragment createWebFragment(PatientContext context, Context hostContext, boolean viewChanges, boolean viewOverdue, String taskId, String taskInstant){
        // Only one view option is sent. viewChanges takes priority over viewOverdue, and a task
        // deep link is added only when both taskId and taskInstant are non-empty.
        ToDoWebViewFragmentManager mgr = new ToDoWebViewFragmentManager(context);
        List<Parameter> params = new ArrayList<>();
        if(viewChanges){
            params.add(new Parameter("view", "changes"));
        }
        else if (viewOverdue)
        {
            params.add(new Parameter("view", "tasks"));
            params.add(new Parameter("overdue", "true"));
        }
        else if(!StringUtils.isNullOrEmpty(taskId) && !StringUtils.isNullOrEmpty(taskInstant)){
            params.add(new Parameter("taskId", taskId));
            params.add(new Parameter("taskInstant", taskInstant));
        }

        MyChartWebViewFragment fragment = MyChartWebViewFragment.newWebInstanceWithOptions(
                new MyChartWebArgs(context, context, "todo", params, new PEOrganizationInfo() ),
                mgr, ToDoUtils.getToDoTitle(hostContext), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
        Bundle bundle = fragment.getArguments();
        if (bundle != null) {
            bundle.putParcelable("ToDo_PatientContext", context);
        }
        else {
            bundle = new Bundle();
            bundle.putParcelable("ToDo_PatientContext", context);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private boolean isToDoEnabled(PatientContext context){
        IPEOrganization org = context.getOrganization();
        // Mobile optimized To Do needs both MO_TO_DO and HOME_PAGE. If either is missing, callers
        // fall back to the native host fragment.
        return org!=null && org.isFeatureAvailable(SupportedFeature.MO_TO_DO) && org.isFeatureAvailable(SupportedFeature.HOME_PAGE);
    }

    /**
     * Gets the access level for accessing ToDo list.
     * @param context The patient context to associate with the server call and analytics.
     * @return {@link ComponentAccessResult}
     */
    @Override
    public ComponentAccessResult getToDoAccess(PatientContext context){
        // Badge access already covers a null context, patient or organization, so
        // getOrganization() below is non-null once this passes.
        ComponentAccessResult statusAccess = getToDoBadgeAccess(context);
        if(statusAccess != ComponentAccessResult.ACCESS_ALLOWED){
            return statusAccess;
        }
        if(!context.getOrganization().isFeatureAvailable(SupportedFeature.MO_TO_DO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets a Fragment to view a ToDo task
     * @param context The context to associate this call and any analytics with.
     * @param hostContext Used to get various strings, such as the title of the landing page.
     * @param taskId The task identifier
     * @param taskInstant The task instant
     * @return A fragment to display the task.
     */
    @Override
    public Fragment getToDoFragment(PatientContext context, Context hostContext, String taskId, String taskInstant){
        Fragment fragment = null;
        if(isToDoEnabled(context)){
            fragment = createWebFragment(context, hostContext, false, false, taskId, taskInstant);
        }
        else{
            fragment = ToDoComponentHostFragment.newDeepLinkInstance(context, taskId, taskInstant);
        }
        return fragment;
    }

    /**
     * When the mobile optimized ToDo is enabled, returns a web view fragment.
     * If not enabled, returns a {@link ToDoComponentHostFragment}.
     */
    @Override
    public Fragment getToDoListFragment(PatientContext context, Context hostContext, boolean viewChanges){
        Fragment fragment = null;
        if(isToDoEnabled(context)){
            fragment = createWebFragment(context, hostContext, viewChanges, false, null, null);
        }
        else{
            fragment = ToDoComponentHostFragment.newChangesInstance(context, viewChanges);
        }
        return fragment;
    }

    @Override
    public Fragment getToDoSummaryFragment(PatientContext context, Context hostContext){
        Fragment summaryFragment;
        if(isToDoEnabled(context))
        {
            summaryFragment = createWebFragment(context, hostContext, false, true, null, null);
        }
        else
        {
            summaryFragment = ToDoComponentHostFragment.newOverdueInstance(context);
        }

        return summaryFragment;
    }

    /**
     * Returns the view of a particular ToDo change
     * @param patientContext The context to associate this call and any analytics with.
     * @param ctx Used to get various strings, such as the title of the landing page.
     * @param changeId The change identifier
     * @param changeInstant When this change occurred
     * @return A webview to display the detail information for this change.
     */
    @Override
    public MyChartWebViewFragment getToDoWebFragment(PatientContext patientContext, Context ctx, String changeId, String changeInstant)
    {
        // These parameters are not URL encoded here, unlike in buildToDoBundle, which encodes
        // changeId and changeInstant first.
        List<Parameter> extraParams = new ArrayList<Parameter>();
        extraParams.add(new Parameter("view", "changes" ));
        extraParams.add(new Parameter("changeId", changeId));
        extraParams.add(new Parameter("changeDAT", changeInstant));
        MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(
                    new MyChartWebArgs(patientContext, patientContext, "todochangedetails", extraParams, new PEOrganizationInfo()),
                    new ToDoWebViewFragmentManager(patientContext),
                    ToDoUtils.getToDoTitle(ctx),
                    MyChartWebViewFragment.ButtonStyle.CLOSE);
        return webViewFragment;
    }

    /**
     * Requests the server to open the ToDo item pointed to by the parameters. On success, launches the MyChartRef refresh.
     * @param contextState The context to associate this call and any analytics with.
     * @param ctx Used when the request succeeds.
     * @param id The identifier of the item to open.
     * @param instant The instant of the item.
     * @param isTask Passed along with the request.
     */
    @Override
    public void openToDoItem(final PatientContext contextState, final Context ctx, final String id, final String instant, boolean isTask) {
        // Server errors are deliberately ignored. The refresh runs only when the response reports
        // success.
        ToDoComponentProvider.getInstance().requestToDoItem(contextState, id, instant, isTask).setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
            @Override
            public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                if(result.isSuccess()) {
                    ToDoUtils.launchMyChartRef(ctx);
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                //no-op
            }
        }).run();
    }

    /**
     * Schedules a reminder for an item through a server request.
     * @param contextState The context to associate this call and any analytics with.
     * @param ctx Used to show an error message.
     * @param id The identifier of the task to plan a reminder for.
     * @param instant The instant of the task.
     * @param offset The offset before the due date to remind.
     * @param offsetType The type of the offset.
     */
    @Override
    public void scheduleToDoReminder(PatientContext contextState, final Context ctx, String id, String instant, int offset, int offsetType){
        // Returns without a request when there is no patient. No error is shown in that case.
        if (contextState == null  || contextState.getPatient() == null) {
            return;
        }
        ToDoComponentProvider.getInstance().scheduleReminder(contextState, id, instant, offset, offsetType).setCompleteListener(new OnWebServiceCompleteListener<PatientCreatedTaskResponse>() {
            @Override
            public void onWebServiceComplete(PatientCreatedTaskResponse result) {
                //do nothing
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                if(ctx != null) {
                    ToastUtil.makeText(ctx, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show();
                }
            }
        }).run();
    }

    /**
     * @param context The context to associate this call and any analytics with.
     * @return The access level for viewing ToDo change details for the given context.
     */
    @Override
    public ComponentAccessResult getToDoAccessStatus(PatientContext context){
        if(context == null || context.getOrganization()  == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        ComponentAccessResult statusAccess = getToDoBadgeAccess(context);
        // Both a missing badge access (including MISSING_SECURITY) and a missing change details
        // feature are reported as MISSING_SERVER_UPDATE, not as the specific cause.
        if(statusAccess != ComponentAccessResult.ACCESS_ALLOWED || !context.getOrganization().isFeatureAvailable(SupportedFeature.MO_TO_DO_CHANGE_DETAILS)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets the enablement level for accessing badging related to ToDo.
     * @param context The patient context to associate with the server call and analytics.
     * @return {@link ComponentAccessResult}
     */
    @Override
    public ComponentAccessResult getToDoBadgeAccess(PatientContext context){
        if(context == null || context.getPatient() == null || context.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Assigned tasks or patient-created tasks are enough. The three other permissions count
        // only when HOME_PAGE is unavailable.
        boolean hasSecurity = ToDoUtils.canAccessAssignedTasks(context) || ToDoUtils.canViewPatientCreatedTasks(context);
        if(!hasSecurity && !context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)){
            // Without the home page feature, access to health reminders, appointment review or upcoming orders also counts.
            hasSecurity = ToDoUtils.canViewHealthReminders(context) ||
                    ToDoUtils.canViewApptReview(context) ||
                    ToDoUtils.canViewUpcomingOrders(context);
        }
        if(!hasSecurity) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        // Security is checked before TO_DO, so a user lacking both gets MISSING_SECURITY.
        if(!context.getOrganization().isFeatureAvailable(SupportedFeature.TO_DO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Bundle buildToDoBundle(PatientContext patientContext, Context ctx, String changeId, String changeInstant, boolean isChangeClosed) {
        // These defaults are only used if encoding fails, and that path returns null, so they
        // never reach the bundle.
        String urlChange = "";
        String dateChange = "";
        try {
            urlChange = URLEncoder.encode(changeId, "UTF-8");
            dateChange = URLEncoder.encode(changeInstant, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }

        ArrayList<Parameter> extraParams = new ArrayList<Parameter>();
        extraParams.add(new Parameter("view", "changes" ));
        extraParams.add(new Parameter("changeId", urlChange));
        extraParams.add(new Parameter("changeDAT", dateChange));
        extraParams.add(new Parameter("isEncrypted", isChangeClosed? "1" : "0"));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "todochangedetails", extraParams);
        Bundle bundle = new Bundle();
        // The keys are literal strings and must match the ones MyChartWebViewFragment reads from
        // its arguments.
        bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        bundle.putString("MyChartWebViewFragment.KEY_TITLE", ToDoUtils.getToDoTitle(ctx));
        bundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        return bundle;
    }

    @Override
    public MyChartWebViewFragment getToDoWebView(PatientContext patientContext, Context ctx, String patientTaskId, String patientTaskInstant, int position) {
        List<Parameter> extraParams = new ArrayList<Parameter>();
        extraParams.add(new Parameter("ltkID", patientTaskId ));
        extraParams.add(new Parameter("ltkInstant", patientTaskInstant));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "linktask", extraParams, new PEOrganizationInfo());
        // The position travels in the manager's extras, so a link task result can be reported
        // against the row that opened it.
        MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(webArgs, new ToDoWebViewFragmentManager(patientContext, position),
                ToDoUtils.getToDoTitle(ctx),
                MyChartWebViewFragment.ButtonStyle.CLOSE);
        return webViewFragment;
    }
}
