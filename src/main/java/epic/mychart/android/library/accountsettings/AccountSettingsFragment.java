/*
 * Builds the account settings screen as a vertical list of rows inside one container and keeps its
 * device section in step with the host. onCreateView reads the current device, the other devices,
 * patient preferences and two-factor data from the Listener, which the host must implement. It
 * then either shows an empty-devices message or calls addRows, where each feature check decides
 * whether a row is inflated, themed and appended. Every clickable row routes to onClick, which
 * forwards to the Listener, except the default-person row, which opens a dialog here. The host
 * later calls updateDeviceState, onDeviceRemoved and resetView to add or remove device rows and
 * resync switches, relying on the view fields saved while rows were built.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.ITwoFactorInformation;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.personalize.PersonalizeRequests;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.SectionHeaderUtil;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener reference exists only between onAttach and onDetach; onCreateView, onClick,
 * onResume and the device-section updates check it for null before use.
 */
public class AccountSettingsFragment extends MyChartFragment implements View.OnClickListener {
    private Listener listener;
    /**
     * Parent for every settings row. Rows are appended in build order, except the this-device
     * header and row, which are inserted at a computed index.
     */
    private ViewGroup deviceContainer;
    /**
     * Inflated root that holds deviceContainer and, when shown, the empty-devices message, which
     * is added to the root rather than to the container.
     */
    private ViewGroup rootView;

    //These are lazily populated. Be sure to init it before use!
    private SwitchCompat biometricToggle;
    /**
     * Set by addPasscodeRow and left null when passcode is unsupported, so
     * updatePasscodeVisibility checks each for null.
     */
    private SwitchCompat passcodeToggle;
    private TextView passcodeChangeText;
    private SwitchCompat arrivalToggle;
    /**
     * Icon beside the arrival switch; setArrivalChecked swaps it between an animated active
     * drawable and a static inactive one.
     */
    private ImageView arrivalIcon;
    private SwitchCompat pushToggle;
    /**
     * Root of the push row; addThisDeviceRow places the this-device header right after it when
     * there is no family-access or manage-accounts row.
     */
    private View pushRow;

    private SwitchCompat covidToggle;

    /**
     * Header above the other-device rows. It reads "my other devices" while this device's row is
     * shown and "my devices" otherwise, and it is null whenever no other-device row was added.
     */
    private TextView devicesLabel;
    /**
     * This device's row and its header are added and removed as a pair; a null row means the
     * current device is not on screen, which updateDeviceState uses to decide whether to add it.
     */
    private View thisDeviceRow;
    /**
     * Non-null only while the Delete All row is in deviceContainer; removeDeleteAllRow resets it
     * so the row can be added again later.
     */
    private View deleteAllRow;
    private TextView thisDeviceLabel;
    private View contactInfoRow;
    private View familyAccessRow;
    /**
     * Kept so addThisDeviceRow can insert the this-device header right after whichever of these
     * rows exists, checking family access before manage accounts.
     */
    private View manageAccountsRow;

    private SwitchCompat twoFactorToggle;

    /**
     * Rows for the other devices only, tracked so removeDeviceRows can take them out together;
     * this device's row is kept in thisDeviceRow instead.
     */
    private final List<View> deviceRows = new ArrayList<>();

    /**
     * Null until the message is first added; addEmptyDevicesMessage checks whether it is already a
     * child of rootView, so it is added at most once.
     */
    private TextView emptyDevicesMessage;

    /**
     * Non-null only when addDefaultPersonRow ran, which requires hasProxyAccess;
     * updateDefaultPersonRow returns early otherwise.
     */
    private View defaultPersonRow;

    /**
     * Creates and returns a new AccountSettingsFragment instance.
     * @return A new AccountSettingsFragment.
     */
    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }

    /**
     * Fails fast with ClassCastException when the host does not implement Listener, because every
     * row action and all data for the screen come through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + Listener.class.getName());
        }
    }

    /**
     * Dispatches on the clicked view's id and forwards each case to the matching Listener
     * callback, except the default-person row, which opens its dialog locally. Clicks arriving
     * after onDetach, when listener is null, are dropped. The per-device remove button carries its
     * Device as a tag set in addDeviceRow, which is how the callback learns which device to
     * remove.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            if (view.getId() == R.id.wp_push_checkcontainer) {
                listener.onPushNotificationsClicked();
            } else if (view.getId() == R.id.wp_prelogin_covid_checkcontainer) {
                listener.onCovidCheckClicked();
            } else if (view.getId() == R.id.wp_device_removealllogins) {
                listener.onRemoveAllLoginsClicked();
            } else if (view.getId() == R.id.wp_RemoveDeviceButton) {
                listener.onRemoveDeviceClicked((Device) view.getTag(R.id.wp_key_tag_device));
            } else if (view.getId() == R.id.wp_update_container) {
                listener.onContactInfoClicked();
            } else if (view.getId() == R.id.wp_communication_preferences) {
                listener.onCommunicationPreferencesClicked();
            } else if (view.getId() == R.id.wp_apt_arrival_setting_container) {
                listener.onArrivalSettingClicked();
            } else if (view.getId() == R.id.wp_password_change_row) {
                listener.onPasswordChangeClicked();
            } else if (view.getId() == R.id.wp_personalize_row) {
                listener.onPersonalizeClicked();
            } else if (view.getId() == R.id.wp_passcode_change) {
                listener.onPasscodeChangeClicked();
            } else if (view.getId() == R.id.wp_passcode_container) {
                listener.onPasscodeContainerClicked();
            } else if (view.getId() == R.id.wp_biometric_row) {
                listener.onBiometricRowClicked();
            } else if (view.getId() == R.id.wp_community_manage_my_accounts_container) {
                listener.onManageAccountsClicked();
            } else if (view.getId() == R.id.wp_family_access_container) {
                listener.onFamilyAccessClicked();
            } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_container) {
                listener.onTwoFactorOptInClicked();
            } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_description) {
                listener.onTwoFactorDescriptionClicked();
            } else if (view.getId() == R.id.wp_default_person_setting_container) {
                showDefaultPersonDialog();
            } else if (view.getId() == R.id.wp_deactivate_act_button) {
                listener.onDeactivateClicked();
            } else if (view.getId() == R.id.wp_copyright_row) {
                listener.onCopyrightClicked();
            }
        }
    }

    /**
     * Returns no view when not attached. numDevices counts the other devices plus one for a
     * current device; for example two others and a current device give 3, and any count above 1
     * later adds the Delete All row. A null preferences response is replaced by an empty one so
     * the contact rows can still be built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (listener == null) {
            return null;
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.wp_act_device, container, false);

        Device device = listener.getCurrentDevice();
        List<Device> deviceList = listener.getDeviceList();
        int numDevices = deviceList.size() + (device == null ? 0 : 1);
        GetPatientPreferencesResponse patientPreferences = listener.getPatientPreferences();
        if (patientPreferences == null) {
            patientPreferences = new GetPatientPreferencesResponse();
        }

        ITwoFactorInformation twoFactorInformation = listener.getTwoFactorInformation();

        // deviceContainer is assigned before the branch, so updateDeviceState can still add this
        // device's rows to it after the empty message was shown.
        deviceContainer = (ViewGroup) rootView.findViewById(R.id.wp_device_container);
        // If the feature is not supported and there are no devices associated with this user, then
        // display a message stating such and do not display any of the other UI.
        if (!DeviceSettingsHelper.isPushNotificationSupported() && numDevices == 0 && ServiceLocator.isEmptyDeviceMessageAllowed()) {
            addEmptyDevicesMessage(inflater);
        } else {
            addRows(inflater, device, deviceList, numDevices, patientPreferences, twoFactorInformation);
        }

        return rootView;
    }

    private void addRows(LayoutInflater inflater, Device device, List<Device> deviceList, int numDevices, GetPatientPreferencesResponse patientPreferences, ITwoFactorInformation twoFactorInformation) {
        if (PersonalizeRequests.isPersonalizeAvailable()) {
            addPersonalizeRow(inflater);
        }

        if (DeviceSettingsHelper.isContactInfoSupported()) {
            addContactRow(inflater, patientPreferences);
        }

        if (DeviceSettingsHelper.isCommunicationPreferencesSupported()) {
            addCommunicationRow(inflater, patientPreferences);
        }

        if (DeviceSettingsHelper.isChangePasswordSupported()) {
            addPasswordRow(inflater);
        }

        if (hasProxyAccess()) {
            addDefaultPersonRow(inflater);
        }

        if (DeviceSettingsHelper.isPasscodeSupported()) {
            addPasscodeRow(inflater, device);
        }

        // The biometric row needs both passcode support and available biometric hardware, so
        // without passcode support it never appears.
        if (DeviceSettingsHelper.isPasscodeSupported() && BiometricUtils.isBiometricAvailable(getContext())) {
            addBiometricRow(inflater, device);
        }

        IAuthenticationComponentAPI authComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // This user context is reused below for the two-factor check and for reading the
        // organization's HOME_PAGE feature.
        UserContext userContext = ContextProvider.getInstance().createUserContext(ServiceLocator.getWebServer(), ServiceLocator.getCurrentUser());

        // Passing this check is not enough for a row; addTwoFactorRow also requires the two-factor
        // information to allow opt-in.
        if (authComponent.supportsTwoFactorOptIn(userContext)) {
            addTwoFactorRow(inflater, twoFactorInformation);
        }

        AccessResult result = AppointmentLocationManager.getAccessResult(getContext());

        // The arrival row appears when access is allowed, when the feature setting is off or when
        // the app permission is missing, so the setting stays reachable in those cases; any other
        // access result leaves it out.
        if (result == AccessResult.ACCESS_ALLOWED || result == AccessResult.FEATURE_SETTING_DISABLED || result == AccessResult.MISSING_APP_PERMISSION) {
            addArrivalRow(inflater);
        }
        if (isInfectionControlAllowed()) {
            addCovidRow(inflater);
        }

        // Section: Push Notifications
        if (DeviceSettingsHelper.isPushNotificationSupported()) {
            addPushNotificationRow(inflater, device);
        }

        // When the organization has HOME_PAGE, the manage-accounts and family-access rows are
        // skipped; the same flag is one of the conditions hasProxyAccess needs for the
        // default-person row.
        boolean rapidProxyEnabled = userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);


        if (CommunityUtil.isManageAccountsAvailable() && !rapidProxyEnabled) {
            addManageAccountsRow(inflater);
        }

        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled() && !rapidProxyEnabled) {
            addFamilyAccessRow(inflater);
        }

        // Section: Devices
        // Add this device first and check whether it was added
        boolean deviceInList = addThisDeviceRow(inflater, device);

        // "Other" devices text...
        addDeviceRows(inflater, deviceList, deviceInList);

        // Delete All row
        // If there exists more than 1 device, add the "Delete All" row
        if (numDevices > 1) {
            addDeleteAllRow(inflater);
        }

        if (BaseFeatureType.ACCOUNT_DEACTIVATION.isFeatureEnabled()) {
            addDeactivateRow(inflater);
        }

        if (ServiceLocator.isCopyrightRowAllowed() && BaseFeatureType.COPYRIGHT.isFeatureEnabled()) {
            addCopyrightRow(inflater);
        }
    }

    /**
     * Returns false when there is no signed-in user, when either the patient context or the
     * infection-control component is unavailable, or when the component reports anything but
     * ACCESS_ALLOWED for the user's own patient.
     */
    private boolean isInfectionControlAllowed() {
        boolean result = false;

        UserContext userContext = ServiceLocator.getUserContext();

        if (userContext.getUser() == null) {
            return result;
        }

        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(ServiceLocator.getWebServer(), userContext.getUser(), userContext.getUser().getPatient());

        InfectionControlComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, InfectionControlComponentAPI.class);

        if (patientContext != null && api != null) {
            result = api.checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        return result;
    }

    /**
     * Sets the switch from the component API's prelogin setting. If that API is unavailable the
     * method returns before the click listener is attached and before the row is added, so no row
     * appears.
     */
    private void addCovidRow(LayoutInflater inflater) {
        View covidRow = inflater.inflate(R.layout.wp_act_prelogin_covid, deviceContainer, false);
        View rowContainer = covidRow.findViewById(R.id.wp_prelogin_covid_checkcontainer);
        covidToggle = (SwitchCompat) covidRow.findViewById(R.id.wp_prelogin_covid_check);

        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api == null) {
            return;
        }
        setCovidChecked(api.isPreloginCovidEnabled());

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.tintSwitch(covidToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        rowContainer.setOnClickListener(this);
        deviceContainer.addView(covidRow);
    }

    /**
     * The switch state comes from the stored arrival-monitoring flag, and the description switches
     * to the Bluetooth wording when Bluetooth arrival is enabled. Only the container is clickable,
     * forwarding to onArrivalSettingClicked.
     */
    private void addArrivalRow(LayoutInflater inflater) {
        View arrivalRow = inflater.inflate(R.layout.wp_apt_arrival_preferences, deviceContainer, false);
        View container = arrivalRow.findViewById(R.id.wp_apt_arrival_setting_container);
        container.setOnClickListener(this);
        arrivalIcon = (ImageView) arrivalRow.findViewById(R.id.wp_apt_arrival_setting_switch_icon);
        arrivalToggle = (SwitchCompat) container.findViewById(R.id.wp_apt_arrival_setting_switch);
        setArrivalChecked(LocationUtil.isArrivalMonitoringEnabled(getContext()));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.tintSwitch(arrivalToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        TextView descriptionTextView = (TextView) arrivalRow.findViewById(R.id.wp_appointment_arrival_setting_description);
        if (ServiceLocator.isBluetoothArrivalEnabled()) {
            descriptionTextView.setText(R.string.wp_appointment_arrival_setting_description_bluetooth);
        } else {
            descriptionTextView.setText(R.string.wp_appointment_arrival_setting_description);
        }
        deviceContainer.addView(arrivalRow);
    }

    /**
     * The switch only shows isBiometricEnabled; a row click goes to onBiometricRowClicked, and
     * updateDeviceState later resyncs the switch through setBiometricChecked.
     */
    private void addBiometricRow(LayoutInflater inflater, Device device) {
        View biometricRow = inflater.inflate(R.layout.wp_act_biometric_row, deviceContainer, false);
        View row = biometricRow.findViewById(R.id.wp_biometric_row);
        biometricToggle = (SwitchCompat) biometricRow.findViewById(R.id.wp_biometric_toggle);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.tintSwitch(biometricToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        biometricToggle.setChecked(isBiometricEnabled());

        row.setOnClickListener(this);
        deviceContainer.addView(biometricRow);
    }

    /**
     * True only when the stored login belongs to the current user, a stored auth user id exists
     * and the biometric flag is set; a flag left on under a different stored user id still gives
     * false.
     */
    private boolean isBiometricEnabled() {
        String personId = DeviceUtil2.getStoredUserId();
        String authUserId = DeviceUtil2.getStoredAuthUserId();
        boolean enabled = DeviceUtil2.isBiometricEnabled();
        return StringUtil.areEqual(ServiceLocator.getCurrentUserId(), personId) && !StringUtil.isNullOrEmpty(authUserId) && enabled;
    }

    /**
     * The title comes from the custom PASSWORD_RESET_TITLE string and takes the theme tint when a
     * theme exists, while the icon is always filtered to black with SRC_ATOP.
     */
    private void addPasswordRow(LayoutInflater inflater) {
        View passwordChangeRow = inflater.inflate(R.layout.wp_act_password_change_row, deviceContainer, false);
        View row = passwordChangeRow.findViewById(R.id.wp_password_change_row);
        row.setOnClickListener(this);
        TextView textView = (TextView) passwordChangeRow.findViewById(R.id.wp_change_password_textview);
        String passwordChangeTitle = CustomStrings.getCustomString(getContext(), CustomStrings.StringType.PASSWORD_RESET_TITLE);
        textView.setText(passwordChangeTitle);
        ImageView img = (ImageView) passwordChangeRow.findViewById(R.id.wp_change_password_icon);


        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        img.setColorFilter(ColorUtil2.getColor(getContext(), R.color.wp_Black), android.graphics.PorterDuff.Mode.SRC_ATOP);

        deviceContainer.addView(passwordChangeRow);
    }

    /**
     * Same pattern as the password row: the label takes the theme tint, the icon is filtered to
     * black and a click forwards to onPersonalizeClicked.
     */
    private void addPersonalizeRow(LayoutInflater inflater) {
        View personalizeRow = inflater.inflate(R.layout.wp_act_personalize_row, deviceContainer, false);
        View row = personalizeRow.findViewById(R.id.wp_personalize_row);
        row.setOnClickListener(this);
        TextView personalizeText = (TextView) personalizeRow.findViewById(R.id.wp_personalize_textview);
        String title = getString(R.string.wp_personalize_title);
        personalizeText.setText(title);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            personalizeText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        ImageView img = (ImageView) personalizeRow.findViewById(R.id.wp_personalize_icon);
        img.setColorFilter(ColorUtil2.getColor(getContext(), R.color.wp_Black), android.graphics.PorterDuff.Mode.SRC_ATOP);

        deviceContainer.addView(personalizeRow);
    }

    /**
     * The preview shows the preference email and phone, or is hidden when both are empty. The
     * bottom spacer becomes visible only when change password is unsupported, so no password row
     * follows, and takes the theme background color.
     */
    private void addCommunicationRow(LayoutInflater inflater, GetPatientPreferencesResponse patientPreferences) {
        View communicationPreferencesRow = inflater.inflate(R.layout.wp_act_communication_preferences, deviceContainer, false);
        View rowContainer = communicationPreferencesRow.findViewById(R.id.wp_communication_preferences);
        rowContainer.setOnClickListener(this);
        TextView contactInfoPreview = (TextView) communicationPreferencesRow.findViewById(R.id.wp_communication_preferences_email_phone_preview);
        bindContactPreview(contactInfoPreview, patientPreferences.getEmail(), patientPreferences.getPhone());
        TextView rowTextView = (TextView) communicationPreferencesRow.findViewById(R.id.wp_communication_preferences_textview);
        View marginBottom = communicationPreferencesRow.findViewById(R.id.wp_margin_bottom);
        if (!DeviceSettingsHelper.isChangePasswordSupported()) {
            marginBottom.setVisibility(View.VISIBLE);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rowTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            marginBottom.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        deviceContainer.addView(communicationPreferencesRow);
    }

    /**
     * Unlike the communication row, the preview here is always visible, with empty fields shown as
     * dashes by setContactText. The row is also kept in contactInfoRow.
     */
    private void addContactRow(LayoutInflater inflater, GetPatientPreferencesResponse patientPreferences) {
        contactInfoRow = inflater.inflate(R.layout.wp_act_contact_information, deviceContainer, false);
        View rowContainer = contactInfoRow.findViewById(R.id.wp_update_container);
        rowContainer.setOnClickListener(this);
        TextView contactInfoPreview = (TextView) contactInfoRow.findViewById(R.id.wp_update_email_and_phone_preview);
        setContactText(contactInfoPreview, patientPreferences.getEmail(), patientPreferences.getPhone());
        TextView rowTextView = (TextView) contactInfoRow.findViewById(R.id.wp_update_textview);
        View marginBottom = contactInfoRow.findViewById(R.id.wp_margin_bottom);
        if (!DeviceSettingsHelper.isChangePasswordSupported()) {
            marginBottom.setVisibility(View.VISIBLE);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rowTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            marginBottom.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        deviceContainer.addView(contactInfoRow);
    }

    /**
     * Hides the preview when both values are null or empty; with at least one present it shows the
     * view and fills it, using dashes for the missing value.
     */
    private void bindContactPreview(TextView contactInfoPreview, String email, String phone) {
        if (StringUtil.isNullOrEmpty(email) && StringUtil.isNullOrEmpty(phone)) {
            contactInfoPreview.setVisibility(View.GONE);
        } else {
            contactInfoPreview.setVisibility(View.VISIBLE);
            setContactText(contactInfoPreview, email, phone);
        }
    }

    /**
     * Builds the visible text and a separate spoken description with the same display format. A
     * null or empty field shows as "---" on screen while the description uses the empty-field
     * accessibility string. For example, an email with an empty phone displays the email and
     * "---", and the description pairs the email label with the address and the phone label with
     * the empty-field text. The phone parameter itself is reused as the phone's spoken value.
     */
    private void setContactText(TextView contactInfoPreview, String email, String phone) {
        String emailBody = email;
        String emailContentDescription = emailBody;

        if (StringUtil.isNullOrEmpty(email)) {
            emailBody = "---";
            emailContentDescription = getString(R.string.wp_account_settings_empty_field_accessibility_text);
        }

        String phoneBody = phone;

        if (StringUtil.isNullOrEmpty(phone)) {
            phoneBody = "---";
            phone = getString(R.string.wp_account_settings_empty_field_accessibility_text);
        }

        String emailContentDescriptionFormatted = getString(R.string.wp_personalize_current_email_accessibility_label, emailContentDescription);
        String phoneContentDescriptionFormatted = getString(R.string.wp_personalize_current_phone_accessibility_label, phone);

        String emailPhoneFormatted = getString(R.string.wp_notification_contact_display, emailBody, phoneBody);
        String contentDescriptionFormatted = getString(R.string.wp_notification_contact_display, emailContentDescriptionFormatted, phoneContentDescriptionFormatted);

        contactInfoPreview.setText(emailPhoneFormatted);
        contactInfoPreview.setContentDescription(contentDescriptionFormatted);
    }

    private void addCopyrightRow(LayoutInflater inflater) {
        View copyrightRow = inflater.inflate(R.layout.wp_act_copyright, deviceContainer, false);
        copyrightRow.findViewById(R.id.wp_copyright_row).setOnClickListener(this);

        deviceContainer.addView(copyrightRow);
    }

    /**
     * The button text uses the theme's negative text color when a theme exists; a click forwards
     * to onDeactivateClicked.
     */
    private void addDeactivateRow(LayoutInflater inflater) {
        View deactivateButton = inflater.inflate(R.layout.wp_act_deactivate_button, deviceContainer, false);
        Button button = (Button) deactivateButton.findViewById(R.id.wp_deactivate_act_button);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            button.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        }

        button.setOnClickListener(this);

        deviceContainer.addView(deactivateButton);
    }

    /**
     * Appends the row before calling updateDefaultPersonRow, which needs defaultPersonRow already
     * set to fill the label and subtitle.
     */
    private void addDefaultPersonRow(LayoutInflater inflater) {
        defaultPersonRow = inflater.inflate(R.layout.wp_act_default_person_row, deviceContainer, false);
        View row = defaultPersonRow.findViewById(R.id.wp_default_person_setting_container);
        row.setOnClickListener(this);
        TextView rowTextView = (TextView) defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rowTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        ImageView img = (ImageView) defaultPersonRow.findViewById(R.id.wp_default_person_icon);
        img.setColorFilter(ColorUtil2.getColor(getContext(), R.color.wp_Black), android.graphics.PorterDuff.Mode.SRC_ATOP);

        deviceContainer.addView(defaultPersonRow);
        updateDefaultPersonRow();
    }

    /**
     * Picks the label from two facts: whether a default person is set (change versus choose
     * wording) and whether the user has a patient record (custom patient string versus account
     * wording). With a default person the subtitle names their nickname; otherwise it is emptied
     * and hidden. Nothing changes when the context has no user.
     */
    private void updateDefaultPersonRow() {
        if (defaultPersonRow == null) {
            return;
        }
        UserContext userContext = ContextProvider.getInstance().createUserContext(ServiceLocator.getWebServer(), ServiceLocator.getCurrentUser());
        if (userContext != null && userContext.getUser() != null) {
            IPEPerson defaultPerson = listener.getDefaultPerson();
            TextView rowLabel = (TextView) defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);
            TextView subtitle = (TextView) defaultPersonRow.findViewById(R.id.wp_default_person_subtitle);
            if (defaultPerson != null) {
                if (userContext.getUser().getPatient() != null) {
                    rowLabel.setText(CustomStrings.getCustomString(getContext(), CustomStrings.StringType.CHANGE_DEFAULT_PATIENT));
                } else {
                    rowLabel.setText(R.string.wp_account_settings_change_default_person_setting_title_account);
                }
                String nickname = defaultPerson.getNickname(getContext(), true);
                subtitle.setText(getString(R.string.wp_account_settings_current_default_person_setting_text, nickname));
                subtitle.setVisibility(View.VISIBLE);
            } else {
                if (userContext.getUser().getPatient() != null) {
                    rowLabel.setText(CustomStrings.getCustomString(getContext(), CustomStrings.StringType.CHOOSE_DEFAULT_PATIENT));
                } else {
                    rowLabel.setText(R.string.wp_account_settings_choose_default_person_setting_title_account);
                }
                subtitle.setText("");
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the message to rootView only when push is unsupported and the message is not already a
     * child. indexOfChild gives -1 for a null or absent view, so the first call adds it and later
     * calls do nothing.
     */
    private void addEmptyDevicesMessage(LayoutInflater inflater) {
        if (!DeviceSettingsHelper.isPushNotificationSupported() && rootView.indexOfChild(emptyDevicesMessage) < 0) {
            TextView emptyText = (TextView) inflater.inflate(R.layout.wp_empty_text_view, rootView, false);
            emptyText.setText(R.string.wp_device_empty);
            rootView.addView(emptyText);
            emptyDevicesMessage = emptyText;
        }
    }

    /**
     * The subtitle names the custom app name when one is set and falls back to the app_name
     * resource otherwise.
     */
    private void addFamilyAccessRow(LayoutInflater inflater) {
        View familyAccessMessage = inflater.inflate(R.layout.wp_act_family_access_row, deviceContainer, false);
        TextView familyAccessSubtitle = (TextView) familyAccessMessage.findViewById(R.id.wp_family_access_subtitle_row);

        String familyAccessSubtitleString = !StringUtil.isNullOrEmpty(ServiceLocator.getCustomAppName()) ? ServiceLocator.getCustomAppName() : this.getString(R.string.app_name);
        familyAccessSubtitle.setText(getString(R.string.wp_family_access_row_subtitle, familyAccessSubtitleString));

        View container = familyAccessMessage.findViewById(R.id.wp_family_access_container);

        container.setOnClickListener(this);
        deviceContainer.addView(familyAccessMessage);
        familyAccessRow = familyAccessMessage;
    }

    /**
     * The subtitle is a fixed string; the row is kept in manageAccountsRow for positioning the
     * this-device header.
     */
    private void addManageAccountsRow(LayoutInflater inflater) {

        View manageAccountsMessage = inflater.inflate(R.layout.wp_act_community_manage_my_accounts, deviceContainer, false);
        TextView subtitleRow = (TextView) manageAccountsMessage.findViewById(R.id.wp_community_manage_my_accounts_row_subtitle);
        subtitleRow.setText(R.string.wp_community_link_my_accounts_account_settings_row_subtitle);
        View container = manageAccountsMessage.findViewById(R.id.wp_community_manage_my_accounts_container);
        container.setOnClickListener(this);
        deviceContainer.addView(manageAccountsMessage);
        manageAccountsRow = manageAccountsMessage;
    }

    /**
     * The change-passcode text is visible only while the passcode is enabled. The container and
     * that text are both clickable and map to separate callbacks.
     */
    private void addPasscodeRow(LayoutInflater inflater, Device device) {
        View passcodeRow = inflater.inflate(R.layout.wp_act_passcode_row, deviceContainer, false);
        passcodeChangeText = (TextView) passcodeRow.findViewById(R.id.wp_passcode_change);
        passcodeToggle = (SwitchCompat) passcodeRow.findViewById(R.id.wp_passcode_toggle);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            passcodeChangeText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        updatePasscodeVisibility(isPasscodeEnabled());

        if (theme != null) {
            UiUtil.tintSwitch(passcodeToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        passcodeRow.findViewById(R.id.wp_passcode_container).setOnClickListener(this);
        passcodeChangeText.setOnClickListener(this);
        deviceContainer.addView(passcodeRow);
    }

    /**
     * Same rule as isBiometricEnabled, but a stored non-empty passcode takes the place of the
     * biometric flag.
     */
    private boolean isPasscodeEnabled() {
        String personId = DeviceUtil2.getStoredUserId();
        String authUserId = DeviceUtil2.getStoredAuthUserId();
        String passcode = DeviceUtil2.getStoredPasscode();
        return StringUtil.areEqual(ServiceLocator.getCurrentUserId(), personId) && !StringUtil.isNullOrEmpty(authUserId) && !StringUtil.isNullOrEmpty(passcode);
    }

    /**
     * Either view is null when the passcode row was never built, so each is checked before use;
     * this lets updateDeviceState call it unconditionally.
     */
    private void updatePasscodeVisibility(boolean enabled) {
        if (passcodeToggle != null) {
            passcodeToggle.setChecked(enabled);
        }
        if (passcodeChangeText == null) {
            return;
        }
        if (enabled) {
            passcodeChangeText.setVisibility(View.VISIBLE);
        } else {
            passcodeChangeText.setVisibility(View.GONE);
        }
    }

    /**
     * The header is added on the first device only, so a null or empty list adds no header at all.
     * It reads "my other devices" when this device's row was added and "my devices" otherwise.
     * Each row is appended at the end and recorded in deviceRows.
     */
    private void addDeviceRows(LayoutInflater inflater, List<Device> deviceList, boolean addedCurrent) {
        int labelRes = addedCurrent ? R.string.wp_device_myotherdevices : R.string.wp_device_mydevices;
        boolean hasInsertedLabel = false;
        if (deviceList != null) {
            for (Device device : deviceList) {
                if (!hasInsertedLabel) {
                    devicesLabel = SectionHeaderUtil.addHeader(inflater, deviceContainer, labelRes);
                    hasInsertedLabel = true;
                }
                View deviceRow = addDeviceRow(inflater, deviceContainer, device, -1);
                deviceRows.add(deviceRow);
            }
        }
    }

    /**
     * The starting switch state needs both system notifications and the device's push status; the
     * row is saved in pushRow for placing the this-device header.
     */
    private void addPushNotificationRow(LayoutInflater inflater, Device device) {
        View pushNotificationRow = inflater.inflate(R.layout.wp_act_push_notifications, deviceContainer, false);
        View rowContainer = pushNotificationRow.findViewById(R.id.wp_push_checkcontainer);
        pushToggle = (SwitchCompat) pushNotificationRow.findViewById(R.id.wp_push_check);

        boolean enabled = isPushEnabled(device);
        pushToggle.setChecked(enabled);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            UiUtil.tintSwitch(pushToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        rowContainer.setOnClickListener(this);
        deviceContainer.addView(pushNotificationRow);
        pushRow = pushNotificationRow;
    }

    /**
     * A null device gives false, as do notifications turned off for the app in system settings,
     * whatever the device's own status.
     */
    private boolean isPushEnabled(Device device) {
        boolean systemEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        boolean deviceEnabled = device != null && device.getPnStatus() == Device.PnStatus.ON;
        return systemEnabled && deviceEnabled;
    }

    /**
     * The click listener is on the whole inflated row, so onClick reaches onRemoveAllLoginsClicked
     * only when that root carries the wp_device_removealllogins id.
     */
    private void addDeleteAllRow(LayoutInflater inflater) {
        deleteAllRow = inflater.inflate(R.layout.wp_act_delete_button, deviceContainer, false);
        deleteAllRow.setOnClickListener(this);

        // Set up wording colors
        Button deleteButton = (Button) deleteAllRow.findViewById(R.id.wp_device_removeallloginstext);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            deleteButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
        }

        // add the row to the container
        deviceContainer.addView(deleteAllRow);
    }

    /**
     * Places the this-device header right after the family-access row, else the manage-accounts
     * row, else the push row; with none of them it goes before the other-devices header if one
     * exists, otherwise at the end. For example, with personalize, contact, push and family access
     * at positions 0 to 3, the header goes to 4 and the device row to 5. A null device adds
     * nothing and returns false.
     */
    private boolean addThisDeviceRow(LayoutInflater inflater, Device device) {
        // Was this device added?
        boolean addedCurrent = false;
        if (device != null) {
            int textInsertIndex;
            if (familyAccessRow != null) {
                textInsertIndex = deviceContainer.indexOfChild(familyAccessRow) + 1;
            } else if (manageAccountsRow != null) {
                textInsertIndex = deviceContainer.indexOfChild(manageAccountsRow) + 1;
            } else if (pushRow == null) {
                if (devicesLabel != null) {
                    textInsertIndex = deviceContainer.indexOfChild(devicesLabel);
                } else {
                    textInsertIndex = -1;
                }
            } else {
                textInsertIndex = deviceContainer.indexOfChild(pushRow) + 1;
            }
            // Create the header row for this device
            thisDeviceLabel = SectionHeaderUtil.insertHeader(inflater, deviceContainer, R.string.wp_device_thisdevice, textInsertIndex);

            // Add this device to the row
            if (textInsertIndex < 0) { // Insert at bottom
                thisDeviceRow = addDeviceRow(inflater, deviceContainer, device, -1);
            } else { // Insert at next row relative to header row
                textInsertIndex += 1; // add one for the header row
                thisDeviceRow = addDeviceRow(inflater, deviceContainer, device, textInsertIndex);
            }
            addedCurrent = true;
        }
        return addedCurrent;
    }

    /**
     * An index of -1 appends the row, as ViewGroup.addView does with a negative index. A null or
     * empty device name shows the unknown-device text instead.
     */
    private View addDeviceRow(LayoutInflater inflater, ViewGroup container, Device device, int index) {
        // Add a row for this device
        View row = inflater.inflate(R.layout.wp_act_device_row, container, false);

        // Update the Name of the Device
        TextView deviceName = (TextView) row.findViewById(R.id.wp_MyDeviceRowTitle);
        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.wp_RemoveDeviceButton);

        String name = device.getName();
        if (StringUtil.isNullOrEmpty(name)) {
            name = getString(R.string.wp_device_unknowndevice);
        }

        deviceName.setText(name);
        deleteButton.setTag(R.id.wp_key_tag_device, device); // Stick the device into the delete button
        deleteButton.setOnClickListener(this);

        // Set the tag of the main row; it is used to find the row when the device is removed
        row.setTag(device.getDeviceId());
        container.addView(row, index);

        return row;
    }

    /**
     * Passes the person's identifier to the listener, or null to clear the default, then refreshes
     * the row text.
     */
    private void setDefaultPerson(IPEPerson person) {
        if (person != null) {
            listener.setDefaultPersonId(person.getIdentifier());
        } else {
            listener.setDefaultPersonId(null);
        }

        updateDefaultPersonRow();
    }

    /**
     * Dialog items are the persons in list order followed by one remove entry. An index below the
     * list size picks that person, and the last index clears the default; with three persons, 0 to
     * 2 select and 3 removes.
     */
    private void onDefaultPersonSelected(UserContext userContext, DialogInterface dialog, int which) {
        if (which < userContext.getPersonList().size()) { //Patient
            setDefaultPerson(userContext.getPersonList().get(which));
        } else { //Remove default person
            setDefaultPerson(null);
        }
    }

    /**
     * Lists each person's nickname from the user context, then the remove option; the Cancel
     * button has no listener, so it only closes the dialog.
     */
    private void showDefaultPersonDialog() {
        UserContext userContext = ContextProvider.getInstance().createUserContext(ServiceLocator.getWebServer(), ServiceLocator.getCurrentUser());

        RetainedDialogFragment fragment = RetainedDialogFragment.newInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        fragment.setDialogBuilder(builder);
        builder.setTitle(R.string.wp_account_settings_default_person_alert_title);

        List<String> options = new ArrayList<>();
        for (int i = 0; i < userContext.getPersonList().size(); i++) {
            options.add(userContext.getPersonList().get(i).getNickname(getContext(), true));
        }
        options.add(getString(R.string.wp_account_settings_default_person_remove_button));

        DialogInterface.OnClickListener onClick = (dialog, which) -> onDefaultPersonSelected(userContext, dialog, which);

        builder.setItems(options.toArray(new CharSequence[]{}), onClick);
        builder.setNegativeButton(R.string.wp_generic_cancel, null);

        // A RetainedDialogFragment holds the builder so the dialog is shown through the fragment
        // manager instead of directly. It is this fragment's child, so it goes with this fragment
        // and a choice never reaches a fragment that is gone.
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * Removes Delete All, the other-device rows and their header, then lets updateDeviceState add
     * or remove this device's row. The empty-devices message is added when the listener reports no
     * current device and an empty list, and addEmptyDevicesMessage still requires push to be
     * unsupported.
     */
    void resetView() {
        removeDeviceRows();
        refreshDeviceSection();
        if (listener != null && listener.getCurrentDevice() == null && listener.getDeviceList().size() == 0) {
            addEmptyDevicesMessage(LayoutInflater.from(getContext()));
        }
    }

    /**
     * Leaves this device's row and header in place. Only rows in deviceRows and the other-devices
     * header are removed, and the list is cleared so stale views are not removed again.
     */
    private void removeDeviceRows() {
        removeDeleteAllRow();

        for (View deviceRow: deviceRows) {
            deviceContainer.removeView(deviceRow);
        }
        deviceRows.clear();

        if (devicesLabel != null) {
            deviceContainer.removeView(devicesLabel);
            devicesLabel = null;
        }
    }

    /**
     * Removes the delete all row from the view's {@link ViewGroup}.
     */
    private void removeDeleteAllRow() {
        if (deleteAllRow != null) {
            deviceContainer.removeView(deleteAllRow);
            deleteAllRow = null;
        }
    }

    /**
     * With the reference cleared, later clicks and host-driven updates do nothing until the
     * fragment is attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Rechecks push on each resume because isPushEnabled also reads the system notification
     * setting, which can change while the fragment is paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (listener != null && pushToggle != null) {
            boolean enabled = isPushEnabled(listener.getCurrentDevice());
            pushToggle.setChecked(enabled);
        }
    }

    /**
     * All three must hold: not a self-submitted app unless the web server uses the new homepage,
     * the organization has HOME_PAGE, and the user has proxy subjects.
     */
    private boolean hasProxyAccess() {

        WebServer webServer = ServiceLocator.getWebServer();
        UserContext userContext = ContextProvider.getInstance().createUserContext(webServer, ServiceLocator.getCurrentUser());

        if (MyChartManager.isSelfSubmittedApp() && !webServer.shouldUseNewHomepage()) {
            return false;
        }
        if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return false;
        }
        if (!userContext.hasProxySubjects()) {
            return false;
        }
        return true;
    }

    /**
     * Updates the UI of the device section based on the device state.
     */
    void updateDeviceState() {
        if (listener != null) {
            Device device = listener.getCurrentDevice();
            if (device != null) {
                // Add the row for this device if it is not shown yet
                if (thisDeviceRow == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    addThisDeviceRow(inflater, device);

                    // Update the Delete All row, if it does not exist but should
                    if (deleteAllRow == null) {
                        // The current device plus at least one other makes two or more, so Delete
                        // All is needed; for example a newly associated device with one other
                        // gives two.
                        if (listener.getDeviceList().size() > 0) {
                            addDeleteAllRow(inflater);
                        }
                    }

                    // This device's row now exists, so the existing header is relabeled to "my
                    // other devices".
                    if (devicesLabel != null) {
                        devicesLabel.setText(R.string.wp_device_myotherdevices);
                    }
                }

                // Here the push switch follows the device's status alone, unlike isPushEnabled,
                // which also requires system notifications.
                if (Device.PnStatus.ON.equals(device.getPnStatus())) {
                    if (pushToggle != null) {
                        pushToggle.setChecked(true);
                    }
                } else {
                    if (pushToggle != null) {
                        pushToggle.setChecked(false);
                    }
                }
                updatePasscodeVisibility(isPasscodeEnabled());
                setBiometricChecked(isBiometricEnabled());
            } else { // The phone's device was deleted
                if (pushToggle != null) {
                    pushToggle.setChecked(false);
                }

                // Removes the header and row together, then relabels the other-devices header
                // because there is no longer a this-device section above it.
                if (thisDeviceRow != null) {
                    deviceContainer.removeView(thisDeviceRow);
                    deviceContainer.removeView(thisDeviceLabel);
                    thisDeviceRow = null;
                    thisDeviceLabel = null;

                    // Change the sub-header if needed
                    if (devicesLabel != null) {
                        devicesLabel.setText(R.string.wp_device_mydevices);
                    }
                }

                // Without a device association, the passcode, biometric and covid switches are all
                // shown as off.
                updatePasscodeVisibility(false);
                setBiometricChecked(false);
                setCovidChecked(false);
            }
        }
    }

    /**
     * Sets the current state of the device association UI.
     */
    void refreshDeviceSection() {
        updateDeviceState();
    }

    /**
     * Removes the row tagged with the device id, the tag addDeviceRow sets on every device row.
     * Counts come from the listener at call time: the list size plus one for a current device. For
     * example, a list of one plus a current device gives two, so Delete All stays; a list of one
     * alone gives one, so it goes. A list size of zero also removes the other-devices header, and
     * zero in total adds the empty message when allowed.
     */
    void onDeviceRemoved(String deviceId) {
        if (listener != null) {
            Device currentDevice = listener.getCurrentDevice();
            int previousDeviceCount = listener.getDeviceList().size();

            //If this device is deassociated, reset the UI
            if (currentDevice == null) {
                // A null current device means this device's association is gone, so its row and
                // header are taken out and the switches reset.
                refreshDeviceSection();
            }

            //Get the view to remove
            View viewToRemove = deviceContainer.findViewWithTag(deviceId);
            if (viewToRemove != null) {
                deviceContainer.removeView(viewToRemove);
            }

            if (previousDeviceCount == 0) {
                //We removed the last device, so we don't need the label anymore
                removeDeviceRows();
            }

            //If there is one or zero devices remaining, the delete all button needs to be removed
            int totalDevices = previousDeviceCount + (currentDevice != null ? 1 : 0);
            if (totalDevices < 2) {
                removeDeleteAllRow();
                if (totalDevices < 1 && ServiceLocator.isEmptyDeviceMessageAllowed()) {
                    //no devices remaining, so add in that message
                    addEmptyDevicesMessage(LayoutInflater.from(getContext()));
                }
            }
        }
    }

    /**
     * Sets whether the arrival toggle is checked.
     */
    public void setArrivalChecked(boolean arrivalIsChecked) {
        if (arrivalToggle != null) {
            arrivalToggle.setChecked(arrivalIsChecked);
        }
        if (arrivalIcon != null) {
            // The active drawable is cast to Animatable and started right after it is set, so the
            // icon animates each time the switch turns on.
            if (arrivalIsChecked) {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_active_animated);
                ((Animatable)arrivalIcon.getDrawable()).start();
            } else {
                arrivalIcon.setImageResource(R.drawable.wp_icon_geo_monitored_inactive);
            }
        }
    }

    /**
     * Does nothing when the biometric row was never built.
     */
    private void setBiometricChecked(boolean biometricIsChecked) {
        if (biometricToggle != null) {
            biometricToggle.setChecked(biometricIsChecked);
        }
    }

    /**
     * Sets whether the covid toggle is checked.
     * @param covidIsChecked True if the covid toggle should be checked.
     */
    public void setCovidChecked(boolean covidIsChecked) {
        if (covidToggle != null) {
            covidToggle.setChecked(covidIsChecked);
        }
    }


    /**
     * Builds nothing unless two-factor information exists and allows opt-in. The switch starts at
     * the current opt-in state. The description is the setting text, a space and the onboarding
     * text, the last tinted across its full length when a theme exists; tapping the description
     * and tapping the row go to different callbacks.
     */
    private void addTwoFactorRow(LayoutInflater inflater, ITwoFactorInformation twoFactorInformation) {
        if (twoFactorInformation != null && twoFactorInformation.allowOptIn()) {
            View twoFactorRow = inflater.inflate(R.layout.wp_act_two_factor_opt_in_row, deviceContainer, false);

            twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_container).setOnClickListener(this);
            twoFactorToggle = (SwitchCompat) twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_switch);
            boolean twoFactorOptedIn = twoFactorInformation.isOptedIn();
            twoFactorToggle.setChecked(twoFactorOptedIn);

            IPETheme theme = ContextProvider.getCurrentTheme();
            if (theme != null) {
                UiUtil.tintSwitch(twoFactorToggle, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }

            TextView twoFactorDescription = (TextView) twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_description);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getString(R.string.wp_two_factor_opt_in_setting_description));
            builder.append(" ");

            SpannableString descriptionText = new SpannableString(getString(R.string.wp_two_factor_onboarding_button));
            if (theme != null) {
                descriptionText.setSpan(new ForegroundColorSpan(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)), 0, descriptionText.length(), 0);
            }
            builder.append(descriptionText);

            twoFactorDescription.setText(builder);
            twoFactorDescription.setOnClickListener(this);

            deviceContainer.addView(twoFactorRow);
        }
    }

    /**
     * Navigation callbacks for this Fragment.
     */
    public interface Listener {
        void onDeactivateClicked();
        void onBiometricRowClicked();
        void onManageAccountsClicked();
        void onFamilyAccessClicked();
        void onTwoFactorDescriptionClicked();
        void onTwoFactorOptInClicked();
        void onRemoveAllLoginsClicked();
        void onRemoveDeviceClicked(Device device);
        void onPasscodeContainerClicked();
        void onPasscodeChangeClicked();
        void onPasswordChangeClicked();
        void onPersonalizeClicked();
        void onCommunicationPreferencesClicked();
        void onArrivalSettingClicked();
        void onContactInfoClicked();
        void onCovidCheckClicked();
        void onPushNotificationsClicked();
        void onCopyrightClicked();
        /**
         * getDeviceList has its size read directly in onCreateView, resetView and onDeviceRemoved,
         * so it must not return null; it holds the other devices, with the current device supplied
         * separately here.
         */
        Device getCurrentDevice();
        List<Device> getDeviceList();
        GetPatientPreferencesResponse getPatientPreferences();
        ITwoFactorInformation getTwoFactorInformation();
        IPEPerson getDefaultPerson();
        /**
         * Receives null when the user picks the remove entry, clearing the default person.
         */
        void setDefaultPersonId(String id);
    }
}
