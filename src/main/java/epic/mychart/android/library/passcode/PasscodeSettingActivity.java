/*
 * Collects a four-digit passcode twice on an on-screen keypad and saves it only when both entries
 * match. For an update, when a login token is already stored, only the passcode is saved locally.
 * Otherwise the device is first registered with the user's password, and on success the username,
 * account, device token and passcode are stored. The activity always finishes with OK or canceled
 * once saving ends, and launchers read that result.
 */
package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * Lets the user choose a 4-digit passcode, entered twice, for logging in on this device.
 */
public class PasscodeSettingActivity extends AppCompatActivity {

    public enum PasscodeSettingType {
        NEW,
        UPDATE
    }

    private static final String EXTRA_TYPE = "epic.mychart.android.library.passcode.PasscodeSettingActivity#type";
    private static final String EXTRA_CLIENT_INFO = "epic.mychart.android.library.passcode.PasscodeSettingActivity#clientInfo";
    /**
     * Entry ends as soon as the text reaches this many digits.
     */
    private static final int PASSCODE_LENGTH = 4;

    /**
     * Buttons in digit order, so the position in this array is the digit the button enters.
     */
    private static final int[] DIGIT_BUTTONS = {
            R.id.Passcode_Button0, R.id.Passcode_Button1, R.id.Passcode_Button2, R.id.Passcode_Button3, R.id.Passcode_Button4,
            R.id.Passcode_Button5, R.id.Passcode_Button6, R.id.Passcode_Button7, R.id.Passcode_Button8, R.id.Passcode_Button9
    };

    private TextView mPrompt;
    private EditText mPasscodeText;
    /**
     * The first complete entry, or null while the first entry is being typed.
     */
    private String mFirstEntry;

    /**
     * @param type NEW to register the device for passcode login, UPDATE to change the passcode only
     * @param clientInfo the user's verified password, used to register the device
     */
    public static Intent createIntent(Context context, PasscodeSettingType type, String clientInfo) {
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        // savePasscode reads this back with valueOf, so the intent must carry a value written
        // here.
        intent.putExtra(EXTRA_TYPE, type.name());
        intent.putExtra(EXTRA_CLIENT_INFO, clientInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login_enter_passcode);
        setTitle(R.string.wp_login_passcode_label_text);

        mPrompt = findViewById(R.id.Passcode_Prompt);
        mPasscodeText = findViewById(R.id.Passcode_Text);
        // The system keyboard stays hidden, so digits come only from the keypad buttons.
        mPasscodeText.setShowSoftInputOnFocus(false);
        mPrompt.setText(R.string.wp_passcode_setting_enter);

        for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
            final String digit = String.valueOf(i);
            // Each listener captures its own digit string.
            findViewById(DIGIT_BUTTONS[i]).setOnClickListener(v -> onDigit(digit));
        }
        findViewById(R.id.Passcode_Button_Clear).setOnClickListener(v -> {
            // Clear removes only the last digit and does nothing on empty text.
            String text = mPasscodeText.getText().toString();
            if (!text.isEmpty()) {
                mPasscodeText.setText(text.substring(0, text.length() - 1));
            }
        });
    }

    private void onDigit(String digit) {
        String text = mPasscodeText.getText().toString() + digit;
        mPasscodeText.setText(text);
        // For example, the third digit makes length 3 and returns; the fourth reaches 4 and the
        // entry is checked.
        if (text.length() < PASSCODE_LENGTH) {
            return;
        }
        // The field is emptied at once, so the next entry starts blank.
        mPasscodeText.setText("");
        if (mFirstEntry == null) {
            mFirstEntry = text;
            mPrompt.setText(R.string.wp_passcode_setting_confirm);
        } else if (mFirstEntry.equals(text)) {
            savePasscode(text);
        } else {
            // A mismatch drops the first entry too, so the user starts over from the first entry.
            mFirstEntry = null;
            mPrompt.setText(R.string.wp_passcode_setting_mismatch);
        }
    }

    private void savePasscode(final String passcode) {
        final String orgId = SessionStore.getCurrentServer().getOrgId();
        PasscodeSettingType type = PasscodeSettingType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        // An update with an existing token only stores the new passcode; an update without a token
        // falls through to device registration like a new passcode.
        if (type == PasscodeSettingType.UPDATE && !StringUtil.isNullOrEmpty(DeviceUtil2.getSecondaryLoginToken(orgId))) {
            DeviceUtil2.setPasscode(passcode, orgId);
            finishWithResult(RESULT_OK);
            return;
        }

        // Input stays off while the request runs, and both callbacks finish the activity, so the
        // buttons are never turned on again.
        setButtonsEnabled(false);
        final String username = SessionStore.getUsername();
        DeviceSettingsHelper.addDevice(username, getIntent().getStringExtra(EXTRA_CLIENT_INFO), DeviceUtil2.getCurrentDevice(), new DeviceSettingsHelper.AddDeviceCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty result skips parsing and counts as failure.
                AddDeviceResponse response = StringUtil.isNullOrEmpty(result) ? null
                        : XmlUtil.parseSingleObject(result, "AddDeviceResponse", AddDeviceResponse.class);
                // Only ADD_DEVICE_SUCCEEDED stores anything; any other status or a parse failure
                // goes to onFailed.
                if (response != null && response.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    DeviceUtil2.setSecondaryLoginUsername(username);
                    DeviceUtil2.setAccount(SessionStore.getCurrentUser().getAccountId(), null);
                    DeviceUtil2.setBiometricToken(response.getDeviceToken());
                    // The passcode is stored last, after the device token.
                    DeviceUtil2.setPasscode(passcode, orgId);
                    finishWithResult(RESULT_OK);
                } else {
                    onFailed();
                }
            }

            @Override
            public void onError(ServiceError error) {
                onFailed();
            }
        });
    }

    private void onFailed() {
        Toast.makeText(this, R.string.wp_passcode_setting_failed, Toast.LENGTH_LONG).show();
        // A failure leaves nothing stored and reports a canceled result.
        finishWithResult(RESULT_CANCELED);
    }

    private void setButtonsEnabled(boolean enabled) {
        for (int id : DIGIT_BUTTONS) {
            findViewById(id).setEnabled(enabled);
        }
        View clear = findViewById(R.id.Passcode_Button_Clear);
        clear.setEnabled(enabled);
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
