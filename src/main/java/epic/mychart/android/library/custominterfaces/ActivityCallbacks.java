/*
 * Lets a fragment show loading dialogs and alerts, report a failed web service call and ask to be
 * closed, all through its host activity without knowing that activity's class.
 */
package epic.mychart.android.library.custominterfaces;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Services a hosting activity offers to its fragments.
 */
public interface ActivityCallbacks {
    void showLoadingDialog(String text);

    void hideLoadingDialog();

    void displayOkAlert(String title, String text, boolean isError);

    void displayOkAlertForResources(int title, int message, boolean isError, Object... args);

    void onWebServiceTaskFailed(ServiceError error, boolean showSnarkyMessage);

    void finishFragment(Fragment fragment);
}
