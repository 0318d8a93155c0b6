/*
 * Lays out a login form for one OrganizationLogin: username and password fields, a show/hide
 * password toggle, a remember-username checkbox and a login button. bind must be called after the
 * child views exist; it looks them up through getViews, fills in the remembered username and
 * attaches every listener. Text watchers on both fields keep the login button enabled only while
 * both are non-blank. A login clears the password and passes the credentials to LoginHelper. A
 * local broadcast receiver, registered while the view is attached, clears the password on login
 * events, and putFocusBackBeforeLoginAttempt later returns focus to whichever control started the
 * attempt.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class UsernameAndLoginContainer extends LinearLayout {

    private EditText _username;
    private EditText _password;
    private ImageView _showPassword;
    private CheckBox _rememberUsername;
    private TextView _rememberUsernameText;
    private CollapsibleLabels _usernameLabels;
    private CollapsibleLabels _passwordLabels;
    private View _rememberUsernameGroup;
    private CoreButton _loginButton;
    /**
     * Tracks whether the password is shown in plain text; the eye button flips it through
     * setShowingPassword.
     */
    private boolean _showingPassword = false;
    private BroadcastReceiver _loginBroadcastReceiver;
    /**
     * Holds the emptiness of the username field as of the last text change, so
     * notifyUsernameTextUpdated can detect a change from empty to non-empty. It starts true.
     */
    private boolean _isUsernameTextEmpty = true;
    /**
     * Records the login button or password field that started the last login, for
     * putFocusBackBeforeLoginAttempt; it is null otherwise.
     */
    private View _lastFocusView = null;
    private OrganizationLogin _org;

    public UsernameAndLoginContainer(Context context) {
        super(context);
    }

    public UsernameAndLoginContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameAndLoginContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UsernameAndLoginContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void getViews() {
        // The lookup and receiver creation run only while _username is still unset, so a second
        // bind reuses the same views and the same receiver.
        if (_username != null) { return; }

        _usernameLabels = findViewById(R.id.wp_username_labels);
        _passwordLabels = findViewById(R.id.wp_password_labels);
        _username = findViewById(R.id.wp_username);
        _password = findViewById(R.id.wp_password);
        _showPassword = findViewById(R.id.wp_show_password);
        _rememberUsername = findViewById(R.id.wp_remember_username_checkbox);
        _rememberUsernameText = findViewById(R.id.wp_remember_username_text);
        _rememberUsernameGroup = findViewById(R.id.wp_remember_username_group);
        _loginButton = findViewById(R.id.wp_login_button);

        _username.setOnFocusChangeListener(onFocusChangeListener);
        _password.setOnFocusChangeListener(onFocusChangeListener);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Drops any earlier registration before the receiver field is replaced, so an old receiver
        // is not left registered.
        if (_loginBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(_loginBroadcastReceiver);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LoginHelper.LOGIN_EVENT_NOTIFY);
        // Clear the password field whenever a login event is broadcast
        _loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (_password != null) {
                    _password.setText("");
                }
            }
        };
        localBroadcastManager.registerReceiver(_loginBroadcastReceiver, intentFilter);
    }

    /**
     * Login with given org, username, and password information embedded in this container.
     */
    private void performLogin() {
        // Only the username is trimmed; the password is used exactly as typed.
        String username = _username.getText().toString().trim();
        String password = _password.getText().toString();

        // Leading and trailing blanks are stripped from the username before this check, so a
        // username of "  " counts as empty. The toast names whichever field label the organization
        // uses.
        if (StringUtils.isBlank(username)) {
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, _org.getUsernameText(getContext())), Toast.LENGTH_SHORT).show();
            return;
        } else if (StringUtils.isBlank(password)) {
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, _org.getPasswordText(getContext())), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Clearing the field fires the password watcher, which already disables the button.
            // The password survives only in the local variable passed to LoginHelper.
            _password.setText("");   // clean the password
            setShowingPassword(false);
        }
        refreshLoginButtonColor();
        LoginHelper.performUsernamePasswordLogin(_org, username, password, _rememberUsername.isChecked());
    }

    /**
     * Update logics relevant with username text update. Checks the remember username box when the
     * username field goes from empty to non-empty.
     */
    private void notifyUsernameTextUpdated() {
        boolean wasEmpty = false;
        // Trace: "" to "a" sets wasEmpty from the old flag (true), so the box is checked. "a" to
        // "ab" gives wasEmpty false. "ab" to "" only resets the flag.
        if (_username.getText().toString().length() == 0) {
            _isUsernameTextEmpty = true;
        } else {
            wasEmpty = _isUsernameTextEmpty;
            _isUsernameTextEmpty = false;
        }

        // The box is only ever set here, never cleared. The announcement tells screen-reader users
        // that it changed on its own.
        if (wasEmpty && !_rememberUsername.isChecked()) {
            applyRememberUsernameChecked(true);
            _rememberUsername.announceForAccessibility(getContext().getResources()
                .getString(R.string.wp_login_accessibility_remember_username_checked, _org.getUsernameText(getContext())));
        }
        refreshLoginButtonColor();
    }

    /**
     * Remember username checkbox checked / unchecked UI and string update for accessibility.
     *
     * @param checked Whether to set remember username check box as checked.
     */
    private void applyRememberUsernameChecked(boolean checked) {
        // setChecked fires the checked-change listener set in bind, if one is attached, so this
        // also updates the phonebook entry.
        _rememberUsername.setChecked(checked);
        // The whole group carries the spoken state, because the group is the click target.
        _rememberUsernameGroup.setContentDescription(getResources().getString(checked ?
                R.string.wp_login_accessibility_remember_username_checked : R.string.wp_login_accessibility_remember_username_unchecked,
            _org.getUsernameText(getContext())));
    }

    /**
     * Display password or hide password in plain text. Set corresponding content description for visual impaired.
     *
     * @param showingPassword Whether the password is in plain text.
     */
    private void setShowingPassword(boolean showingPassword) {
        _showingPassword = showingPassword;
        Drawable icon = getResources().getDrawable(showingPassword ? R.drawable.wp_eye_crossed_out : R.drawable.wp_eye);
        UiUtil.applyTint(icon, getResources().getColor(R.color.wp_Grey));
        _showPassword.setImageDrawable(icon);
        _showPassword.setContentDescription(getResources().getString(showingPassword ? R.string.wp_login_accessibility_hide_password : R.string.wp_login_accessibility_show_password, _org.getPasswordText(getContext())));

        // The selection is read before setInputType, and restored afterwards if it is not -1, so
        // toggling visibility keeps the cursor in place.
        int cursorPosition = _password.getSelectionEnd();
        if (_showingPassword) {
            // Without the text input class the field is not treated as a password, so the text shows
            _password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            _password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Resets the typeface after each input-type change, so the field keeps the same font
        // whether the password is shown or hidden.
        _password.setTypeface(Typeface.DEFAULT);
        if (cursorPosition >= 0) {
            _password.setSelection(cursorPosition);
        }

        // The listener is set again on every call and always toggles the current state.
        _showPassword.setOnClickListener(view -> setShowingPassword(!_showingPassword));
    }

    /*
        The labels for `Forgot username` and `Forgot password` are only shown if the hosting
        application can launch the corresponding workflow for the login organization.
     */
    private boolean setupForgotUsernameAndPassword(OrganizationLogin org) {
        IAuthenticationComponentHostingApplication app = IAuthenticationComponentHostingApplication.getInstance();
        // Without a hosting application nothing is set up, and bind stops right after this returns
        // false.
        if (app == null) {
            return false;
        }

        Context context = getContext();
        // The two label views are linked to each other in both directions.
        _usernameLabels.setSisterView(_passwordLabels);
        _passwordLabels.setSisterView(_usernameLabels);

        // This stays null when the host cannot launch the workflow, so no forgot-username label is
        // given.
        String forgotUsername = null;
        if (app.canLaunchForgotUsernameWorkflow(context, org.getPhonebookEntry())) {
            forgotUsername = getContext().getResources().getString(R.string.wp_login_forgot_username, org.getUsernameText(getContext()));
        }

        // Set usernameLabel
        _usernameLabels.setLabels(
                org.getUsernameText(context),
                forgotUsername,
                org.getLoginTheme(),
                () -> {
                    app.launchForgotUsernameWorkflow(context, org.getPhonebookEntry(), org.getLoginTheme());
                    return null;
                }
        );


        String forgotPassword = null;
        if (app.canLaunchForgotPasswordWorkflow(context, org.getPhonebookEntry())) {
            forgotPassword = getContext().getResources().getString(R.string.wp_login_forgot_password, org.getPasswordText(getContext()));
        }

        // Set passwordLabel
        _passwordLabels.setLabels(
                org.getPasswordText(context),
                forgotPassword,
                org.getLoginTheme(),
                () -> {
                    app.launchForgotPasswordWorkflow(context, org.getPhonebookEntry(), org.getLoginTheme());
                    return null;
                }
        );

        return true;
    }

    /**
     * On API 26 and up, gaining focus on either field asks the system autofill service to offer
     * credentials. Losing focus does nothing.
     */
    private final View.OnFocusChangeListener onFocusChangeListener = (view, focused) -> {
        if (focused && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AutofillManager afm = getContext().getSystemService(AutofillManager.class);
            if (afm.isAutofillSupported()) {
                afm.requestAutofill(view);
            }
        }
    };

    /**
     * Setup username and password edit text boxes.
     */
    private void setupThemeForUsernameAndPassword() {
        // One drawable instance is shared by both fields, so any later change to it affects both
        // borders.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(UiUtil.dipToPixels(getContext(), 4.0f));
        drawable.setStroke((int) UiUtil.dipToPixels(getContext(), 1.0f), _username.getContext().getResources().getColor(R.color.wp_SubtleTextColor));
        _username.setBackground(drawable);
        _password.setBackground(drawable);
    }

    /**
     * Login button withered / bloom color update according to login information completeness.
     */
    private void refreshLoginButtonColor() {
        String username = _username.getText().toString();
        String password = _password.getText().toString();
        // Blank checks use the raw text, so a username of spaces leaves the button disabled. The
        // branded theme colors are applied again on every call.
        boolean readyForLogin = !StringUtils.isBlank(username) && !StringUtils.isBlank(password);
        _loginButton.setThemeOverride(_org.getLoginTheme());
        _loginButton.setTone(ButtonTone.CUSTOM);
        _loginButton.setToneColorOverride(_org.getLoginTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_COLOR));
        _loginButton.setTextColorOverride(_org.getLoginTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR));
        _loginButton.setDisabled(!readyForLogin);
    }

    public void bind(OrganizationLogin org) {
        getViews();
        _org = org;

        // If this fails, _org is already set, but the fields, button and listeners are left
        // untouched.
        if (!setupForgotUsernameAndPassword(org)) {
            return;
        }

        final Context context = getContext();
        _username.setContentDescription(org.getUsernameText(context));
        _password.setContentDescription(org.getPasswordText(context));
        setupThemeForUsernameAndPassword();
        setShowingPassword(false);

        _rememberUsernameText.setText(getContext().getString(R.string.wp_login_use_remember_username, org.getUsernameText(getContext())));
        ColorStateList list = ColorStateList.valueOf(org.getLoginTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        CompoundButtonCompat.setButtonTintList(_rememberUsername, list);

        // The remembered username is taken from the phonebook entry subtitle, and only when the
        // entry is visible.
        String remembered = org.getPhonebookEntry().isVisible() ? org.getPhonebookEntry().getSubtitle() : "";
        // The box is checked only when a non-blank username was remembered. This runs before the
        // checked-change listener is attached, so restoring the state does not write back to the
        // phonebook entry on the first bind.
        applyRememberUsernameChecked(org.getPhonebookEntry().isVisible() && !StringUtils.isBlank(remembered));
        // The text watchers are attached later, so this setText triggers neither
        // notifyUsernameTextUpdated nor a button refresh; the explicit refresh follows.
        _username.setText(remembered);
        _rememberUsername.setOnCheckedChangeListener((buttonView, newCheckState) -> {
            // Unchecking also clears the entry's cache. Both the checkbox and the group click
            // reach this listener.
            org.getPhonebookEntry().setFavorited(newCheckState);
            if (!newCheckState) {
                org.getPhonebookEntry().clearCache();
            }
        });

        _rememberUsernameGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRememberUsernameChecked(!_rememberUsername.isChecked());
            }
        });

        _loginButton.setOnClickListener(v -> {
            // Remembers the control that started the login, so focus can be restored after the
            // attempt.
            _lastFocusView = _loginButton;
            performLogin();
        });
        // Sets the initial enabled state of the button from the remembered username and an empty
        // password.
        refreshLoginButtonColor();
        _username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyUsernameTextUpdated();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshLoginButtonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        _password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The action only proceeds when a view is present. Otherwise it is reported as not
                // handled.
                if (v == null) {
                    return false;
                }
                // Fires on the keyboard's Go action or on a hardware Enter key press. The matching
                // key release is not handled.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    _lastFocusView = _password;
                    performLogin();
                    return true;
                }
                return false;
            }
        });

        if (LocaleUtil.isRightToLeft(getContext())) {
            _username.setTextDirection(View.TEXT_DIRECTION_RTL);
            _password.setTextDirection(View.TEXT_DIRECTION_RTL);
            // Alignment is set to view start in both branches; only the text direction depends on
            // the locale.
            _password.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        } else {
            _username.setTextDirection(View.TEXT_DIRECTION_LTR);
            _password.setTextDirection(View.TEXT_DIRECTION_LTR);
            _password.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    public View getUsernameHeaderTextField() {
        // _usernameLabels is null until getViews has run through bind.
        return _usernameLabels.getHintLabel();
    }

    public void putFocusBackBeforeLoginAttempt(){
        // Runs after 500 ms. It refocuses the stored control, announces the focus for
        // accessibility, then clears the field, so each attempt restores focus at most once.
        postDelayed(() -> {
            if (_lastFocusView != null) {
                _lastFocusView.requestFocus();
                _lastFocusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
            _lastFocusView = null;
        }, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver exists only after getViews. Unregistering first keeps a reattach from
        // registering it twice.
        if (_loginBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            localBroadcastManager.unregisterReceiver(_loginBroadcastReceiver);
            localBroadcastManager.registerReceiver(_loginBroadcastReceiver, new IntentFilter(LoginHelper.LOGIN_EVENT_NOTIFY));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver is unregistered on detach, so it does not outlive the view's time in the
        // window.
        if (_loginBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_loginBroadcastReceiver);
        }
        super.onDetachedFromWindow();
    }
}
