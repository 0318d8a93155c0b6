package epic.mychart.android.library.googlefit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Build;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleFitSyncService extends JobService {

    private String linkedId;
    private int[] enabledRows;
    private int maxSyncDays;
    private boolean wifiOnly;
    private String serverUrl;
    private String userId;
    private boolean multiRow;
    private final Map<Integer, Integer> decimals = new HashMap<>();
    private String refreshToken;
    private String clientId;
    private String clientSecret;

    private Network network = null;

    // Parsed from the job extras, keyed by row number.
    private final Map<Integer, String> rowNames = new HashMap<>();

    private GoogleFitSyncTask syncTask;

    /**
     * Starts the sync task in the background.
     */
    private void startSync(final JobParameters jobParams) {

        syncTask = new GoogleFitSyncTask(this, linkedId, refreshToken, clientId, clientSecret,
                maxSyncDays, enabledRows, rowNames, network, new GoogleFitSyncTask.SyncCallback() {
            @Override
            public void onSyncEmpty() {
                jobFinished(jobParams, false);
                onSyncFinished();
            }

            @Override
            public void onSyncComplete(List<FlowsheetReading> readings,
                                       Map<Integer, String> rowNames) {
                uploadReadings(jobParams, readings, rowNames);
            }
        });
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Construct the decimal map used when comparing values.
     * The even elements in the passed-in array are the keys (i.e. the FlowsheetDataTypes), while the
     * odd ones are the corresponding values (i.e. the number of decimals used in that type).
     *
     * @param decimalArray - Alternating array of FlowsheetDataTypes and number of decimals to use during num comparison.
     */
    private HashMap<Integer, Integer> toDecimalMap(int[] decimalArray) {
        // Pairs are read as key then value, so {5, 1, 7, 2} gives 5 mapped to 1 and 7 mapped to 2.
        // An odd length reads past the end and throws.
        HashMap<Integer, Integer> decimalMap = new HashMap<>();
        if (decimalArray != null && decimalArray.length != 0) {
            for (int i = 0; i < decimalArray.length; i = i + 2) {
                decimalMap.put(decimalArray[i], decimalArray[i+1]);
            }
        }

        return decimalMap;
    }

    private String describeEnabledRows() {
        if (enabledRows == null || enabledRows.length == 0) {
            return "";
        }

        // Gives names such as "SYSTOLIC, DIASTOLIC" built from the row type codes; empty when no
        // rows are enabled.
        StringBuilder builder = new StringBuilder(FlowsheetDataType.toDataType(enabledRows[0]).name());

        for (int i = 1; i < enabledRows.length; i++) {
            builder.append(", ").append(FlowsheetDataType.toDataType(enabledRows[i]).name());
        }

        return builder.toString();
    }

    private boolean isRecentlySynced() {
        long timestamp = GoogleFitSyncTask.getLastSyncTime(linkedId);

        // A timestamp of 0 means no sync is recorded, so the job proceeds.
        if (timestamp == 0) {
            return false;
        }

        Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
        cal.add(Calendar.MINUTE, -10);

        // True when the last sync is later than ten minutes ago; a sync at 12:05 checked at 12:12
        // counts as recent.
        return cal.getTime().before(new Date(timestamp));
    }

    /**
     * Post the list of matched readings from Google Fit to the server
     *
     * @param jobParams Job parameter needed to inform scheduler when job is done
     * @param readings A list of matched readings extracted from Google Fit
     * @param rowNames Row name map where key is the row number
    */
    private void uploadReadings(final JobParameters jobParams,
                                List<FlowsheetReading> readings,
                                final Map<Integer, String> rowNames) {
        GoogleFitSync.syncReadings(serverUrl, userId, linkedId, multiRow, decimals, readings, wifiOnly, describeEnabledRows(), false, new GoogleFitSync.SyncResultCallback() {
                    @Override
                    public void onSyncResult(GoogleFitSyncResult result) {
                        // The job is reported finished before the result is handled, and never
                        // asks for a reschedule.
                        jobFinished(jobParams, false);

                        // A disconnected result cancels future syncs and unlinks the current
                        // user's account.
                        if (result == GoogleFitSyncResult.DISCONNECTED) {
                            SyncJobScheduler scheduler = new SyncJobScheduler(GoogleFitSyncService.this);
                            scheduler.cancelSync();

                            GoogleFitSync.unlinkAccount(DeviceUtil2.getCurrentUserId(), null);
                            GoogleFitLogger.reportEpicFileDisconnected(GoogleFitSyncService.this);
                        } else if (result == GoogleFitSyncResult.SUCCESS) {
                            // Page tokens are saved only on success.
                            for (int row : rowNames.keySet()) {
                                SyncPageTokens.savePageToken(linkedId, row, rowNames.get(row));
                            }

                            GoogleFitLogger.logSyncSuccessWithData(GoogleFitSyncService.this);
                        } else {
                            GoogleFitLogger.reportEpicFileFailed(GoogleFitSyncService.this);
                        }

                        onSyncFinished();
                    }
                });
    }

    /**
     * A helper function to init the row name map
     * @param names encoded string of colon-separated rowNum and value pairs
     */
    private void parseRowNames(String names) {
        // Input "5:kg:7:mmHg" maps row 5 to "kg" and row 7 to "mmHg"; a trailing key without a
        // value is skipped, as is any pair whose key is not an integer.
        String[] segs = names.split(":");

        // Parse out the rowNums and row names
        for (int i = 0; i < segs.length; i = i + 2) {
            if (i + 1 < segs.length) {
                try {
                    int row = Integer.parseInt(segs[i]);
                    String value = segs[i + 1];
                    rowNames.put(row, value);
                } catch (NumberFormatException ignored) {

                }
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        PreferenceStore.init(this);

        // A pending skip flag is cleared and consumed by this one run, so only the next job after
        // it is set is skipped.
        boolean skipSync = PreferenceStore.getBooleanOrDefault("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);

        if (skipSync){
            PreferenceStore.putBooleanSync("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
            jobFinished(jobParams, false);
            return false;
        }

        linkedId = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", "");

        // May be null when the extra is absent; describeEnabledRows handles that as empty.
        enabledRows = jobParams.getExtras().getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows");

        // Skip if synced within the last ten minutes.
        if (isRecentlySynced()) {
            jobFinished(jobParams, false);
            return false;
        }

        serverUrl = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", "");
        userId = DeviceUtil2.getCurrentUserId();
        multiRow = jobParams.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", 0) != 0;
        decimals.clear();
        // The map is cleared first so values from an earlier job on this service instance do not
        // carry over.
        decimals.putAll(toDecimalMap(jobParams.getExtras().getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals")));
        refreshToken = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", "");
        clientId = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", "");
        clientSecret = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", "");
        // Default value is 90 days
        maxSyncDays = jobParams.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", 90);
        // Missing extra defaults to 1, so syncing is Wi-Fi only unless told otherwise.
        wifiOnly = jobParams.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1) != 0;

        // JobParameters.getNetwork exists only from API 28; older versions keep a null network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            network = jobParams.getNetwork();
        }

        String encodedRowNames = jobParams.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", "");
        parseRowNames(encodedRowNames);

        // The sync task runs in the background.
        startSync(jobParams);

        // Return true to indicate the job will possibly still be running in background
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (syncTask != null) {
            // Cancels without interrupting; the running task is dropped from this service.
            syncTask.cancel(false);
            syncTask = null;
        }

        // Returning true asks the scheduler to reschedule the job.
        return true;
    }

    private void onSyncFinished() {
    }
}
