package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.googlefit.AllowedRowInformation;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.googlefit.GoogleFitSync;
import epic.mychart.android.library.googlefit.LinkedDevice;
import epic.mychart.android.library.googlefit.SyncJobScheduler;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlowsheetListFragment extends MyChartFragment {
	//Instance Variables
	// View
	private View loadingView;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private CoreButton manageButton;

	// Data
	private final List<Flowsheet> activeFlowsheets = new ArrayList<>();
	private final List<Flowsheet> completedFlowsheets = new ArrayList<>();
	private final HashMap<Integer, String> rowNames = new HashMap<>();   // maps flowsheet data types to their display names
	private final HashMap<Integer, Integer> rowValues = new HashMap<>(); // maps flowsheet data types to their decimal point values (e.g. 1 for 1 decimal place)

	// Target Listener
	private FlowsheetListListener listener;

	// Google Fit Handling
	private SyncJobScheduler googleFitHelper;
	private GoogleFitInfo googleFitInfo;
	private boolean relinkPending;

	/**
	 * Construct a new instance of FlowsheetListFragment with its standard required fields.
	 *
	 * @return A new instance of FlowsheetListFragment.
	 */
	public static FlowsheetListFragment newInstance() {
		return new FlowsheetListFragment();
	}

	/**
	 * Called by a child activity when it finishes, so this fragment can take any necessary action
	 * before showing it's own UI.
	 *
	 * @param requestCode	The request code that was passed when starting the child activity.
	 * @param resultCode	The result code the child activity returned.
	 * @param data			Any data or extras that were returned by the child activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one startGoogleFitLinks uses for the Google Fit links screen.
		if (requestCode == 1) {
			if (googleFitInfo == null) {
				//no Google Fit info was loaded, so don't attempt the following operations
				return;
			}

			if (resultCode == Activity.RESULT_OK) {
				// The extras read here are only read on RESULT_OK, so data is expected to be
				// non-null in that case.
				ArrayList<LinkedDevice> otherConnections = data.getParcelableArrayListExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS");
				if (otherConnections != null) {
					googleFitInfo.setDevices(otherConnections);
				}

				int connectionStatus = data.getIntExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS", 0);
				// A status of 0 means unchanged. A positive status sets linked and sync enabled
				// together, and a negative status clears both.
				if (connectionStatus != 0) {
					googleFitInfo.getLinkInformation().setDeviceLinked(connectionStatus > 0);
					googleFitInfo.getLinkInformation().setPatientLinked(connectionStatus > 0);
				}
				setupManageButton();

				boolean shouldRefreshForRowTypes = data.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", false);
				// Row settings changed, so cached readings may be stale. Clearing them makes the
				// next load fetch fresh data.
				if (shouldRefreshForRowTypes) {
					//invalidate the cached flowsheet data
					ServiceLocator.clearFlowsheetData();
				}
			}
		}
	}

	/**
	 * Called when this fragment is about to be attached.
	 *
	 * @param context	A reference to the target activity.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		if (context instanceof FlowsheetListListener) {
			// Without this listener, preempting is disabled and the list is always shown.
			listener = (FlowsheetListListener) context;
		}
	}

	/**
	 * Called when the components of this fragment have been concluded, but the UI is yet to be
	 * fleshed out.
	 *
	 * @param savedInstanceState	Any instance state information from a previous instance of this fragment.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		googleFitHelper = new SyncJobScheduler(getContext());
	}

	/**
	 * Called when it is the appropriate time to create each view object for the fragment.
	 *
	 * @param inflater				A layout inflater to turn .xml files into real views.
	 * @param container				A container ViewGroup to organize this fragment's views.
	 * @param savedInstanceState	Any instance state information from a previous instance of this fragment.
	 * @return						The root view of the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.wp_tmh_flowsheet_list_fragment, container, false);

		// Load views
		loadingView = root.findViewById(R.id.wp_flowsheet_list_Loading);
		recyclerView = (RecyclerView) root.findViewById(R.id.wp_general_fragment_container);
		emptyView = (TextView) root.findViewById(R.id.wp_flowsheet_list_empty);
		manageButton = (CoreButton) root.findViewById(R.id.wp_manage_connections);

		// Set background color
		IPETheme theme = ContextProvider.getCurrentTheme();
		if (theme != null) {
			root.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
		}

		return root;
	}

	/**
	 * Called after this fragment's view has been inflated and set up.
	 *
	 * @param view					The root view of this fragment.
	 * @param savedInstanceState	Any instance state information from a previous instance of this fragment.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Pull in the list of flowsheets
		FlowsheetService.getFlowsheets(new FlowsheetService.FlowsheetsCallback() {
			@Override
			public void onSuccess(List<Flowsheet> flowsheets) {
				// Temporarily store flowsheet data, so we can let Google Fit finish loading first (depending on context)
				activeFlowsheets.clear();
				completedFlowsheets.clear();

				for (Flowsheet flowsheet : flowsheets) {
					if (flowsheet.isActive()) {
						activeFlowsheets.add(flowsheet);
					} else {
						completedFlowsheets.add(flowsheet);
					}
				}

				// With exactly one active flowsheet and no completed ones, the flowsheet is opened
				// directly. The list adapter is only built when the list will be shown.
				boolean shouldPreempt = (activeFlowsheets.size() == 1) && completedFlowsheets.isEmpty() && (listener != null);

				if (!shouldPreempt) {
					// If the single flowsheet can't be opened directly, then show a list.
					recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
					recyclerView.setAdapter(buildAdapter());
				}

				// Set up Google Fit data integration
				checkGoogleFitConnection(shouldPreempt);
			}

			@Override
			public void onError(ServiceError error) {
				loadingView.setVisibility(View.GONE);
				onWebServiceTaskFailed(error, true);
			}

			@Override
			public void onEmpty() {
				// Show the empty message rather than a blank list.
				loadingView.setVisibility(View.GONE);
				emptyView.setText(R.string.wp_flowsheet_list_empty);
				emptyView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * We check if the active flowsheets contain at least one allowed Google Fit row type, and store
	 * the names and decimals of those rows. Returns true if rows are present, false otherwise.
	 */
	private boolean populateGoogleFitRows() {
		Set<Integer> rowTypes = new HashSet<>();

		for (Flowsheet flowsheet : activeFlowsheets) {
			for (FlowsheetRow row : flowsheet.getRows()) {
				int dataTypeCode = row.getDataType();
				FlowsheetDataType dataType = FlowsheetDataType.toDataType(dataTypeCode);

				// A row qualifies only if the server allows its data type and the type is a Google
				// Fit row. Shared data types overwrite one another's name and decimals.
				if (hasAllowedRow(dataType) && dataType.isGoogleFitRow()) {
					rowTypes.add(dataTypeCode);

					String rowName = row.getName();
					if (FlowsheetUtil.isBloodPressureTypeCode(dataTypeCode)) {
						// Systolic and diastolic rows share one display name, so the sync prompt
						// lists blood pressure once.
						rowName = getString(R.string.wp_flowsheet_blood_pressure);
					}
					rowNames.put(dataTypeCode, rowName);
					rowValues.put(dataTypeCode, row.getDecimals());
				}
			}
		}

		if (!rowTypes.isEmpty()) {
			int[] enabledRows = new int[rowTypes.size()];
			int i = 0;
			for (int row : rowTypes) {
				enabledRows[i++] = row;
			}
			// This writes the derived rows into googleFitInfo, which showSyncPrompt then checks
			// against the ones already known.
			googleFitInfo.setEnabledRows(enabledRows);
			return true;
		} else {
			return false;
		}
	}

	private void showSyncPrompt() {
		FlowsheetUtil.showSyncPrompt(getContext(),
									 googleFitHelper,
									 googleFitInfo,
									 rowNames,
									 new SyncPromptListener() {
										 public void onConfirm() { startGoogleFitLinks(true); }
										 public void onCancel() { /* nothing to do */ }
									 });
	}

	private void setupManageButton() {
		manageButton.setVisibility(View.GONE);

		manageButton.setText(FlowsheetUtil.getConnectButtonText(googleFitHelper, googleFitInfo));
		// Bottom padding keeps the last list item from sitting under the floating button.
		recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button));
		manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startGoogleFitLinks(relinkPending); }
		});
		manageButton.setRecyclerView(recyclerView);
		manageButton.setVisibility(View.VISIBLE);
	}

	private RecyclerView.Adapter<RecyclerView.ViewHolder> buildAdapter() {
		// The "Active" header is only shown when both groups exist. The "Completed" header is
		// shown whenever there are completed flowsheets.
		boolean showHeaders = !activeFlowsheets.isEmpty() && !completedFlowsheets.isEmpty();

		List<Flowsheet> combinedList = new ArrayList<>();
		if (showHeaders) {
			combinedList.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_active)));
		}
		combinedList.addAll(activeFlowsheets);

		if (!completedFlowsheets.isEmpty()) {
			combinedList.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_completed)));
			combinedList.addAll(completedFlowsheets);
		}

		return new FlowsheetListAdapter(combinedList);
	}

	/**
	 * Despite its name, this maps data type codes to unit names. Rows with a blank unit are left
	 * out.
	 */
	private HashMap<Integer, String> buildRowNameMap() {
		HashMap<Integer, String> rowUnits = new HashMap<>();

		for (AllowedRowInformation row : googleFitInfo.getAllowedRows()) {
			String unitName = row.getUnit();
			if (!StringUtils.isBlank(unitName)) {
				rowUnits.put(row.getDataType().getValue(), unitName);
			}
		}
		return rowUnits;
	}

	private boolean hasAllowedRow(FlowsheetDataType dataType) {
		for (AllowedRowInformation row : googleFitInfo.getAllowedRows()) {
			if (row.getDataType() == dataType) {
				return true;
			}
		}

		return false;
	}

	private void startGoogleFitLinks(boolean preempt) {
		Intent intent = GoogleFitLinksActivity.createIntent(getContext(),
															googleFitInfo,
															rowNames,
															rowValues,
															buildRowNameMap(),
															preempt);
		startActivityForResult(intent, 1);
	}

	private void checkGoogleFitConnection(boolean preempt) {
		if (GoogleFitSync.isGoogleFitAvailable()) {
			// The decision to preempt is passed through the callback, so the next screen is chosen
			// after the account info arrives.
			GoogleFitSync.fetchAccountInfo(googleFitHelper.getLinkedId(), new GoogleFitLinkCallback(this, preempt));
		} else if (preempt) {
			// Google Fit is not available here, so the flowsheet opens without any Google Fit
			// data.
			listener.openFlowsheet(activeFlowsheets.get(0), null, null, null, null, relinkPending);
		} else {
			loadingView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void showFlowsheetList(boolean preempt) {
		if (preempt) {
			listener.openFlowsheet(activeFlowsheets.get(0), googleFitInfo, rowNames, rowValues, buildRowNameMap(), relinkPending);
		} else {
			loadingView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			setupManageButton();
			// The prompt may launch the links screen again on confirm. If relinking is pending,
			// the links screen also starts with preempt set to true.
			showSyncPrompt();
			if (relinkPending) {
				startGoogleFitLinks(true);
			}
		}
	}

	/**
	 * An interface for communicating with the target activity.
	 */
	public interface FlowsheetListListener {
		void openFlowsheet(Flowsheet flowsheet, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames, HashMap<Integer, Integer> rowValues, HashMap<Integer, String> rowUnits, boolean relinkPending);
	}

	static class GoogleFitLinkCallback implements GoogleFitSync.InfoCallback {
		final FlowsheetListFragment fragment;
		final boolean openDirectly;

		GoogleFitLinkCallback(FlowsheetListFragment fragment, boolean openDirectly) {
			this.fragment = fragment;
			this.openDirectly = openDirectly;
		}

		@Override
		public void onError(ServiceError error) {
			// Skip the Google Fit data if it couldn't be loaded.
			if (openDirectly) {
				fragment.listener.openFlowsheet(fragment.activeFlowsheets.get(0), null, null, null, null, fragment.relinkPending);
			} else {
				fragment.loadingView.setVisibility(View.GONE);
				fragment.recyclerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onInfo(GoogleFitInfo info) {
			// The device list is changed below, which removes this device's own entry. Afterwards,
			// getDevices holds only other devices.
			fragment.googleFitInfo = info;

			boolean myDeviceLinked = false;
			for (int i = 0; i < fragment.googleFitInfo.getDevices().size(); i++) {
				if (DeviceUtil2.getDeviceId().equals(fragment.googleFitInfo.getDevices().get(i).getId())) {
					fragment.googleFitInfo.getDevices().remove(i);
					myDeviceLinked = true;

					// If Google Fit isn't configured for the current user on this device, unlink it
					// and forget who linked it.
					if (!fragment.googleFitHelper.isConfiguredForCurrentUser()) {
						// A link exists on the server but this device is not configured for this
						// user, so the server link and the stored linked user are both dropped.
						GoogleFitSync.unlinkAccount(DeviceUtil2.getDeviceId(), null);
						PreferenceStore.removeKey("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
					}
					// This stops after removing an item so the index loop does not skip the next
					// element.
					break;
				}
			}

			// Cancel the syncing if this device isn't linked but is configured for the current user.
			if (!myDeviceLinked && fragment.googleFitHelper.isConfiguredForCurrentUser()) {
				// The server shows no link for this device, so local scheduled syncing is stopped.
				fragment.googleFitHelper.cancelSync();
			}

			if (fragment.googleFitInfo.isAllowExternalLinking() && fragment.populateGoogleFitRows()) {
				String linkedUser = PreferenceStore.getString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", "");
				String expectedUser = CustomStrings.getUserKeyPrefix() + ServiceLocator.getLocalWprId();

				// Little bit of extra handling in case we upgraded and don't know who linked their device
				if (!fragment.googleFitHelper.isConfiguredForCurrentUser() &&
					linkedUser.equals(expectedUser)) {
					PreferenceStore.removeKey("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");

					AlertDialogs.showYesNoFromResources(fragment.getContext(),
						0,
						R.string.wp_google_fit_upgrade_app_relink,
						R.string.wp_google_fit_upgrade_app_relink_positive,
						R.string.wp_google_fit_upgrade_app_relink_negative,
						new RelinkDialogListener(this));
				} else {
					// Rows exist and no relink is needed, so the flow continues with the Google
					// Fit data loaded.
					fragment.showFlowsheetList(openDirectly);
				}
			} else if (openDirectly) {
				fragment.listener.openFlowsheet(fragment.activeFlowsheets.get(0), null, null, null, null, fragment.relinkPending);
			} else {
				fragment.loadingView.setVisibility(View.GONE);
				fragment.recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	static class RelinkDialogListener implements AlertDialogs.YesNoListener {
		final GoogleFitLinkCallback callback;

		RelinkDialogListener(GoogleFitLinkCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			// Set flag to force relinkage
			callback.fragment.relinkPending = true;
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			// Intentionally nothing to do here
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Launch the desired view on complete
			callback.fragment.showFlowsheetList(callback.openDirectly);
		}
	}
}
