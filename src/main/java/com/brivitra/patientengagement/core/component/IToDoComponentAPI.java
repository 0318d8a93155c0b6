package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * To Do entry points: web fragments, native fragments, bundles, reminders and several access
 * checks.
 */
public interface IToDoComponentAPI extends IComponentAPI
{
    /**
    * Use this method to create a fragment that can render the To Do List web page
    * @param patientContext The PatientContext we should use to render the view specific to a user
    * @param context The Activity's context
    * @param offset The offset for which version of the component to load
    *  @return A Fragment that can render the To Do List web page
     */
    MyChartWebViewFragment getToDoWebFragment(PatientContext patientContext, Context context, String offset, String title);

    /**
     * A function to determine access to the To Do List component
     * @param patientContext The PatientContext to check for access rules
     * @return The appropriate ComponentAccessResult for the status
     */
    ComponentAccessResult getToDoAccessStatus(PatientContext patientContext);

    /**
     * Use this method to create a fragment that can render the To Do List web page
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param context The Activity's context
     * @return A Fragment that can render the To Do List web page
     */
    MyChartWebViewFragment getToDoWebView(PatientContext patientContext, Context context, String offset, String title, int requestCode);

    /**
     * Use this method to create a To Do fragment
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param context The Activity's context
     * @return A Fragment that should render To Dos
     */
    Fragment getToDoFragment(PatientContext patientContext, Context context, String offset, String topicTitle);

    /**
     * Use this method to get access to the To Do component
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @return The appropriate ComponentAccessResult for the status
     */
    ComponentAccessResult getToDoAccess(PatientContext patientContext);

    /**
     * Opens the to do page based on the offset provided
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param caller The context used to start the new activity
     * @param encryptedOffset The encrypted offset to use
     * @param title The title to give the WebView for the page
     * @param createSessions Whether we should create individual sessions for each fragment that is created
     */
    void openToDoItem(PatientContext patientContext, Context caller, String encryptedOffset, String title, boolean createSessions);

    /**
     * Schedule to do reminder notification
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param context The calling context
     * @param title The text of the to do item
     * @param offset The encrypted offset to use
     * @param hour_of_day The the hour which the reminder should fire
     * @param startFromMinutesToZeroHour The the minute which the reminder should fire
     */
    void scheduleToDoReminder(PatientContext patientContext, Context context, String title, String offset, int hour_of_day, int startFromMinutesToZeroHour);

    /**
     * Use this method to create a fragment for the To Do List
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param context The Activity's context
     * @return A Fragment that should render general To Dos
     */
    Fragment getToDoListFragment(PatientContext patientContext, Context context, boolean isSingleToDoMode);

    /**
     * Use this method to get access to the To Do badge
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @return The appropriate ComponentAccessResult for the status
     */
    ComponentAccessResult getToDoBadgeAccess(PatientContext patientContext);

    /**
     * Builds the bundle for the To Do component
     * @param patientContext the Patient context of the logged in user
     * @param context the calling context
     * @param action the type of action the Bundle represents
     * @param title an optional title for the fragment that will be loaded
     * @return the Bundle
     */
    Bundle buildToDoBundle(PatientContext patientContext, Context context, String action, String title, boolean createSessions);

    /**
     * Use this method to create a To Do summary fragment
     * @param patientContext The PatientContext we should use to render the view specific to a user
     * @param context The Activity's context
     * @return A Fragment that should render just the toDo Summary
     */
    Fragment getToDoSummaryFragment(PatientContext patientContext, Context context);
}
