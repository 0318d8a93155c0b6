/*
 * Handles the server side of Google Fit: linking, unlinking and fetching settings, exchanging
 * sign-in codes for tokens, and uploading readings. Fetching info, linking and unlinking share
 * buildLinkRequest and send through CustomAsyncTask in the MyChart_2014_Service namespace to the
 * current server. Token exchange and reading upload each run an AsyncTask on the thread pool and
 * report back in onPostExecute, which runs on the main thread. syncReadings first groups the
 * readings into one or more ExternalReadingsRequest objects. It then posts them one by one and
 * folds their outcomes into a single GoogleFitSyncResult. Access tokens are saved through
 * DeviceUtil2 as token and expiry joined by "&&&".
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.WebServiceClient;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Links the patient's Google Fit account to the organization's server, and sends the readings
 * synced from Google Fit to it.
 */
public final class GoogleFitSync {

    /**
     * Passed as the source name in every ExternalReadingsRequest this class builds.
     */
    private static final String SOURCE_TAG = "Google Fit";
    /** The setting that points the Google API calls at another host (a URL without a trailing slash). */
    public static final String PREF_KEY_GOOGLE_API_URL = "epic.mychart.android.library.googlefit#GOOGLE_API_URL";

    /**
     * onLinked gets the ExternalLinkID from the server's answer, or the ID that was sent if the
     * answer has none.
     */
    public interface LinkCallback {
        void onLinked(String id);

        void onError(ServiceError error);
    }

    /**
     * onError can receive a null error when the answer is empty or does not parse as
     * GoogleFitInfo.
     */
    public interface InfoCallback {
        void onError(ServiceError error);

        void onInfo(GoogleFitInfo info);
    }

    /**
     * Both methods are called from onPostExecute, on the main thread; onFailed covers exceptions
     * as well as a missing access token.
     */
    public interface DataCallback {
        void onResult(GoogleFitResponse response);

        void onFailed();
    }

    /**
     * Called once on the main thread, after every request of a sync has been tried or a
     * DISCONNECTED answer has stopped the sync.
     */
    public interface SyncResultCallback {
        void onSyncResult(GoogleFitSyncResult result);
    }

    private GoogleFitSync() {
    }

    public static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    public static boolean isGoogleFitAvailable() {
        // Read from the features the current server reported through ServiceLocator.
        return ServiceLocator.isFeatureAvailable(AuthenticateResponse.Available2017Features.GOOGLE_FIT);
    }

    /**
     * Whether the server takes the readings of several rows in one request.
     */
    public static boolean isMultiRowEnabled() {
        return ServiceLocator.isFeatureAvailable(AuthenticateResponse.Available2014Features.GoogleFitMultiRow);
    }

    /**
     * Stores an access token with its expiry time, in the "token&&&expiryMillis" form the sync
     * reads back.
     */
    static void saveAccessToken(Context context, String userKey, String accessToken, long expiration) {
        PreferenceStore.init(context);
        // For example, token "abc" with expiration 5000 is stored as "abc&&&5000" under userKey.
        DeviceUtil2.saveAccessToken(userKey, accessToken + "&&&" + expiration);
    }

    /**
     * Stores the access token of a new sign-in for the newly linked account.
     */
    static void saveTokenExpiry(Context context, String linkedId, String accessToken, long expiration) {
        // A blank token or an expiry of zero or less returns without writing anything, so such
        // input never replaces a stored token.
        if (StringUtils.isBlank(accessToken) || expiration <= 0) {
            return;
        }
        saveAccessToken(context, linkedId, accessToken, expiration);
    }

    /**
     * Loads the patient's Google Fit settings: the rows that may be synced, the link and the other
     * linked devices.
     */
    public static void fetchAccountInfo(String linkedId, final InfoCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                // An empty answer is handled the same way as one that does not parse: onError with
                // a null ServiceError.
                GoogleFitInfo info = StringUtils.isNullOrEmpty(response) ? null
                        : XmlUtil.parseObject(response, "GoogleFitInfo", GoogleFitInfo.class);
                if (info == null) {
                    callback.onError(null);
                } else {
                    callback.onInfo(info);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        try {
            // If building the request throws, the error reaches the callback at once, on the
            // calling thread, and nothing is sent.
            task.executeXmlRequest("GoogleFit/GetInfo", buildLinkRequest("GetGoogleFitInfoRequest", linkedId), ServiceLocator.getCurrentServer());
        } catch (IOException e) {
            callback.onError(new ServiceError(e));
        }
    }

    /**
     * Links this device's Google Fit account to the patient; the callback gets the new link's ID.
     */
    public static void linkAccount(final LinkCallback callback) {
        // The device ID is sent as the ExternalLinkID as well as the DeviceID, so a successful
        // answer without an ExternalLinkID links under the device ID.
        sendLinkRequest("GoogleFit/Link", "LinkExternalAccountRequest", DeviceUtil2.getDeviceId(), callback);
    }

    /**
     * Removes the link with the given ID (this or another device); the callback may be null.
     */
    public static void unlinkAccount(final String id, final LinkCallback callback) {
        // The given id goes in ExternalLinkID, while DeviceID is still this device's ID.
        sendLinkRequest("GoogleFit/Unlink", "UnlinkExternalAccountRequest", id, callback);
    }

    /**
     * Shared by link and unlink; every use of the callback is guarded, so a null callback only
     * drops the outcome.
     */
    private static void sendLinkRequest(String command, String requestName, final String id, final LinkCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }
                String linkedId = StringUtils.isNullOrEmpty(response) ? null : XmlUtil.getElementText(response, "ExternalLinkID");
                // Example: if the answer lacks ExternalLinkID, linking reports the device ID and
                // unlinking reports the id it was given.
                callback.onLinked(StringUtils.isBlank(linkedId) ? id : linkedId);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        try {
            task.executeXmlRequest(command, buildLinkRequest(requestName, id), ServiceLocator.getCurrentServer());
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new ServiceError(e));
            }
        }
    }

    /**
     * Builds requestName containing ExternalLinkID, DeviceID and Source, in that order. Source is
     * the numeric value of FlowsheetReadingExternalSource.GOOGLE_FIT.
     */
    private static String buildLinkRequest(String requestName, String id) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);
        builder.startDocument();
        builder.startElement(requestName);
        builder.addElement("ExternalLinkID", id);
        builder.addElement("DeviceID", DeviceUtil2.getDeviceId());
        builder.addElement("Source", Integer.toString(FlowsheetReadingExternalSource.GOOGLE_FIT.getValue()));
        builder.endElement(requestName);
        builder.endDocument();
        return builder.toString();
    }

    /**
     * Exchanges the server authorization code of a new Google sign-in for tokens, off the main
     * thread.
     */
    public static void runRemoteTask(Context context, final String clientId, final String clientSecret,
                                     final String authCode, final DataCallback callback) {
        // Run on THREAD_POOL_EXECUTOR, so this exchange does not wait behind other AsyncTasks on
        // the serial default executor.
        new AsyncTask<Void, Void, GoogleFitResponse>() {
            @Override
            protected GoogleFitResponse doInBackground(Void... voids) {
                try {
                    return GoogleFitRestClient.exchangeAuthCode(clientId, clientSecret, authCode);
                } catch (IOException | GoogleAuthException | JSONException e) {
                    // Exceptions are not passed on; a null result makes onPostExecute call
                    // onFailed.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GoogleFitResponse response) {
                // A response without an access token counts as failed too, so onResult always gets
                // a non-blank token.
                if (response == null || StringUtils.isBlank(response.getAccessToken())) {
                    callback.onFailed();
                } else {
                    callback.onResult(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends readings synced from Google Fit to the server at serverUrl. With multi-row support all
     * readings go in one request; otherwise there is one request per data type.
     */
    public static void syncReadings(final String serverUrl, final String userId, final String linkedId, final boolean multiRow,
                                    final Map<Integer, Integer> decimals, final List<FlowsheetReading> readings,
                                    final boolean wifiOnly, final String enabledRows, final boolean manualSync,
                                    final SyncResultCallback callback) {
        // The requests are built on the calling thread before the background task starts, so the
        // readings list is read here and not later.
        final List<ExternalReadingsRequest> requests = new ArrayList<>();
        if (multiRow) {
            requests.add(new ExternalReadingsRequest(SOURCE_TAG, linkedId, readings, decimals, wifiOnly, enabledRows, manualSync));
        } else {
            // LinkedHashMap keeps data types in first-seen order. Example: readings of types 5, 3,
            // 5 give two requests, type 5 with two readings and then type 3 with one.
            Map<Integer, List<FlowsheetReading>> readingsByType = new LinkedHashMap<>();
            for (FlowsheetReading reading : readings) {
                List<FlowsheetReading> typeReadings = readingsByType.get(reading.getDataType());
                if (typeReadings == null) {
                    typeReadings = new ArrayList<>();
                    readingsByType.put(reading.getDataType(), typeReadings);
                }
                typeReadings.add(reading);
            }
            for (Map.Entry<Integer, List<FlowsheetReading>> entry : readingsByType.entrySet()) {
                requests.add(new ExternalReadingsRequest(SOURCE_TAG, linkedId, FlowsheetDataType.toDataType(entry.getKey()),
                        entry.getValue(), decimals, wifiOnly, enabledRows, manualSync));
            }
        }

        new AsyncTask<Void, Void, GoogleFitSyncResult>() {
            @Override
            protected GoogleFitSyncResult doInBackground(Void... voids) {
                // Starts at SUCCESS. A FAILED request sets the result to FAILED, and later
                // successes do not undo it, while DISCONNECTED returns at once and skips the
                // remaining requests.
                GoogleFitSyncResult result = GoogleFitSyncResult.SUCCESS;
                for (ExternalReadingsRequest request : requests) {
                    String requestXml;
                    try {
                        requestXml = request.toXml();
                    } catch (IOException e) {
                        // A request that cannot be serialized counts as failed, but the remaining
                        // requests are still sent.
                        result = GoogleFitSyncResult.FAILED;
                        continue;
                    }
                    // A new client for every request; its result store is read right after the
                    // post, on the same background thread.
                    WebServiceClient client = new WebServiceClient(SessionStore.getWebsiteName());
                    client.postWithDeviceId(serverUrl, userId, "GoogleFit/AddExternalReadings", requestXml,
                            CustomAsyncTask.Namespace.MyChart_2014_Service);
                    GoogleFitSyncResult requestResult = toSyncResult(client.getResultStore());
                    if (requestResult == GoogleFitSyncResult.DISCONNECTED) {
                        return requestResult;
                    }
                    if (requestResult == GoogleFitSyncResult.FAILED) {
                        result = requestResult;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(GoogleFitSyncResult result) {
                // The callback may be null, and the result is then dropped.
                if (callback != null) {
                    callback.onSyncResult(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An unauthorized or forbidden answer, or a DISCONNECTED status, means the link no longer
     * exists on the server.
     */
    private static GoogleFitSyncResult toSyncResult(ServiceError resultStore) {
        // The checks run in this order: HTTP 401 or 403 means DISCONNECTED even before success is
        // checked; any other failure means FAILED; only then is the Status element read.
        int statusCode = resultStore.getStatusCode();
        if (statusCode == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
            return GoogleFitSyncResult.DISCONNECTED;
        }
        if (!resultStore.isSuccess()) {
            return GoogleFitSyncResult.FAILED;
        }
        Object body = resultStore.getResult();
        // A result that is not a String has no Status, and like a missing Status it counts as
        // SUCCESS below.
        String status = body instanceof String ? XmlUtil.getElementText((String) body, "Status") : null;
        if ("DISCONNECTED".equalsIgnoreCase(status)) {
            return GoogleFitSyncResult.DISCONNECTED;
        }
        // Case is ignored. Example: "Partial-Success" or an empty Status gives SUCCESS,
        // "DISCONNECTED" gives DISCONNECTED, and any other text such as "ERROR" gives FAILED.
        if (StringUtils.isBlank(status) || "SUCCESS".equalsIgnoreCase(status) || "PARTIAL-SUCCESS".equalsIgnoreCase(status)) {
            return GoogleFitSyncResult.SUCCESS;
        }
        return GoogleFitSyncResult.FAILED;
    }
}
