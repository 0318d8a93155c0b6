/*
 * Static session helpers shared by the library's screens. logOut sets sLogoutInProgress and hands
 * off to a new LogoutManager. endSession stops the timers and clears cookies. It then either sends
 * the logout request, whose callback clears the session only if the ticket is unchanged, or clears
 * at once, and it resets the flags and may relaunch the start screen. The two flags, the manager
 * and the document state are process-wide and shared by all callers. clearSession empties the
 * document state. Other helpers format numbers, show or hide text views, decode Base64 and images,
 * and start other apps, turning a missing handler into a toast.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.authentication.models.SessionTicket;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.LogoutManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.logout.LogoutRequest;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;

/**
 * Session-wide helpers: logout, audit logging, launching activities, and small view and number
 * formatting helpers shared by the library's screens.
 */
public final class SessionUtil {

    /**
     * Extra put on the relaunch intent in endSession, telling the launched screen whether to show
     * the logout notice.
     */
    private static final String EXTRA_SHOW_LOGOUT_NOTICE = "epic.mychart.android.library.extra.SHOW_LOGOUT_NOTICE";
    /**
     * Leads the text built by getUserAgent. Any spaces or parentheses in it become underscores
     * there.
     */
    private static final String USER_AGENT_APP = "Northwind/10.3.3";

    /**
     * Manager of the latest logout. It is replaced on each logOut and used by completeLogout, and
     * it stays set after the logout ends.
     */
    private static LogoutManager sLogoutManager;
    /**
     * True from logOut until endSession or resetLogoutState. While set, it blocks a second logout
     * and makes isSessionActive false.
     */
    private static boolean sLogoutInProgress;
    /**
     * Set only through setRedirectingToLogout. isSamlLogoutComplete reads it, and endSession and
     * resetLogoutState reset it.
     */
    private static boolean sRedirectingToLogout;
    private static String sActiveDocumentId;
    /**
     * Ids from onDocumentViewed and its aliases. As a set, a repeated id is stored once.
     * clearSession empties it.
     */
    private static final Set<String> sViewedDocuments = new HashSet<>();
    private static final Set<String> sDownloadedDocuments = new HashSet<>();

    private SessionUtil() {
    }

    //region Session state
    public static boolean isLoggedIn() {
        // Needs both a user and a ticket, the same test as ServiceLocator.isLoggedIn.
        return SessionStore.getUser() != null && SessionStore.getSessionTicket() != null;
    }

    public static boolean isSessionActive() {
        // Turns false as soon as logOut starts, even though the user and ticket are still stored
        // until the session clears.
        return isLoggedIn() && !sLogoutInProgress;
    }

    public static boolean isSessionAvailable() {
        return isSessionActive();
    }

    public static boolean isValidSession() {
        return isSessionActive();
    }

    public static boolean isSamlLogoutComplete() {
        // True only when neither a logout nor a redirect to logout is pending.
        return !sLogoutInProgress && !sRedirectingToLogout;
    }

    public static void setLogoutInProgress(boolean inProgress) {
        sLogoutInProgress = inProgress;
    }

    public static void setRedirectingToLogout(boolean redirecting) {
        sRedirectingToLogout = redirecting;
    }

    public static void resetLogoutState(Context context) {
        // Only the two flags are reset; the stored session and the document state stay as they
        // are.
        sLogoutInProgress = false;
        sRedirectingToLogout = false;
    }

    public static String getUserAgent() {
        // Example: with MODEL "Pixel 7 (Pro)" and RELEASE "14", the model part becomes
        // "Pixel_7__Pro_" in the next line.
        String value = USER_AGENT_APP + " model/" + Build.MODEL + " OS/" + Build.VERSION.RELEASE;
        // Every space and parenthesis becomes an underscore, including the separators before
        // "model/" and "OS/". The two replaceFirst calls then turn just those first separators
        // back into spaces, so spaces only split the three fields.
        return value.replace(' ', '_').replace('(', '_').replace(')', '_').replaceFirst("_model/", " model/").replaceFirst("_OS/", " OS/");
    }
    //endregion

    //region Logout
    /**
     * Starts logging out; the logout screen shows until the server and web sessions are closed.
     */
    public static void logout(Activity activity, boolean showLogoutNotice, boolean showLoginScreen) {
        // Same as the Context form, with the activity as the context.
        logOut(activity, showLogoutNotice, showLoginScreen);
    }

    public static void logOut(Context context, boolean showLogoutNotice, boolean showLoginScreen) {
        // keepSessionAlive is false here, so the server session is ended. handleIdleTimeout is the
        // only path that can pass true.
        logOut(context, showLogoutNotice, false, showLoginScreen);
    }

    private static void logOut(Context context, boolean showLogoutNotice, boolean keepSessionAlive, boolean showLoginScreen) {
        // A call during a running logout returns at once, so double taps or a timeout don't start
        // a second manager. The flag clears in endSession or resetLogoutState.
        if (sLogoutInProgress) {
            return;
        }
        // The flag is set before the manager starts, so any call arriving while it runs sees it.
        sLogoutInProgress = true;
        sLogoutManager = new LogoutManager();
        sLogoutManager.startLogout(context, showLogoutNotice, keepSessionAlive, null, showLoginScreen);
    }

    public static void completeLogout() {
        // Null until the first logOut, and then nothing happens.
        if (sLogoutManager != null) {
            sLogoutManager.completeLogout();
        }
    }

    public static void handleIdleTimeout(Activity activity, boolean showLogoutNotice, boolean keepSessionAlive) {
        // With no user or ticket there is nothing to end, so a timeout after logout does nothing.
        if (!isLoggedIn()) {
            return;
        }
        logOut(activity, showLogoutNotice, keepSessionAlive, true);
    }

    /**
     * Tells the server the session is over, clears the session and, if asked, returns to the login
     * screen.
     */
    public static void endSession(Context context, boolean showLogoutNotice, boolean keepSessionAlive, String redirectUrl, boolean showLoginScreen) {
        // Read before anything is cleared, because clearing would make isLoggedIn false. Cases:
        // logged in with keepSessionAlive false sends the request; keepSessionAlive true, or not
        // logged in, clears locally at once.
        boolean notifyServer = isLoggedIn() && !keepSessionAlive;
        // Both timers stop whether or not the session is kept alive.
        IdleTimeoutManager.stopTimer();
        SessionTimeoutTimer.cancelTimer();
        // Cookies are kept only when keepSessionAlive is true. The local session is cleared in
        // every case.
        if (!keepSessionAlive) {
            clearSessionCookies();
        }
        // When the server is told, clearing waits for the request's callback. Otherwise it happens
        // now.
        if (notifyServer) {
            sendLogout();
        } else {
            clearSession();
        }
        // Reset at once, even while the logout request is still pending, so a later logOut can
        // start.
        sLogoutInProgress = false;
        sRedirectingToLogout = false;
        // With a null context no screen is launched, even if one was asked for.
        if (showLoginScreen && context != null) {
            Intent intent = MyChartManager.getLaunchIntent(context);
            if (intent != null) {
                // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the existing
                // back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(EXTRA_SHOW_LOGOUT_NOTICE, showLogoutNotice);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Sends the LogoutRequest with the session's ticket, then clears the session (unless a new one
     * has started meanwhile).
     */
    private static void sendLogout() {
        // Captured before posting, so the callback can tell whether the session it ended is still
        // the current one.
        final SessionTicket ticket = SessionStore.getSessionTicket();
        String request;
        try {
            // The request is stamped with the current time in server format. If building it fails,
            // the session clears locally without contacting the server.
            request = new LogoutRequest(DateUtil.formatDate(null, new Date(), DateUtil.DateFormatType.SERVER)).buildRequest();
        } catch (IOException e) {
            clearSession();
            return;
        }
        // Success and error clear the same way, so a failed logout call still ends the local
        // session.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                clearSessionOf(ticket);
            }

            @Override
            public void onError(ServiceError error) {
                clearSessionOf(ticket);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        task.postWithTimeout("Logout", request, -1);
    }

    private static void clearSessionOf(SessionTicket ticket) {
        // This is a reference comparison: if a new login replaced the ticket while the request
        // ran, the new session is left alone.
        if (SessionStore.getSessionTicket() == ticket) {
            clearSession();
        }
    }

    public static void clearSession() {
        // Clears the SessionStore cache plus the document ids tracked here.
        SessionStore.clearCache();
        sViewedDocuments.clear();
        sDownloadedDocuments.clear();
        sActiveDocumentId = null;
    }

    public static void clearSessionCookies() {
        // Removes the WebView store's session cookies (those with no expiry). flush then writes
        // the store to disk.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
        cookieManager.flush();
    }
    //endregion

    //region Audit
    public static void logAudit(AuditLogItem item) {
        AuditLogger.log(item);
    }

    /**
     * Alias of logAudit, which hands the item to AuditLogger.
     */
    public static void logAuditItem(AuditLogItem item) {
        logAudit(item);
    }

    //endregion

    //region Documents
    public static void setActiveDocumentId(String documentId) {
        sActiveDocumentId = documentId;
    }

    public static String getActiveDocumentId() {
        return sActiveDocumentId;
    }

    public static void onDocumentViewed(String documentId) {
        // Null ids are ignored, and a repeated id is stored once.
        if (documentId != null) {
            sViewedDocuments.add(documentId);
        }
    }

    public static void markPreviewed(String documentId) {
        onDocumentViewed(documentId);
    }

    public static void onDocumentDownloaded(String documentId) {
        if (documentId != null) {
            sDownloadedDocuments.add(documentId);
        }
    }

    public static void markDownloaded(String documentId) {
        onDocumentDownloaded(documentId);
    }

    public static void markFileDownloaded(String documentId) {
        onDocumentDownloaded(documentId);
    }

    /**
     * Writes the bytes to a temporary file in the app's cache.
     *
     * @return the file's URI, or null if it could not be written
     */
    public static Uri writeTempFile(Context context, byte[] data) {
        try {
            // Gets a unique name starting with "document" in the cache directory. A null suffix
            // makes Java use ".tmp".
            File file = File.createTempFile("document", null, context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // Closed even when write throws. The IOException then reaches the outer catch,
                // which returns null.
                closeQuietly(out);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }
    //endregion

    //region Patients
    public static boolean isProxyAccess(PatientAccess patient) {
        // A null patient gives false. Otherwise SessionStore decides from the patient's index.
        return patient != null && SessionStore.isProxyIndex(patient.getPatientIndex());
    }

    /**
     * @return true when the user sees more than one record, so texts name the patient
     */
    public static boolean shouldShowPatientName(PatientAccess patient) {
        // Example: a single own record gives false; two records give true; a single record held as
        // proxy gives true.
        return patient != null && (SessionStore.getPatientAccessCount() > 1 || isProxyAccess(patient));
    }

    public static String getAccessLabel(Context context, PatientAccess patient) {
        if (patient == null) {
            // An empty string, not null, so the result can go straight into a view.
            return "";
        }
        return patient.formatTillDate(context, DateUtil.DateFormatType.LONG);
    }

    public static String getRefusalText(Context context, PatientAccess patient) {
        // A patient with no area list gets an empty string rather than an exception from join.
        if (patient == null || patient.getAllowedServiceAreas() == null) {
            return "";
        }
        // Example: areas ["A","B"] with ", " as the localized separator give "A, B".
        return TextUtils.join(CustomStrings.getString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY), patient.getAllowedServiceAreas());
    }

    public static Bitmap getPhotoForPatientIndex(Context context, int patientIndex) {
        return SessionStore.getPatientPhoto(context, patientIndex);
    }

    public static String buildAccountKey(String accountId) {
        // Example: prefix P and account 123 give "P^123^Photo".
        return CustomStrings.getKeyPrefix() + "^" + accountId + "^Photo";
    }

    public static String getArrivalMonitoringKey() {
        // A per-user key made of the user prefix, SessionStore's local id and a suffix. The legacy
        // form is just the suffix, with no user part.
        return CustomStrings.getUserKeyPrefix() + SessionStore.getLocalWprId() + "^ArrivalMonitoring";
    }

    public static String getArrivalMonitoringKeyLegacy() {
        return "ArrivalMonitoring";
    }

    public static String getLocationTrackingKey() {
        return CustomStrings.getUserKeyPrefix() + SessionStore.getLocalWprId() + "^LocationTracking";
    }

    public static String getLocationTrackingKeyLegacy() {
        return "LocationTracking";
    }
    //endregion

    //region Images and bytes
    public static Bitmap loadBitmap(Context context, Uri uri) {
        // A null context or URI gives null without touching the resolver.
        if (context == null || uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and decodeStream gives null for data it can't
            // decode.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            // Closed whether decoding succeeded or failed.
            closeQuietly(in);
        }
    }

    public static Bitmap getPhotoFromUri(Context context, Uri uri) {
        return loadBitmap(context, uri);
    }

    public static Bitmap loadImageBitmap(Context context, String filePath) {
        // decodeFile returns null for a file it can't read or decode.
        return filePath == null ? null : BitmapFactory.decodeFile(filePath);
    }

    public static Bitmap loadVideoThumbnail(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // Without a time argument, getFrameAtTime picks a representative frame. A bad path
            // makes setDataSource throw IllegalArgumentException, which the catch turns into null.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    public static byte[] decodeBase64(String text) {
        // Null or empty input gives an empty array, never null.
        if (text == null || text.length() == 0) {
            return new byte[0];
        }
        // Input that isn't valid Base64 makes decode throw IllegalArgumentException, which is not
        // caught here.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] toByteArray(String base64Text) {
        return decodeBase64(base64Text);
    }

    public static byte[] toBytes(String base64Text) {
        return decodeBase64(base64Text);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure to close is dropped on purpose, so cleanup in finally blocks can't
                // throw.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
    //endregion

    //region Numbers
    public static String formatCurrency(BigDecimal amount) {
        // Null gives an empty string.
        if (amount == null) {
            return "";
        }
        // Uses the default locale's currency and format; for example, 1234.5 in a US locale gives
        // "$1,234.50".
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(amount);
    }

    /**
     * Negative decimals count as 0. Equal minimum and maximum fix the digit count, so 2.5 with 2
     * decimals gives "2.50". NumberFormat rounds half-even, so 0.125 with 2 decimals gives "0.12".
     */
    private static String formatDecimal(double value, int decimals, boolean grouping) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setGroupingUsed(grouping);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }

    /**
     * @return the value rounded to the number of decimals, as text without grouping
     */
    public static String roundValue(double value, int decimals) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 rounds HALF_UP to "2.68", and
        // 0.125 gives "0.13" where formatNumber gives "0.12". toPlainString keeps 1e7 as
        // "10000000" with no exponent and no grouping.
        return BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), java.math.RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatNumber(double value, int decimals) {
        // Same as formatDecimal, with locale grouping such as "1,234.00".
        return formatDecimal(value, decimals, true);
    }

    public static String formatNumberNoGrouping(double value, int decimals) {
        return formatDecimal(value, decimals, false);
    }

    public static String formatDecimal(double value, int decimals) {
        return formatDecimal(value, decimals, true);
    }

    public static String formatDecimalNoGrouping(double value, int decimals) {
        return formatDecimal(value, decimals, false);
    }
    //endregion

    //region Views
    /**
     * Shows the prescription number in the view, or hides the view when there is none.
     */
    public static void setPrescriptionNumber(TextView view, String prescriptionNumber, String label) {
        if (view == null) {
            return;
        }
        // A null or empty number hides the view.
        if (TextUtils.isEmpty(prescriptionNumber)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(label);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setLabelText(TextView view, CharSequence text) {
        setTextAndVisibility(view, text);
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    public static void setTextAndVisibility(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        // The text is set even when empty, so hidden views don't keep stale text.
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static void setTextOrHide(TextView view, CharSequence text) {
        setTextAndVisibility(view, text);
    }

    public static void setTextIfPresent(TextView view, CharSequence text) {
        setTextAndVisibility(view, text);
    }

    public static void setInstructionsView(View container, TextView textView, String instructions) {
        // When hidden, the container goes GONE and textView keeps its old text. Neither view is
        // null-checked.
        if (TextUtils.isEmpty(instructions)) {
            container.setVisibility(View.GONE);
        } else {
            textView.setText(instructions);
            container.setVisibility(View.VISIBLE);
        }
    }

    public static void setScreenshotAllowed(Activity activity, boolean allowed) {
        if (activity == null) {
            return;
        }
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps list. Clearing
        // it allows them again.
        if (allowed) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    //endregion

    //region Launching
    public static void callPhoneNumber(Context context, String phoneNumber) {
        dialPhone(context, phoneNumber);
    }

    public static void dialPhone(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        // Uri.encode escapes characters such as '#' and spaces. ACTION_DIAL only fills in the
        // dialer, so no call starts and no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
        startSafely(context, intent);
    }

    public static void openMap(Context context, String address, View anchor) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // "geo:0,0?q=" asks the map app to search for the address text instead of going to a fixed
        // point.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        startSafely(context, intent);
    }

    public static void openDirections(Context context, String address, View anchor) {
        openMap(context, address, anchor);
    }

    /**
     * Opens the map app at the location, labelled with its name.
     */
    public static void showLocationOnMap(Activity activity, String name, String address, double latitude, double longitude) {
        // The name is preferred. If both the name and the address are empty, no label is added.
        String label = !TextUtils.isEmpty(name) ? name : address;
        // Example: 40.1, -75.2 and name "Clinic" give "40.1,-75.2(Clinic)". Uri.encode turns the
        // comma into %2C but keeps the parentheses, giving geo:40.1,-75.2?q=40.1%2C-75.2(Clinic).
        String query = latitude + "," + longitude + (TextUtils.isEmpty(label) ? "" : "(" + label + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query)));
        startSafely(activity, intent);
    }

    /**
     * Opens the link in the browser.
     */
    public static void openLink(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Uri.parse does not check the text, so a URL with no handling app ends in the toast from
        // startSafely.
        startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * @return an intent that opens the app's page in the Play Store
     */
    public static Intent createPlayStoreIntent(Context context, String appId, String referrer) {
        // The market: scheme is handled by the store app. The id and referrer are encoded so '&'
        // or '=' in them can't add parameters.
        String url = "market://details?id=" + Uri.encode(appId);
        if (!TextUtils.isEmpty(referrer)) {
            url += "&referrer=" + Uri.encode(referrer);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void startSafely(Context context, Intent intent) {
        try {
            // Only ActivityNotFoundException, meaning no installed app handles the intent, becomes
            // a toast. Other exceptions reach the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.wp_session_no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static Intent createPackageIntent(Context context, String packageName, String className) {
        // Names an explicit component without checking that it exists. Starting it through
        // launchActivity turns a missing one into the store fallback or a toast.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packageName, className);
        return intent;
    }

    /**
     * @return the package's launch intent, or a store link when it is not installed and a store URL is given
     */
    public static Intent getLaunchIntentForPackage(Context context, String packageName, String storeUrl) {
        // Null when the package isn't installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null && !TextUtils.isEmpty(storeUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        }
        // Can still be null when neither the app nor a store URL is available.
        return intent;
    }

    public static void launchActivity(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                      CustomFeature.WPFeatureType featureType, boolean finishActivity, String storeUrl) {
        try {
            // With forResult, the result comes back to the caller's onActivityResult with
            // requestCode.
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            // Finishes only after a start that didn't throw, so a failure leaves the current
            // screen open.
            if (finishActivity) {
                activity.finish();
            }
        } catch (ActivityNotFoundException e) {
            if (!TextUtils.isEmpty(storeUrl)) {
                // The store link is itself guarded by startSafely. The caller still finishes if
                // that fails too, after its toast.
                startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                if (finishActivity) {
                    activity.finish();
                }
            } else {
                Toast.makeText(activity, R.string.wp_session_no_app_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void launchFeatureActivity(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                             CustomFeature.WPFeatureType featureType) {
        // Never finishes the caller and has no store fallback; a missing app shows the toast.
        launchActivity(activity, intent, title, forResult, requestCode, featureType, false, null);
    }

    public static void launchIntent(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                    CustomFeature.WPFeatureType featureType) {
        launchActivity(activity, intent, title, forResult, requestCode, featureType, false, null);
    }

    public static void startExternalActivity(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                             CustomFeature.WPFeatureType featureType, boolean finishActivity) {
        // No store fallback, so a missing app only shows the toast, and the caller is not
        // finished.
        launchActivity(activity, intent, title, forResult, requestCode, featureType, finishActivity, null);
    }

    public static void startExternalActivityWithStoreUrl(Activity activity, Intent intent, String title, boolean forResult, int requestCode,
                                                         CustomFeature.WPFeatureType featureType, boolean finishActivity, String storeUrl) {
        launchActivity(activity, intent, title, forResult, requestCode, featureType, finishActivity, storeUrl);
    }
    //endregion
}
