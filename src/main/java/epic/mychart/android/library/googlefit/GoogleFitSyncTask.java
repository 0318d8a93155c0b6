package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowValueType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.UrlEncoder;
import epic.mychart.android.library.utilities.DeviceUtil2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to manually and automatic sync google fit data.
 */
class GoogleFitSyncTask extends AsyncTask<Void, Void, List<FlowsheetReading>> {

    /**
     * Exactly one of these is called from onPostExecute, on the main thread.
     */
    interface SyncCallback {
        void onSyncComplete(List<FlowsheetReading> readings, Map<Integer, String> nextTokens);
        void onSyncEmpty();
    }

    private Context context;
    private String userKey;
    private String serverUrl;
    private String refreshToken;
    private String linkedId;
    private int daysToSync;
    private int[] dataTypes;
    private final Map<Integer, String> unitsByType = new HashMap<>();
    /**
     * Filled during fetchReadings and passed to onSyncComplete. It is cleared only in the
     * constructor, so each task instance should run only once.
     */
    private final Map<Integer, String> nextPageTokens = new HashMap<>();
    private Network network;
    private SyncCallback callback;

    GoogleFitSyncTask(Context context, String userKey, String serverUrl,
                      String refreshToken, String linkedId, int daysToSync,
                      final int[] dataTypes, final Map<Integer, String> unitsByType,
                      Network network, SyncCallback callback) {
        this.context = context;
        this.userKey = userKey;
        this.serverUrl = serverUrl;
        this.refreshToken = refreshToken;
        this.linkedId = linkedId;
        this.daysToSync = daysToSync;
        this.dataTypes = dataTypes;
        this.unitsByType.clear();
        this.unitsByType.putAll(unitsByType);
        this.network = network;
        this.nextPageTokens.clear();
        this.callback = callback;
        // The preference store is initialised here because doInBackground reads and writes it.
        PreferenceStore.init(context);
    }

    @Override
    protected List<FlowsheetReading> doInBackground(Void... voids) {
        if (StringUtils.isBlank(userKey) || StringUtils.isBlank(serverUrl) ||
                dataTypes == null || dataTypes.length == 0) {
            // A null result leads onPostExecute to call onSyncEmpty. Last-sync time is not saved
            // in this case.
            return null;
        }

        List<FlowsheetReading> allReadings = new ArrayList<>();

        // Set up the date range based on the days to sync value from the user options.
        Date endDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Example: with daysToSync 7, the window runs from exactly 7 days before now up to now.
        calendar.add(Calendar.DATE, -daysToSync);
        Date startDate = calendar.getTime();

        // Load the saved page tokens for the user and data types.
        int[] reducedDataTypes = dedupeDataTypes(dataTypes);
        // Loaded for the deduplicated types only, so the diastolic type has no token of its own
        // when systolic is kept.
        Map<Integer, String> savedPageTokens = SyncPageTokens.loadPageTokens(userKey, reducedDataTypes);

        // Set up a set to track which Google Fit requests we've made so types sharing one aren't synced twice.
        Set<Object> processedGoogleFitTypes = new HashSet<>();
        boolean noReadingsFound = true;
        for (int dataType : reducedDataTypes) {
            // If the google fit data type has already processed a value, skip it.
            FlowsheetDataType flowsheetDataType = FlowsheetDataType.toDataType(dataType);
            // Several flowsheet types can share one Google Fit request. Only the first type that
            // maps to a given request is fetched, so its points are not counted twice.
            if (processedGoogleFitTypes.contains(flowsheetDataType.getGoogleFitRestRequestContent())) {
                continue;
            }
            processedGoogleFitTypes.add(flowsheetDataType.getGoogleFitRestRequestContent());

            // Fetch readings, for each data type point
            try {
                List<FlowsheetReading> readings =
                        fetchReadings(startDate, endDate, dataType, savedPageTokens.get(dataType));
                // An empty but successful fetch leaves noReadingsFound unchanged.
                if (readings.isEmpty()) {
                    continue;
                }
                // noReadingsFound is cleared after a fetch that returns readings and also after a
                // fetch that fails, so "no readings" is logged only when every fetch succeeded
                // empty.
                allReadings.addAll(readings);
            } catch (IllegalStateException | JSONException e) {
                GoogleFitLogger.reportSyncError(context, flowsheetDataType, e);
            }
            // A failed fetch was already logged above.
            noReadingsFound = false;
        }

        // Log errors if no data were found
        if (noReadingsFound) {
            GoogleFitLogger.logSyncSuccessNoData(context);
        }

        // Save the last sync time.
        saveLastSyncTime(userKey, Calendar.getInstance(LocaleUtil.getLocale()).getTimeInMillis());

        // The result can be an empty list even when every fetch failed; onPostExecute treats this
        // the same as no data.
        return allReadings;
    }

    @Override
    protected void onPostExecute(List<FlowsheetReading> readings) {
        if (readings == null || readings.isEmpty()) {
            callback.onSyncEmpty();
        } else {
            callback.onSyncComplete(readings, nextPageTokens);
        }
    }

    private List<FlowsheetReading> fetchReadings(Date startDate,
                                                 Date endDate,
                                                 final int dataType,
                                                 final String pageToken)
            throws IllegalStateException, JSONException {
        List<FlowsheetReading> readings = new ArrayList<>();
        FlowsheetDataType flowsheetDataType = FlowsheetDataType.toDataType(dataType);

        // Bail out if we don't have a valid type
        if (flowsheetDataType.getGoogleFitValueType() == null) {
            // Checked before any network call, so an unmapped type never requests a token.
            throw new IllegalStateException("Google Fit Value type is null");
        }

        // Get an access token for this user (and refresh if needed).
        String accessToken = getAccessToken();
        if (StringUtils.isBlank(accessToken)) {
            throw new IllegalStateException("Access token null or empty");
        }

        // On a first-page fetch (blank token), a truncated timestamp is stored as the next token.
        // A nextPageToken in the response replaces it further down.
        if (StringUtils.isBlank(pageToken)) {
            // use blank key for first page.
            nextPageTokens.put(dataType, SyncPageTokens.getTruncatedTimestamp());
        }

        // Make the rest call to get the data out of google fit.
        String jsonString = "";
        // Per-user, per-type flag key. An auth error is reported only when it happens twice in a
        // row for the same key.
        String keyStr = userKey + dataType + "RandomFail";
        try {
            jsonString = GoogleFitRestClient.fetchDataPoints(accessToken, startDate, endDate,
                    dataType, pageToken, network);
        } catch (IOException e) {
            GoogleFitLogger.reportConnectionFailure(context, e);
            // The random failure key is not set for network errors.
        } catch (com.google.android.gms.auth.GoogleAuthException e) {
            if (PreferenceStore.getBooleanOrDefault(keyStr, false)) {
                PreferenceStore.putBooleanSync(keyStr, false);
                GoogleFitLogger.reportReauthenticationError(context, e);
                // Second failure in a row: clear the random failure key and report it.
            } else {
                // This may be a random failure, so mark it and report a second one in a row.
                PreferenceStore.putBooleanSync(keyStr, true);
                GoogleFitLogger.reportInitialFailure(context, e);
            }
        }

        // Any failure above leaves jsonString blank, so every failed call ends here with an
        // exception.
        if (StringUtils.isBlank(jsonString)) {
            throw new IllegalStateException("jsonString response is null");
        }

        // The call succeeded, so clear the random failure flag.
        PreferenceStore.putBooleanSync(keyStr, false);

        // Distance and step readings are combined per day.
        boolean isDistanceType = flowsheetDataType == FlowsheetDataType.DISTANCE_WALKING_RUNNING;
        boolean isStepType = flowsheetDataType == FlowsheetDataType.STEP_COUNT;
        boolean isSystolic = flowsheetDataType == FlowsheetDataType.SYSTOLIC;

        //Keep track of the last reading time we see.
        long lastReadingTime = getLastReadingTime(userKey, dataType);
        // Starts at MAX_VALUE so the first min() takes the reading time; latestReadingTime 0 means
        // no paged step or distance point was seen.
        long earliestReadingTime = Long.MAX_VALUE;
        long latestReadingTime = 0;

        // Process any additional readings out of the json
        JSONArray points = null;
        int numPoints = 0;
        JSONObject jsonObject = new JSONObject(jsonString);

        // Store the next page token if it is present.
        if (jsonObject.has("nextPageToken")) {
            String nextPageToken = jsonObject.getString("nextPageToken");
            if (!StringUtils.isBlank(nextPageToken)) {
                nextPageTokens.put(dataType, nextPageToken);
            }
        }

        if (jsonObject.has("point")) {
            points = jsonObject.getJSONArray("point");
            numPoints = points.length();
        } else if (jsonObject.has("insertedDataPoint")) {
            // Some responses list the points under insertedDataPoint instead.
            points = jsonObject.getJSONArray("insertedDataPoint");
            numPoints = points.length();
        }
        if (points == null) {
            // GoogleFit Data doesn't have expected json keys.
            throw new IllegalStateException("expected Json keys not found");
        } else {
            // Keep track of the last reading
            FlowsheetReading lastReading = null;

            for (int i = 0; i < numPoints; i++) {
                // Get start and end times.
                // ex: "endTimeNanos":"1535491083253000000"
                JSONObject pointData = points.getJSONObject(i);
                String endTimeStr = pointData.getString("endTimeNanos");
                // Nanoseconds are turned into milliseconds by dropping the last six digits. For
                // example, 1535491083253000000 becomes 1535491083253. Strings of six digits or
                // fewer are skipped.
                if (endTimeStr.length() > 6) {
                    // Convert nanos to millis.
                    long readingTime = Long.parseLong(endTimeStr.substring(0, endTimeStr.length() - 6));
                    if (readingTime >= startDate.getTime()) {
                        // Store latest time just in case we need it.
                        lastReadingTime = Math.max(lastReadingTime, readingTime);
                        // Steps and distance from a paged request are refetched as a whole range below.
                        if (!isDistanceType && !isStepType || StringUtils.isBlank(pageToken)) {
                            JSONArray pointArray = pointData.getJSONArray("value");
                            if (pointArray.length() <= 0) {
                                //Last reading time tracking is already updated above, even if there
                                //is no reading collected.
                                continue;
                            }
                            JSONObject pointDataValue = pointArray.getJSONObject(0);
                            String originDataSourceId = pointData.getString("originDataSourceId");
                            // Step and distance readings are snapped to the start of the hour by
                            // createReading, so that points in the same hour can be summed.
                            FlowsheetReading reading = createReading(dataType, readingTime, originDataSourceId,
                                    isDistanceType || isStepType);
                            if (flowsheetDataType.getGoogleFitValueType() == GoogleFitValueType.INTEGER_VALUE) {
                                int intVal = pointDataValue.getInt(GoogleFitValueType.INTEGER_VALUE.getValueTypeString());
                                int convertedVal = (int) flowsheetDataType.googleFitToCache(intVal, unitsByType.get(flowsheetDataType.getValue()));
                                reading.setNumericValue(convertedVal);
                                // combine steps from same time
                                if (isStepType && lastReading != null && hasSameInstant(lastReading, reading)) {
                                    // add to the last reading since it is the same instant
                                    lastReading.setNumericValue(lastReading.getNumericValue() + reading.getNumericValue());
                                } else {
                                    readings.add(reading);
                                    lastReading = reading;
                                }
                            } else if (flowsheetDataType.getGoogleFitValueType() == GoogleFitValueType.FLOAT_POINT_VALUE) {
                                double fpVal = pointDataValue.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                String unit = unitsByType.get(flowsheetDataType.getValue());
                                fpVal = flowsheetDataType.googleFitToCache(fpVal, unit);
                                reading.setNumericValue(fpVal);
                                // combine distance from same time
                                if (isDistanceType && lastReading != null && hasSameInstant(lastReading, reading)) {
                                    //append to last reading since it is the same instant
                                    lastReading.setNumericValue(lastReading.getNumericValue() + reading.getNumericValue());

                                } else {
                                    readings.add(reading);
                                    lastReading = reading;
                                }
                                if (isSystolic) {
                                    // For a systolic type, the point is read as holding a second
                                    // value for the diastolic pressure, which becomes its own
                                    // reading at the same time.
                                    double diastolicVal = pointArray.getJSONObject(1).getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                    FlowsheetDataType diastolicType = FlowsheetDataType.DIASTOLIC;
                                    double convertedDiastolicVal =  diastolicType.googleFitToCache(diastolicVal, unit);
                                    FlowsheetReading diastolicReading = createReading(diastolicType.getValue(), readingTime, originDataSourceId, false);
                                    diastolicReading.setNumericValue(convertedDiastolicVal);
                                    readings.add(diastolicReading);
                                }
                            }
                        } else {
                            // For steps and distance on a paged request, keep track of the earliest/latest time.
                            earliestReadingTime = Math.min(earliestReadingTime, readingTime);
                            latestReadingTime = Math.max(latestReadingTime, readingTime);
                        }
                    }
                }
            }

            // If there were readings that were part of the next page token batch, make a separate call
            // for the range so it can be combined as one reading.
            if ((isDistanceType || isStepType) && latestReadingTime > 0) {
                // Use the startDate/endDate which are whole day dates for this request.
                startDate = DateUtil.getStartOfDay(new Date(earliestReadingTime));
                endDate = DateUtil.getEndOfDay(new Date(latestReadingTime));
                List<FlowsheetReading> subPageReadings =
                        fetchReadings(startDate, endDate, dataType, "");
                readings.addAll(subPageReadings);
            }

            // Store the time of the readings we just saw as last reading.
            saveLastReadingTime(userKey, dataType, lastReadingTime);
        }
        return readings;
    }

    static long getLastReadingTime(String userKey, int dataType) {
        return PreferenceStore.getLong(lastReadingKey(userKey, dataType), 0L);
    }

    private static String lastReadingKey(String userKey, int dataType) {
        return "Last Reading" + userKey + dataType;
    }

    private void saveLastReadingTime(String userKey, int dataType, long timestamp) {
        PreferenceStore.putLong(lastReadingKey(userKey, dataType), timestamp);
    }

    private String getAccessToken() {
        // Look for a saved access token. Only use it if it hasn't expired yet.
        String accessToken = "";
        String savedAccessToken = DeviceUtil2.getSavedAccessToken(userKey);
        if (!StringUtils.isBlank(savedAccessToken)) {
            // The saved token has the form "token&&&expiryMillis". Any other form, or an expiry
            // that cannot be parsed, is ignored and a new token is fetched.
            String[] tokenParts = savedAccessToken.split("&&&");
            if (tokenParts.length == 2) {
                // Try to get the expiration date and compare it to the current time.
                try {
                    long old = Long.parseLong(tokenParts[1]);
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Compare current and old times to see if we should use the previous access token.
                    if (currentTime <= old) {
                        accessToken = tokenParts[0];
                    }
                } catch (NumberFormatException ignore) {
                    // silently ignore
                }
            }
        }

        // If we don't have an access token, fetch one using the refresh token
        if (StringUtils.isBlank(accessToken)) {
            GoogleFitResponse response;
            try {
                response = GoogleFitRestClient.fetchAccessToken(refreshToken, linkedId, serverUrl, network);
            } catch (IOException e) {
                GoogleFitLogger.reportConnectionFailure(context, e);
                return null;
            } catch (com.google.android.gms.auth.GoogleAuthException | JSONException e) {
                GoogleFitLogger.reportReauthenticationError(context, e);
                return null;
            }
            accessToken = response.getAccessToken();
            // A token without a positive expiration is still returned and used, but it is not
            // cached.
            if (!StringUtils.isBlank(accessToken) && response.getExpiration() > 0) {
                // Save the new access token with its expiration.
                GoogleFitSync.saveAccessToken(context, userKey, accessToken, response.getExpiration());
            } else {
                GoogleFitLogger.reportReauthenticationError(context, new IllegalStateException("Received blank access token"));
            }
        }

        return accessToken;
    }

    static long getLastSyncTime(String userKey) {
        return PreferenceStore.getLong(lastSyncKey(userKey), 0L);
    }

    private static String lastSyncKey(String userKey) {
        return "Last Sync" + userKey;
    }

    private void saveLastSyncTime(String userKey, long timestamp) {
        PreferenceStore.putLong(lastSyncKey(userKey), timestamp);
    }

    /**
     * Seconds are always cleared. When isStartOfDay is set, hours, minutes and milliseconds are
     * set to their minimum too. Otherwise milliseconds are left untouched.
     */
    private FlowsheetReading createReading(int dataType, long timestamp, String sourceTag, boolean isStartOfDay) {
        FlowsheetReading reading = new FlowsheetReading();
        reading.setExternalSource(FlowsheetReadingExternalSource.GOOGLE_FIT);
        reading.setDataType(dataType);
        // Create a calendar for the timestamp.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        if (isStartOfDay) {
            cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
            cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        }
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        // Set the reading's time and value type.
        reading.setInstantTaken(cal.getTime());
        reading.setValueType(FlowsheetRowValueType.NUMERIC);
        // Only set source tag if we're setting the time from a single point.
        if (!isStartOfDay && !StringUtils.isBlank(sourceTag)) {
            reading.setOriginalSource(UrlEncoder.encode(sourceTag));
        }
        return reading;
    }

    private boolean hasSameInstant(FlowsheetReading lastReading, FlowsheetReading reading) {
        return DateUtil.isSameInstant(lastReading.getInstantTaken(), reading.getInstantTaken());
    }

    //Keep FlowsheetDataType.SYSTOLIC only when FlowsheetDataType.DIASTOLIC is requested too, and drop DIASTOLIC.
    private int[] dedupeDataTypes(int[] dataTypes) {
        Set<Integer> dataTypeSet = new HashSet<>();
        for (int type : dataTypes) {
            dataTypeSet.add(type);
        }
        // Systolic without diastolic drops systolic; otherwise diastolic is dropped, because
        // systolic points produce both readings. Example: {SYS, DIA} becomes {SYS}, and {SYS}
        // becomes {}.
        if (dataTypeSet.contains(FlowsheetDataType.SYSTOLIC.getValue()) &&
                !dataTypeSet.contains(FlowsheetDataType.DIASTOLIC.getValue())) {
            dataTypeSet.remove(FlowsheetDataType.SYSTOLIC.getValue());
        } else {
            dataTypeSet.remove(FlowsheetDataType.DIASTOLIC.getValue());
        }

        // Convert the set back to an array.
        int[] outDataTypes = new int[dataTypeSet.size()];
        int getIndex = 0;
        // HashSet order is not defined, so the output order of types can vary.
        for (int dataType : dataTypeSet) {
            outDataTypes[getIndex] = dataType;
            getIndex++;
        }
        return outDataTypes;
    }
}
