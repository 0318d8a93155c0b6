/*
 * Provides a modal DialogFragment that shows an indeterminate spinner with an optional message and
 * optional positive and negative buttons. Its settings travel in the fragment's argument Bundle:
 * factory methods write them, and onCreateDialog reads them to build the dialog. A listener can be
 * set through showWithListener, or it is taken from the hosting context in onAttach. Button
 * clicks, cancel and dismiss are forwarded to that listener. The static helpers find the dialog by
 * a fixed tag, so each FragmentManager shows at most one of these dialogs, and a new show first
 * dismisses the old one.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * The default style loading dialog.
 */

public class LoadingDialog extends DialogFragment {
    /**
     * Blank message or button texts are left out of the Bundle. onCreateDialog then hides the
     * message view or adds no button for them.
     */
    public static LoadingDialog newInstance(boolean cancelable, String message, String okButtonText, String cancelButtonText) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(cancelableKey, cancelable);
        if (!StringUtils.isBlank(message)) {
            bundle.putString(messageKey, message);
        }
        if (!StringUtils.isBlank(okButtonText)) {
            bundle.putString(positiveKey, okButtonText);
        }
        if (!StringUtils.isBlank(cancelButtonText)) {
            bundle.putString(negativeKey, cancelButtonText);
        }
        dialog.setArguments(bundle);
        return dialog;
    }
    public static LoadingDialog createDefault(){
        // The default dialog is not cancelable and has no message and no buttons.
        return newInstance(false, null, null, null);
    }

    private static String cancelableKey = "LoadingDialog$Cancel";
    private static String messageKey = "LoadingDialog$Message";
    private static String positiveKey = "LoadingDialog$Positive";
    private static String negativeKey = "LoadingDialog$Negative";
    /**
     * The single tag used to show and find the dialog in a FragmentManager.
     */
    private static String tagKey = "LoadingDialog$Tag";

    public interface LoadingDialogListener {
        void onPositiveClicked();

        void onNegativeClicked();

        void onDismissed();

        void onCancelled();
    }

    public LoadingDialog() {
    }

    /**
     * Not stored in the arguments. It comes only from setListener or from onAttach.
     */
    private LoadingDialogListener listener;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // The dialog already exists at this point, so its cancel and dismiss listeners are
        // attached now, using whatever listener is set.
        attachDismissListeners(dialog, listener);
        // The dialog is cancelable only when the argument is present and true. It can never be
        // cancelled by a touch outside.
        if (getArguments() != null && getArguments().containsKey(cancelableKey) && getArguments().getBoolean(cancelableKey)) {
            setCancelable(true);
        } else {
            setCancelable(false);
        }
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadingDialogListener) {
            // A hosting context that implements the listener replaces any listener set earlier.
            listener = (LoadingDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View progressView = inflater.inflate(R.layout.wp_loading_dialog, null);
        TextView messageText = (TextView) progressView.findViewById(R.id.wp_loading_message);
        // getArguments() is assumed to be non-null here. The factory methods always set it.
        if (getArguments().containsKey(messageKey) && !StringUtils.isBlank(getArguments().getString(messageKey))) {
            messageText.setText(getArguments().getString(messageKey));
        } else {
            messageText.setVisibility(View.GONE);
        }
        ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.Loading_Progress);
        progressBar.setIndeterminate(true);
        builder.setView(progressView);
        if (getArguments().containsKey(positiveKey) && !StringUtils.isBlank(getArguments().getString(positiveKey))) {
            builder.setPositiveButton(getArguments().getString(positiveKey), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClicked();
                    }
                }
            });
        }
        if (getArguments().containsKey(negativeKey) && !StringUtils.isBlank(getArguments().getString(negativeKey))) {
            builder.setNegativeButton(getArguments().getString(negativeKey), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClicked();
                    }
                }
            });
        }
        return builder.create();
    }

    private void setListener(LoadingDialogListener listener) {
        this.listener = listener;
    }

    private void attachDismissListeners(Dialog dialog, final LoadingDialogListener dialogListener) {
        // Installing these listeners replaces the ones DialogFragment registers itself, so each
        // one calls the fragment's own onCancel or onDismiss after notifying the listener to keep
        // the fragment's normal handling.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialogListener != null) {
                    dialogListener.onCancelled();
                }
                LoadingDialog.this.onCancel(dialog);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogListener != null) {
                    dialogListener.onDismissed();
                }
                LoadingDialog.this.onDismiss(dialog);
            }
        });
    }

    public static void dismissFrom(Fragment fragment) {
        // Does nothing if no dialog with the tag is found in that manager.
        LoadingDialog dialog = (LoadingDialog) fragment.getFragmentManager().findFragmentByTag(tagKey);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    public static void dismissFromManager(FragmentManager fragmentManager) {
        LoadingDialog dialog = (LoadingDialog) fragmentManager.findFragmentByTag(tagKey);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void showFrom(Fragment fragment) {
        // Removes any tagged dialog already showing, then shows a new default dialog with no
        // listener.
        dismissFrom(fragment);
        LoadingDialog dialog = LoadingDialog.createDefault();
        dialog.show(fragment.getFragmentManager(), tagKey);
    }
    public static void showWithListener(FragmentManager fragmentManager, LoadingDialogListener listener) {
        dismissFromManager(fragmentManager);
        LoadingDialog dialog = LoadingDialog.createDefault();
        dialog.setListener(listener);
        dialog.show(fragmentManager, tagKey);
    }
}
