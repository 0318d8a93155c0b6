/*
 * Builds themed alert dialogs as DialogFragments whose text and button titles are kept in the
 * fragment's arguments bundle. A factory fills the bundle with the title, the message, a
 * left-to-right flag and button colors from an optional theme. The button setters then add titles
 * to the same bundle and keep their listeners in fields. When the dialog is created, the bundle is
 * read into an AlertDialog builder. Each time it is shown, the stored colors are applied and the
 * message may be set to right-to-left.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

public class AlertUtil {

    /**
     * Text and titles come from getArguments(), while the listeners are plain fields filled by the
     * setters and read back in onCreateDialog.
     */
    public static class AlertDialogFragment extends DialogFragment {

        private OnClickListener positiveButtonListener;
        private OnClickListener negativeButtonListener;
        private OnClickListener neutralButtonListener;
        /**
         * Listener for the generic button, which shares the positive slot with
         * positiveButtonListener.
         */
        private OnClickListener buttonListener;
        private OnCancelListener cancelListener;

        /**
         * Called from the show listener set in onCreateDialog, so it runs every time the dialog is
         * shown. Colors are applied first. Then, unless alwaysInLTR is set, the message is forced
         * right-to-left when the wp_is_right_to_left resource is true.
         */
        private void onDialogShown(AlertDialog dialog, boolean alwaysInLTR, DialogInterface dialogInterface) {
            applyButtonColors(dialog);
            // Process RTL as necessary
            if (getContext() != null && !alwaysInLTR && getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                TextView messageView = dialog.findViewById(android.R.id.message);
                // A dialog without a message view skips the direction change instead of failing.
                if (messageView != null) {
                    messageView.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            }
        }

        /**
         * Without a theme no color keys are written, so getInt later returns 0 for each and
         * applyButtonColors leaves every button at its default color. With a theme, the generic,
         * positive and neutral buttons all get the tint color and only the negative button gets
         * the negative text color.
         */
        static AlertDialogFragment createFragment(Context context, IPETheme theme, String title, String message, Boolean isCancelable, Boolean alwaysShowInLTR) {
            AlertDialogFragment alertFrag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            // alwaysShowInLTR is unboxed here, so it must not be null.
            args.putBoolean("alwaysInLTR", alwaysShowInLTR);
            if (theme != null) {
                int buttonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
                args.putInt("buttonColor", buttonColor);
                args.putInt("positiveButtonColor", buttonColor);
                args.putInt("neutralButtonColor", buttonColor);
                args.putInt("negativeButtonColor", theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
            }

            alertFrag.setArguments(args);
            // isCancelable is unboxed and must not be null; the cancelable state is held by the
            // DialogFragment, not by the bundle.
            alertFrag.setCancelable(isCancelable);
            return alertFrag;
        }

        /**
         * A stored color of 0 counts as unset because getInt returns 0 for a missing key. A
         * branded color whose int value is 0 is therefore never applied.
         */
        private void applyButtonColors(AlertDialog dialog) {
            if (getArguments() == null) {
                return;
            }

            int buttonColor = getArguments().getInt("buttonColor");
            int posButtonColor = getArguments().getInt("positiveButtonColor");
            int negButtonColor = getArguments().getInt("negativeButtonColor");
            int neutralButtonColor = getArguments().getInt("neutralButtonColor");

            // The generic button lives in the positive slot, so buttonColor and
            // positiveButtonColor both target BUTTON_POSITIVE; the positive color is set second
            // and wins when both are non-zero.
            Button singleButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (singleButton != null && buttonColor != 0) {
                singleButton.setTextColor(buttonColor);
            }

            Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (posButton != null && posButtonColor != 0) {
                posButton.setTextColor(posButtonColor);
            }

            Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negButton != null && negButtonColor != 0) {
                negButton.setTextColor(negButtonColor);
            }

            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null && neutralButtonColor != 0) {
                neutralButton.setTextColor(neutralButtonColor);
            }
        }

        @SuppressWarnings("unused")
        public void setButton(String buttonTitle, OnClickListener listener) {
            // The title goes into the arguments, so this must run after createFragment and before
            // the dialog is created; with no arguments the title is dropped and no button appears.
            if (getArguments() != null) {
                getArguments().putString("buttonTitle", buttonTitle);
            }
            buttonListener = listener;
        }

        public void setCancelListener(OnCancelListener listener) {
            // Invoked from onCancel, the only place this listener is read.
            cancelListener = listener;
        }

        public void setNegativeButton(String negativeButtonTitle, OnClickListener listener) {
            if (getArguments() != null) {
                getArguments().putString("negativeButtonTitle", negativeButtonTitle);
            }

            negativeButtonListener = listener;
        }

        public void setNeutralButton(String neutralButtonTitle, OnClickListener listener) {
            if (getArguments() != null) {
                getArguments().putString("neutralButtonTitle", neutralButtonTitle);
            }
            neutralButtonListener = listener;
        }

        @SuppressWarnings("unused")
        public void setOkButton(Context ctx, OnClickListener okButtonListener) {
            // Fills the generic positive slot with the shared OK string, so a later
            // setPositiveButton title replaces it.
            setButton(ctx.getString(R.string.wp_generic_ok), okButtonListener);
        }

        @SuppressWarnings("WeakerAccess")
        public void setPositiveButton(String positiveButtonTitle, OnClickListener listener) {
            if (getArguments() != null) {
                getArguments().putString("positiveButtonTitle", positiveButtonTitle);
            }

            positiveButtonListener = listener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Without arguments there is no title, message or button to read, and no show listener
            // is attached, so colors and text direction are left untouched.
            if (getArguments() == null) {
                // Just return the blank one
                return builder.create();
            }

            String title = getArguments().getString("title");
            String msg = getArguments().getString("message");
            String buttonTitle = getArguments().getString("buttonTitle");
            String posButtonTitle = getArguments().getString("positiveButtonTitle");
            String negButtonTitle = getArguments().getString("negativeButtonTitle");
            String neutralButtonTitle = getArguments().getString("neutralButtonTitle");
            boolean wasCreatedWithFixedLTR = getArguments().getBoolean("alwaysInLTR");
            builder.setTitle(title)
                    .setMessage(msg);

            if (!StringUtils.isBlank(buttonTitle)) {
                builder.setPositiveButton(buttonTitle, buttonListener);
            }
            // Example: after setButton("OK", a) and setPositiveButton("Save", b), the dialog has
            // one positive button titled "Save" that calls b.
            if (!StringUtils.isBlank(posButtonTitle)) {
                builder.setPositiveButton(posButtonTitle, positiveButtonListener);
            }

            if (!StringUtils.isBlank(negButtonTitle)) {
                builder.setNegativeButton(negButtonTitle, negativeButtonListener);
            }

            if (!StringUtils.isBlank(neutralButtonTitle)) {
                builder.setNeutralButton(neutralButtonTitle, neutralButtonListener);
            }

            // Create the AlertDialog object and return it
            AlertDialog dialog = builder.create();
            // The lambda captures the flag read above, so onDialogShown does not read the
            // arguments again for it.
            dialog.setOnShowListener(dialogInterface -> onDialogShown(dialog, wasCreatedWithFixedLTR, dialogInterface));
            return dialog;
        }
    }

    @SuppressWarnings("unused")
    public static AlertDialogFragment newAlertDialog(Context context, IPETheme theme, String title, String message, Boolean isCancelable) {
        return AlertDialogFragment.createFragment(context, theme, title, message, isCancelable, false);
    }

    @SuppressWarnings("unused")
    public static AlertDialogFragment newAlertDialogForOrganization(Context context, OrganizationContext orgContext, String title, String message, Boolean isCancelable) {
        // The theme is null when orgContext or its organization is null, which leaves every button
        // at its default color.
        return newAlertDialog(context, orgContext != null && orgContext.getOrganization() != null ? orgContext.getOrganization().getTheme() : null, title, message, isCancelable);
    }
}
