/*
 * Loads the account's registered devices, the patient preferences and the two-factor status,
 * caches the results, and passes each one to the host through Listener. onCreate retains the
 * instance and starts all three loads. Each callback stores its result, sets its loaded flag and
 * notifies the listener if one is attached. isLoaded combines the three flags, and a load that
 * does not apply is treated as already finished. refresh clears everything and reloads, but only
 * after the previous round has finished. The other public methods edit the cached device list and
 * the push-notification status of the current device.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

public class AccountDevicesFragment extends MyChartFragment {

    // region Listener
    public interface Listener {
        /**
         * In this class only a failed device load passes fatal as true; preference and two-factor
         * failures are reported as null results instead.
         */
        void onWebServiceTaskFailed(ServiceError error, boolean fatal);
        /**
         * currentDevice is null when the server list holds no device equal to this one;
         * otherDevices never contains the current device.
         */
        void onDevicesLoaded(Device currentDevice, List<Device> otherDevices);
        /**
         * preferencesResponse is null when the request failed.
         */
        void onPreferencesLoaded(GetPatientPreferencesResponse preferencesResponse);
        /**
         * twoFactorInfo is null when the request failed.
         */
        void onTwoFactorInfoLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo);
    }
    // endregion Listener

    private Device currentDevice;
    private GetPatientPreferencesResponse preferences;
    /**
     * Holds only devices other than the current one; refresh replaces the list instead of clearing
     * it, so a list obtained earlier from getDevices keeps its old contents.
     */
    private List<Device> devices = new ArrayList<>();
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo;

    private Listener listener;

    /**
     * The flags are set in the success callbacks and also in the error callbacks for preferences
     * and two-factor, but not when the device load fails.
     */
    private boolean devicesLoaded;
    private boolean preferencesLoaded;
    private boolean twoFactorLoaded;

    // region Constructors
    public static AccountDevicesFragment newInstance() {
        return new AccountDevicesFragment();
    }
    // endregion Constructors

    // region Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener, otherwise attaching throws
        // ClassCastException.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
        else {
            throw new ClassCastException(context.toString()
                    + " must implement " + Listener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cached results and pending loads across configuration
        // changes, so loadData runs when the fragment is created rather than on every recreation
        // of the host.
        setRetainInstance(true);
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive while no host is attached still update the fields and flags, so a
        // newly attached host can read them through the getters and isLoaded.
        listener = null;
    }
    // endregion Lifecycle

    private void loadData() {
        loadDevices();

        // This condition must stay the same as the one in arePreferencesLoaded, or isLoaded could
        // wait on a request that is never made.
        if (DeviceSettingsHelper.isGetPreferencesEnabled() || DeviceSettingsHelper.isPreferencesEnabled()) {
            loadPreferences();
        }

        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
        // Two-factor info is requested only when a user context exists and the auth component
        // supports opt-in; isTwoFactorLoaded repeats the support check so the skipped case does
        // not block isLoaded.
        if (userContext != null && authAPI.supportsTwoFactorOptIn(userContext)) {
            loadTwoFactorStatus(authAPI, userContext);
        }
    }

    private void loadDevices() {
        DeviceSettingsHelper.getDevices(new DeviceSettingsHelper.GetDevicesCallback() {
            @Override
            public void onDeviceLoaded(ItemList<Device> deviceItemList) {
                for (Device device : deviceItemList.getItems()) {
                    // The match is found with Device.equals against DeviceUtil2's current device;
                    // the server copy is merged into that shared object instead of being added to
                    // devices.
                    if (device.equals(DeviceUtil2.getCurrentDevice())) {
                        // update the current device with the remote device information
                        DeviceUtil2.getCurrentDevice().copyFrom(device);
                        currentDevice = DeviceUtil2.getCurrentDevice();
                        // Persists the push-notification status the server reports for this
                        // device.
                        Device.savePnStatus(currentDevice.getPnStatus());
                    } else {
                        devices.add(device);

                    }
                }
                devicesLoaded = true;
                if (listener != null) {
                    listener.onDevicesLoaded(currentDevice, devices);
                }
            }

            @Override
            public void onDeviceNotLoaded(ServiceError error) {
                if (listener != null) {
                    // devicesLoaded stays false here, so isLoaded stays false and a later refresh
                    // returns without reloading.
                    listener.onWebServiceTaskFailed(error, true);
                }
            }
        });
    }

    private void loadPreferences() {
        DeviceSettingsHelper.getPatientPreferences(new DeviceSettingsHelper.PreferencesCallback() {
            @Override
            public void onError(ServiceError error) {
                // The error still counts as loaded so that isLoaded can become true; preferences
                // stays null.
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(null);
                }
            }

            @Override
            public void onSuccess(GetPatientPreferencesResponse featuresConfigurationResponse) {
                preferences = featuresConfigurationResponse;
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(preferences);
                }
            }
        });
    }

    private void loadTwoFactorStatus(IAuthenticationComponentAPI authAPI, UserContext userContext) {
        authAPI.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
            @Override
            public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo) {
                AccountDevicesFragment.this.twoFactorInfo = twoFactorInfo;
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInfoLoaded(AccountDevicesFragment.this.twoFactorInfo);
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInfoLoaded(null);
                }
            }
        });
    }

    private void removeCovidAccessToken() {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI != null) {
            authAPI.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        }
    }

    // region Getters
    public boolean arePreferencesLoaded() {
        // When neither preference feature is enabled the request is never sent, so this returns
        // true whatever preferencesLoaded holds; otherwise it returns the flag.
        return !DeviceSettingsHelper.isGetPreferencesEnabled() && !DeviceSettingsHelper.isPreferencesEnabled() ? true : preferencesLoaded;
    }

    public GetPatientPreferencesResponse getPreferences() {
        return preferences;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public boolean isDevicesLoaded() {
        return devicesLoaded;
    }

    public boolean isTwoFactorLoaded() {
        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
        return authApi.supportsTwoFactorOptIn(userContext) ? twoFactorLoaded : true;
    }

    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        return twoFactorInfo;
    }
    // endregion Getters

    public boolean isLoaded() {
        // True only when devices have loaded and the other two loads have finished or do not
        // apply.
        return isDevicesLoaded() && arePreferencesLoaded() && isTwoFactorLoaded();
    }

    public void refresh() {
        // While any load is still pending, refresh does nothing, so callbacks from one round
        // cannot land after the reset for the next.
        if (!isLoaded()) {
            return;
        }

        // Reset all the fields.
        currentDevice = null;
        devices = new ArrayList<>();
        devicesLoaded = false;
        preferences = null;
        preferencesLoaded = false;
        twoFactorInfo = null;
        twoFactorLoaded = false;

        // Trigger the reload.
        loadData();
    }

    public void unregisterDevice() {
        // Clears the whole cached list, other devices included, and resets this device's local
        // registration and stored info.
        devices.clear();
        currentDevice = null;
        // Save the state of the device.
        Device.savePnStatus(Device.PnStatus.OFF);
        DeviceUtil2.resetDeviceRegistration(getContext());
        DeviceUtil2.clearStoredDeviceInfo(getContext());
        removeCovidAccessToken();
    }

    public void removeDevice(Device device) {
        // Removing this device resets its local registration; any other device is only dropped
        // from the cached list.
        if (device.equals(DeviceUtil2.getCurrentDevice())) {
            currentDevice = null;
            device.setPnStatus(Device.PnStatus.OFF);
            // Save the state of the device.
            Device.savePnStatus(Device.PnStatus.OFF);
            DeviceUtil2.resetDeviceRegistration(getContext());
            DeviceUtil2.clearStoredDeviceInfo(getContext());
            removeCovidAccessToken();
        } else {
            // Walks backwards so that removing by index does not skip the next element; every
            // entry equal to the device is removed.
            for (int x = devices.size() - 1; x >= 0; x--) {
                if (device.equals(devices.get(x))) {
                    devices.remove(x);
                }
            }
        }
    }

    public void togglePushNotifications() {

        if (currentDevice == null) {
            // With no current device yet, the device from DeviceUtil2 is adopted and switched ON;
            // otherwise the status flips, and the result is then persisted.
            currentDevice = DeviceUtil2.getCurrentDevice();
            currentDevice.setPnStatus(Device.PnStatus.ON);
        } else if (currentDevice.getPnStatus() == Device.PnStatus.ON) {
            currentDevice.setPnStatus(Device.PnStatus.OFF);
        } else {
            currentDevice.setPnStatus(Device.PnStatus.ON);
        }

        Device.savePnStatus(currentDevice.getPnStatus());
    }

    public void initCurrentDevice() {
        if (currentDevice == null) {
            currentDevice = DeviceUtil2.getCurrentDevice();
        }
    }
}
