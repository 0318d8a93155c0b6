/*
 * Shows a non-cancelable yes/no dialog that asks the user to confirm either opening another app
 * for a URI or downloading a file, then reports the answer. newInstance packs the action, target
 * URI and download arguments into the fragment arguments. onCreate unpacks them and picks up a
 * listener, and onCreateDialog chooses the message and button labels from the action. Each button
 * click goes to the listener, or dismisses the fragment when there is none.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

public class ExternalJumpDialogFragment extends DialogFragment {

    /**
     * The same three keys are used for the fragment arguments and for the saved instance state
     * that onCreate reads.
     */
    private static final String ACTION_KEY = "ExternalJumpDialogFragment.ACTION_KEY";
    private static final String TARGET_URI_KEY = "ExternalJumpDialogFragment.TARGET_URI_KEY";
    private static final String FILE_ARGS_KEY = "ExternalJumpDialogFragment.FILE_ARGS_KEY";

    public interface Listener {
        /**
         * fileArgs may be null for LAUNCH_APP, since newInstance stores whatever it is given.
         */
        void onActionConfirmed(Action action, Uri targetUri, FileDownloadArgs fileArgs);

        void onActionDeclined(Uri targetUri);
    }

    /**
     * The int values are what get stored in the Bundle, and fromValue maps them back.
     */
    public enum Action {
        LAUNCH_APP(0),
        DOWNLOAD_FILE(1);

        private int value;

        Action(int value) {
            this.value = value;
        }

        /**
         * Unknown values give null, which leaves onCreateDialog with no message and label ids of
         * 0. A missing key reads as 0 through Bundle.getInt, so it becomes LAUNCH_APP.
         */
        private static Action fromValue(int value) {
            switch (value){
                case 0:
                    return LAUNCH_APP;
                case 1:
                    return DOWNLOAD_FILE;
                default:
                    return null;
            }
        }
    }

    /**
     * Set from the target fragment in onCreate or through setListener. When it is null, button
     * clicks only dismiss the fragment.
     */
    private Listener listener;
    private Action action;
    private Uri targetUri;
    private FileDownloadArgs fileArgs;

    private void onPositiveClicked(DialogInterface dialog, int which) {
        dispatchConfirmed();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        dispatchDeclined();
    }

    /**
     * action must be non-null because its value is read. uri and fileArgs are stored as given,
     * including null.
     */
    public static ExternalJumpDialogFragment newInstance(Action action, Uri uri, FileDownloadArgs fileArgs) {
        Bundle args = new Bundle();
        args.putInt(ACTION_KEY, action.value);
        args.putParcelable(TARGET_URI_KEY, uri);
        args.putParcelable(FILE_ARGS_KEY, fileArgs);

        ExternalJumpDialogFragment fragment = new ExternalJumpDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When a listener is set, the fragment does not dismiss itself here and the follow-up is left
     * to the listener.
     */
    private void dispatchDeclined() {
        if (listener != null) {
            listener.onActionDeclined(targetUri);
        } else {
            dismiss();
        }
    }

    private void dispatchConfirmed() {
        if (listener != null) {
            listener.onActionConfirmed(action, targetUri, fileArgs);
        } else {
            dismiss();
        }
    }

    /**
     * Saved state is read first. The arguments are read again whenever targetUri or fileArgs is
     * still null, so a LAUNCH_APP dialog with no file arguments always reloads everything from its
     * arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            action = Action.fromValue(savedInstanceState.getInt(ACTION_KEY));
            targetUri = savedInstanceState.getParcelable(TARGET_URI_KEY);
            fileArgs = savedInstanceState.getParcelable(FILE_ARGS_KEY);
        }
        if ((targetUri == null || fileArgs == null) && getArguments() != null) {
            action = Action.fromValue(getArguments().getInt(ACTION_KEY));
            targetUri = getArguments().getParcelable(TARGET_URI_KEY);
            fileArgs = getArguments().getParcelable(FILE_ARGS_KEY);
        }
        // This runs on every creation and replaces a listener given earlier through setListener
        // whenever the target fragment implements Listener.
        if (getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With this set, back presses and outside touches don't close the dialog, so the user has
        // to answer through one of the two buttons.
        setCancelable(false);

        // Both stay 0 when action is null, and neither case of the switch then sets a message.
        int yesString = 0;
        int noString = 0;
        if (action != null) {
            switch (action) {
                case DOWNLOAD_FILE:
                    builder.setMessage(R.string.wp_core_mychartweb_download);
                    yesString = R.string.wp_core_mychartweb_download_yes;
                    noString = R.string.wp_core_mychartweb_download_no;
                    break;
                case LAUNCH_APP:
                    // A LAUNCH_APP dialog with a null URI has its buttons but no message.
                    if (targetUri != null) {
                        builder.setMessage(getString(R.string.wp_core_mychartweb_opennewapp, targetUri.toString()));
                    }

                    yesString = R.string.wp_core_mychartweb_opennewapp_yes;
                    noString = R.string.wp_core_mychartweb_opennewapp_no;
                    break;
            }
        }

        // The lambdas forward clicks to the private handlers, which decide between the listener
        // and dismiss().
        ExternalJumpDialogFragment self = this;
        builder.setPositiveButton(yesString, (dialog, which) -> self.onPositiveClicked(dialog, which));
        builder.setNegativeButton(noString, (dialog, which) -> self.onNegativeClicked(dialog, which));

        return builder.create();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
