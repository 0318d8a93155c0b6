/*
 * Hosts the account settings screen. A headless loading fragment fetches devices, preferences and
 * two-factor data; once it reports in, a display fragment is rebuilt inside the devices frame and
 * the loading view is hidden. User actions from the display fragment come back here as listener
 * callbacks. These run confirmation dialogs, server calls through DeviceSettingsHelper, or child
 * activities whose results onActivityResult routes by request code. Two atomic flags keep
 * push-notification and device-removal actions from overlapping, and onDestroy restores the server
 * index captured in loadData. Passcode, biometric and prelogin COVID-status settings interlock:
 * enabling one for this user can first clear another user's stored credentials or token.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.KeyStoreHelper;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An Activity used to represent the list of devices associated with the currently logged in
 * user.
 */
public class AccountSettingsActivity extends TitledMyChartActivity implements AccountDevicesFragment.Listener, AccountSettingsFragment.Listener {

    // The ID of the server that was current when this activity was loaded; restored on destroy.
    private int localUserIndex;

    /**
     * Only one of these two views is visible at a time, because showDevicesFrame and
     * showLoadingContainer always flip them together. Both are looked up in initialize, so
     * anything that toggles them has to run after it.
     */
    private View devicesFrame;
    private View loadingContainer;

    // The loading fragments that will load all the device data from the server.
    private AccountDevicesFragment loadingFragment;

    // The fragment used for display.
    private AccountSettingsFragment displayFragment;

    /**
     * Username of the signed-in user, read in loadData. It is sent when adding the biometric
     * device and when creating the COVID token. It is also compared against stored usernames to
     * decide whether a secondary login or a token belongs to someone else.
     */
    private String username;
    // A broadcast receiver that will be used to listen to when the partner has ended the device's registration.
    private BroadcastReceiver updateReceiver;

    // These are used to prevent multiple sets of devices from being toggled or removed at once
    private final AtomicBoolean actionInProgress = new AtomicBoolean();
    /**
     * Set while a push-notification registration started here is still waiting for its outcome.
     * getAndSet and compareAndSet on it keep a second registration from starting and stop the same
     * failure from being handled twice.
     */
    private final AtomicBoolean registrationPending = new AtomicBoolean();

    /**
     * One-shot flag from createPasscodeIntent. showContent clears it before opening the passcode
     * flow, so later rebuilds of the display fragment do not reopen the dialog.
     */
    private boolean passcodeImmediately;

    /**
     * Registers this device for Push Notifications if it has not been already.
     */
    private void registerDeviceIfNeeded() {
        // Runs before the registration check and again on the failure paths below. It calls into
        // the loading fragment, so loadData must already have set loadingFragment.
        refreshLoadingFragment();

        // A device counts as registered only when both the registration id and the push server are
        // non-empty. If either is missing, the registration path below is taken.
        String regId = DeviceUtil2.getCurrentDevice().getRegistrationId();

        String pushServer = DeviceUtil2.getCurrentDevice().getPushServer();

        //if the device has not been registered
        if (StringUtil.isNullOrEmpty(regId) || StringUtil.isNullOrEmpty(pushServer)) {
            //if partner registration of the device wasn't started already
            if (!registrationPending.getAndSet(true)) {
                // Only the missing-services case is handled in this callback, and it rolls back
                // both flags so the user can try again. A WPRegistrationComplete broadcast with a
                // false result is handled by the receiver built in loadData, which rolls back the
                // same flags.
                DeviceSettingsHelper.registerForPushNotifications(this, true, new DeviceSettingsHelper.PlayServicesCallback() {
                    @Override
                    public void onPlayServicesNotFound() {
                        refreshLoadingFragment();
                        registrationPending.set(false);
                        actionInProgress.set(false);
                    }
                });
                // Checked right after registration is started: the phonebook cache is cleared
                // whenever the stored status already reads ON.
                if (DeviceUtil2.getCurrentDevice().getPnStatus() == Device.PnStatus.ON) {
                    PhonebookCache.clear();
                }
            } else {
                // Reached when a registration was already pending. This click clears both flags
                // instead of starting a second registration, so a later click can begin again.
                refreshLoadingFragment();
                registrationPending.set(false);
                actionInProgress.set(false);
            }
        } else {
            //save the on status and allow deviceList to be reloaded
            saveDeviceStatus();

            //clear phonebook cache when push notifications turn on
            if (DeviceUtil2.getCurrentDevice().getPnStatus() == Device.PnStatus.ON) {
                PhonebookCache.clear();
            }
        }
    }

    /**
     * Delegates to the loading fragment. The registration and save failure paths call it to bring
     * the push toggle back in line after an attempt does not complete.
     */
    private void refreshLoadingFragment() {
        loadingFragment.togglePushNotifications();
    }

    // Public Methods

    /**
     * Creates a new Intent for displaying the list of devices associated with the
     * currently logged in user.
     * @param context the context building an intent for.
     * @return an Intent for loading an {@link AccountSettingsActivity}.
     */
    public static Intent createIntent(Context context) {
        // Plain launch without the passcode extra, so onCreate leaves passcodeImmediately false.
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * Creates a new Intent for displaying the list of devices associated with the
     * currently logged in user {@link AccountSettingsActivity} with immediate option
     * to change passcode.
     * @param context the context building an intent for.
     * @return an Intent for loading an {@link AccountSettingsActivity} with the passcode setting on.
     */
    public static Intent createPasscodeIntent(Context context) {
        Intent intent = new Intent(context, AccountSettingsActivity.class);
        // The key must match the one read in onCreate exactly as written. With it set to true,
        // showContent opens the passcode flow as soon as the settings first appear.
        intent.putExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", true);
        return intent;
    }

    // Protected Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state, the extra is not read again.
        // passcodeImmediately then stays false, so the passcode flow is only triggered on the
        // first launch.
        if (savedInstanceState != null) {
            return;
        }
        passcodeImmediately = getIntent().getBooleanExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", false);
    }

    /**
     * The initializing method for creating displays and dependencies in the activity's UI.
     */
    @Override
    protected void initialize() {
        // Set the title.
        setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));

        // Initialize the root container and set theme colors.
        View root = findViewById(R.id.wp_devices_root);
        // The background is tinted only when both the root view and a current theme exist;
        // otherwise the layout's own background stays.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (root != null && theme != null) {
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        //Initialize frame containers
        devicesFrame = findViewById(R.id.wp_devices_frame);
        loadingContainer = findViewById(R.id.Loading_Container);

        // The screen starts in the loading state. showContent swaps to the devices frame once the
        // loading fragment reports its data.
        showLoadingContainer();
    }

    /**
     * The method that saves the object's state before it is destroyed.
     * @param savedInstanceState a Bundle saving the object's basic state.
     */
    @Override
    protected void saveState(Bundle savedInstanceState) {

    }

    /**
     * The method that restores the object's state after it is created.
     *
     * @param savedInstanceState a Bundle saving the object's basic state.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    /**
     * The method that handles orientation changes and other configuration changes.
     * @param retainedState the global state to be retained during a configuration
     *                      change. This will depend on the state of the Activity.
     * @return true if the retained state has been handled and configuration changes
     * can be applied to the page, otherwise false.
     */
    @Override
    protected boolean handleRetainedState(Object retainedState) {
        // Always reports the retained state as handled. Nothing is retained, since
        // getRetainedState returns null; loadData finds the fragments again by tag instead.
        return true;
    }

    /**
     * the method that retains the object's state.
     * @return the object's global state.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    /**
     * The method that loads user data.
     */
    @Override
    protected void loadData() {
        // Remember the current server so it can be restored on destroy.
        localUserIndex = SessionStore.getLocalUserIndex();

        // Ensure the updated user context is selected.
        MyChartRefComponentAPI.selectAccountById(getApplicationContext(), SessionStore.getAccountId());

        // Create a broadcast receiver.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null intents are ignored. One receiver handles both registered actions, so each
                // branch below checks its own condition instead of switching on the action alone.
                if (intent == null) {
                   return;
                }

                //handle partner registration ending
                boolean success = intent.getBooleanExtra("WPRegistrationCompleteResult", false);
                // A missing result extra counts as failure. compareAndSet only acts while a
                // registration is pending and clears the flag atomically, so a repeated broadcast
                // does not toast twice. The toggle and guard are then rolled back and the content
                // rebuilt.
                if (!success && registrationPending.compareAndSet(true, false)) {
                    DensityUtil.showPushNotificationErrorToast(AccountSettingsActivity.this);
                    refreshLoadingFragment();
                    actionInProgress.set(false);
                    showContent();
                }

                //reload data after contact preferences update
                String action = intent.getAction();
                // A contact-preferences update switches to the loading view and asks the loading
                // fragment to fetch again. When it next reports through onDevicesLoaded,
                // onPreferencesLoaded or onTwoFactorInfoLoaded, showContent rebuilds the display.
                if (action != null && action.equals("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated")) {
                    if (loadingFragment != null) {
                        showLoadingContainer();
                        loadingFragment.refresh();
                    }
                }
            }
        };

        // Register an intent filter with the broadcast receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated");
        // The registration-complete action is only subscribed when partner registration is in use;
        // otherwise the receiver only hears contact-preference updates.
        if (DeviceSettingsHelper.usesPartnerRegistration()) {
            intentFilter.addAction("WPRegistrationComplete");
        }
        // Registered with LocalBroadcastManager, so only in-process broadcasts arrive. onDestroy
        // unregisters this same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

        // Keep the fragments up to date on rotation.
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change, the loading fragment is found again by its tag and reused,
        // keeping whatever it has loaded. A fresh one is created only when none exists.
        loadingFragment = (AccountDevicesFragment) fm.findFragmentByTag(".device.AccountSettingsActivity#_loadingFragment");

        if (loadingFragment == null) {
            loadingFragment = AccountDevicesFragment.newInstance();
        }

        displayFragment = (AccountSettingsFragment) fm.findFragmentByTag(".device.AccountSettingsActivity#_displayFragment");

        // A display fragment left over from before recreation is removed synchronously with
        // commitNow. The field still holds it, but isAdded is now false, so isContentLoaded
        // reports false and showContent builds a new one.
        if(displayFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(displayFragment);
            ft.commitNow();
        }

        username = SessionStore.getUsername();
        // showUnavailable attaches the loading fragment if it is not yet added. The fragment then
        // reports back through the listener methods of this activity.
        showUnavailable();
    }

    /**
     * The method that displays data once it has been loaded.
     */
    @Override
    protected void showContent() {
        // Nothing is shown until the loading fragment exists and reports isLoaded. Each of the
        // three load callbacks calls here, and any call made before then returns at this check.
        if (!hasData()) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // If old fragment exists in back stack, don't add another one.
        if (isContentLoaded()) {
            // An attached display fragment is removed in the same transaction that adds the new
            // one, so each call replaces the settings view rather than stacking another copy.
            ft.remove(displayFragment);
        }

        showDevicesFrame();

        displayFragment = AccountSettingsFragment.newInstance();
        ft.add(R.id.wp_devices_frame, displayFragment, ".device.AccountSettingsActivity#_displayFragment");
        // commitAllowingStateLoss lets this run from load callbacks and broadcasts that may arrive
        // after the activity has saved its state, where a plain commit would throw.
        ft.commitAllowingStateLoss();

        // The passcode flow opens after the transaction is queued. The flag is cleared first so a
        // later rebuild does not reopen the dialog.
        if (passcodeImmediately) {
            passcodeImmediately = false;
            onPasscodeContainerClicked();
        }
    }

    /**
     * Restores the previously current server and unregisters the broadcast receiver.
     */
    @Override
    protected void onDestroy() {
        // loadData reselects the account by id, so the server index it recorded first is restored
        // here. The receiver created in loadData is unregistered before super.onDestroy.
        SessionStore.resetServer(getApplicationContext(), localUserIndex);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * The method that determines whether the content has been loaded.
     * @return true if the content has been loaded, otherwise false.
     */
    @Override
    protected boolean isContentLoaded() {
        // True only while the display fragment is attached; a removed fragment still held in the
        // field counts as not loaded.
        return (displayFragment != null && displayFragment.isAdded());
    }

    /**
     * The method that determines whether data has been loaded.
     * @return true if data has been loaded, otherwise false.
     */
    @Override
    protected boolean hasData() {
        return (loadingFragment != null && loadingFragment.isLoaded());
    }

    /**
     * The method that determines whether the Activity's toolbar has been hidden.
     * @return true if the toolbar has been hidden, otherwise false.
     */
    protected boolean isToolbarHidden() {
        return false;
    }

    /**
     * Adds the loading fragment if it has not been added yet.
     */
    @Override
    protected void showUnavailable() {
        // The loading fragment is added without a container view, under the tag that loadData
        // looks up after recreation. The isAdded check keeps repeated calls from adding it twice.
        if (loadingFragment != null && !loadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(loadingFragment, ".device.AccountSettingsActivity#_loadingFragment")
                    .commit();
        }
    }

    /**
     * To override when this toolbar should use the default theme.
     * Convenience method for setting layout background and forcing default branding.
     * @return Whether or not this toolbar should use the default theme.
     */
    protected boolean usesDefaultTheme() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_devices;
    }

    /**
     * Displays the content once the loading fragment has loaded the devices.
     */
    @Override
    public void onDevicesLoaded(Device onDevice, List<Device> allDevices) {
        // The arguments are not used. The loaded data stays in the loading fragment, which the
        // getters further down expose.
        showContent();
    }

    /**
     * Displays the content once the loading fragment has loaded the preferences.
     */
    @Override
    public void onPreferencesLoaded(GetPatientPreferencesResponse noPrefs) {
        showContent();
    }

    @Override
    public void onTwoFactorInfoLoaded(IAuthenticationComponentAPI.ITwoFactorInformation info) {
        // Like the other two load callbacks, this only gets past showContent's hasData check once
        // the loading fragment reports it is loaded.
        showContent();
    }

    private void showDevicesFrame() {
        loadingContainer.setVisibility(View.GONE);
        devicesFrame.setVisibility(View.VISIBLE);
    }

    private void showLoadingContainer() {
        devicesFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Check if the current device is in the device list and is turned ON.
     *
     * @param allDevices list of devices to check
     * @return true if the current device is among the devices and it is ON. False otherwise.
     */
    public static boolean isCurrentDeviceOn(List<Device> allDevices) {
        // Compares each entry with the current device using Device.equals and returns the first
        // match's status. An empty list, or a list without this device, gives false.
        Device onDevice = DeviceUtil2.getCurrentDevice();
        for (Device d : allDevices) {
            if (d.equals(onDevice)) {
                return d.getPnStatus() == Device.PnStatus.ON;
            }
        }
        return false;
    }

    // Button Click Methods

    /**
     * The method that handles clicking on the "Personalize" button.
     */
    @Override
    public void onPersonalizeClicked() {
        DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.PERSONALIZE, null));
    }

    /**
     * The method that handles clicking on the "Family Access" button.
     */
    @Override
    public void onFamilyAccessClicked() {
        Intent familyAccessIntent = null;

        // familyAccessIntent stays null when the feature is disabled, and the click then does
        // nothing.
        if(BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()) {
            familyAccessIntent = WebFamilyAccessActivity.createIntent(this);
        }

        // If an Intent exists, navigate to the Activity
        if(familyAccessIntent != null) {
            startActivity(familyAccessIntent);
        }
    }

    /**
     * Handle clicking on the "Remove all logins" button.
     */
    @Override
    public void onRemoveAllLoginsClicked() {
        // Confirms first. The yes handler takes the actionInProgress guard, and the callbacks of
        // removeAllDevices release it on each of their three outcomes.
        AlertDialogs.showYesNoFromResources(this, R.string.wp_device_removealltitle, R.string.wp_device_removeallbody,
                R.string.wp_device_removeallyes, R.string.wp_generic_goback, new AlertDialogs.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        // getAndSet claims the shared flag atomically. If a push toggle or another
                        // removal already holds it, a toast is shown instead and nothing is
                        // removed.
                        if (!actionInProgress.getAndSet(true)) {
                            removeAllDevices();
                        } else {
                            DensityUtil.showActionInProgressToast(AccountSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) { }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Handle clicking on the "Remove Device" button.
     * @param toRemove toRemove parameter that should be removed
     */
    @Override
    public void onRemoveDeviceClicked(final Device toRemove) {
        // The device name is formatted into the message resource with String.format. The No button
        // has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_device_removetitle)
                .setMessage(String.format(getString(R.string.wp_device_removemessage), toRemove.getName()))
                .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!actionInProgress.getAndSet(true)) {
                            removeDevice(toRemove);
                        } else {
                            DensityUtil.showActionInProgressToast(AccountSettingsActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.wp_generic_no, null)
                .create()
                .show();
    }

    private void removeDevice(final Device toRemove) {
        // Each of the three outcomes clears actionInProgress, so the next toggle or removal is
        // allowed whether or not the call succeeded.
        DeviceSettingsHelper.removeDevice(toRemove.getDeviceId(), toRemove.getDeviceToken(), new DeviceSettingsHelper.RemoveDeviceCallback() {
            @Override
            public void onFailure() {
                AccountSettingsActivity.this.showMessage(R.string.wp_device_removedevicefailed);
                actionInProgress.set(false);
            }

            @Override
            public void onError(ServiceError error) {
                AccountSettingsActivity.this.showCallResult(error, true);
                actionInProgress.set(false);
            }

            @Override
            public void onSuccess() {
                // On success, the device is dropped from the loading fragment's data and from the
                // display fragment by id, with no new fetch from the server.
                loadingFragment.removeDevice(toRemove);
                displayFragment.onDeviceRemoved(toRemove.getDeviceId());
                actionInProgress.set(false);
            }
        });
    }

    /**
     * The method that handles clicking on the "Two factor authentication" button.
     */
    @Override
    public void onTwoFactorOptInClicked() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // Without the authentication component the click is ignored.
        if (authenticationComponentAPI == null) {
            return;
        }

        UserContext currentUserContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
        // The opt-in fragment is built from a fresh user context and the two-factor information
        // held by the loading fragment, then hosted in a generic component activity.
        Fragment twoFactorFragment = authenticationComponentAPI.getFragmentForTwoFactorOptIn(currentUserContext, getTwoFactorInformation());
        Intent intent = ComponentActivity.createIntentWithOptions(this, twoFactorFragment, true, false, false);
        // Request code 101 shares the branch for 100 in onActivityResult. On an OK result it
        // either launches the verification feature named in the result or refreshes the loading
        // fragment.
        startActivityForResult(intent, 101);

    }

    /* ------------------------------- SECONDARY LOGIN METHODS -------------------------------- */

    /**
     * Handle clicking on the "Biometric" button.
     */
    @Override
    public void onBiometricRowClicked() {
        // There are three outcomes. Another user's secondary login or COVID token leads to the
        // replace dialog. An enabled biometric login offers removal. Otherwise, adding one first
        // requires password verification under request code 3.
        boolean isCovidTokenInUseForOtherAccount = hasCovidTokenForOtherUser();
        if (isCovidTokenInUse() || isCovidTokenInUseForOtherAccount) {
            showLoginInUseDialog(false, isCovidTokenInUseForOtherAccount);
        } else if (DeviceUtil2.isBiometricEnabled()) {
            String message = getString(R.string.wp_biometric_remove_title);
            String body = getString(R.string.wp_biometric_remove_message);
            AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(this, ContextProvider.getCurrentTheme(), message, body, true);
            alert.setPositiveButton(getString(R.string.wp_biometric_remove_messageposbutton),
                    (dialog, which) -> onBiometricRemoveConfirmed(dialog, which));
            alert.setNegativeButton(getString(R.string.wp_biometric_remove_messagenegbutton), null);
            alert.show(getSupportFragmentManager(), null);
        } else {
            String message = getString(R.string.wp_biometric_add_title);
            String body = getString(R.string.wp_biometric_add_message);
            AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(this, ContextProvider.getCurrentTheme(), message, body, true);
            alert.setPositiveButton(getString(R.string.wp_biometric_new_title),
                    (dialog, which) -> onBiometricAddConfirmed(dialog, which));
            alert.setNegativeButton(getString(R.string.wp_biometric_add_messagenegbutton), null);
            alert.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Removal is local and needs no server call. The loading fragment rereads the current device
     * before the display fragment redraws, so the redraw sees the new state.
     */
    private void onBiometricRemoveConfirmed(DialogInterface dialog, int which) {
        DeviceUtil2.removeBiometric(this);
        loadingFragment.initCurrentDevice();
        displayFragment.updateDeviceState();
    }

    private void onBiometricAddConfirmed(DialogInterface dialog, int which) {
        // Request code 3 comes back to the switch in onActivityResult, which calls
        // addBiometricDevice with the verified password.
        requestPasswordVerification(3, getString(R.string.wp_biometric_new_title));
    }

    /**
     * Replacing another user's login wipes both passcode and biometric. When the other account
     * also holds a COVID token, it is removed from this device only. Then this user's password is
     * requested.
     */
    private void onBiometricReplaceConfirmed(boolean isCovidTokenInUseForOtherAccount, DialogInterface dialog, int which) {
        resetCredentials();
        if (isCovidTokenInUseForOtherAccount) {
            removeCovidToken(false);
        }
        requestPasswordVerification(3, getString(R.string.wp_biometric_new_title));
    }

    /**
     * Handle clicking on the "Passcode" container.
     */
    @Override
    public void onPasscodeContainerClicked() {
        // The same three-way choice as the biometric row, except that enabling a passcode uses
        // request code 4. onActivityResult turns that into startPasscodeSetting with 1, a NEW
        // passcode.
        boolean isCovidTokenInUseForOtherAccount = hasCovidTokenForOtherUser();
        if (isCovidTokenInUse() || isCovidTokenInUseForOtherAccount) {
            showLoginInUseDialog(true, isCovidTokenInUseForOtherAccount);
        } else if (DeviceUtil2.isPasscodeEnabled()) {
            String message = getString(R.string.wp_passcode_remove_title);
            String body = getString(R.string.wp_passcode_remove_message);
            AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(this, ContextProvider.getCurrentTheme(), message, body, true);
            alert.setPositiveButton(getString(R.string.wp_passcode_remove_messageposbutton),
                    (dialog, which) -> onPasscodeRemoveConfirmed(dialog, which));
            alert.setNegativeButton(getString(R.string.wp_passcode_remove_messagenegbutton), null);
            alert.show(getSupportFragmentManager(), null);
        } else {
            requestPasswordVerification(4, getString(R.string.wp_passcode_new_title));
        }
    }

    private void onPasscodeRemoveConfirmed(DialogInterface dialog, int which) {
        DeviceUtil2.removePasscode(this);
        loadingFragment.initCurrentDevice();
        displayFragment.updateDeviceState();
    }

    private void onPasscodeReplaceConfirmed(boolean isCovidTokenInUseForOtherAccount, DialogInterface dialog, int which) {
        resetCredentials();
        if (isCovidTokenInUseForOtherAccount) {
            removeCovidToken(false);
        }
        requestPasswordVerification(4, getString(R.string.wp_passcode_new_title));
    }

    @Override
    public void onPasscodeChangeClicked() {
        // Acts only when a passcode is already enabled. Request code 5 leads to
        // startPasscodeSetting with 2, which selects UPDATE.
        if (DeviceUtil2.isPasscodeEnabled()) {
            boolean isCovidTokenInUseForOtherAccount = hasCovidTokenForOtherUser();
            if (isCovidTokenInUse() || isCovidTokenInUseForOtherAccount) {
                showLoginInUseDialog(true, isCovidTokenInUseForOtherAccount);
            } else {
                requestPasswordVerification(5, getString(R.string.wp_passcode_update_title));
            }
        }
    }

    private void showLoginInUseDialog(boolean isPasscode, boolean isCovidTokenInUseForOtherAccount) {
        // The wording depends on whether biometrics are available and whether another account's
        // COVID token would also be removed, giving four possible messages. Each message names the
        // organization.
        String message = "";
        if (BiometricUtils.isBiometricAvailable(this)) {
            message = (isCovidTokenInUseForOtherAccount)
                    ? getString(R.string.wp_secondarylogin_inuse_message_and_covid_rat, getString(R.string.wp_core_biometrics_label), SessionStore.getOrganizationName())
                    : getString(R.string.wp_secondarylogin_inuse_message, SessionStore.getOrganizationName());
        } else {
            message = (isCovidTokenInUseForOtherAccount)
                    ? getString(R.string.wp_passcode_login_inuse_message_and_covid_rat, SessionStore.getOrganizationName())
                    : getString(R.string.wp_passcode_login_inuse_message, SessionStore.getOrganizationName());
        }

        String posButtonTitle;
        DialogInterface.OnClickListener posListener;
        // The positive button leads to the matching replace handler. The COVID flag is captured in
        // the lambda so the handler knows whether to remove the token as well.
        if (isPasscode) {
            posButtonTitle = getString(R.string.wp_secondarylogin_inuse_setnew_passcode);
            posListener = (dialog, which) -> onPasscodeReplaceConfirmed(isCovidTokenInUseForOtherAccount, dialog, which);
        } else {
            posButtonTitle = getString(R.string.wp_secondarylogin_inuse_setnew_biometric);
            posListener = (dialog, which) -> onBiometricReplaceConfirmed(isCovidTokenInUseForOtherAccount, dialog, which);
        }

        AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(this, ContextProvider.getCurrentTheme(), getString(R.string.wp_secondarylogin_inuse_title), message, true);
        alert.setPositiveButton(posButtonTitle, posListener);
        alert.setNegativeButton(getString(R.string.wp_secondarylogin_inuse_cancel), null);
        alert.show(getSupportFragmentManager(), null);
    }

    /**
     * Request that the user re-verify their password.
     * If a stored password is already available, skip the verification screen and return success.
     * @param requestCode the code that identifies the operation that requires verification
     * @param title the title of the page to display.
     */
    private void requestPasswordVerification(int requestCode, String title) {
        // With a stored password, the verification screen is skipped by calling onActivityResult
        // directly with RESULT_OK and an empty intent. That intent has no password extra, so
        // clientInfo becomes an empty string. For example, request code 3 then calls
        // addBiometricDevice with an empty string.
        if (DeviceSettingsHelper.hasStoredPassword()) {
            onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        } else {
            Intent intent = VerifyPasswordActivity.createIntent(this, title);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Creates an intent with client data containing the users password.
     * @param clientInfo the verified password.
     * @return intent with client data containing the users password.
     */
    public static Intent createPasswordIntent(String clientInfo) {
        Intent intent = new Intent();
        // onActivityResult reads this key to get the password for request codes 3, 4 and 5.
        intent.putExtra(".device.AccountSettingsActivity#PASSWORD", clientInfo);
        return intent;
    }

    public void startPasscodeSetting(String verifyPassword, int funcParam) {
        // funcParam doubles as the request code: 2 maps to UPDATE and any other value to NEW.
        // onActivityResult passes 1 for a new passcode and 2 for an update, and a result under
        // request code 1 refreshes the device state.
        PasscodeSettingActivity.PasscodeSettingType passcodeSettingType = funcParam == 2 ?
                PasscodeSettingActivity.PasscodeSettingType.UPDATE :
                PasscodeSettingActivity.PasscodeSettingType.NEW;
        Intent intent = PasscodeSettingActivity.createIntent(this, passcodeSettingType, verifyPassword);
        startActivityForResult(intent, funcParam);
    }

    private void addBiometricDevice(String clientInfo) {
        // The loading view stays up until one of the callbacks below calls showDevicesFrame.
        showLoadingContainer();
        DeviceSettingsHelper.addDevice(username, clientInfo, DeviceUtil2.getCurrentDevice(), new DeviceSettingsHelper.AddDeviceCallback() {
            @Override
            public void onSuccess(String result) {
                // A null or empty response skips straight to showing the frame, with no message.
                if (!StringUtil.isNullOrEmpty(result)) {
                    AddDeviceResponse resWrapper = XmlUtil.parseSingleObject(result, "AddDeviceResponse", AddDeviceResponse.class);
                    // Only ADD_DEVICE_SUCCEEDED goes on to store anything; any other status shows
                    // the failure message.
                    if (resWrapper.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {

                        // Both keys are created before any credential is saved, so a key failure
                        // shows an alert and stores nothing. Its early return skips the
                        // showDevicesFrame call at the end, which is why the frame is shown here
                        // too.
                        try {
                            KeyStoreHelper.generateKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                            KeyStoreHelper.createBiometricKey(KeyStoreHelper.getBiometricAlias(SessionStore.getCurrentServer().getOrgId()), true);
                        } catch (Throwable t) {
                            showAlert(R.string.wp_generic_badbiometricsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, false);
                            showDevicesFrame();
                            return;
                        }

                        // Records this user as the secondary login owner. isCovidTokenInUse
                        // compares this stored name with the current username, so it reports true
                        // for any other user.
                        DeviceUtil2.setSecondaryLoginUsername(username);
                        DeviceUtil2.setAccount(SessionStore.getCurrentUser().getAccountId(), null);
                        DeviceUtil2.setBiometricToken(resWrapper.getDeviceToken());
                        DeviceUtil2.enableBiometric(AccountSettingsActivity.this);

                        loadingFragment.initCurrentDevice();
                        displayFragment.updateDeviceState();
                    } else {
                        showMessage(R.string.wp_add_biometric_failed);
                    }
                }
                showDevicesFrame();
            }

            @Override
            public void onError(ServiceError error) {
                showDevicesFrame();
                showCallResult(error, true);
            }
        });
    }

    private void removeAllDevices() {
        DeviceSettingsHelper.removeAllDevices(new DeviceSettingsHelper.RemoveDeviceCallback() {
            @Override
            public void onFailure() {
                AccountSettingsActivity.this.showMessage(R.string.wp_device_allloginsfailedremoving);
                actionInProgress.set(false);
            }

            @Override
            public void onError(ServiceError error) {
                AccountSettingsActivity.this.showCallResult(error, true);
                actionInProgress.set(false);
            }

            @Override
            public void onSuccess() {
                // After all logins are removed, the saved push status is set to OFF and the
                // loading fragment's unregisterDevice runs before the display is reset. The guard
                // is released last.
                Device.savePnStatus(Device.PnStatus.OFF);
                loadingFragment.unregisterDevice();
                displayFragment.resetView();
                actionInProgress.set(false);
            }
        });
    }

    private void resetCredentials() {
        // Clears both secondary login methods together, then refreshes both fragments. It runs
        // before replacing another user's login and when a COVID token replaces a login that is in
        // use.
        DeviceUtil2.removePasscode(this);
        DeviceUtil2.removeBiometric(this);

        loadingFragment.initCurrentDevice();
        displayFragment.updateDeviceState();
    }

    //save an update to whether Push Notifications are on or off
    private void saveDeviceStatus() {
        // Saves the loading fragment's current device record. Server errors and failed saves are
        // handled the same way: an error toast, a refreshed push toggle, and the guard released.
        DeviceSettingsHelper.saveDevice(loadingFragment.getCurrentDevice(), false, new DeviceSettingsHelper.SaveDeviceCallback() {
            @Override
            public void OnServerError(ServiceError error) {
                DensityUtil.showPushNotificationErrorToast(AccountSettingsActivity.this);
                refreshLoadingFragment();
                actionInProgress.set(false);
            }

            @Override
            public void onFailSave() {
                DensityUtil.showPushNotificationErrorToast(AccountSettingsActivity.this);
                refreshLoadingFragment();
                actionInProgress.set(false);
            }

            @Override
            public void onSave() {
                // Marks the push status as saved before reloading, and releases the guard taken in
                // onPushNotificationsClicked.
                Device.setPnStatusSaved(true);

                //reload device data
                loadingFragment.initCurrentDevice();
                displayFragment.updateDeviceState();
                actionInProgress.set(false);
            }
        });
    }

    /**
     * Handle clicking on the copyright button.
     */
    @Override
    public void onCopyrightClicked() {
        DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.COPYRIGHT, null));
    }

    /**
     * Handle clicking on the "Push Notification" button.
     */
    @Override
    public void onPushNotificationsClicked() {
        // The guard is taken before the system permission check. When notifications are disabled
        // at the system level, it is released at once, since no server work follows.
        if (!actionInProgress.getAndSet(true)) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                registerDeviceIfNeeded();
            } else {
                actionInProgress.set(false);
                showNotificationsDisabledDialog(this);
            }
        } else {
            DensityUtil.showActionInProgressToast(this);
        }
    }

    /**
     * Launches the notification preferences activity.
     */
    @Override
    public void onContactInfoClicked() {
        // When the server supports the personal-information feature, the click routes there.
        // Otherwise the preferences screen opens with the cached email and phone, or nothing
        // happens if preferences have not loaded.
        if (SessionStore.getCurrentServer().isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.PERSONAL_INFORMATION, null));
        } else {
            // Get the latest preferences.
            GetPatientPreferencesResponse prefs = getPatientPreferences();

            if (prefs != null) {
                Intent intent = NotificationPreferencesActivity.createIntent(this, prefs.getEmail(), prefs.getPhone());
                // Request code 100 returns to the same branch as 101 in onActivityResult.
                startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Launches the communication preferences activity.
     */
    @Override
    public void onCommunicationPreferencesClicked() {
        DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES, null));
    }

    /**
     * Launches the account deactivation activity.
     */
    @Override
    public void onDeactivateClicked() {
        DeepLinkRouter.executeUrl(this, DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION, null));
    }

    @Override
    public void onPasswordChangeClicked() {
        startActivity(PasswordChangeActivity.createIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset));
    }

    /**
     * Launches the community accounts page.
     */
    @Override
    public void onManageAccountsClicked() {
        startActivity(WebCommunityManageMyAccountsActivity.createIntent(this));
    }

    @Override
    public void onArrivalSettingClicked() {
        // Turning arrival off happens at once, with no dialog. Turning it on goes through the
        // setup activity under request code 102, and the checkbox is only set once that result
        // comes back.
        if (LocationUtil.isArrivalEnabled(this)) {
            // The user is opting out of arrival services
            displayFragment.setArrivalChecked(false);

            // We need to disable arrival options
            LocationUtil.setArrivalEnabled(false);

            // Tell the LocationService to stop monitoring
            AppointmentArrivalMonitoringManager.stopAllMonitoring(this);

            // Broadcast the setting change
            Intent settingChanged = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(settingChanged);
        } else {
            // Get the current user context
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
            startActivityForResult(AppointmentArrivalSetupActivity.createIntent(this, userContext), 102);
        }
    }

    /**
     * Handles the results of the activities started from this page.
     * @param requestCode: The code the activity was started with
     * @param resultCode: The result code returned by the activity
     * @param data: The data returned by the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the RESULT_OK filter, because this result code differs from RESULT_OK and
        // would otherwise be dropped.
        if (resultCode == 10001) {
            handleIdleTimeout();
        }

        // Everything below runs only for successful results, so a cancelled verification or setup
        // leaves the settings untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 100 || requestCode == 101) {
            // The three verification flags are checked in this order, and only the first one set
            // launches its feature. If none is set, the screen reloads through the loading
            // fragment, just as the receiver does for contact-preference updates.
            if (data != null && data.getBooleanExtra("launch_contact_verification", false)) {
                PatientContext patientContext = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(this, patientContext));
            } else if (data != null && data.getBooleanExtra("launch_email_verification", false)) {
                PatientContext patientContext = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(this, patientContext));
            } else if (data != null && data.getBooleanExtra("launch_mobile_verification", false)) {
                PatientContext patientContext = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(this, patientContext));
            } else if (loadingFragment != null) {
                showLoadingContainer();
                loadingFragment.refresh();
            }
        }

        // Only OK results reach this point, so request 102 always marks arrival as checked here.
        if (requestCode == 102) {
            // The arrival setup has completed, update the display
            if (displayFragment != null) {
                displayFragment.setArrivalChecked(true);
            }

            if (resultCode == RESULT_OK) {
                // If the user successfully set arrival options, request location monitoring
                AppointmentLocationManager.updateMonitoring(this);
            }
        }

        // Onboarding must report completion before a token is requested. The loading view stays up
        // until the creation listener returns.
        if (requestCode == ACTIVITY_RESULT_PRELOGIN_COVID_TOKEN) {
            if (data.getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false)) {
                showLoadingContainer();
                createPreloginCovidToken();
            }
        }

        // Request code 1 is the new-passcode setting started by startPasscodeSetting, and its
        // result refreshes the device state. Its data still reaches the password switch below,
        // which has no case for 1.
        if (requestCode == 1) {
            if (loadingFragment != null) {
                loadingFragment.initCurrentDevice();
            }
            if (displayFragment != null) {
                displayFragment.updateDeviceState();
            }
        }

        // Past here only results that carry data matter. The synthetic result from
        // requestPasswordVerification supplies an empty intent, so it always gets through.
        if (data == null) {
            return;
        }

        String clientInfo = data.getStringExtra(".device.AccountSettingsActivity#PASSWORD");
        // A missing password becomes an empty string, so the handlers below never receive null.
        if (StringUtil.isNullOrEmpty(clientInfo)) {
            clientInfo = "";
        }

        // 3, 4 and 5 are the codes passed to requestPasswordVerification: add biometric, new
        // passcode, and update passcode.
        switch (requestCode) {
            case 3:
                addBiometricDevice(clientInfo);
                break;
            case 4:
                startPasscodeSetting(clientInfo, 1);
                break;
            case 5:
                startPasscodeSetting(clientInfo, 2);
                break;
        }
    }

    public void showNotificationsDisabledDialog(Context context) {
        AlertDialogs.showYesNoAlert(context, "",
                getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name)),
                getString(R.string.wp_pn_go_to_settings_button),
                getString(R.string.wp_pn_nevermind_button),
                new AlertDialogs.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int i) {
                        // Opens this app's system settings page by package URI, where
                        // notifications can be switched back on. FLAG_ACTIVITY_NEW_TASK is added
                        // because the dialog may have been given a context other than an activity.
                        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AccountSettingsActivity.this.startActivity(appSettingsIntent);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int i) {

                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
    }

    /**
     * Returns the patient preferences loaded by the loading fragment.
     *
     * @see AccountSettingsFragment.Listener#getPatientPreferences()
     * @return GetPatientPreferencesResponse containing the Patient Preferences, or null if not loaded.
     */
    @Override
    public GetPatientPreferencesResponse getPatientPreferences() {
        if (loadingFragment != null) {
            // Returns null until the loading fragment exists. onContactInfoClicked relies on that
            // null to skip opening the preferences screen.
            return loadingFragment.getPreferences();
        }
        return null;
    }

    /**
     * Returns the devices loaded by the loading fragment.
     *
     * @see AccountSettingsFragment.Listener#getDeviceList()
     * @return the list of devices, or an empty list if not loaded.
     */
    @Override
    public List<Device> getDeviceList() {
        if (loadingFragment != null) {
            return loadingFragment.getDevices();
        }
        // Returns a fresh empty list rather than null, so callers can iterate without a null
        // check.
        return new ArrayList<>();
    }

    /**
     * Returns the current device loaded by the loading fragment.
     *
     * @see AccountSettingsFragment.Listener#getCurrentDevice()
     */
    @Override
    public Device getCurrentDevice() {
        if (loadingFragment != null) {
            return loadingFragment.getCurrentDevice();
        }
        return null;
    }

    /**
     * Notification that the Activity should set the default user.
     *
     * @see AccountSettingsFragment.Listener#setDefaultPersonId(String patientId)
     * @param patientId PatientId of the desired Proxy
     */
    @Override
    public void setDefaultPersonId(String patientId){
        // Does nothing when the component is missing or no user is signed in. Otherwise it stores
        // patientId as the login preference, keyed by the user's identifier.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI == null){
            return;
        }

        UserContext currentUserContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
        if(currentUserContext != null && currentUserContext.getUser() != null) {
            myChartRefComponentAPI.saveLoginPreference(currentUserContext.getUser().getIdentifier(),patientId);
        }
    }

    /**
     * Returns the person that is set as the default user.
     *
     * @see AccountSettingsFragment.Listener#getDefaultPerson()
     */
    @Override
    public IPEPerson getDefaultPerson(){
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI == null){
            return null;
        }

        UserContext currentUserContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
        if(currentUserContext != null && currentUserContext.getUser() != null) {
            // The component formats the user's identifier before the comparison. The first person
            // whose identifier equals it is returned, and null when none matches or the person
            // list is missing.
            String currentUserId = myChartRefComponentAPI.formatUsername(currentUserContext.getUser().getIdentifier(), false);
            if (currentUserContext.getPersonList() != null) {
                for (IPEPerson proxy : currentUserContext.getPersonList()) {
                    if (proxy.getIdentifier().equals(currentUserId)) {
                        return proxy;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the two factor information loaded by the loading fragment.
     *
     * @see AccountSettingsFragment.Listener#getTwoFactorInformation()
     */
    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        if(loadingFragment != null) {
            return loadingFragment.getTwoFactorInfo();
        }
        return null;
    }

    @Override
    public void onTwoFactorDescriptionClicked() {
        // Opens two-factor onboarding with startActivity, so unlike the opt-in flow no result
        // comes back here.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) {
            return;
        }

        UserContext currentUserContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
        Fragment twoFactorFragment = authenticationComponentAPI.getFragmentForTwoFactorOnboarding(currentUserContext, getTwoFactorInformation());
        Intent intent = ComponentActivity.createIntentWithOptions(this, twoFactorFragment, true, false, false);
        startActivity(intent);
    }

    @Override
    public void onCovidCheckClicked() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = SessionStore.getCurrentServer();
        if (authenticationComponentAPI == null || server == null) {
            return;
        }

        String orgId = server.getOrgId();
        IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // A token counts as present only when one is returned and has values. If there is neither
        // a token nor another user's secondary login, onboarding starts directly with no dialog.
        boolean isTokenPresent = restrictedAccessToken != null && restrictedAccessToken.hasValues();
        boolean isCovidTokenInUse = isCovidTokenInUse();
        if (!isTokenPresent && !isCovidTokenInUse) {
            startInfectionControlOnboarding();
            return;
        }

        // The token belongs to this user only when both its organization id and its username
        // match. A token from another organization or user falls through to the overwrite dialog.
        boolean isCurrentUserToken = isTokenPresent
                && StringUtils.areEqual(restrictedAccessToken.getOrgId(), orgId)
                && StringUtils.areEqual(restrictedAccessToken.getUsername(), SessionStore.getUsername());
        String messageTitle;
        String message;
        String posButtonTitle;
        String negButtonTitle;
        DialogInterface.OnClickListener posListener;

        if (isCurrentUserToken) {
            messageTitle = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
            message = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
            posButtonTitle = getString(R.string.wp_generic_yes);
            negButtonTitle = getString(R.string.wp_generic_no);
            posListener = (dialog, which) -> onCovidRemoveConfirmed(dialog, which);
        } else {
            messageTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
            // When another user's secondary login is in use, the message warns that it will be
            // cleared, naming biometrics or the passcode depending on availability. Otherwise a
            // plain overwrite message is used.
            message = (isCovidTokenInUse)
                ? (BiometricUtils.isBiometricAvailable(this))
                    ? getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, getString(R.string.wp_core_biometrics_label), SessionStore.getOrganizationName())
                    : getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, SessionStore.getOrganizationName())
                : getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
            posButtonTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
            negButtonTitle = getString(R.string.wp_generic_button_title_cancel);
            // Replacing removes the existing token from this device only. If another user's
            // secondary login is in use, it clears that too, and then onboarding starts.
            posListener = (dialog, which) -> onCovidReplaceConfirmed(isCovidTokenInUse, dialog, which);
        }

        AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialog(this, server, messageTitle, message, true);
        alertDialog.setPositiveButton(posButtonTitle, posListener);
        alertDialog.setNegativeButton(negButtonTitle, null);
        alertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Request code for infection-control onboarding. onActivityResult creates the token when
     * onboarding reports completion.
     */
    private static final int ACTIVITY_RESULT_PRELOGIN_COVID_TOKEN = 103;

    private void removeCovidToken(boolean shouldRemoveFromServer) {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) {
            return;
        }

        // Passing true also removes the token on the server for the current user context. Passing
        // false, as the replace flows do, only clears this device.
        if (shouldRemoveFromServer) {
            UserContext currentUserContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
            authenticationComponentAPI.removeRestrictedAccessTokenFromDeviceAndServer(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, currentUserContext);
        } else {
            authenticationComponentAPI.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        }

        displayFragment.setCovidChecked(false);
    }

    private boolean hasCovidTokenForOtherUser() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = SessionStore.getCurrentServer();
        if (authenticationComponentAPI == null || server == null) {
            return false;
        }

        IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType = IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus;
        // Only a token registered for this server's organization is checked, and its username is
        // compared with the username field. Example: username alice with a stored token for bob
        // gives true; a token for alice, or no token for this organization, gives false.
        boolean hasCovidToken = authenticationComponentAPI.hasRestrictedAccessToken(tokenType, server.getOrgId());
        if (hasCovidToken) {
            IAuthenticationComponentAPI.IRestrictedAccessToken token = authenticationComponentAPI.getRestrictedAccessToken(tokenType);
            return !StringUtil.areEqual(username, token.getUsername());
        }

        return false;
    }

    private boolean isCovidTokenInUse() {
        // True when a secondary login username is stored and differs from this user. Example:
        // stored bob while alice is signed in gives true; an empty stored name gives false.
        return !StringUtil.isNullOrEmpty(DeviceUtil2.getSecondaryLoginUsername()) && !StringUtil.areEqual(username, DeviceUtil2.getSecondaryLoginUsername());
    }

    private void startInfectionControlOnboarding() {
        IInfectionControlComponentAPI infectionControlComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (infectionControlComponentAPI != null) {
            // Nothing starts if the component is missing or returns no fragment.
            Fragment infectionControlOnboardingFragment = infectionControlComponentAPI.createInfectionControlFragment(SessionStore.getCurrentContext());
            if (infectionControlOnboardingFragment != null) {
                Intent intent = ComponentActivity.createIntentWithOptions(this, infectionControlOnboardingFragment, true, false, false);
                startActivityForResult(intent, ACTIVITY_RESULT_PRELOGIN_COVID_TOKEN);
            }
        }
    }

    /**
     * Removes the token from both device and server. removeCovidToken already unchecks the box, so
     * the second uncheck leaves it unchanged.
     */
    private void onCovidRemoveConfirmed(DialogInterface dialog, int which) {
        removeCovidToken(true);
        displayFragment.setCovidChecked(false);
    }

    private void onCovidReplaceConfirmed(boolean isCovidTokenInUseForOtherAccount, DialogInterface dialog, int which) {
        removeCovidToken(false);
        if (isCovidTokenInUseForOtherAccount) {
            resetCredentials();
        }
        startInfectionControlOnboarding();
    }

    private void createPreloginCovidToken() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) {
            // Without the component, the loading view shown in onActivityResult is still
            // dismissed.
            showDevicesFrame();
            return;
        }

        IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener = new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
            @Override
            public void onSuccess() {
                // Success shows the frame, toasts, checks the COVID box, then has the loading
                // fragment reread the current device before the display redraws.
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
                displayFragment.setCovidChecked(true);
                loadingFragment.initCurrentDevice();
                displayFragment.updateDeviceState();
            }

            @Override
            public void onError(String message) {
                showDevicesFrame();
                ToastUtil.makeText(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogincovid_toggle_error), Toast.LENGTH_SHORT).show();
            }
        };

        UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getCurrentServer(), SessionStore.getCurrentUser());
        // The token is created for the username read in loadData. hasCovidTokenForOtherUser later
        // compares stored tokens against that same name.
        authenticationComponentAPI.createRestrictedAccessToken(this, userContext, IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, username, listener);
    }
}
