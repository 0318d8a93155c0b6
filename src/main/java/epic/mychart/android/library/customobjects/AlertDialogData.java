/*
 * Holds a fixed title and message and shows them in a dialog whose single OK button only dismisses
 * it.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * The title and message of an alert, ready to be shown.
 */
public class AlertDialogData {

    private final String mTitle;
    private final String mMessage;

    public AlertDialogData(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Shows the alert with an OK button.
     */
    public void show(Context context) {
        // The null listener means tapping OK only closes the dialog; the dialog is not returned,
        // so callers cannot dismiss it themselves.
        new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .show();
    }
}
