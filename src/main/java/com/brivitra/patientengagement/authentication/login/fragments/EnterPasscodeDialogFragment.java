package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;

/**
 * A dialog fragment to enter a passcode from a numeric keypad. The fragment can be created using the factory
 * method {@link #getInstance(int, String)}.
 */
public class EnterPasscodeDialogFragment extends DialogFragment {
    /**
     * The index in this array does not set the digit; enterNumber maps each view id to its digit.
     */
    private static final int[] BUTTON_IDS = new int[]{R.id.Passcode_Button0, R.id.Passcode_Button1,
            R.id.Passcode_Button2, R.id.Passcode_Button3, R.id.Passcode_Button4, R.id.Passcode_Button5,
            R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8, R.id.Passcode_Button9};
    private static final String TINT_COLOR_KEY = "tintColorKey";
    private static final String ORG_ID_KEY = "orgId";
    private IPasscodeListener _listener;
    private EditText _passcodeEntry;
    /**
     * Public and non-final, so other code can change the PIN length; both the input limit and the
     * auto-submit check read it.
     */
    public static int PASSCODE_MAX_LENGTH = 4;
    private TextView _promptTextView;

    private void bindView(View theView) {
        RelativeLayout passcodeLayout = theView.findViewById(R.id.Passcode_Layout);

        _promptTextView = theView.findViewById(R.id.Passcode_Prompt);
        _promptTextView.setText(R.string.wp_login_passcode_prompt);

        _passcodeEntry = theView.findViewById(R.id.Passcode_Text);

        ImageButton clearButton = theView.findViewById(R.id.Passcode_Button_Clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNumber();
            }
        });

        setPasscodeColor(theView, getTintColor());
        _promptTextView.setTextColor(getTintColor());
        _passcodeEntry.setTextColor(getTintColor());
        clearButton.setColorFilter(getTintColor());

        _passcodeEntry.setTextColor(getTintColor());
        // Password variation masks the digits. Input arrives only through the keypad buttons.
        _passcodeEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            passcodeLayout.findViewById(BUTTON_IDS[i]).setOnClickListener(v -> enterNumber(v));
        }
    }

    /**
     * Clears the last passcode number entered into the passcode field.
     */
    private void clearNumber() {
        String passcode = _passcodeEntry.getText().toString();
        if (passcode.length() == 0) {
            return;
        }
        // Removes one character: for example, "123" becomes "12".
        passcode = passcode.substring(0, passcode.length() - 1);
        _passcodeEntry.setText(passcode);
    }

    /**
     * Clears the passcode entry field
     */
    private void clearPasscode() {
        // Clear the field after a short delay
        Handler handler = new Handler();
        // The 300 ms delay lets the last digit show briefly before the field clears. While it
        // waits, new digits are still accepted, and the clear then wipes them as well.
        handler.postDelayed(new Runnable() {
            public void run() {
                _passcodeEntry.setText("");
            }
        }, 300); // 300ms delay
    }

    /**
     * Invoked when the user pressed a digit on the passcode keyboard.  Updates the UI according to what number
     * was pressed and its passcode state.  Will also initiate the passcode login if the last pin number
     * has been reached
     *
     * @param view button corresponding to the number required
     */
    private void enterNumber(View view) {
        String passcode = _passcodeEntry.getText().toString();
        // Ignores extra presses once the PIN is full, for example while the delayed clear is still
        // pending after a wrong code.
        if (passcode.length() >= PASSCODE_MAX_LENGTH) {
            return;
        }

        String number = "";
        int viewId = view.getId();

        if (viewId == R.id.Passcode_Button0) {
            number = "0";
        } else if (viewId == R.id.Passcode_Button1) {
            number = "1";
        } else if (viewId == R.id.Passcode_Button2) {
            number = "2";
        } else if (viewId == R.id.Passcode_Button3) {
            number = "3";
        } else if (viewId == R.id.Passcode_Button4) {
            number = "4";
        } else if (viewId == R.id.Passcode_Button5) {
            number = "5";
        } else if (viewId == R.id.Passcode_Button6) {
            number = "6";
        } else if (viewId == R.id.Passcode_Button7) {
            number = "7";
        } else if (viewId == R.id.Passcode_Button8) {
            number = "8";
        } else if (viewId == R.id.Passcode_Button9) {
            number = "9";
        }
        // Appending an empty string does nothing if the view id matches none of the buttons.
        _passcodeEntry.append(number);

        passcode = _passcodeEntry.getText().toString();

        // If we've reached the PIN length, then the user has entered the PIN
        if (passcode.length() == PASSCODE_MAX_LENGTH) {
            onPasscodeEntered(passcode);
        }
    }

    /**
     * Factory for creating an instance of the EnterPasscodeDialogFragment.
     *
     * @param tintColor tint color used in the fragment
     * @param orgId     currently selected orgId
     * @return created EnterPasscodeDialogFragment
     */
    public static EnterPasscodeDialogFragment getInstance(int tintColor, String orgId) {
        final EnterPasscodeDialogFragment epd = new EnterPasscodeDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(TINT_COLOR_KEY, tintColor);
        args.putString(ORG_ID_KEY, orgId);

        epd.setArguments(args);

        return epd;
    }

    private String getOrgId(){
        // getArguments() is only set by getInstance, so creating this fragment any other way
        // throws a NullPointerException here and in getTintColor.
        return getArguments().getString(ORG_ID_KEY);
    }

    /**
     * @return int color resource used for tinting the fragment
     */
    private int getTintColor() {
        return getArguments().getInt(TINT_COLOR_KEY);
    }

    private void onPasscodeEntered(String passcode) {
        IAuthenticationComponentHostingApplication authenticationComponent = IAuthenticationComponentHostingApplication.getInstance();
        // With no hosting application the passcode cannot be checked, so the dialog just closes
        // and the listener is not notified.
        if(authenticationComponent == null){
            dismiss();
            return;
        }

        // Try to verify the PIN
        int failedAttempts = authenticationComponent.tryPasscodeLogin(this.getContext(), passcode, getOrgId());

        // Check failed attempts.  -1 means the login was successful
        if (failedAttempts == -1) {
            // _listener must be set through setOnPasscodeListener before a PIN is entered;
            // otherwise this throws.
            _listener.onPasscodeSuccess(authenticationComponent.getDeviceTokenLoginUsername(getOrgId()), authenticationComponent.getDeviceLoginToken(getOrgId()));
            dismiss();
        }
        // No successful login
        else {
            // Clear out entered field
            clearPasscode();

            // If no attempts are left, close the dialog and notify the listener
            if (failedAttempts == 0) {
                dismiss();
                _listener.onPasscodeOutOfAttempts();
            }
            // Otherwise show in the prompt how many attempts are left
            else {
                Resources resources = getResources();
                // The count selects the plural form and is also the format argument: for example,
                // 2 gives the "2 attempts" wording.
                String wrongPasscodeText = resources.getQuantityString(R.plurals.wp_login_wrong_passcode_attempts,
                        failedAttempts,
                        String.valueOf(failedAttempts));

                _promptTextView.setText(wrongPasscodeText);

                // Post an accessibility event for the prompt and announce its text
                _promptTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                _promptTextView.announceForAccessibility(wrongPasscodeText);
            }
        }
    }

    /**
     * Applies the provided tint to the passcode divider and keypad buttons of this layout.
     *
     * @param theView  fragment view
     * @param newColor color to be applied
     */
    private void setPasscodeColor(View theView, int newColor) {
        theView.findViewById(R.id.passcode_divider).setBackgroundColor(newColor);

        // Tint the passcode keypad
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            View view = theView.findViewById(BUTTON_IDS[i]);
            // Button is a subclass of TextView, so the first branch catches every button and the
            // second branch is never reached.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(newColor);
            } else if (view instanceof Button) {
                Button button = (Button) view;
                button.setTextColor(newColor);
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View theView = requireActivity().getLayoutInflater().inflate(R.layout.wp_login_enter_passcode, null);

        bindView(theView);

        // Add action buttons
        dialogBuilder.setView(theView)
                .setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() also triggers any cancel listeners, unlike dismiss().
                        getDialog().cancel();
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * @param listener listener for passcode events
     */
    public void setOnPasscodeListener(IPasscodeListener listener) {
        _listener = listener;
    }

    public interface IPasscodeListener {
        void onPasscodeSuccess(String deviceUsername, String deviceTokenLogin);

        void onPasscodeOutOfAttempts();
    }

}
