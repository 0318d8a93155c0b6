package com.brivitra.patientengagement.shareeverywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * This is a modal dialog presented to the user for inputting their name.
 * See the static newInstance method in this class for the creation of this DialogFragment object.
 */
public class ShareTokenRequestDialog extends DialogFragment {

    private ShareTokenRequestListener listener;

    // The EditText that already carries this dialog's text watcher and filters.
    private EditText configuredEditText;

    public interface ShareTokenRequestListener {
        void onCancelTokenRequest();
        void onConfirmTokenRequest(String name);
    }

    /**
     * When the user presses confirm the share token can be requested
     */
    private void onPositiveClick(DialogInterface dialog, int id) {
        EditText editText = getEditText();
        String nameEntered;
        if(editText != null) {
            nameEntered = editText.getText().toString();
        } else {
            nameEntered = "";
        }
        if (listener != null) {
            listener.onConfirmTokenRequest(nameEntered);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int id) {
        if (listener != null) {
            listener.onCancelTokenRequest();
        }
    }

    /**
     * The buttons exist only once the dialog is shown, so tinting is deferred to the show
     * callback.
     */
    private void onDialogShow(AlertDialog dialog, DialogInterface dialogInterface) {
            applyButtonColors(dialog);
    }

    /**
     * Configure the EditText in this dialog.
     * Since the view structure was custom inflated in the .XML, we need to pry it out of the Dialog's view tree
     */
    private void configureEditText() {
        final EditText editText = getEditText();
        // The dialog view may not be attached yet, in which case configuration is skipped.
        if (editText == null || editText == configuredEditText) {
            return;
        }
        configuredEditText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // activate the confirm button, provided that the EditText contains non-whitespace text
                boolean emptyString = StringUtils.isBlank(s);
                Button button = getPositiveButton();
                if(button != null) {
                    button.setEnabled(!emptyString);
                }
            }
        });
        // This replaces any existing input filters on the field with the character-set filter
        // alone.
        editText.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext())});

        IPETheme theme = ContextProvider.getCurrentTheme();
        // The theme is only checked for presence; the tint itself comes from the context.
        if (theme != null) {
            UiUtil.tintDrawableWithTheme(getContext(), editText.getBackground());
        }
    }

    /**
     * Show the keyboard in the AlertDialog, and announce it is visible.
     * @param editText a reference to this dialog's EditText object
     */
    private void showKeyboard(EditText editText) {
        // show the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // announce to accessibility, why did the keyboard appear
        editText.announceForAccessibility(getContext().getString(R.string.wp_share_everywhere_alert_message));
    }

    /**
     * The view structure in .XML is custom, so we pry out the AlertDialog's EditText to configure it
     * The EditText widget is a part of the AlertDialog's view hierarchy.
     * @return the AlertDialog's EditText object
     */
    private EditText getEditText() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog == null) {
            return null;
        }
        return alertDialog.findViewById(R.id.wp_share_everywhere_alert_edittext);
    }

    /**
     * @return the AlertDialog's positive button, or null if there is no dialog
     */
    private Button getPositiveButton() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog == null) {
            return null;
        }
        return alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }


    /**
     * @param listener a ShareTokenRequestListener instance
     * @see ShareTokenRequestListener
     */
    public void setListener(ShareTokenRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelTokenRequest();
        }
    }

    public static ShareTokenRequestDialog newInstance() {
        return new ShareTokenRequestDialog();
    }

    /**
     * This sets up the alert with the appropriate labels, the input view and the
     * positive and negative button handlers.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured for the lambdas, so the button callbacks route back to this fragment's
        // handlers.
        final ShareTokenRequestDialog shareDialog = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.wp_share_everywhere_alert_title))
        .setMessage(getContext().getString(R.string.wp_share_everywhere_alert_message))
        .setView(R.layout.wp_sew2_request_token_alert_fragment)
        .setPositiveButton(R.string.wp_share_everywhere_alert_button_request,
            (dialog, which) -> shareDialog.onPositiveClick(dialog, which)
        )
        .setNegativeButton(R.string.wp_share_everywhere_alert_button_cancel,
            (dialog, which) -> shareDialog.onNegativeClick(dialog, which)
        );

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener((dialog_interface)-> {
            shareDialog.onDialogShow(alertDialog, dialog_interface);
        });
        return alertDialog;
    }

    /**
     * This disables the positive button "REQUEST", since the user hasn't entered text yet
     * It also calls configureEditText() to setup the AlertDialog's EditText view
     * and then shows the keyboard.
     * @see #configureEditText()
     */
    @Override
    public void onStart() {
        super.onStart();
        // disable positive button
        Button positiveButton = getPositiveButton();
        // The button is enabled only when the field holds non-blank text; afterTextChanged keeps it
        // in step as text is entered.
        if(positiveButton != null) {
            EditText currentEditText = getEditText();
            positiveButton.setEnabled(currentEditText != null && !StringUtils.isBlank(currentEditText.getText()));
        }

        configureEditText();

        // programmatically show keyboard
        final EditText editText = getEditText();
        if(editText != null) {
            editText.requestFocus();
            final ShareTokenRequestDialog shareDialog = this;
            // Posted so the keyboard request runs after focus is applied and the window is ready;
            // showing it immediately can be ignored.
            editText.post( () -> {
                shareDialog.showKeyboard(editText);
            });
        }
    }

    /**
     * This method is used to set the button colors based on the current theme's TINT_COLOR
     *
     * @param alertDialog The AlertDialog instance to configure the positive and negative buttons for, ie. in the onShow() callback
     */
    private void applyButtonColors(AlertDialog alertDialog) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            return;
        }
        int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
        }
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
        }
    }

}
