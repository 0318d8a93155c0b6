package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * This class serves a very similar function to the {@link DialogFragment} in that
 * it's a fragment which displays dialog. However, unlike the library implementation,
 * this one retains its instance when configuration changes.
 */
public class RetainedDialogFragment extends DialogFragment {
    private AlertDialog.Builder dialogBuilder;
    private DialogEventListener eventListener;

    public RetainedDialogFragment() {
        // With a retained instance, the builder and listener survive configuration changes, and
        // onCreateDialog can rebuild from them.
        setRetainInstance(true);
    }

    /**
     * This creates a new instance of the {@link RetainedDialogFragment}. With no args.
     *
     * @return An instance of {@link RetainedDialogFragment}
     */
    public static RetainedDialogFragment newInstance() {
        return new RetainedDialogFragment();
    }

    /**
     * Sets the builder used to create the underlying {@link Dialog}.
     *
     * @param dialogBuilder The dialog builder.
     */
    public void setDialogBuilder(AlertDialog.Builder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }

    public void setEventListener(DialogEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (eventListener != null) {
            eventListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        if (dialogBuilder != null) {
            dialog = dialogBuilder.create();
        }
        else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        // Touches outside the dialog never cancel it. It can close only through its buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down on rotation.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (eventListener != null) {
            eventListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public interface DialogEventListener {
        /**
         * Both callbacks are optional no-ops, so an implementer can override just one.
         */
        default void onCancel(DialogInterface dialog) {
        }

        default void onDismiss(DialogInterface dialog) {
        }
    }
}
