package epic.mychart.android.library.location.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.location.DeviceLocationProvider;
import epic.mychart.android.library.location.interfaces.LocationEventListener;
import epic.mychart.android.library.location.interfaces.MonitoringListener;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ServiceLocator;

/**
 * Fragment responsible for the UI to enable permissions used for Appointment Arrivals.
 * This consists of 3 "cards" for location, Bluetooth and exact alarm.
 * This also handles requesting the permissions.
 */
public class AppointmentArrivalPermissionsFragment extends Fragment {

    // Provider for all messages
    private final ArrivalPermissionMessages messageProvider = ArrivalPermissionMessages.INSTANCE;

    // The type of "Learn More" information to display upon clicking a Learn More button
    private enum LearnMoreType {
        BLUETOOTH,
        EXACT_ALARM,
        LOCATION
    }

    private MonitoringListener listener;
    private IComponentHost componentHost;
    private TextView instructionsText;
    private View bluetoothCard;
    private ImageView bluetoothImage;
    private TextView bluetoothText;
    private CoreButton bluetoothButton;
    private View bluetoothConfirmationView;
    private TextView bluetoothConfirmationText;
    private CoreButton bluetoothLearnMoreButton;
    private View exactAlarmCard;
    private ImageView exactAlarmImage;
    private TextView exactAlarmText;
    private CoreButton exactAlarmButton;
    private View exactAlarmConfirmationView;
    private TextView exactAlarmConfirmationText;
    private CoreButton exactAlarmLearnMoreButton;
    private ImageView locationImage;
    private TextView locationText;
    private CoreButton locationButton;
    private View locationConfirmationView;
    private TextView locationConfirmationText;
    private View preciseConfirmationView;
    private TextView preciseConfirmationText;
    private View locationWarningView;
    private TextView locationWarningText;
    private View preciseWarningView;
    private TextView preciseWarningText;
    private CoreButton locationLearnMoreButton;
    private TextView alwaysPermissionInstruction;
    private LinearLayout alwaysPermissionWarningContainer;
    private ImageView alwaysPermissionWarningIcon;
    private TextView alwaysPermissionWarningMessage;
    private CoreButton enableButton;
    private CoreButton declineButton;
    private BroadcastReceiver receiver;

    // Handler for results from the location settings resolution flow
    private final ActivityResultLauncher<IntentSenderRequest> locationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::onLocationSettingsResult
    );

    // Handler for results from Bluetooth flows
    private final ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onBluetoothEnableResult
    );

    // Handler for results from the location permission settings screen
    private final ActivityResultLauncher<Intent> permissionSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPermissionResult
    );

    /**
     * Handler for the Location Settings request result.
     * @param result Result of the Location Settings request.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        // Refresh the location card regardless of the result.
        updateLocationCard(false);
    }

    /**
     * Handler for the Bluetooth enable request result.
     * @param result Result of the Bluetooth enable request.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        // Always update the Bluetooth card after coming back from a Bluetooth enable request.
        updateBluetoothCard();
    }

    /**
     * Handler for results from the location permission settings screen.
     * @param result Result of the permission request.
     */
    private void onPermissionResult(ActivityResult result) {
        // Hide the always-permission instruction once the user comes back from Settings
        if (alwaysPermissionInstruction.getVisibility() == View.VISIBLE) {
            // The instruction is hidden before the card refresh below, and the refresh decides
            // again whether it should show.
            alwaysPermissionInstruction.setVisibility(View.GONE);
        }

        // The status is read again after returning from Settings, because the user may have
        // changed the permission while location services are still off.
        LocationPermissionStatus status = LocationUtil.getLocationPermissionStatus(requireContext());
        if (status == LocationPermissionStatus.MISSING_LOCATION_SERVICE) {
            // Ask the user to turn on location services
            requestLocationSettings();
        } else {
            // Always update the location card after coming back from a permission request.
            updateLocationCard(false);
        }
    }

    /**
     * Click handler for the "Decline" button.
     * @param view Clicked decline button
     */
    private void onDeclineClick(View view) {
        cancel();
    }

    /**
     * Click handler for the Bluetooth "Turn on Bluetooth" button.
     * @param view Clicked turn on Bluetooth button
     */
    private void onBluetoothButtonClick(View view) {
        requestBluetoothPermission();
    }

    /**
     * Click handler for the Bluetooth "Learn More" button.
     * @param view Clicked Bluetooth learn more button
     */
    private void onBluetoothLearnMoreClick(View view) {
        showLearnMoreDialog(LearnMoreType.BLUETOOTH);
    }

    /**
     * Click handler for the "Exact Alarm" permission button.
     * @param view Clicked exact alarm button
     */
    private void onExactAlarmButtonClick(View view) {
        requestExactAlarmPermission();
    }

    /**
     * Click handler for the exact alarm "Learn More" button.
     * @param view Clicked exact alarm learn more button
     */
    private void onExactAlarmLearnMoreClick(View view) {
        showLearnMoreDialog(LearnMoreType.EXACT_ALARM);
    }

    /**
     * Click handler for the "Turn on Location" button.
     * @param view Clicked Turn on Location button
     */
    private void onLocationButtonClick(View view) {
        requestLocationPermission();
    }

    /**
     * Click handler for the Location "Learn More" button.
     * @param view Clicked location Learn More button
     */
    private void onLocationLearnMoreClick(View view) {
        showLearnMoreDialog(LearnMoreType.LOCATION);
    }

    /**
     * Click handler for the "Enable" button.
     * @param view Clicked enable button
     */
    private void onEnableClick(View view) {
        acceptPermissions();
    }

    /**
     * Return a new instance of AppointmentArrivalPermissionsFragment.
     * @param userContext The current User Context.
     * @return New instance of AppointmentArrivalPermissionsFragment.
     */
    public static AppointmentArrivalPermissionsFragment newInstance(UserContext userContext) {
        AppointmentArrivalPermissionsFragment fragment = new AppointmentArrivalPermissionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        fragment.setArguments(args);
        return fragment;
    }

    private UserContext getUserContext() {
        if (getArguments() == null || !getArguments().containsKey("userContext")) {
            return null;
        }

        return (UserContext) getArguments().getParcelable("userContext");
    }

    /**
     * Prompts the user to enable location services.
     */
    private void requestLocationSettings() {
        // Only continue if Google Play Services are available on device
        if (!DeviceSettingsHelper.checkPlayServices(getContext(), true)) {
            return;
        }

        DeviceLocationProvider deviceLocationManager = DeviceLocationProvider.getInstance(getContext());

        // The listener refreshes the card on both connect and suspend, so the UI reflects the
        // provider state whichever callback arrives.
        deviceLocationManager.startMonitoring(new LocationEventListener() {
            @Override
            public void onConnected() {
                updateLocationCard(false);
            }

            @Override
            public void onConnectionSuspended() {
                updateLocationCard(false);
            }

            @Override
            public void onConnectionFailed(@NonNull com.google.android.gms.common.api.ResolvableApiException connectionResult) {
                try {
                    // Show the resolution so the user can turn on location services
                    PendingIntent locationPendingIntent = connectionResult.getResolution();
                    IntentSenderRequest request = new IntentSenderRequest.Builder(
                            locationPendingIntent.getIntentSender()
                    ).build();
                    locationSettingsLauncher.launch(request);
                } catch (Exception e) {
                    // Resolution could not be shown; just refresh the UI
                    onConnected();
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                // Location updates are not needed here
            }
        });
    }

    /**
     * Accepts appointment arrival permissions, leading to monitoring.
     */
    private void acceptPermissions() {
        // Turn on the appointment arrival setting
        LocationUtil.setAppointmentArrivalEnabled(true);
        LocationUtil.enableArrivalMonitoringPrefs();

        Intent changedSettingIntent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
        // Inform the proper activity that the setting was changed so any UI update required can be done
        if (getContext() != null) {
            // The broadcast is skipped when the fragment is detached, but the provider refresh
            // below still runs with getContext().
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(changedSettingIntent);
        }

        // Refresh the location manager to start monitoring if necessary
        DeviceLocationProvider.getInstance(getContext()).refresh();

        finishWithResult(true);
    }

    /**
     * Cancels appointment arrival, returning result to MonitoringListener.
     */
    private void cancel() {
        finishWithResult(false);
    }

    /**
     * Calls to the listener and the activity result are skipped entirely when the fragment is
     * detached. The listener is told before the activity finishes.
     */
    private void finishWithResult(boolean isMonitoring) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Inform listener about the decision made.
        if (listener != null) {
            listener.onMonitoringChanged(isMonitoring);
        }

        // RESULT_OK means monitoring was accepted, and RESULT_CANCELED means it was declined.
        activity.setResult(isMonitoring ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * Shows learn more dialog.
     * @param type Type of learn more information
     */
    private void showLearnMoreDialog(LearnMoreType type) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Every enum value has a case, so this is always replaced. It is initialized to satisfy
        // definite assignment.
        String message = "";
        switch (type) {
            case BLUETOOTH:
                message = messageProvider.getBluetoothLearnMoreText(requireContext());
                break;
            case EXACT_ALARM:
                message = messageProvider.getExactAlarmLearnMoreText(requireContext());
                break;
            case LOCATION:
                message = messageProvider.getLocationLearnMoreText(requireContext());
                break;
        }

        AlertUtil.AlertDialogFragment dialog = AlertUtil.newAlertDialogForOrganization(
                context,
                getUserContext(),
                null,
                message,
                true
        );

        dialog.setOkButton(context, null);

        // With no component host the dialog is built but never shown.
        if (componentHost != null) {
            componentHost.navigateTo(dialog, NavigationType.ALERT);
        }
    }

    /**
     * Requests Bluetooth permission.
     */
    private void requestBluetoothPermission() {
        // This cast assumes the host activity is a MyChartActivity. Unlike
        // requestPrecisePermission, there is no instanceof guard here.
        PermissionUtil.requestPermissionsWithDialogAndFlag(
                (MyChartActivity) getActivity(),
                PermissionGroup.BLUETOOTH,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_permissions_location_error_title,
                R.string.wp_appointment_arrival_permissions_activity_bluetooth_error_android,
                true,
                new PermissionUtil.PermissionDeniedListener() {
                    @Override
                    public void onDeclined() {
                        updateBluetoothCard();
                    }

                    @Override
                    public void onGranted() {
                        // Request user to enable bluetooth and update UI Accordingly
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Having the permission is not enough: the adapter must also be on. The
                        // enable request's result refreshes the card through
                        // bluetoothEnableLauncher.
                        bluetoothEnableLauncher.launch(intent);
                    }

                    @Override
                    public void onAccepted() {
                        // No need to implement
                    }

                    @Override
                    public void onDismissed() {
                        // No need to implement
                    }
                }
        );
    }

    /**
     * Requests Exact Alarm permission.
     * This just opens Settings to allow the user to turn the permission on.
     */
    private void requestExactAlarmPermission() {
        // Exact alarm settings exist only on Android 12 (S) and newer. On earlier versions the
        // card is hidden, so this is a no-op there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        // Open Settings app to Exact Alarms screen
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // Its result is not awaited. The card updates through the
        // ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED broadcast registered in onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Kicks off the sequence required to request location permissions.
     */
    private void requestLocationPermission() {
        LocationPermissionStatus status = LocationUtil.getLocationPermissionStatus(requireContext());
        // The order of checks matters: services are handled first, then the precise permission,
        // and only then the background upgrade.
        if (status == LocationPermissionStatus.MISSING_LOCATION_SERVICE) {
            // Ask the user to turn on location services
            requestLocationSettings();
        } else if (status == LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION) {
            // Precise Location permissions need to be requested
            requestPrecisePermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 or greater we have to navigate to Settings to update the location permission
            Intent permissionIntent = PermissionUtil.createAppSettingsIntent(requireContext());
            permissionSettingsLauncher.launch(permissionIntent);
        } else {
            // On Android 10 or lower, request the permission directly
            requestPrecisePermission();
        }
    }

    /**
     * Requests precise location permission.
     */
    private void requestPrecisePermission() {
        // Permission requests need a MyChartActivity host. Any other host silently does nothing.
        if (!(getActivity() instanceof MyChartActivity)) {
            return;
        }

        PermissionUtil.requestPermissionsWithDialogAndFlag(
                (MyChartActivity) getActivity(),
                PermissionGroup.APPOINTMENT_ARRIVAL_LOCATION,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_permissions_location_error_title,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? R.string.wp_appointment_arrival_permissions_activity_location_error_android_precise
                        : R.string.wp_appointment_arrival_permissions_activity_location_error_android,
                true,
                new PermissionUtil.PermissionDeniedListener() {
                    @Override
                    public void onDeclined() {
                        updateLocationCard(false);
                    }

                    @Override
                    public void onAccepted() {
                        updateLocationCard(false);
                    }

                    @Override
                    public void onDismissed() {
                        updateLocationCard(false);
                    }

                    @Override
                    public void onGranted() {
                        // Make sure location services are turned on as well
                        requestLocationSettings();
                    }
                }
        );
    }

    /**
     * Sets the click listeners on all buttons.
     */
    private void setClickListeners() {
        // Bluetooth
        bluetoothButton.setOnClickListener(this::onBluetoothButtonClick);
        bluetoothLearnMoreButton.setOnClickListener(this::onBluetoothLearnMoreClick);

        // Exact Alarm
        exactAlarmButton.setOnClickListener(this::onExactAlarmButtonClick);
        exactAlarmLearnMoreButton.setOnClickListener(this::onExactAlarmLearnMoreClick);

        // Location
        locationButton.setOnClickListener(this::onLocationButtonClick);
        locationLearnMoreButton.setOnClickListener(this::onLocationLearnMoreClick);

        // Primary Buttons
        enableButton.setOnClickListener(this::onEnableClick);
        declineButton.setOnClickListener(this::onDeclineClick);
    }

    /**
     * Updates the Bluetooth card based on the current Bluetooth state and permission.
     */
    private void updateBluetoothCard() {
        // Hide Bluetooth card if we don't need it anyway
        if (!ServiceLocator.isUsingBluetoothBeacons()) {
            bluetoothCard.setVisibility(View.GONE);
        } else {
            bluetoothCard.setVisibility(View.VISIBLE);

            // The card counts as ready only when both the adapter is on and the runtime permission
            // is granted, which matches the Bluetooth bit in updateEnableButton.
            if (LocationUtil.isBluetoothEnabled()
                && PermissionUtil.hasAllPermissions(requireContext(), PermissionGroup.BLUETOOTH)
            ) {
                // Hide the Turn on Bluetooth button and show the Confirmation View if Bluetooth is ready
                bluetoothConfirmationView.setVisibility(View.VISIBLE);
                bluetoothButton.setVisibility(View.GONE);
            } else {
                // Show the Turn on Bluetooth button and hide the Confirmation View otherwise
                bluetoothButton.setText(messageProvider.getBluetoothButtonText(requireContext()));
                bluetoothButton.setVisibility(View.VISIBLE);
                bluetoothConfirmationView.setVisibility(View.GONE);
            }
        }

        // Might need to update the "Enable" button state
        updateEnableButton();
    }

    /**
     * Updates the status of the Enable button and
     * updates its content description for accessibility.
     */
    private void updateEnableButton() {
        boolean hasLocationPermission = LocationUtil.getLocationPermissionStatus(requireContext()) == LocationPermissionStatus.ALL_PREREQUISITE_MET;
        // When beacons are not in use, Bluetooth counts as already met, so its bit is set and the
        // total can still reach 7 without a Bluetooth card.
        boolean hasBluetoothPermission = !ServiceLocator.isUsingBluetoothBeacons() || (LocationUtil.isBluetoothEnabled() && PermissionUtil.hasAllPermissions(requireContext(), PermissionGroup.BLUETOOTH));
        // This check is not gated on Android S here, so on older versions the result of the
        // utility call alone decides whether bit 4 is set.
        boolean hasExactAlarmPermission = LocationUtil.hasExactAlarmPermission(requireContext());

        int permissions = 0;
        if (hasLocationPermission) {
            // Location counts as 2 in this bitmask, Bluetooth as 1 and exact alarm as 4, so each
            // combination of met prerequisites gives a distinct value from 0 to 7. For example,
            // location plus exact alarm without Bluetooth gives 2 + 4 = 6. The content description
            // text is chosen from this value, so the weights must stay in step with what the
            // message provider expects.
            permissions += 2;
        }

        if (hasBluetoothPermission) {
            permissions += 1;
        }

        if (hasExactAlarmPermission) {
            permissions += 4;
        }

        // Update content description for accessibility.
        enableButton.setContentDescription(messageProvider.getAccessibilityEnableMessage(requireContext(), permissions));

        // The "enable" button is only enabled once all three prerequisites are met.
        enableButton.setDisabled(permissions != 7);
    }

    /**
     * Updates the exact alarm card in the UI.
     * Runs when exact alarm permission is either turned on or off.
     */
    private void updateExactAlarmCard() {
        // Hide the exact alarm card on versions that don't need it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            exactAlarmCard.setVisibility(View.GONE);
        } else {
            exactAlarmCard.setVisibility(View.VISIBLE);

            // Hide or show UI based on exact alarm permission status
            if (LocationUtil.hasExactAlarmPermission(requireContext())) {
                exactAlarmConfirmationView.setVisibility(View.VISIBLE);
                exactAlarmButton.setVisibility(View.GONE);
            } else {
                exactAlarmButton.setVisibility(View.VISIBLE);
                exactAlarmConfirmationView.setVisibility(View.GONE);
            }
        }

        // Might need to update the "Enable" button state
        updateEnableButton();
    }

    /**
     * Updates location card in the UI.
     */
    private void updateLocationCard(boolean isInitialSetup) {
        // Update the UI to reflect the current state
        LocationPermissionStatus status = LocationUtil.getLocationPermissionStatus(requireContext());
        // Text that depends on the status is refreshed here because the status can change between
        // visits.
        alwaysPermissionWarningMessage.setText(messageProvider.getLocationWarningText(requireContext(), status));
        locationButton.setText(messageProvider.getLocationButtonText(requireContext(), status));

        // Show location permission confirmation/warning views based on permission status
        alwaysPermissionInstruction.setVisibility(View.GONE);
        alwaysPermissionWarningContainer.setVisibility(View.GONE);
        locationConfirmationView.setVisibility(View.GONE);
        preciseConfirmationView.setVisibility(View.GONE);
        locationWarningView.setVisibility(View.GONE);
        preciseWarningView.setVisibility(View.GONE);
        locationButton.setVisibility(View.GONE);

        // isInitialSetup is true only for the first draw from onCreateView. Later refreshes pass
        // false, which changes what the provider chooses to show.
        if (messageProvider.isBackgroundLocationRequired(isInitialSetup, status)) {
            alwaysPermissionInstruction.setVisibility(View.VISIBLE);
        }

        if (messageProvider.shouldShowAlarmRationale(isInitialSetup, status)) {
            alwaysPermissionWarningContainer.setVisibility(View.VISIBLE);
        }

        if (messageProvider.isBackgroundLocationSatisfied(requireContext(), isInitialSetup, status)) {
            locationConfirmationView.setVisibility(View.VISIBLE);
        }

        if (messageProvider.isLocationSatisfied(requireContext(), isInitialSetup, status)) {
            preciseConfirmationView.setVisibility(View.VISIBLE);
        }

        if (messageProvider.shouldShowBackgroundLocationRationale(requireContext(), isInitialSetup, status)) {
            locationWarningView.setVisibility(View.VISIBLE);
        }

        if (messageProvider.shouldShowLocationRationale(requireContext(), isInitialSetup, status)) {
            preciseWarningView.setVisibility(View.VISIBLE);
        }

        if (messageProvider.isPrerequisiteMissing(status)) {
            locationButton.setVisibility(View.VISIBLE);
        }

        // Might need to update the "Enable" button state
        updateEnableButton();
    }

    /**
     * Sets text in each UI element.
     */
    private void setViewStrings() {
        if (componentHost != null) {
            // Use title from message provider
            componentHost.showMessage(messageProvider.getPermissionsActivityTitle(requireContext()));
        }

        instructionsText.setText(messageProvider.getInstructionsText(requireContext()));

        // Bluetooth text
        bluetoothText.setText(messageProvider.getBluetoothTitle(requireContext()));
        bluetoothText.setTypeface(null, Typeface.BOLD);
        bluetoothText.setContentDescription(messageProvider.getBluetoothAccessibilityTitle(requireContext()));
        bluetoothButton.setText(messageProvider.getBluetoothButtonText(requireContext()));
        bluetoothConfirmationText.setText(messageProvider.getBluetoothConfirmationText(requireContext()));
        bluetoothLearnMoreButton.setText(messageProvider.getLearnMoreButtonText(requireContext()));

        // Exact Alarm text
        exactAlarmText.setText(messageProvider.getExactAlarmTitle(requireContext()));
        exactAlarmText.setTypeface(null, Typeface.BOLD);
        exactAlarmButton.setText(messageProvider.getExactAlarmButtonText(requireContext()));
        exactAlarmConfirmationText.setText(messageProvider.getExactAlarmConfirmationText(requireContext()));
        exactAlarmLearnMoreButton.setText(messageProvider.getLearnMoreButtonText(requireContext()));

        // Location text
        LocationPermissionStatus status = LocationUtil.getLocationPermissionStatus(requireContext());
        locationText.setText(messageProvider.getLocationTitle(requireContext()));
        locationText.setTypeface(null, Typeface.BOLD);
        alwaysPermissionInstruction.setText(messageProvider.getLocationPreciseInstructions(requireContext()));
        alwaysPermissionWarningMessage.setText(messageProvider.getLocationWarningText(requireContext(), status));
        locationConfirmationText.setText(messageProvider.getLocationConfirmationText(requireContext()));
        preciseConfirmationText.setText(messageProvider.getLocationPreciseConfirmationText(requireContext()));
        locationWarningText.setText(messageProvider.getLocationErrorText(requireContext()));
        preciseWarningText.setText(messageProvider.getLocationPreciseErrorText(requireContext()));
        locationButton.setText(messageProvider.getLocationButtonText(requireContext(), status));
        locationLearnMoreButton.setText(messageProvider.getLearnMoreButtonText(requireContext()));

        // Primary buttons
        enableButton.setText(messageProvider.getArrivalEnableButtonText(requireContext()));
        declineButton.setText(messageProvider.getArrivalDeclineButtonText(requireContext()));
    }

    /**
     * Applies the organization's theme
     */
    private void applyTheme(View view) {
        // With no organization theme, the default layout colors and icons stay as they are.
        if (getUserContext() == null
                || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // Tint Bluetooth icon
        UiUtil.applyTint(bluetoothImage.getDrawable(),
                theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)
        );

        // Tint exact alarm icon
        UiUtil.applyTint(exactAlarmImage.getDrawable(),
                theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)
        );

        // Tint location icon
        UiUtil.applyTint(locationImage.getDrawable(),
                theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR)
        );

        // Always permission settings warning icon is always black
        alwaysPermissionWarningIcon.setColorFilter(Color.BLACK);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both the host and the listener are optional. When either is absent, the matching calls
        // are skipped.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }

        if (context instanceof MonitoringListener) {
            listener = (MonitoringListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add receiver for permission and settings changes so we can update our UI if necessary
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Verify that there was an action and the fragment is attached
                if (!StringUtils.isBlank(intent.getAction())
                        && getContext() != null) {
                    String action = intent.getAction();
                    switch (action) {
                        // A custom permission update refreshes both the location card and the
                        // Bluetooth card.
                        case "epic.mychart.android.library.location.PermissionUpdated":
                            updateLocationCard(false);
                            updateBluetoothCard();
                            break;
                        case LocationManager.PROVIDERS_CHANGED_ACTION:
                            updateLocationCard(false);
                            break;
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            updateBluetoothCard();
                            break;
                        case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                            updateExactAlarmCard();
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("epic.mychart.android.library.location.PermissionUpdated");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        // The Bluetooth state action is added only when beacons are in use. Otherwise the card is
        // hidden and there is nothing to update.
        if (ServiceLocator.isUsingBluetoothBeacons()) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            filter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }

        // The same receiver and filter are registered both globally, for system broadcasts, and
        // locally, for in-app messages. onDestroy undoes both.
        requireContext().registerReceiver(
                receiver,
                filter
        );

        // Register to receive local messages
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_arrival_permissions_fragment, container, false);

        instructionsText = (TextView) view.findViewById(R.id.wp_instructions_text_view);

        // Bluetooth views
        bluetoothCard = view.findViewById(R.id.wp_bluetooth_card);
        bluetoothImage = (ImageView) view.findViewById(R.id.wp_bluetooth_image_view);
        bluetoothText = (TextView) view.findViewById(R.id.wp_bluetooth_text_view);
        bluetoothButton = (CoreButton) view.findViewById(R.id.wp_turn_on_bluetooth_button);
        bluetoothConfirmationView = view.findViewById(R.id.wp_bluetooth_confirmation_view);
        bluetoothConfirmationText = (TextView) view.findViewById(R.id.wp_bluetooth_confirmation_text_view);
        bluetoothLearnMoreButton = (CoreButton) view.findViewById(R.id.wp_bluetooth_learn_more_button);

        // Exact Alarm views
        exactAlarmCard = view.findViewById(R.id.wp_exact_alarm_card);
        exactAlarmImage = (ImageView) view.findViewById(R.id.wp_exact_alarm_image_view);
        exactAlarmText = (TextView) view.findViewById(R.id.wp_exact_alarm_text_view);
        exactAlarmButton = (CoreButton) view.findViewById(R.id.wp_turn_on_exact_alarm_button);
        exactAlarmConfirmationView = view.findViewById(R.id.wp_exact_alarm_confirmation_view);
        exactAlarmConfirmationText = (TextView) view.findViewById(R.id.wp_exact_alarm_confirmation_text_view);
        exactAlarmLearnMoreButton = (CoreButton) view.findViewById(R.id.wp_exact_alarm_learn_more_button);

        // Location views
        locationImage = (ImageView) view.findViewById(R.id.wp_location_image_view);
        locationText = (TextView) view.findViewById(R.id.wp_location_text_view);
        locationButton = (CoreButton) view.findViewById(R.id.wp_turn_on_location_button);
        locationConfirmationView = view.findViewById(R.id.wp_location_confirmation_view_location);
        locationConfirmationText = (TextView) view.findViewById(R.id.wp_location_confirmation_location_text_view);
        preciseConfirmationView = view.findViewById(R.id.wp_location_confirmation_view_precise);
        preciseConfirmationText = (TextView) view.findViewById(R.id.wp_location_confirmation_precise_text_view);
        locationWarningView = view.findViewById(R.id.wp_location_warning_view_location);
        locationWarningText = (TextView) view.findViewById(R.id.wp_location_warning_location_text_view);
        preciseWarningView = view.findViewById(R.id.wp_location_warning_view_precise);
        preciseWarningText = (TextView) view.findViewById(R.id.wp_location_warning_precise_text_view);
        locationLearnMoreButton = (CoreButton) view.findViewById(R.id.wp_location_learn_more_button);
        alwaysPermissionInstruction = (TextView) view.findViewById(R.id.wp_location_always_permission_instruction_view);
        alwaysPermissionWarningContainer = (LinearLayout) view.findViewById(R.id.wp_location_always_permission_warning_container);
        alwaysPermissionWarningIcon = (ImageView) view.findViewById(R.id.wp_location_always_permission_warning_icon);
        alwaysPermissionWarningMessage = (TextView) view.findViewById(R.id.wp_location_always_permission_warning_message);

        // Primary buttons
        enableButton = (CoreButton) view.findViewById(R.id.wp_enable_button);
        declineButton = (CoreButton) view.findViewById(R.id.wp_decline_button);

        // Listeners and strings are set before the update calls, which then adjust visibility and
        // state on top of them.
        setClickListeners();
        applyTheme(view);
        setViewStrings();

        // See if Bluetooth permission needs to be requested
        updateBluetoothCard();

        // See if exact alarm permission needs to be requested
        updateExactAlarmCard();

        // Update Location card, which will update the "Enable" button state
        updateLocationCard(true);

        return view;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // Global unregistering is wrapped because it throws if the receiver is not registered.
            // The local unregister is not wrapped.
            try {
                requireContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                // Do Nothing -- this is ok
            }
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        }

        // Unregistering happens before super.onDestroy, while requireContext() is still attached.
        super.onDestroy();
    }

}
