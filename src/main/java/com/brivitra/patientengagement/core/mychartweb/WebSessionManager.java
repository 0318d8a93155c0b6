/*
 * Keeps an off-screen WebView's web session in step with the app's current user, patient and
 * encounter by loading server-issued URLs into it. Public static methods reach a lazily created
 * singleton and turn requests into WebSessionEvent objects. enqueueEvent runs one event at a time
 * as currentEvent, and each event's completion listener calls advanceToNextEvent, which starts the
 * next queued event or, once the queue drains, wakes the listeners registered through
 * awaitSessionIdle. Every page load goes through loadMyChart, which replaces the WebView, gets a
 * URL from a per-mode cache, a URL service or a login-token service, and reports success when the
 * finished page's last path segment fits the mode. A Handler posts a keep-alive event after each
 * idle period and a delayed full reset when waiters stay blocked, while a generation counter
 * discards URL replies that arrive after a newer load or a reset.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSessionManager {
    /**
     * Delay before keepAliveTask fires; scheduleKeepAlive cancels and re-posts it, so the timer
     * restarts after each successful keep-alive, init or context update.
     */
    private static long idleTimeoutMillis = 30000; //30 seconds
    /**
     * logout replaces this with a fresh instance; getInstance recreates it lazily, and the thread
     * that makes that first call supplies the Handler's Looper.
     */
    private static WebSessionManager instance;
    /**
     * When true, URLs fetched for a mode are not cached on the WebSessionModeEnum, so every
     * direct-URL load calls the URL service again.
     */
    private static boolean directUrlCacheDisabled = false;

    /**
     * One callback serves both single page loads and idle waits. A load reports true only when its
     * finished page matched the mode. Idle waiters are always told true, including after a reset.
     */
    public interface IWebSessionEventListener {
        void onComplete(boolean success);
    }

    /**
     * At most one WebView is held; loadMyChart destroys the previous one before creating the next,
     * so starting a load abandons any load still running.
     */
    private WebView webView;
    private UserContext userContext = null;
    private PatientContext patientContext = null;
    private EncounterContext encounterContext = null;
    /**
     * The event being processed; null means the queue is idle, and only in that state does
     * enqueueEvent dispatch a new event at once.
     */
    private WebSessionEvent currentEvent = null;
    /**
     * Events waiting behind currentEvent, run in FIFO order; a queued SWITCH_CONTEXT at the tail
     * is replaced by a newer one.
     */
    private LinkedList<WebSessionEvent> pendingEvents = new LinkedList<>();
    /**
     * Weakly held, so a caller that drops its listener before the queue drains is silently
     * skipped; callers must keep their own strong reference.
     */
    private List<WeakReference<IWebSessionEventListener>> waitingListeners = new ArrayList<>();
    /**
     * Guards against posting cleanupTask twice; cleared whenever an event completes or the session
     * is reset.
     */
    private boolean refreshScheduled = false;
    /**
     * Set by endSession; while true, loadMyChart refuses every load that has no explicit URL, and
     * requestLogoutUrl fails. cleanupSession clears it before logging out.
     */
    private boolean sessionEnded = false;
    /**
     * Once set, it is never cleared in this instance; only logout's replacement instance starts
     * unsuspended again.
     */
    private AtomicBoolean suspended = new AtomicBoolean(false);
    /**
     * True only between logout and the end of its cookie removal, so awaitSessionIdle waits even
     * though the new instance's queue is empty.
     */
    private boolean resetPending = false;
    /**
     * Raised by every loadMyChart, resetSession and resetWebView; a URL reply carries the value
     * from when its load began and is dropped if the value has moved on.
     */
    private int generation = 0;
    /**
     * Bound to the Looper of the thread that built the instance; keepAliveTask and cleanupTask run
     * there.
     */
    private Handler handler;
    /**
     * Filled by a successful SET_UP_LOGOUT event; cleared by initSession and whenever setContexts
     * sees a context change.
     */
    private String logoutUrl;

    /**
     * Fires idleTimeoutMillis after scheduling and only queues a KEEP_ALIVE event, so the ping
     * waits its turn behind any running event.
     */
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            Context context = contextRef.get();
            IPEUser user = userContext != null ? userContext.getUser() : null;
            // With no stored user nothing is queued and the timer is not re-posted; a later init
            // or context update starts it again.
            if (user == null) {
                return;
            }

            // The weakly held context may have been collected, and a user already marked timed out
            // is not pinged.
            if (context != null && isUserLoggedIn() && !user.isTimeout()) {
                WebSessionEvent event = WebSessionEvent.createKeepAliveEvent(userContext, patientContext, encounterContext);
                enqueueEvent(context, event);
            }
        }
    };

    /**
     * Posted with a 2-second delay by awaitSessionIdleInternal and cancelled each time an event
     * completes, so it runs only when a refresh waiter sees no progress for that long; it then
     * drops the whole session and releases the waiters.
     */
    private Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            resetSession();
        }
    };

    /**
     * Context saved by scheduleKeepAlive for the timer callbacks; an Activity is swapped for its
     * application context before being stored.
     */
    private WeakReference<Context> contextRef;

    /**
     * new Handler() binds to the calling thread's Looper, so the first getInstance call must
     * happen on a thread that has one.
     */
    private WebSessionManager() {
        handler = new Handler();
    }

    /**
     * Clears only sessionEnded; a suspended session stays suspended.
     */
    public static void resumeSession() {
        getInstance().markSessionActive();
    }

    private synchronized void markSessionActive() {
        sessionEnded = false;
    }

    /**
     * Plain load with no explicit URL and no extra parameters; the direct-URL flag chooses between
     * the URL service and the login-token service.
     */
    private void startSession(final Context context,
                               final UserContext user,
                               final PatientContext patient,
                               final EncounterContext encounter,
                              final WebSessionModeEnum webSessionMode,
                              boolean useDirectUrl,
                              final IWebSessionEventListener listener) {
        this.loadMyChart(context, user, patient, encounter, webSessionMode, useDirectUrl, listener,null, null);
    }

    /**
     * The listener fires at most once through the WebViewClient, but the early failure paths call
     * it directly, and the code reads it without a null check, so callers must pass one. If a
     * service reply turns out stale, its URL is not loaded and, unless the WebViewClient has
     * already reported, the listener is never called.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadMyChart(final Context context,
                             final UserContext user,
                             final PatientContext patient,
                             final EncounterContext encounter,
                             final WebSessionModeEnum webSessionMode,
                             final boolean useDirectUrl,
                             final IWebSessionEventListener listener,
                             final String directUrl,
                             ArrayList<Parameter> additionalParameters){

        final int requestGeneration = ++generation;
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The generation was raised above, so even this early failure makes pending replies of an
        // earlier call stale.
        if(api == null || !api.isWebSessionEnabled() || suspended.get()) {
            listener.onComplete(false);
            return;
        }

        // Any exception from stopping or destroying the old view is swallowed so a new view is
        // always created.
        if (this.webView != null) {
            try {
                this.webView.stopLoading();
                this.webView.destroy();
            } catch (Exception ignored) {
            }

            this.webView = null;
        }

        // Built on the application context, so the WebView never holds an Activity.
        this.webView = new WebView(context.getApplicationContext());
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(new WebViewClient() {
            // Per-load guard: only the first of onPageFinished or onReceivedHttpError reports a
            // result.
            private boolean completed = false;
            // Full URL of the last page started; onReceivedHttpError compares request paths
            // against it.
            private String lastUrl = null;

            private void notifyComplete(boolean success){
                if(!completed && listener != null) {
                    completed = true;
                    listener.onComplete(success);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                lastUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Result comes from the finished URL's last path segment. A page whose segment is
                // on the ignore list leaves the result open for a later page. Any other page
                // reports whether its segment is on the expected list.
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    boolean ignore = false;
                    boolean match = false;
                    if (webSessionMode.getLastPathSegments() != null) {
                        // Every expected segment is checked with no early exit. For example, with
                        // expected segments "A" and "B", a page ending in "/b" gives match true.
                        for (String lastPathSegment : webSessionMode.getLastPathSegments()) {
                            if (matchesLastPathSegment(uri, lastPathSegment)) {
                                match = true;
                            }
                        }
                    }

                    if (webSessionMode.getIgnorePathSegments() != null) {
                        for (String ignoreLastPathSegment : webSessionMode.getIgnorePathSegments()) {
                            if (matchesLastPathSegment(uri, ignoreLastPathSegment)) {
                                ignore = true;
                                break;
                            }
                        }
                    }

                    // For a reported result the view is destroyed, which ends this load; an
                    // ignored page leaves both the listener and the view alive.
                    if (!ignore) {
                        notifyComplete(match);
                        view.destroy();
                    }
                } else {
                    notifyComplete(false);
                    view.destroy();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if(lastUrl != null && request.getUrl() != null && request.getUrl().getPath() != null) {
                    if (request.getUrl().getPath().equalsIgnoreCase(lastUrl)) {
                        if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500) {
                            notifyComplete(false);
                        }
                    }
                }
            }
        });

        // Checked in order: an explicit URL is loaded even after endSession, then an ended session
        // fails, then the mode's direct URL is used, and otherwise a login token is fetched.
        if(!StringUtils.isBlank(directUrl)){
            loadUrlIfCurrent(directUrl,
                    HttpHeaderFieldsManager.getInstance().getHeaders(),
                    requestGeneration);
        }else if(this.sessionEnded) {
            listener.onComplete(false);
        }else if(useDirectUrl ) {
            // A URL cached by an earlier fetch for this mode is reused without a service call, and
            // additionalParameters are ignored in that case.
            if(webSessionMode.hasCachedDirectUrl()){
                loadUrlIfCurrent(webSessionMode.getCachedRedirectURL(),
                        HttpHeaderFieldsManager.getInstance().getHeaders(),
                        requestGeneration);
            }else {
                // Extra parameters, such as skipCommunityLogout from cleanupSession, reach the
                // server only on this fetch path.
                ArrayList<Parameter> webSessionParams = additionalParameters;
                if(webSessionParams == null){
                    webSessionParams = new ArrayList<>();
                }

                IWebService<GetMyChartUrlResponse> getMyChartUrlWS =
                        WebSessionWebServiceAPIHelper.createMyChartUrlService(new MyChartWebArgs(user, patient, encounter, webSessionMode.getMode(),webSessionParams));
                if (getMyChartUrlWS != null) {
                    getMyChartUrlWS
                            .setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                                @Override
                                public void onWebServiceComplete(GetMyChartUrlResponse response) {
                                    String triageURL = response.getUrl();
                                    // A blank URL counts as failure and is not cached.
                                    if (StringUtils.isBlank(triageURL)) {
                                        listener.onComplete(false);
                                    } else {
                                        if(!directUrlCacheDisabled){
                                            webSessionMode.cacheDirectUrl(triageURL);
                                        }

                                        // Loaded only if no newer load or reset happened while the
                                        // service call was running.
                                        loadUrlIfCurrent(triageURL,
                                                HttpHeaderFieldsManager.getInstance().getHeaders(),
                                                requestGeneration);
                                    }
                                }
                            })
                            .setErrorListener(new OnWebServiceErrorListener() {
                                @Override
                                public void onWebServiceError(WebServiceFailedException wsException) {
                                    listener.onComplete(false);
                                }
                            })
                            .run();
                }else{
                    listener.onComplete(false);
                }
            }
        } else {
            // The token request always sends an empty parameter list; additionalParameters do not
            // apply to this path.
            IWebService<GetLoginTokenResponse> getMyChartTokenWS =
                    WebSessionWebServiceAPIHelper.createLoginTokenService(new MyChartWebArgs(user, patient, encounter, webSessionMode.getMode(),
                            new ArrayList<Parameter>()));
            // If the token service cannot be created, the listener reports failure so that a
            // queued event does not stay current.
            if (getMyChartTokenWS != null) {
                getMyChartTokenWS
                        .setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                            @Override
                            public void onWebServiceComplete(GetLoginTokenResponse response) {
                                String trayRedirectURL = response.getRedirectUrl();
                                // For SSO the redirect URL receives a POST whose body is the SSO
                                // query string's bytes, encoded with the platform default charset
                                // by getBytes(); otherwise it gets a GET with the shared headers.
                                if(response.isSsoPost()){
                                    postUrlIfCurrent(trayRedirectURL,
                                            response.getSsoParamsQuery().getBytes(),
                                            requestGeneration);
                                }else {
                                    loadUrlIfCurrent(trayRedirectURL,
                                            HttpHeaderFieldsManager.getInstance().getHeaders(),
                                            requestGeneration);
                                }
                            }
                        })
                        .setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsException) {
                                listener.onComplete(false);
                            }
                        })
                        .run();
            } else {
                listener.onComplete(false);
            }
        }
    }

    /**
     * Lazy and unsynchronized; logout depends on setting instance to null so that the next call
     * here builds a new manager.
     */
    private static WebSessionManager getInstance() {
        if (instance == null) {
            instance = new WebSessionManager();
        }
        return instance;
    }

    public static PatientContext getPatientContext(){
        return getInstance().patientContext;
    }

    public static UserContext getUserContext(){
        return getInstance().userContext;
    }

    public static boolean isSessionEnded(){
        return getInstance().sessionEnded;
    }

    /**
     * Logged in means a user context is stored; initSession stores one only after a successful
     * INIT load, and cleanup and reset clear it.
     */
    public static boolean isUserLoggedIn(){
        return getInstance().userContext != null;
    }

    /**
     * Gate for every queued event. A null context, a missing organization or an organization
     * without MO_DIRECT_URL returns false, and enqueueEvent then drops the event without calling
     * anyone.
     */
    public static boolean isDirectUrlAvailable(OrganizationContext orgContext) {
        if (orgContext == null) {
            return false;
        }

        IPEOrganization organization = orgContext.getOrganization();
        if (organization != null) {
            return organization.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL);
        }

        return false;
    }

    /**
     * Case-insensitive match on the URL's last segment only. For example, ".../app/Home" matches
     * "home", while a blank last segment never matches.
     */
    private boolean matchesLastPathSegment(Uri uri, String lastPathSegments) {
        String lastPathSegment = uri.getLastPathSegment();
        if (StringUtils.isBlank(lastPathSegment)) {
            return false;
        }

        return lastPathSegment.equalsIgnoreCase(lastPathSegments);
    }

    /**
     * Each local flag holds whether a pair is the same. A null new value is the same only when the
     * stored value is also null; otherwise the new object's isSame check against the stored one
     * decides. The result is true when any pair differs, so a null new encounter with one stored
     * gives true.
     */
    private boolean isContextChanged(UserContext newUserContext,
                                     PatientContext newPatientContext,
                                     EncounterContext newEncounterContext) {
        boolean userChanged = (newUserContext == null) ?
                (userContext == null) :
                newUserContext.isSameUser(userContext);
        boolean patientChanged = (newPatientContext == null) ?
                (patientContext == null) :
                newPatientContext.isSamePatient(patientContext);

        boolean encounterChanged = (newEncounterContext == null) ?
                (encounterContext == null) :
                newEncounterContext.isSameEncounter(encounterContext);

        return !userChanged || !patientChanged || !encounterChanged;
    }

    /**
     * Two loads in a row, KEEP_ALIVE and then KEEP_ALIVE_ASP, both through the direct-URL path.
     * Only when both succeed is the timer re-posted.
     */
    private void keepAlive(final Context context,
                           final UserContext user,
                           final PatientContext patient,
                           final EncounterContext encounter,
                           final IWebSessionEventListener listener) {
        // With no stored user the event succeeds without loading anything, so the queue moves on.
        if (isUserLoggedIn()) {
            startSession(context, user, patient, encounter, WebSessionModeEnum.KEEP_ALIVE, true, new IWebSessionEventListener() {
                @Override
                public void onComplete(boolean success) {
                    // If the first load fails, the outer listener reports failure at once.
                    if (success) {
                        startSession(context, user, patient, encounter, WebSessionModeEnum.KEEP_ALIVE_ASP, true, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Uses the context saved by the last scheduleKeepAlive; if it
                                    // has been collected, the timer is not restarted.
                                    scheduleKeepAlive(contextRef.get());
                                }

                                if (listener != null) {
                                    listener.onComplete(success);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onComplete(false);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * Drops the load when gen is older than generation, for example when another loadMyChart or a
     * reset has run since the request began.
     */
    private void loadUrlIfCurrent(String url, Map<String, String> headers, int gen) {
        if (gen != generation) {
            return;
        }

        if (webView != null) {
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Stores new contexts directly, with no init load, and then restarts the keep-alive timer.
     */
    public static void updateContext(final Context context,
                                     final UserContext newUserContext,
                                     final PatientContext newPatientContext,
                                     final EncounterContext newEncounterContext) {
        getInstance().applyContext(context, newUserContext, newPatientContext, newEncounterContext);
    }

    private synchronized void applyContext(final Context context,
                                            final UserContext newUserContext,
                                            final PatientContext newPatientContext,
                                            final EncounterContext newEncounterContext) {
        // With no encounter given, a patient context that is an EncounterContext is used, else a
        // user context that is one. For example, (U, P, null) with P an EncounterContext resolves
        // the encounter to P.
        EncounterContext resolvedEncounterContext = newEncounterContext;
        if (resolvedEncounterContext == null) {
            if (newPatientContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newPatientContext;
            } else if (newUserContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newUserContext;
            }
        }

        // setContexts clears logoutUrl when the contexts change, so the check below then queues a
        // new SET_UP_LOGOUT.
        setContexts(newUserContext, newPatientContext, resolvedEncounterContext);
        if (logoutUrl == null) {
            WebSessionEvent event = WebSessionEvent.createSetUpLogoutEvent(newUserContext, newPatientContext, resolvedEncounterContext);
            this.enqueueEvent(context, event);
        }

        scheduleKeepAlive(context);
    }

    /**
     * Walks backwards so that removing by index never skips an entry; waiters are therefore called
     * in reverse order of registration, and one added during the walk is not reached.
     */
    private void notifyWaitingListeners(){
        for(int i = waitingListeners.size() - 1; i >= 0; i--){
            WeakReference<IWebSessionEventListener> listenerRef = waitingListeners.get(i);
            IWebSessionEventListener listener = listenerRef.get();
            waitingListeners.remove(i);
            if(listener != null){
                listener.onComplete(true);
            }
        }
    }

    /**
     * Permanent for this instance: later loads and logout-URL requests fail at once.
     */
    public static void suspendSession() {
        getInstance().suspend();
    }

    /**
     * Queued as SWITCH_CONTEXT; if another switch is queued before this one runs, it replaces this
     * one.
     */
    public static void queueContextSwitch(Context context,
                                          UserContext newUserContext,
                                          PatientContext newPatientContext,
                                          EncounterContext newEncounterContext) {
        WebSessionEvent event = WebSessionEvent.createSwitchContextEvent(newUserContext, newPatientContext, newEncounterContext);
        getInstance().enqueueEvent(context, event);
    }

    /**
     * Queues a cleanup of the stored session when the given contexts differ from it; the new
     * contexts themselves are not stored.
     */
    public static void refreshContext(final Context context,
                                          final UserContext newUserContext,
                                          final PatientContext newPatientContext,
                                          final EncounterContext newEncounterContext) {
        getInstance().applyContextIfChanged(context, newUserContext, newPatientContext, newEncounterContext);
    }

    /**
     * Full teardown used by cleanupTask and updateContexts: the view, contexts, logout URL, cached
     * direct URLs, timers and queue are all cleared.
     */
    private synchronized void resetSession() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        setContexts(null, null, null);

        handler.removeCallbacks(keepAliveTask);
        currentEvent = null;
        pendingEvents.clear();
        // Waiters are released with true after the queue is emptied.
        notifyWaitingListeners();
        // Makes pending service replies stale. Their listeners never fire, which cannot stall the
        // queue because currentEvent is already null.
        generation++;
        refreshScheduled = false;
        handler.removeCallbacks(cleanupTask);
    }

    private void switchContext(final Context context,
                                final UserContext newUserContext,
                                final PatientContext newPatientContext,
                                final EncounterContext newEncounterContext,
                                final IWebSessionEventListener listener) {
        // Unchanged contexts report success with no load at all.
        if (isContextChanged(newUserContext, newPatientContext, newEncounterContext)) {
            if (userContext != null) {
                // The old session is logged out with forceLogout, which adds skipCommunityLogout=1
                // when the logout URL is fetched. The new session is initialised whatever the
                // logout result.
                cleanupSession(context, userContext, patientContext, encounterContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        initSession(context, newUserContext, newPatientContext, newEncounterContext, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (listener != null) {
                                    listener.onComplete(success);
                                }
                            }
                        });
                    }
                }, true);
            } else {
                initSession(context, newUserContext, newPatientContext, newEncounterContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        if (listener != null) {
                            listener.onComplete(success);
                        }
                    }
                });
            }
        } else {
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * Builds the same SWITCH_CONTEXT event as queueContextSwitch, with the same tail replacement
     * in the queue.
     */
    public static void queueContextChange(Context context,
                                          UserContext newUserContext,
                                          PatientContext newPatientContext,
                                          EncounterContext newEncounterContext) {
        WebSessionEvent event = WebSessionEvent.createSwitchContextEvent(newUserContext, newPatientContext, newEncounterContext);
        getInstance().enqueueEvent(context, event);
    }

    public static void logout(final Context context, final UserContext finalUserContext, final PatientContext finalPatientContext, final EncounterContext finalEncounterContext) {
        // The old instance's view, queue and timers are torn down. The singleton is then replaced,
        // so later static calls reach a fresh instance with no contexts, not ended and not
        // suspended. Waiters carry over, and resetPending keeps new awaitSessionIdle calls waiting
        // until the cookies are gone.
        WebSessionManager previous = getInstance();
        previous.resetWebView();
        instance = null;
        getInstance().waitingListeners.addAll(previous.waitingListeners);
        getInstance().resetPending = true;

        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                // INIT is queued before resetPending is cleared. If accepted, it becomes current
                // and waiters stay until it finishes; if enqueueEvent drops it, the queue is empty
                // and waiters are released here.
                getInstance().enqueueEvent(context, WebSessionEvent.createInitSessionEvent(finalUserContext, finalPatientContext, finalEncounterContext));
                WebSessionManager manager = getInstance();
                synchronized (manager) {
                    manager.resetPending = false;
                    if (manager.currentEvent == null && manager.pendingEvents.isEmpty()) {
                        manager.notifyWaitingListeners();
                    }
                }
            }
        });
    }

    /**
     * Queues a CLEANUP_SESSION for the stored contexts; once it runs, isUserLoggedIn is false
     * until another init.
     */
    public static void refreshCurrentSession(Context context) {
        if (isUserLoggedIn()) {
            UserContext uc = getInstance().userContext;
            PatientContext pc = getInstance().patientContext;
            EncounterContext ec = getInstance().encounterContext;
            getInstance().enqueueEvent(context, WebSessionEvent.createCleanupSessionEvent(uc, pc, ec));
        }
    }

    /**
     * Same staleness rule as loadUrlIfCurrent, for the SSO POST path.
     */
    private void postUrlIfCurrent(String url,
                                  byte[] data,
                                  int gen){
        if (gen != generation) {
            return;
        }

        if(webView != null){
            webView.postUrl(url, data);
        }
    }

    private synchronized void applyContextIfChanged(final Context context,
                                                    final UserContext newUserContext,
                                                    final PatientContext newPatientContext,
                                                    final EncounterContext newEncounterContext) {
        EncounterContext resolvedEncounterContext = newEncounterContext;
        if (resolvedEncounterContext == null) {
            if (newPatientContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newPatientContext;
            } else if (newUserContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newUserContext;
            }
        }

        // A cleanup is queued only for a logged-in session whose stored contexts differ from the
        // resolved new ones; the cleanup uses the stored contexts.
        if (isUserLoggedIn() && isContextChanged(newUserContext, newPatientContext, resolvedEncounterContext)) {
            this.enqueueEvent(context, WebSessionEvent.createCleanupSessionEvent(
                    userContext,
                    patientContext,
                    encounterContext));
        }
    }

    /**
     * Same as awaitSessionIdleWithRefresh with refresh on, so a stalled queue is reset after 2
     * seconds.
     */
    public static void awaitSessionIdleAndRefresh(IWebSessionEventListener listener) {
        getInstance().awaitSessionIdleInternal(listener, true);
    }

    /**
     * Runs under this monitor. A dispatch whose listener fires synchronously, such as an early
     * failure, re-enters advanceToNextEvent on the same thread, which the reentrant lock allows.
     */
    private synchronized void enqueueEvent(Context context, WebSessionEvent event) {
        if (!isDirectUrlAvailable(event.getUserContext())) {
            return;
        }

        if (currentEvent == null) {
            currentEvent = event;
            dispatchCurrentEvent(context);
        } else {
            // Collapses consecutive switches so that only the newest runs. For example, pending
            // [KEEP_ALIVE, SWITCH A] plus SWITCH B becomes [KEEP_ALIVE, SWITCH B].
            if (pendingEvents.size() > 0 && event.getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                if (pendingEvents.getLast().getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                    pendingEvents.removeLast();
                }
            }

            pendingEvents.addLast(event);
        }
    }

    private void dispatchCurrentEvent(Context context) {
        WebSessionEvent event = currentEvent;
        final Context lContext = context;
        // Success is ignored: a failed event is not retried, and the queue simply advances.
        IWebSessionEventListener listener = new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                advanceToNextEvent(lContext);
            }
        };

        UserContext uc = event.getUserContext();
        PatientContext pc = event.getPatientContext();
        EncounterContext ec = event.getEncounterContext();
        switch (event.getEventType()) {
            case INIT_SESSION:
                initSession(context, uc, pc, ec,
                        listener);
                break;
            case SWITCH_CONTEXT:
                switchContext(context, uc, pc, ec,
                        listener);
                break;
            case CLEANUP_SESSION:
                cleanupSession(context, uc, pc, ec,
                        listener, false);
                break;
            case KEEP_ALIVE:
                keepAlive(context, uc, pc, ec,
                        listener);
                break;
            case SET_UP_LOGOUT:
                requestLogoutUrl(uc, pc, ec,
                        listener);
                break;
            default:
                //ignore
        }
    }

    private void setContexts(UserContext newUserContext,
                             PatientContext newPatientContext,
                             EncounterContext newEncounterContext) {
        // Compares against the stored contexts before overwriting them; a change, or a null user,
        // also drops logoutUrl and every mode's cached direct URL, so URLs fetched for the
        // previous contexts are not reused.
        if(newUserContext == null || isContextChanged(newUserContext, newPatientContext, newEncounterContext)){
            userContext = null;
            patientContext = null;
            encounterContext = null;
            logoutUrl = null;
            WebSessionModeEnum.clearCachedDirectUrls();
        }

        // Same encounter fallback as applyContext: the patient context first, then the user
        // context, when either is an EncounterContext.
        EncounterContext resolvedEncounterContext = newEncounterContext;
        if (resolvedEncounterContext == null) {
            if (newPatientContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newPatientContext;
            } else if (newUserContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newUserContext;
            }
        }

        userContext = newUserContext;
        patientContext = newPatientContext;
        encounterContext = resolvedEncounterContext;
    }

    public static void updateContexts(UserContext newUserContext,
                                      PatientContext newPatientContext,
                                      EncounterContext newEncounterContext) {
        getInstance().updateContextsLocked(newUserContext, newPatientContext, newEncounterContext);
    }

    /**
     * Lets the encounter change in place, but any change of user or patient, or a missing stored
     * user or patient, resets the whole session.
     */
    private synchronized void updateContextsLocked(UserContext newUserContext,
                                                   PatientContext newPatientContext,
                                                   EncounterContext newEncounterContext) {
        if (userContext == null || patientContext == null) {
            resetSession();
            return;
        }

        if (!newUserContext.isSameUser(userContext) || !newPatientContext.isSamePatient(patientContext)) {
            resetSession();
            return;
        }

        // Stored exactly as given, without the patient or user fallback, and without a load or a
        // queued event.
        encounterContext = newEncounterContext;
    }

    private void requestLogoutUrl(UserContext userContext,
                                   PatientContext patientContext,
                                   EncounterContext encounterContext,
                                   final IWebSessionEventListener listener) {
        // The same ended, disabled and suspended checks as loadMyChart, but this request never
        // touches the WebView.
        if (sessionEnded) {
            listener.onComplete(false);
            return;
        }

        IApplicationComponentAPI api = ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(api == null || !api.isWebSessionEnabled() || suspended.get()) {
            listener.onComplete(false);
            return;
        }

        // Asks for the LOGOUT mode's URL with no extra parameters and does not cache it on the
        // mode.
        IWebService<GetMyChartUrlResponse> serviceAPI = WebSessionWebServiceAPIHelper.createMyChartUrlService(new MyChartWebArgs(
                userContext,
                patientContext,
                encounterContext,
                WebSessionModeEnum.LOGOUT.getMode(),
                new ArrayList<Parameter>()));
        if (serviceAPI != null) {
            serviceAPI
                    .setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                        @Override
                        public void onWebServiceComplete(GetMyChartUrlResponse response) {
                            if (!StringUtils.isBlank(response.getUrl())) {
                                // Stored only; its presence stops applyContext from queuing
                                // another SET_UP_LOGOUT.
                                logoutUrl = response.getUrl();
                                listener.onComplete(true);
                            } else {
                                listener.onComplete(false);
                            }
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException wsException) {
                            listener.onComplete(false);
                        }
                    })
                    .run();
        }else{
            listener.onComplete(false);
        }
    }

    private void initSession(final Context context,
                              final UserContext userContext,
                              final PatientContext patientContext,
                              final EncounterContext encounterContext,
                              final IWebSessionEventListener listener) {
        // Cleared before the load so that nothing fetched for an earlier session carries over.
        logoutUrl = null;
        WebSessionModeEnum.clearCachedDirectUrls();
        // INIT always uses the login-token path, since it passes useDirectUrl false.
        startSession(context, userContext, patientContext, encounterContext, WebSessionModeEnum.INIT_MODE, false, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                // The timer is cancelled whatever the outcome; only success posts it again.
                handler.removeCallbacks(keepAliveTask);
                if (success) {
                    setContexts(userContext, patientContext, encounterContext);
                    // Queued while the INIT event is still current, so it joins the pending list
                    // and runs right after this event completes.
                    enqueueEvent(context, WebSessionEvent.createSetUpLogoutEvent(userContext, patientContext, encounterContext));
                    scheduleKeepAlive(context);
                }else {
                    setContexts(null, null, null);
                }

                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        });
    }

    public static void endSession() {
        getInstance().setSessionEnded();
    }

    /**
     * Stops the keep-alive timer but leaves the queue and contexts as they are.
     */
    private synchronized void setSessionEnded() {
        sessionEnded = true;
        handler.removeCallbacks(keepAliveTask);
    }

    /**
     * Always cancels first, so at most one keep-alive is pending; a null context leaves the timer
     * off.
     */
    private void scheduleKeepAlive(Context context) {
        handler.removeCallbacks(keepAliveTask);
        if (context != null) {
            if (context instanceof Activity) {
                context = context.getApplicationContext();
            }

            contextRef = new WeakReference<>(context);
            handler.postDelayed(keepAliveTask, idleTimeoutMillis);
        }
    }


    /**
     * Without refresh, a waiter is released only when the queue drains or the session is reset.
     */
    public static void awaitSessionIdle(IWebSessionEventListener listener) {
        awaitSessionIdleWithRefresh(listener, false);
    }

    public static void awaitSessionIdleWithRefresh(IWebSessionEventListener listener, boolean shouldRefreshContext) {
        getInstance().awaitSessionIdleInternal(listener, shouldRefreshContext);
    }

    private synchronized void awaitSessionIdleInternal(IWebSessionEventListener listener, boolean withRefresh) {
        // Idle needs no current event, no pending events and no logout in progress; the listener
        // is then called at once, on the caller's thread.
        if (currentEvent == null && pendingEvents.size() == 0 && !resetPending) {
            listener.onComplete(true);
        } else {
            waitingListeners.add(new WeakReference<>(listener));
            // Only the first refresh waiter posts the timer. For example, a waiter registered at
            // t=0 triggers a reset at t=2s unless some event completes first, which cancels it
            // without re-posting.
            if (!refreshScheduled && withRefresh) {
                refreshScheduled = true;
                handler.postDelayed(cleanupTask, 2000);
            }
        }
    }

    /**
     * Returns true only when no refresh is forced, the user has the direct-URL feature, a session
     * is stored and the resolved contexts match it; any failed check returns false.
     */
    static boolean isContextUnchanged(final UserContext newUserContext,
                                      final PatientContext newPatientContext,
                                      final EncounterContext newEncounterContext,
                                      final boolean forceRefresh) {
        if (forceRefresh) {
            return false;
        }

        if (!WebSessionManager.isDirectUrlAvailable(newUserContext)) {
            return false;
        }

        if (!WebSessionManager.isUserLoggedIn()) {
            return false;
        }

        EncounterContext resolvedEncounterContext = newEncounterContext;
        if (resolvedEncounterContext == null) {
            if (newPatientContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newPatientContext;
            } else if (newUserContext instanceof EncounterContext) {
                resolvedEncounterContext = (EncounterContext) newUserContext;
            }
        }

        return !getInstance().isContextChanged(newUserContext, newPatientContext, resolvedEncounterContext);
    }

    /**
     * Like resetSession, but contexts and waiters are left alone, because logout hands the waiters
     * over to the new instance.
     */
    private synchronized void resetWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        handler.removeCallbacks(keepAliveTask);
        currentEvent = null;
        pendingEvents.clear();
        generation++;
        refreshScheduled = false;
        handler.removeCallbacks(cleanupTask);
    }

    private void cleanupSession(Context context,
                                final UserContext user,
                                final PatientContext patient,
                                final EncounterContext encounter,
                                final IWebSessionEventListener listener,
                                boolean forceLogout) {
        // Stops the timer before logging out so a keep-alive cannot be queued for a session being
        // closed.
        handler.removeCallbacks(keepAliveTask);

        ArrayList<Parameter> additionalParameters = new ArrayList<>();
        if (forceLogout) {
            additionalParameters.add(new Parameter("skipCommunityLogout", "1"));
        }

        // Clears sessionEnded so that loadMyChart does not refuse the logout load after
        // endSession.
        markSessionActive();
        // LOGOUT uses the direct-URL path: a URL cached for this mode is loaded as is, and only a
        // fresh fetch carries the extra parameters.
        loadMyChart(context, user, patient, encounter, WebSessionModeEnum.LOGOUT, true, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        }, null, additionalParameters);

        // Contexts are cleared right after the load is started, not when it completes.
        setContexts(null, null, null);
    }

    /**
     * Only ever sets the flag; loads already running are not stopped.
     */
    private synchronized void suspend() {
        if (!suspended.get()) {
            suspended.set(true);
        }
    }

    /**
     * Called from each event's listener. It cancels any pending refresh reset, starts the next
     * event, and releases waiters only when nothing is left.
     */
    private synchronized void advanceToNextEvent(Context context) {
        currentEvent = null;
        handler.removeCallbacks(cleanupTask);
        refreshScheduled = false;

        if (pendingEvents.size() > 0) {
            currentEvent = pendingEvents.removeFirst();
            dispatchCurrentEvent(context);
        } else {
            notifyWaitingListeners();
        }
    }
}
