/*
 * Connects the signed-in patient to a Google Fit account and manages background sync of their
 * health readings. The flow runs from Google Sign-In (the request code 1979 round trip or a reused
 * last account) to handleAccount. For a new sign-in, handleAccount exchanges the server auth code
 * for tokens. updateConnectionUi then links this device with the server and schedules the sync
 * job. The fields linkedId, refreshToken, wifiOnly and the enabledRows/disabledRows sets are
 * shared state, and buildJobBundle snapshots them each time scheduleSync runs. resultIntent
 * gathers connection, device and reload extras for the hosting activity.
 */
package epic.mychart.android.library.googlefit;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ServiceLocator;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// This fragment manages the main screen to show information about Google Fit connection
public class GoogleFitLinksFragment extends MyChartFragment {
    // This is used to get the current account, sign in and revoke access.
    private GoogleSignInClient signInClient;
    private GoogleSignInOptions signInOptions;
    /**
     * Kept in step with the sign-in button by setConnectedState; the sign-in container's click
     * handler uses it to choose between disconnecting and connecting, and the options menu uses it
     * to decide whether to add the sync-now item.
     */
    private boolean connected = false;
    /**
     * Server link id for this device; blank or null means not linked. It also keys the per-row
     * last reading times, the last sync time and the saved page tokens, so it must be set before
     * those are read or written.
     */
    private String linkedId;
    /**
     * Read from the scheduler in onCreate, flipped by the data switch, and written into each job
     * bundle as 1 or 0.
     */
    private boolean wifiOnly;
    private Switch dataSwitch;

    // This is for the initial loading screen.
    private View syncingView;
    private TextView syncingMessage;
    /**
     * Becomes true only in the linkAccount success callback; isSyncComplete reports it.
     */
    private boolean initialSyncDone;

    //region UI
    private View linksRoot;
    private View signInContainer;
    private View dataSwitchContainer;
    private View dataSwitchRoot;
    private LinearLayout rowsRoot;
    private LinearLayout devicesRoot;
    private TextView rowsHeader;
    private TextView devicesHeader;
    private View linkContainer;
    private TextView signInText;
    private TextView helpText;
    private ImageView profileImage;
    private ImageView connectingImage;
    private ImageView signInLogo;
    private TextView mailText;
    private TextView patientName;
    private TextView lastSyncText;
    //endregion

    private String userEmail = "";
    /**
     * The refresh token, access token and lastSyncTime are filled from the token exchange response
     * in handleAccount and reset by clearCredentials; refreshToken can also be reloaded from the
     * scheduler.
     */
    private String refreshToken = "";
    private String accessToken = "";
    /**
     * Holds the expiration value from the token response; it is passed to saveTokenExpiry once the
     * device is linked.
     */
    private long lastSyncTime = 0;
    /**
     * Set by switchAccount so that the next account reaching handleAccount is revoked instead of
     * used; the revoke success callback clears it and starts connecting again.
     */
    private boolean revokeOnSignIn;
    private String clientId = "";
    private String clientSecret = "";

    /**
     * Owns the background sync job and is the source of the configured user's stored refresh
     * token, link id, wifi flag and disabled rows.
     */
    private SyncJobScheduler settings;

    /**
     * Comes from the arguments and pushes onViewCreated into the connected path even when no user
     * is configured; it is reset there after one use.
     */
    private boolean trySignIn;
    /**
     * Guards syncNow against overlapping manual syncs and picks the accessibility description;
     * SyncListener.onSyncFinished clears it.
     */
    private boolean syncing;
    /**
     * Supplied through the arguments; loadRowSelection and buildLinkedDevices return early when it
     * is null.
     */
    private GoogleFitInfo info;
    /**
     * Row id to subtitle view, filled by buildRowViews so that updateRowSyncTimes can refresh the
     * text later; rows that buildRowViews skips have no entry.
     */
    private final Map<Integer, TextView> rowSubtitles = new HashMap<>();
    /**
     * Together with disabledRows, these split the rows from info into those the user wants synced
     * and those they turned off; a tap moves a row from one set to the other.
     */
    private final Set<Integer> enabledRows = new HashSet<>();
    private final Set<Integer> disabledRows = new HashSet<>();
    /**
     * One intent that gathers every extra (connection status, remaining devices, reload flag) and
     * is set again as the activity result after each change.
     */
    private final Intent resultIntent = new Intent();
    /**
     * These three maps come from the arguments and are keyed by row id: display names, decimal
     * places and weight unit strings.
     */
    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;

    /**
     * The key is built per user and defaults to true, so the first call shows the alert and stores
     * false synchronously; later calls for that user show nothing.
     */
    private void showFirstTimePrompt() {
        String key = PreferenceStore.buildUserKey() + GoogleFitLinksFragment.class.getCanonicalName() + "#ARG_FIRST_TIME_PROMPT";
        if (PreferenceStore.getBooleanOrDefault(key, true)) {
            String message = getString(R.string.wp_google_fit_sync_enabled, getString(R.string.wp_google_fit_data_switch_text));
            AlertDialogs.showAlert(getContext(), message);
            PreferenceStore.putBooleanSync(key, false);
        }
    }

    /**
     * An existing account is reused only when three things hold: Google has a last signed-in
     * account, the scheduler is configured for this user, and a refresh token is stored. Otherwise
     * the sign-in intent is launched under request code 1979, which onActivityResult matches.
     */
    private void connectIfPossible() {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        final boolean isConfigured = settings.isConfiguredForCurrentUser();
        boolean hasRefreshToken = !StringUtils.isBlank(settings.getRefreshToken());
        if (account != null && isConfigured && hasRefreshToken) {
            // Previously connected
            handleAccount(account, false);
        } else {
            // Not connected, request permission to access
            startActivityForResult(signInClient.getSignInIntent(), 1979);
        }
    }

    /**
     * The bundle is rebuilt from the current fields on every call, so a change to rows, the wifi
     * flag, tokens or linkedId reaches the job only when this runs again.
     */
    private void scheduleSync() {
        settings.scheduleJob(wifiOnly, buildJobBundle());
    }

    /**
     * For example, if a sync is already scheduled for a different user, a confirmation dialog is
     * shown and a positive answer runs switchAccount; in every other case the normal connect flow
     * runs directly.
     */
    private void onConnectClicked() {
        // Only switch accounts if a sync is scheduled AND it's a different user
        boolean switchAccounts = !settings.isConfiguredForCurrentUser() &&
                settings.isSyncScheduled();
        if (switchAccounts) {
            final String title = getString(R.string.wp_google_fit_existing_title);
            final String message = getString(R.string.wp_google_fit_existing_message, ServiceLocator.getLocalUserName(), ServiceLocator.getBrandName());
            final String positiveButton = getString(R.string.wp_google_fit_existing_positive_button);
            final String negativeButton = getString(R.string.wp_google_fit_existing_negative_button);
            // Only the positive button acts; the negative button and dismissal leave the state
            // untouched.
            final AlertDialogs.YesNoListener listener = new AlertDialogs.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    switchAccount();
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {

                }

                @Override
                public void onDismiss(DialogInterface dialog) {

                }

            };
            AlertDialogs.showYesNoAlert(getContext(), title, message, positiveButton, negativeButton, listener);
        } else {
            connectIfPossible();
        }
    }

    /**
     * Only request code 1979 is handled here; the task is read from the returned intent and passed
     * on to handleSignInResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Task returned from this call is always completed, no need to attach
        // a listener.
        if (requestCode == 1979) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The order matters. The client id and secret are read before buildSignInOptions, because the
     * options request a server auth code for clientId. The scheduler is created before
     * loadRowSelection, which queries it. The argument keys must match those written by
     * newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        clientId = GoogleFitSync.getClientId(getContext());
        clientSecret = GoogleFitSync.getClientSecret(getContext());
        settings = new SyncJobScheduler(getContext());
        wifiOnly = settings.isWifiOnly();
        Bundle args = getArguments();
        if (args != null) {
            info = args.getParcelable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_INFO");
            rowNames = (HashMap<Integer, String>)args.getSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_ROW_NAME");
            decimals = (HashMap<Integer, Integer>)args.getSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_DECIMALS");
            weightUnits = (HashMap<Integer, String>)args.getSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_WEIGHT_UNIT");
            trySignIn = args.getBoolean(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_TRY_SIGN_IN", false);
        }

        loadRowSelection();
        buildSignInOptions();
    }

    /**
     * The sync-now item is added only while connected and only if it is not already present;
     * updateConnectionUi calls invalidateOptionsMenu so that this runs again after the state
     * changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (connected && menu.findItem(R.id.wp_gft_sync_now) == null) {
            inflater.inflate(R.menu.wp_gft_sync, menu);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, caches each view used later, and wires three handlers: the sign-in
     * container, the data switch container and the accessibility delegate of the link container.
     * The screen starts with the disconnected help text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.wp_gft_google_fit_links, container, false);
        syncingView = root.findViewById(R.id.wp_google_fit_syncing);
        syncingMessage = (TextView)syncingView.findViewById(R.id.wp_loading_message);
        syncingMessage.setText(R.string.wp_google_fit_syncing);
        linksRoot = root.findViewById(R.id.wp_google_fit_links_root);
        signInContainer = root.findViewById(R.id.wp_google_fit_sign_in_container);
        signInLogo = root.findViewById(R.id.wp_google_sign_in_logo);
        signInText = root.findViewById(R.id.wp_google_sign_in_text);
        helpText = root.findViewById(R.id.wp_google_fit_help_text_view);
        helpText.setText(getOffHelpText());
        // Whether the user is asked to disconnect or starts connecting depends on the connected
        // flag at the moment of the click.
        signInContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    showDisconnectDialog();
                } else {
                    onConnectClicked();
                }
            }
        });

        profileImage = root.findViewById(R.id.wp_google_profile_image);
        connectingImage = root.findViewById(R.id.wp_google_mychart_connecting);

        // Both scale factors are negated, so in right-to-left layouts the image is turned through
        // 180 degrees rather than only mirrored.
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }

        mailText = (TextView) root.findViewById(R.id.wp_google_mail);
        patientName = root.findViewById(R.id.wp_patient_full_name);
        patientName.setText(ServiceLocator.getLocalUserNickname());

        dataSwitchRoot = root.findViewById(R.id.wp_data_switch_root);
        dataSwitchContainer = root.findViewById(R.id.wp_data_switch_container);
        dataSwitch = root.findViewById(R.id.wp_data_switch);
        // The switch shows wifiOnly. A tap anywhere on its container inverts the flag; for
        // example, checked true makes wifiOnly false. The switch is updated to match and the job
        // is rescheduled so the new network setting takes effect.
        dataSwitch.setChecked(wifiOnly);
        dataSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiOnly = !dataSwitch.isChecked();
                dataSwitch.setChecked(wifiOnly);
                scheduleSync();
            }
        });

        rowsRoot = root.findViewById(R.id.wp_google_fit_linked_rows_root);
        rowsHeader = root.findViewById(R.id.wp_google_fit_linked_rows_header);
        lastSyncText = root.findViewById(R.id.wp_google_fit_last_sync);
        devicesRoot = root.findViewById(R.id.wp_google_fit_linked_devices_root);
        devicesHeader = root.findViewById(R.id.wp_google_fit_linked_devices_header);
        linkContainer = root.findViewById(R.id.wp_google_fit_link_container);
        // The link container is read as a single accessibility node, and its description is chosen
        // from the syncing flag each time the node info is built.
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(linkContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (syncing) {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_is_syncing, MyChartManager.getApplicationName(getContext())));
                } else {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_sync, MyChartManager.getApplicationName(getContext())));
                }
            }
        });

        // With no current theme, the layout keeps its default colors.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            root.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            rowsHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            devicesHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        return root;
    }

    /**
     * Asks for confirmation before disconnecting; only the positive button calls revokeAccess, and
     * the other two callbacks do nothing.
     */
    private void showDisconnectDialog() {
        final String title = getString(R.string.wp_google_fit_disconnect_title);
        final String message = getString(R.string.wp_google_fit_disconnect_message, ServiceLocator.getServer().getMyChartBrandName(), ServiceLocator.getLocalUserNickname());
        final String positiveButton = getString(R.string.wp_google_fit_disconnect_positive_button);
        final String negativeButton = getString(R.string.wp_google_fit_disconnect_negative_button);
        final AlertDialogs.YesNoListener listener = new AlertDialogs.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                revokeAccess();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }

        };
        AlertDialogs.showYesNoAlert(getContext(), title, message, positiveButton, negativeButton, listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The sync-now item runs a manual sync that keeps the screen open afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.wp_gft_sync_now) {
            syncNow(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The row views are built before the connection state is decided, so that rowSubtitles exists
     * when refreshSyncTimes runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        buildRowViews();
        // With no configured user and no sign-in request, the screen opens disconnected and no
        // sign-in is started.
        if (!settings.isConfiguredForCurrentUser() && !trySignIn) {
            setConnectedState(false);
            linksRoot.setVisibility(View.VISIBLE);
        } else {
            // The screen shows as connected before the account is confirmed; handleAccount or
            // handleSignInResult switches it back when no usable account comes back.
            setConnectedState(true);
            // When opened to sign in and already configured, the stored token and link id are
            // loaded and the job is rescheduled at once, before the account check.
            if (settings.isConfiguredForCurrentUser() && trySignIn) {
                refreshToken = settings.getRefreshToken();
                linkedId = settings.getLinkedId();
                scheduleSync();
            }
            // Cleared so that the sign-in request is not repeated.
            trySignIn = false;
            connectIfPossible();
        }
        buildLinkedDevices();
    }

    /**
     * Starts the server unlink and the removal animation together: the cell slides left by its own
     * width over 500 ms and is then removed from devicesRoot, whatever the server answers. Only a
     * successful unlink changes the device list or the result intent.
     */
    private void unlinkDevice(final LinkedDevice device, final LinearLayout item) {
        final List<LinkedDevice> devices = info.getDevices();
        GoogleFitSync.unlinkAccount(device.getId(), new GoogleFitSync.LinkCallback() {
            @Override
            public void onLinked(String id) {
                // On success the device is dropped from info's list, and the remaining devices are
                // copied into the result so the caller sees the current set.
                devices.remove(device);
                resultIntent.putParcelableArrayListExtra(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_OTHER_CONNECTIONS", new ArrayList<>(devices));
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                if (devices.isEmpty()) {
                    devicesHeader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ServiceError error) {

            }
        });

        // Remove view
        item.animate().translationXBy(-item.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                devicesRoot.removeView(item);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Changes only the flag, the button text and the logo; the rest of the connected look is
     * handled in updateConnectionUi.
     */
    private void setConnectedState(boolean c) {
        connected = c;
        if (connected) {
            signInText.setText(R.string.wp_disconnect_from_google_fit);
            signInLogo.setVisibility(View.GONE);
        } else {
            signInText.setText(R.string.wp_sign_in_with_google);
            signInLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the per-row reading times and the last-sync line; both depend on linkedId being
     * set.
     */
    private void refreshSyncTimes() {
        updateRowSyncTimes();
        updateLastSyncText();
    }

    /**
     * Applies a connected or disconnected state to the whole screen and keeps the server link in
     * step with it. When connected it reuses a stored link or requests a new one. When
     * disconnected it cancels the job and unlinks this device if a link id is known. scheduleJob
     * controls only the reschedule for an already linked device.
     */
    private void updateConnectionUi(boolean connected, boolean scheduleJob) {
        setConnectedState(connected);

        linksRoot.setVisibility(View.VISIBLE);
        if (connected) {
            helpText.setText(getOnHelpText());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow);
            mailText.setText(userEmail);
            dataSwitchRoot.setVisibility(View.VISIBLE);

            // If we start up with a link id we can assume we are connected.
            if (info.getLinkInformation().isPatientLinked() && info.getLinkInformation().isDeviceLinked() && !StringUtils.isBlank(linkedId = settings.getLinkedId())) {
                // Reached only when the server reports both the patient and the device as linked
                // and the scheduler holds a link id. Because of short-circuit evaluation, linkedId
                // is overwritten from the scheduler only when the first two checks pass; otherwise
                // it keeps its earlier value for the check below.
                refreshSyncTimes();
                // Records which user owns the link, as the organization id followed by the local
                // user id.
                PreferenceStore.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER",
                        CustomStrings.getOrgId() + ServiceLocator.getLocalWprId());
                if (scheduleJob) {
                    scheduleSync();
                }

                rowsRoot.setVisibility(View.VISIBLE);
                showFirstTimePrompt();
            }

            // A blank id here means no reusable link was found, so a new link is requested. The
            // rows are hidden with INVISIBLE, which keeps their layout space, until the request
            // finishes.
            if (StringUtils.isBlank(linkedId)) {
                // Need to link the device
                rowsRoot.setVisibility(View.INVISIBLE);

                GoogleFitSync.linkAccount(new GoogleFitSync.LinkCallback() {
                    @Override
                    public void onLinked(String id) {
                        // linkedId must be assigned first: refreshSyncTimes, saveTokenExpiry and
                        // the job bundle built by scheduleSync all read it.
                        linkedId = id;
                        refreshSyncTimes();
                        PreferenceStore.putBooleanSync("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        PreferenceStore.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER",
                                CustomStrings.getOrgId() + ServiceLocator.getLocalWprId());
                        info.getLinkInformation().setPatientLinked(true);
                        info.getLinkInformation().setDeviceLinked(true);
                        // A status of 1 tells the caller that a connection was made; the
                        // disconnect path below uses -1.
                        resultIntent.putExtra(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_CONNECTION_STATUS", 1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        initialSyncDone = true;

                        GoogleFitSync.saveTokenExpiry(getContext(), linkedId, accessToken, lastSyncTime);
                        scheduleSync();
                        rowsRoot.setVisibility(View.VISIBLE);
                        showFirstTimePrompt();
                        signInText.setText(R.string.wp_disconnect_from_google_fit);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // Link failed, show the rows again and report the error
                        rowsRoot.setVisibility(View.VISIBLE);
                        // The rows come back, but the connected state and the empty linkedId stay
                        // as they are.
                        onWebServiceTaskFailed(error, true);
                    }
                });
            }
        } else {
            // The job is cancelled before the UI is reset, so no background sync runs with the
            // credentials being dropped.
            settings.cancelSync();
            helpText.setText(getOffHelpText());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow_dotted);
            mailText.setText(R.string.wp_google_fit_name);
            dataSwitchRoot.setVisibility(View.GONE);
            profileImage.setImageResource(R.drawable.wp_gft_device);
            if (!StringUtils.isBlank(linkedId)) {
                // No longer connected to Google Fit, remove this id
                final String id = DeviceUtil2.getDeviceId();
                // The unlink uses this device's id, not linkedId; the link is forgotten only in
                // the success callback.
                GoogleFitSync.unlinkAccount(id, new GoogleFitSync.LinkCallback() {
                    @Override
                    public void onLinked(String id) {
                        linkedId = null;
                        PreferenceStore.removeKey("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                        info.getLinkInformation().setPatientLinked(false);
                        info.getLinkInformation().setDeviceLinked(false);
                        resultIntent.putExtra(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_CONNECTION_STATUS", -1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        signInText.setText(R.string.wp_sign_in_with_google);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        onWebServiceTaskFailed(error, true);
                    }
                });
            }

            // Hidden at once, without waiting for the unlink to finish.
            rowsRoot.setVisibility(View.GONE);
        }

        // Rebuilds the menu so that the sync-now item follows the new state, and publishes the
        // result intent as it stands now; the callbacks above publish it again when they finish.
        getActivity().invalidateOptionsMenu();
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * A sign-in result without an Android account counts as not signed in. For a fresh sign-in
     * that carries a server auth code, the code is exchanged for tokens and the job is scheduled
     * after linking. Any other case reuses the stored state and does not reschedule.
     */
    private void handleAccount(GoogleSignInAccount account, boolean isNewSignIn) {
        if (account.getAccount() == null) {
            setConnectedState(false);
            linksRoot.setVisibility(View.VISIBLE);
            return;
        }

        // During an account switch, the account that just signed in is revoked instead of being
        // used.
        if (revokeOnSignIn) {
            revokeAccess();
        } else {
            userEmail = account.getEmail();
            String authToken = account.getServerAuthCode();

            if (isNewSignIn && !StringUtils.isBlank(authToken)) {
                // Exchanges the auth code using the client id and secret, then stores the refresh
                // token, access token and expiration before the connected UI, which may link and
                // schedule, is applied.
                GoogleFitSync.runRemoteTask(getContext(), clientId, clientSecret, authToken, new GoogleFitSync.DataCallback() {
                    @Override
                    public void onResult(GoogleFitResponse response) {
                        refreshToken = response.getRefreshToken();
                        accessToken = response.getAccessToken();
                        lastSyncTime = response.getExpiration();
                        updateConnectionUi(true, true);
                    }

                    @Override
                    public void onFailed() {
                        // On failure a generic server error is shown, and dismissing it closes the
                        // whole activity.
                        AlertDialogs.showAlertFromResources(getContext(), 0, R.string.wp_generic_servererror, 0, new AlertDialogs.OkListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }

                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });
            } else {
                updateConnectionUi(true, false);
            }
        }
    }

    /**
     * A row is updated only when it has a subtitle view and a positive last-reading time; a time
     * of zero leaves the current text in place.
     */
    private void updateRowSyncTimes() {
        int[] rows = info.getEnabledRows();
        for (int i : rows) {
            TextView tv = rowSubtitles.get(i);
            long timestamp = GoogleFitSyncTask.getLastReadingTime(linkedId, i);
            if (timestamp > 0 && tv != null) {
                String date = DateUtil.formatDate(getContext(), new Date(timestamp), DateUtil.DateFormatType.DATETIME);
                tv.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, date));
            }
        }
    }

    /**
     * A last sync time of zero or less hides the line completely instead of showing an empty date.
     */
    private void updateLastSyncText() {
        long lastSync = GoogleFitSyncTask.getLastSyncTime(linkedId);
        if (lastSync > 0) {
            String datetime = DateUtil.formatDate(getContext(), new Date(lastSync), DateUtil.DateFormatType.DATETIME);
            String text = getString(R.string.wp_google_fit_last_sync_date_time, datetime);
            lastSyncText.setText(text);
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * The first enabled scope is passed as the required scope and the rest fill extraScopes, which
     * is one shorter than the list. For example, scopes A, B and C give first A and extraScopes
     * [B, C].
     */
    private void buildSignInOptions() {
        final List<GoogleFitScope> scopes = GoogleFitScope.getEnabledScopes();
        Scope[] extraScopes = new Scope[scopes.size() - 1];
        Scope first = null;
        int i = 0;
        for (GoogleFitScope scope : scopes) {
            if (first == null) {
                first = new Scope(scope.getScope());
            } else {
                extraScopes[i++] = new Scope(scope.getScope());
            }
        }

        // Request the Fit scopes and a server auth code
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(first, extraScopes)
                        .requestEmail()
                        .requestServerAuthCode(clientId, true)
                        .build();
        // This client is used both for the sign-in intent and for revoking access.
        signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
    }

    /**
     * Runs after a successful revoke, once the disconnected UI has been applied.
     */
    private void clearCredentials() {
        userEmail = "";
        refreshToken = "";
        accessToken = "";
        lastSyncTime = 0;
    }

    /**
     * A failed sign-in puts the screen in the disconnected state and shows no message.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        GoogleSignInAccount account = null;
        try {
            // getResult throws the ApiException that the sign-in failed with; the catch leaves
            // account null.
            account = completedTask.getResult(ApiException.class);
        } catch (ApiException exception) {
            // Sign-in failed, there is no account to handle
        }

        if (account != null) {
            handleAccount(account, true);
        } else {
            setConnectedState(false);
            linksRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefixed with the per-user key, so each user has their own stored list.
     */
    private static String disabledRowsKey() {
        return PreferenceStore.buildUserKey() + "disabledrows";
    }

    /**
     * Removes the stored list; loadRowSelection calls this after reading it, so a saved list is
     * used only once.
     */
    public static void clearDisabledRows() {
        PreferenceStore.removeKey(disabledRowsKey());
    }

    /**
     * A null or empty set returns early and leaves any stored list unchanged rather than clearing
     * it. Otherwise the ids are joined with commas in set iteration order; for example, {3, 7} is
     * stored as "3,7".
     */
    public static void saveDisabledRows(Set<Integer> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        boolean first = true;
        StringBuilder b = new StringBuilder();
        for (int i : rows) {
            if (first) {
                first = false;
            } else {
                b.append(",");
            }

            b.append(i);
        }

        PreferenceStore.putString(disabledRowsKey(), b.toString());
    }

    /**
     * A blank value gives an empty set, and a part that does not parse as an int is skipped; for
     * example, "3,x,7" gives {3, 7}.
     */
    public static Set<Integer> loadDisabledRows() {
        Set<Integer> rows = new HashSet<>();
        String rowStr = PreferenceStore.getString(disabledRowsKey(), "");
        if (StringUtils.isBlank(rowStr)) {
            return rows;
        }
        String[] items = rowStr.split(",");
        for (String r : items) {
            try {
                int ival = Integer.parseInt(r);
                rows.add(ival);
            } catch (NumberFormatException ignored) {
            }
        }

        return rows;
    }

    /**
     * Builds one cell for each enabled row, skipping the diastolic row and any type without an
     * image. The diastolic row has no cell of its own because toggling systolic always moves it
     * too.
     */
    private void buildRowViews() {
        int[] rows = info.getEnabledRows();
        rowSubtitles.clear();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (final int rowId : rows) {
            FlowsheetDataType type = FlowsheetDataType.toDataType(rowId);
            int imageId = 0;
            // The image id is read only when the type is not diastolic, because the condition
            // short-circuits; it is also what the cell displays.
            if (type == FlowsheetDataType.DIASTOLIC || (imageId = type.getImageResourceId()) == 0) {
                // Don't show these rows
                continue;
            }
            LinearLayout rowRoot = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_row_cell, rowsRoot, false);
            ImageView imageView = (ImageView) rowRoot.findViewById(R.id.wp_google_fit_connected_row_image);
            imageView.setImageResource(imageId);
            TextView title = (TextView) rowRoot.findViewById(R.id.wp_google_fit_linked_row_title);
            title.setText(rowNames.get(Integer.valueOf(rowId)));
            TextView subtitle = (TextView) rowRoot.findViewById(R.id.wp_google_fit_linked_row_subtitle);
            rowSubtitles.put(rowId, subtitle);

            final Switch rowSwitch = (Switch) rowRoot.findViewById(R.id.wp_google_fit_row_switch);
            // The starting position comes from the sets filled by loadRowSelection in onCreate.
            rowSwitch.setChecked(enabledRows.contains(rowId));

            long timestamp = GoogleFitSyncTask.getLastReadingTime(linkedId, rowId);
            if (timestamp > 0) {
                String date = DateUtil.formatDate(getContext(), new Date(timestamp), DateUtil.DateFormatType.DATETIME);
                subtitle.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, date));
            }

            // A tap anywhere on the cell flips its switch and moves the row between enabledRows
            // and disabledRows. Systolic and diastolic always move together; for example, turning
            // systolic off adds both ids to disabledRows. The job is then rescheduled so that its
            // row arrays change.
            rowRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = !rowSwitch.isChecked();
                    rowSwitch.setChecked(checked);
                    if (checked) {
                        enabledRows.add(rowId);
                        disabledRows.remove(rowId);

                        FlowsheetDataType type = FlowsheetDataType.toDataType(rowId);
                        if (type == FlowsheetDataType.SYSTOLIC) {
                            int id = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRows.add(id);
                            disabledRows.remove(id);
                        } else if (type == FlowsheetDataType.DIASTOLIC) {
                            int id = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRows.add(id);
                            disabledRows.remove(id);
                        }
                    } else {
                        // Disabled
                        enabledRows.remove(rowId);
                        disabledRows.add(rowId);

                        // Special handling for Systolic / Diastolic
                        FlowsheetDataType type = FlowsheetDataType.toDataType(rowId);
                        if (type == FlowsheetDataType.SYSTOLIC) {
                            int id = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRows.remove(id);
                            disabledRows.add(id);
                        } else if (type == FlowsheetDataType.DIASTOLIC) {
                            int id = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRows.remove(id);
                            disabledRows.add(id);
                        }
                    }

                    scheduleSync();
                }
            });

            rowsRoot.addView(rowRoot);
        }
    }

    // Shows the other linked devices, newest first
    private void buildLinkedDevices() {
        // The devices are shown newest first by walking the list backwards. Inactive devices get a
        // different image and also show their info text when it is not blank.
        if (info == null) {
            return;
        }

        List<LinkedDevice> devices = info.getDevices();
        if (!devices.isEmpty()) {
            devicesRoot.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            for (int i = devices.size() - 1; i >= 0; i--) {
                final LinkedDevice device = devices.get(i);
                final LinearLayout deviceRoot = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_device_cell, devicesRoot, false);
                ImageView imageView = (ImageView) deviceRoot.findViewById(R.id.wp_google_fit_linked_device_image);
                if (!device.isActive()) {
                    imageView.setImageResource(R.drawable.wp_gft_linked_device_ios);
                }
                TextView title = (TextView) deviceRoot.findViewById(R.id.wp_google_fit_linked_device_title);
                title.setText(device.getName());
                String description = device.getInfo();
                if (!device.isActive() && !StringUtils.isBlank(description)) {
                    TextView subtitle = (TextView) deviceRoot.findViewById(R.id.wp_google_fit_linked_device_subtitle);
                    subtitle.setText(description);
                    subtitle.setVisibility(View.VISIBLE);
                }
                ImageButton unlinkButton = (ImageButton) deviceRoot.findViewById(R.id.wp_google_fit_unlink);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlinkDevice(device, deviceRoot);
                    }
                });
                devicesRoot.addView(deviceRoot);
            }
        }
    }

    /**
     * With no rows, the sets are left as they are. For a configured user, a row is disabled if it
     * appears in the stored list or in the scheduler's disabled rows. For example, rows {1, 2, 3}
     * with "2" stored and scheduler rows {3} give enabled {1} and disabled {2, 3}. Without a
     * configured user every row starts enabled. The stored list is removed in both cases.
     */
    private void loadRowSelection() {
        final int[] rows = info != null ? info.getEnabledRows() : null;
        if (rows == null || rows.length == 0) {
            return;
        }

        enabledRows.clear();
        disabledRows.clear();

        Set<Integer> disabled = loadDisabledRows();
        if (settings.isConfiguredForCurrentUser()) {
            int[] currentDisabledRows = settings.getDisabledRows();
            for (int i : rows) {
                if (disabled.contains(i) || containsId(i, currentDisabledRows)) {
                    disabledRows.add(i);
                } else {
                    enabledRows.add(i);
                }
            }
        } else {
            for (int i : rows) {
                enabledRows.add(i);
            }
        }

        clearDisabledRows();
    }

    /**
     * A linear scan; a null or empty array never contains the id.
     */
    private boolean containsId(int id, int[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }

        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty set gives null rather than an empty array; buildJobBundle checks for this and
     * leaves the key out.
     */
    private int[] toIntArray(Set<Integer> rows) {
        if (rows.isEmpty()) {
            return null;
        }

        int[] vals = new int[rows.size()];
        int i = 0;
        for (int val : rows) {
            vals[i++] = val;
        }

        return vals;
    }

    private int[] getEnabledRowIds() {
        return toIntArray(enabledRows);
    }

    private int[] getDisabledRowIds() {
        return toIntArray(disabledRows);
    }

    /**
     * Joins the enum names of the enabled rows with ", ", in set iteration order, for the sync
     * upload; with no enabled rows the result is an empty string.
     */
    private String getEnabledRowNames() {
        if (enabledRows.isEmpty()) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (int value : enabledRows) {
            if (first) {
                first = false;
            } else {
                b.append(", ");
            }

            FlowsheetDataType type = FlowsheetDataType.toDataType(value);
            b.append(type.name());
        }

        return b.toString();
    }

    /**
     * Whether the initial sync is done or not.
     */
    public boolean isSyncComplete() {
        return initialSyncDone;
    }

    /**
     * Collects every input the background job needs into a PersistableBundle, with the flags
     * stored as ints 1 or 0. The enabled and disabled row keys are left out when their sets are
     * empty, so the job must treat a missing key as no rows.
     */
    private PersistableBundle buildJobBundle() {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", getMultiRowFlag());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", info.getMaxSyncDays());

        final int[] rowIds = getEnabledRowIds();
        if (rowIds != null && rowIds.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", rowIds);
        }

        final int[] disabled = getDisabledRowIds();
        if (disabled != null && disabled.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabled);
        }

        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        // Written as flat pairs of row id and decimal count, in the format built by
        // getDecimalsArray.
        bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals", getDecimalsArray());
        // Written as a single string in the format built by getWeightUnitString.
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", getWeightUnitString());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", CustomStrings.getOrgId());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", ServiceLocator.getLocalWprId());

        return bundle;
    }

    private String getOffHelpText() {
        String brandName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_off, brandName);
    }

    private String getOnHelpText() {
        String brandName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_on, brandName);
    }

    /**
     * Flattens the map into pairs of row id and decimal count; for example, {5→1, 6→2} gives [5,
     * 1, 6, 2] in map iteration order. A missing or empty map gives a zero-length array.
     */
    private int[] getDecimalsArray() {
        if (decimals == null || decimals.isEmpty()) {
            return new int[0];
        }

        int[] decs = new int[decimals.size() * 2];
        int i = 0;
        for (int id : decimals.keySet()) {
            decs[i++] = id;
            decs[i++] = decimals.get(id);
        }
        return decs;
    }

    /**
     * Uses ':' both inside a pair and between pairs; for example, {5→"kg", 6→"lb"} gives
     * "5:kg:6:lb". An empty map gives an empty string.
     */
    private String getWeightUnitString() {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (int id : weightUnits.keySet()) {
            if (first) {
                first = false;
            } else {
                b.append(":");
            }

            b.append(id).append(":").append(weightUnits.get(id));
        }

        return b.toString();
    }

    private int getMultiRowFlag() {
        boolean multi = GoogleFitSync.isMultiRowEnabled();
        return multi ? 1 : 0;
    }

    /**
     * Cancels the current job, marks the next signed-in account for revocation, and starts
     * connecting; after the revoke succeeds, the flag is cleared and connecting starts again.
     */
    private void switchAccount() {
        settings.cancelSync();
        revokeOnSignIn = true;
        connectIfPossible();
    }

    /**
     * The job is cancelled before the revoke is sent. The listener is bound to the activity. On
     * success the disconnected UI runs first, which also unlinks the device on the server, and the
     * credentials are cleared afterwards. On failure only the links view is shown again, and the
     * connected flag is left as it was.
     */
    private void revokeAccess() {
        settings.cancelSync();
        signInClient.revokeAccess().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    updateConnectionUi(false, false);
                    clearCredentials();
                    if (revokeOnSignIn) {
                        revokeOnSignIn = false;
                        connectIfPossible();
                    }
                } else {
                    // Revoke failed, show the links again
                    linksRoot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Syncs the data for the current row selection.
     */
    public void syncNow(final boolean exitOnComplete) {
        if (syncing) {
            return;
        }

        // Set before any work starts, so a second call returns at the guard above until
        // onSyncFinished clears it.
        syncing = true;
        // Writes false synchronously to the skip-initial-sync preference that linking sets to
        // true, before this manual sync starts.
        PreferenceStore.putBooleanSync("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
        syncingView.setVisibility(View.VISIBLE);
        linksRoot.setVisibility(View.INVISIBLE);

        // When this session has not obtained a token, the one stored with the scheduler is used.
        if (StringUtils.isBlank(refreshToken)) {
            refreshToken = settings.getRefreshToken();
        }

        startSync(exitOnComplete);
    }

    private void startSync(final boolean exitOnComplete) {
        // The root view is taken now so that a failure snackbar can still be shown after the task
        // completes.
        final View root = getView();
        // Reads the current enabled rows, link id and tokens once; rows toggled during the sync do
        // not affect this run.
        new GoogleFitSyncTask(getContext(),
                linkedId,
                refreshToken,
                clientId,
                clientSecret,
                info.getMaxSyncDays(),
                getEnabledRowIds(),
                weightUnits,
                null,
                new SyncListener(this, exitOnComplete, root)).execute();
    }

    /**
     * Arguments are attached only when info is not null; the keys must match those read in
     * onCreate.
     */
    public static GoogleFitLinksFragment newInstance(GoogleFitInfo info, HashMap<Integer, String> rowName, HashMap<Integer, Integer> decimals, HashMap<Integer, String> weightUnit, boolean signIn) {
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        if (info != null) {
            Bundle args = new Bundle();
            args.putParcelable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_INFO", info);
            args.putSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_ROW_NAME", rowName);
            args.putSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_DECIMALS", decimals);
            args.putSerializable(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_WEIGHT_UNIT", weightUnit);
            args.putBoolean(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_GOOGLE_FIT_TRY_SIGN_IN", signIn);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Sends the readings of a manual sync to the server, then puts the screen back in its
     * connected state, or closes it when asked to.
     */
    private static class SyncListener implements GoogleFitSyncTask.SyncCallback {
        /**
         * Held weakly so that a running sync task does not keep the fragment alive; every callback
         * checks for null before going on.
         */
        private final WeakReference<GoogleFitLinksFragment> fragmentRef;
        private final boolean exitOnComplete;
        private final View root;

        SyncListener(GoogleFitLinksFragment fragment, boolean exitOnComplete, View root) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.exitOnComplete = exitOnComplete;
            this.root = root;
        }

        /**
         * Uploads the readings for the current link. Only after a successful upload are the next
         * page tokens saved per row, so a failed upload leaves the stored tokens unchanged.
         */
        @Override
        public void onSyncComplete(List<FlowsheetReading> readings, final Map<Integer, String> nextTokens) {
            final GoogleFitLinksFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            GoogleFitSync.syncReadings(MyChartManager.getUrlForWebServices(), DeviceUtil2.getCurrentUserId(), fragment.linkedId,
                    GoogleFitSync.isMultiRowEnabled(), fragment.decimals, readings, fragment.wifiOnly,
                    fragment.getEnabledRowNames(), true, new GoogleFitSync.SyncResultCallback() {
                        @Override
                        public void onSyncResult(GoogleFitSyncResult result) {
                            if (result == GoogleFitSyncResult.SUCCESS) {
                                for (int row : nextTokens.keySet()) {
                                    SyncPageTokens.savePageToken(fragment.linkedId, row, nextTokens.get(row));
                                }
                            }
                            onSyncFinished(result == GoogleFitSyncResult.SUCCESS);
                        }
                    });
        }

        /**
         * A sync that found nothing to upload counts as a success.
         */
        @Override
        public void onSyncEmpty() {
            onSyncFinished(true);
        }

        /**
         * Returns without doing anything once the fragment is gone or detached. Otherwise it
         * clears the syncing flag and sets the reload flag only on success. It then closes the
         * activity if asked to, or restores the links view with fresh sync times and shows a
         * snackbar on failure.
         */
        private void onSyncFinished(boolean succeeded) {
            GoogleFitLinksFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.syncing = false;
            if (succeeded) {
                fragment.resultIntent.putExtra(GoogleFitLinksFragment.class.getCanonicalName() + "#KEY_RELOAD_READINGS", true);
                fragment.getActivity().setResult(Activity.RESULT_OK, fragment.resultIntent);
            }
            if (exitOnComplete) {
                fragment.getActivity().finish();
                return;
            }
            fragment.syncingView.setVisibility(View.GONE);
            fragment.linksRoot.setVisibility(View.VISIBLE);
            fragment.updateLastSyncText();
            fragment.updateRowSyncTimes();
            if (!succeeded && root != null) {
                Snackbar.make(root, R.string.wp_google_fit_sync_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
