/*
 * Runs one web-service request per instance. A request method wraps the WebServiceClient call in
 * an Operation and starts the task. doInBackground runs that Operation against a fresh client and
 * returns the client's ServiceError, which carries both the status and the result value;
 * onPostExecute then routes that ServiceError to the callback. An optional response type turns a
 * String result into an object first. Set the namespace and the dialog, progress and session flags
 * before calling a request method: the namespace is copied at call time and the flags are read
 * once the task runs, and an AsyncTask can only be executed once.
 */
package epic.mychart.android.library.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import epic.mychart.android.library.custominterfaces.RequestBodyWriter;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Runs one call of the XML web services off the main thread through {@link WebServiceClient}
 * and hands the outcome to a {@link ResponseCallback} on the main thread.
 *
 * @param <T> the type of the result handed to the callback
 */
public class CustomAsyncTask<T> extends AsyncTask<Void, Void, ServiceError> {

    /**
     * The version of the web services a request goes to. The suffix is glued to the base URL.
     */
    public enum Namespace {
        MyChart_2010_Service("", "2010"),
        MyChart_2011_Service("_2011", "2011"),
        MyChart_2012_Service("_2012", "2012"),
        MyChart_2013_Service("_2013", "2013"),
        MyChart_2014_Service("_2014", "2014"),
        MyChart_2015_Service("_2015", "2015"),
        MyChart_2016_Service("_2016", "2016"),
        MyChart_2017_Service("_2017", "2017"),
        MyChart_2018_Service("_2018", "2018"),
        MyChart_2019_Service("_2019", "2019"),
        MyChart_2020_Service("_2020", "2020"),
        MyChart_2021_Service("_2021", "2021");

        private final String mSuffix;
        private final String mYear;

        Namespace(String suffix, String year) {
            mSuffix = suffix;
            mYear = year;
        }

        /**
         * @return the suffix added to the web services base URL for this namespace
         */
        public String get() {
            return mSuffix;
        }

        public String getYear() {
            return mYear;
        }
    }

    /**
     * Deferred request: run once on the worker thread with the task's own client, whose result
     * store is read back afterwards as the outcome.
     */
    private interface Operation {
        void run(WebServiceClient client);
    }

    public static boolean isOfflineMode = false;

    private final ResponseCallback<T> mCallback;
    private final Context mContext;
    private final String mLoadingText;
    /**
     * Request methods copy this into a local when called, so a later setNamespace does not change
     * a request already started.
     */
    private Namespace mNamespace = Namespace.MyChart_2010_Service;
    /**
     * Defaults to true only when a context was given; a dialog needs this, mShowProgress and a
     * non-null context all at once.
     */
    private boolean mShowDialog;
    private boolean mShowProgress = true;
    /**
     * When true, doInBackground returns an unauthorized status without running the operation if
     * SessionStore holds no session ticket.
     */
    private boolean mRequireSession;
    /**
     * Set only when onPreExecute shows a dialog, and reset to null by dismissDialog.
     */
    private ProgressDialog mDialog;
    /**
     * Assigned by start just before the task is submitted, so the worker thread runs the operation
     * of the request method that started it.
     */
    private Operation mOperation;
    /**
     * Must have a public constructor taking one String; only a successful String result is
     * wrapped, and a missing or failing constructor turns the outcome into an error.
     */
    private Class<?> mResponseType;

    public CustomAsyncTask(ResponseCallback<T> callback) {
        this(null, null, callback);
    }

    public CustomAsyncTask(Context context, ResponseCallback<T> callback) {
        this(context, null, callback);
    }

    /**
     * A null context turns the progress dialog off; a null loadingText leaves the dialog without a
     * message.
     */
    public CustomAsyncTask(Context context, String loadingText, ResponseCallback<T> callback) {
        mContext = context;
        mLoadingText = loadingText;
        mCallback = callback;
        mShowDialog = context != null;
    }

    public void setNamespace(Namespace namespace) {
        mNamespace = namespace;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public void setShowDialog(boolean showDialog) {
        mShowDialog = showDialog;
    }

    public void setShowProgress(boolean showProgress) {
        mShowProgress = showProgress;
    }

    public void setRequireSession(boolean requireSession) {
        mRequireSession = requireSession;
    }

    /**
     * Makes the callback receive the response text wrapped in the given type, which is built from
     * the text (such as {@link epic.mychart.android.library.sharedmodel.CareTeamResponse}).
     */
    public void setResponseType(Class<?> responseType) {
        mResponseType = responseType;
    }

    public void setResponseClass(Class<?> responseType) {
        setResponseType(responseType);
    }

    /**
     * The shared thread pool lets this request run beside other tasks instead of queuing behind
     * them on the serial default executor; AsyncTask throws IllegalStateException if one instance
     * is started twice.
     */
    private void start(Operation operation) {
        mOperation = operation;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Read on the calling thread when the request method runs, so the request stays tied to the
     * user selected at that moment.
     */
    private static int currentIndex() {
        return SessionStore.getLocalUserIndex();
    }

    //region Login
    public void login(final String username, final String password, final String orgId, final String websiteName) {
        // Same call as libraryLogin with the fromUI argument fixed to true.
        start(client -> client.authenticate(username, password, websiteName, true, orgId, false));
    }

    public void libraryLogin(final String username, final String password, final boolean fromUI, final String orgId, final String websiteName) {
        start(client -> client.authenticate(username, password, websiteName, fromUI, orgId, false));
    }

    public void tokenLogin(final String username, final String token, final String orgId, final String websiteName, final boolean fromDeepLink) {
        // tokenLogin and secondaryTokenLogin share their leading arguments and differ only in the
        // last two flags: this one passes false and fromDeepLink, secondaryTokenLogin passes true
        // and false.
        start(client -> client.performAuthentication(username, token, websiteName, false, orgId, false, false, fromDeepLink));
    }

    public void secondaryTokenLogin(final String username, final String token, final String orgId, final String websiteName) {
        start(client -> client.performAuthentication(username, token, websiteName, false, orgId, false, true, false));
    }

    public void getPatientAccesses() {
        start(WebServiceClient::loadPatientAccesses);
    }

    public void getCustomStrings(final String orgId) {
        start(client -> client.fetchCustomStrings(orgId));
    }
    //endregion

    //region GET
    public void getSimple(final String command, final int userIndex) {
        // Copied now on the calling thread, because the lambda runs later on the worker thread.
        final Namespace ns = mNamespace;
        start(client -> client.requestData(command, userIndex, null, ns));
    }

    public void getWithParams(final String command, final int userIndex, final String[] pathSegments) {
        final Namespace ns = mNamespace;
        start(client -> client.requestData(command, userIndex, pathSegments, ns));
    }

    /**
     * Takes the current local user index instead of one from the caller.
     */
    public void get2(final String command, final String[] pathSegments) {
        getWithParams(command, currentIndex(), pathSegments);
    }

    public <V extends XmlParsable> void getObject(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement) {
        final Namespace ns = mNamespace;
        final int index = currentIndex();
        // getObject and getList build the same arguments but call different client methods, which
        // also take the namespace and the index in a different order.
        start(client -> client.requestObjectAndStore(command, pathSegments, valueClass, containingElement, index, ns));
    }

    public <V extends XmlParsable> void getObjectWithTimeout(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement, final int timeoutMillis) {
        final Namespace ns = mNamespace;
        final int index = currentIndex();
        start(client -> client.requestObjectAndStoreWithTimeout(command, pathSegments, valueClass, containingElement, index, ns, timeoutMillis));
    }

    public <V extends XmlParsable> void sendLegacyRequest(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement, final String overrideUri) {
        final Namespace ns = mNamespace;
        final int index = currentIndex();
        start(client -> client.requestObjectAndStoreWithBase(overrideUri, command, pathSegments, valueClass, containingElement, index, ns));
    }

    public <V extends XmlParsable> void getList(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement) {
        final Namespace ns = mNamespace;
        final int index = currentIndex();
        start(client -> client.requestObject(command, pathSegments, valueClass, containingElement, ns, index));
    }

    /**
     * Requests the list for the patient at the index.
     *
     * @param requireSession true to send the request only while there is a session
     */
    public <V extends XmlParsable> void getListAsync(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement, final int userIndex, final boolean requireSession) {
        // Overwrites any earlier setRequireSession value for this task.
        mRequireSession = requireSession;
        final Namespace ns = mNamespace;
        start(client -> client.requestObject(command, pathSegments, valueClass, containingElement, ns, userIndex));
    }

    public <V extends XmlParsable> void executeListRequest(final String command, final String[] pathSegments, final Class<V> valueClass, final String containingElement) {
        getList(command, pathSegments, valueClass, containingElement);
    }

    public void getUrlWithTimeout(final String url, final int timeoutMillis) {
        start(client -> client.sendGetToUrl(url, timeoutMillis));
    }

    public void getImage(final String url, final int maxWidthPx, final int maxHeightPx) {
        start(client -> client.fetchImage(url, maxWidthPx, maxHeightPx));
    }

    public void getImageFromUrl(final String url, final int maxWidthPx, final int maxHeightPx, final boolean showProgress) {
        // Set before getImage starts the task, so onPreExecute already sees it.
        mShowProgress = showProgress;
        getImage(url, maxWidthPx, maxHeightPx);
    }
    //endregion

    //region POST
    public void post(final String command, final String xml) {
        postWithTimeout(command, xml, currentIndex());
    }

    public void postDefault(final String command, final String xml) {
        postWithTimeout(command, xml, currentIndex());
    }

    public void postWithTimeout(final String command, final String xml, final int userIndex) {
        final Namespace ns = mNamespace;
        // Passes null where sendRequest passes its override URI.
        start(client -> client.postAuthenticated(command, xml, null, userIndex, ns));
    }

    public void postWithFlags(final String command, final String xml, final int userIndex, final boolean showProgress) {
        mShowProgress = showProgress;
        postWithTimeout(command, xml, userIndex);
    }

    public void sendRequest(final String command, final String xml, final int userIndex, final String overrideUri) {
        final Namespace ns = mNamespace;
        start(client -> client.postAuthenticated(command, xml, overrideUri, userIndex, ns));
    }

    public void executeXmlRequest(final String command, final String xml, final WebServer server) {
        postWithTimeout(command, xml, currentIndex());
    }

    public void postDataStream(final String command, final RequestBodyWriter writer, final int userIndex) {
        final Namespace ns = mNamespace;
        start(client -> client.uploadStream(command, writer, userIndex, ns));
    }
    //endregion

    @Override
    protected void onPreExecute() {
        // The dialog is not cancelable, so it stays up until dismissDialog runs after the request
        // finishes or is cancelled.
        if (mShowDialog && mShowProgress && mContext != null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(mLoadingText);
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }

    @Override
    protected ServiceError doInBackground(Void... voids) {
        // Each run gets a new client for the website stored in SessionStore; the result store it
        // hands out is the object the operation fills and this method returns.
        WebServiceClient client = new WebServiceClient(SessionStore.getWebsiteName());
        ServiceError result = client.getResultStore();
        // Checked before the operation, so no request goes out; the callback then gets onError
        // with the NOSESSION event and an unauthorized status.
        if (mRequireSession && SessionStore.getSessionTicket() == null) {
            result.logEvent("NOSESSION", true);
            result.setStatusCode(java.net.HttpURLConnection.HTTP_UNAUTHORIZED);
            return result;
        }
        try {
            mOperation.run(client);
            // The wrapping runs on the worker thread; failed results and results that are not
            // Strings pass through unchanged.
            if (mResponseType != null && result.isSuccess() && result.getResult() instanceof String) {
                result.setResult(mResponseType.getConstructor(String.class).newInstance(result.<String>getResult()));
            }
        } catch (Throwable t) {
            result.recordError(t);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ServiceError result) {
        // The dialog is dismissed first, so it also goes away when there is no callback.
        dismissDialog();
        if (mCallback == null) {
            return;
        }
        if (result.isSuccess()) {
            // If onSuccess throws, the failure is recorded in the same result and onError follows,
            // so a callback can see onError after a partly run onSuccess.
            try {
                mCallback.onSuccess(result.<T>getResult());
            } catch (Throwable t) {
                result.recordError(t);
                mCallback.onError(result);
            }
        } else {
            mCallback.onError(result);
        }
    }

    @Override
    protected void onCancelled(ServiceError result) {
        // Cancelling only removes the dialog; neither callback method is called.
        dismissDialog();
    }

    private void dismissDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached, such as after its activity has gone; that is ignored here.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
        mDialog = null;
    }
}
