/*
 * Routes navigations in a WebView by classifying each Uri and calling back into a Client, and also
 * passes page lifecycle events, downloads and a load timeout to that Client. Both
 * shouldOverrideUrlLoading overloads go through dispatchUri. dispatchUri first rewrites MyChart
 * links that carry a destination parameter into geo Uris, then classifies the Uri with
 * classifyDestination, and cancels the load when the Client takes over. The host and the
 * allowed-URL list should be set before navigation starts, because the checks compare against
 * them. A Timer started in onPageStarted reports timeouts and is cancelled in onPageFinished. An
 * HTML connection opened in shouldInterceptRequest is kept in a field until onPageFinished closes
 * it.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class MyChartWebViewClient extends WebViewClient implements DownloadListener {

    /**
     * Outcome categories for a Uri: classifyDestination picks one, and dispatchUri maps each
     * category it receives to a Client call.
     */
    enum Destination{
        MyChartWebsite,
        OtherAllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        LoginRedirect,
        LoginRedirectAbandonCurrent, // Handling for this redirect will be slightly different than a normal LoginRedirect
        Error,
        EpicHttp,
    }

    /**
     * Callbacks through which this class hands control back to its owner; a true result from
     * shouldOpenInApp makes dispatchUri stop the WebView load.
     */
    interface Client{
        boolean shouldOpenInApp(Uri uri, boolean isMyChart);
        void onFileDownload(FileDownloadArgs args);
        void notifyPageStarted(String url);
        void notifyPageCommitVisible(String url);
        void notifyPageFinished(String url);
        void onTimeout();
        void onError();
        void openExternalApp(Uri uri);
        void openPdf(Uri uri);
        void blockUrl(Uri uri);
        void abandonCurrentSession();
        void onWebError();
        void logout();
        void onLoginRedirect();
        void setHtmlBlobLoaded(boolean loaded);
        void handleEpicHttpUri(Uri uri);
    }

    private final Client client;
    /**
     * Patterns checked by WebUtil.isUrlAllowed for Uris not on the MyChart host; setAllowedUrls
     * replaces the whole list.
     */
    private List<String> allowedUrls = new ArrayList<>();
    private String host = "";
    /**
     * Pending 20-second timeout for the current page load; cancelTimeout sets it back to null.
     */
    private Timer timeoutTimer;
    /**
     * GET connection whose stream is served to the WebView for an HTML blob; onPageFinished closes
     * its stream and disconnects it.
     */
    private HttpURLConnection connection;

    MyChartWebViewClient(Client client) {
        this.client = client;
    }

    // Uris on this host are treated as MyChart pages.
    void setHost(String host) {
        this.host = host;
    }

    /**
     * Clears the list before adding, so it holds only the latest collection; a null collection
     * throws from addAll.
     */
    void setAllowedUrls(Collection<String> allowedUrls) {
        this.allowedUrls.clear();
        this.allowedUrls.addAll(allowedUrls);
    }

    Set<String> getAllowedUrls(){
        // Returns a copy, so callers cannot change the client's list, and duplicate entries
        // collapse into one.
        return new HashSet<>(allowedUrls);
    }

    /**
     * Lets the owner stop a pending timeout outside the page lifecycle; a second call finds null
     * and does nothing.
     */
    void cancelTimeout(){
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    Destination classifyDestination(Uri destinationUri){
        if (destinationUri.toString().toLowerCase().startsWith("epichttp://")) {
            return Destination.EpicHttp;
        }

        if (!URLUtil.isNetworkUrl(destinationUri.toString())) {
            return Destination.ExternalApp;
        }

        if (destinationUri.toString().toLowerCase().endsWith(".txt")) {
            return Destination.DisallowedWebsite;
        }

        // On the MyChart host, error pages take precedence over redirects, and an abandon-current
        // bye.asp must be tested before isLoginRedirectUri, which would otherwise claim every
        // bye.asp.
        if(isMyChartHost(destinationUri)) {
            if (isErrorPage(destinationUri)) {
                return Destination.Error;
            }else if(isAbandonCurrentUri(destinationUri)){
                return Destination.LoginRedirectAbandonCurrent;
            }else if (isLoginRedirectUri(destinationUri)) {
                return Destination.LoginRedirect;
            }else if(isPdfUri(destinationUri)){
                return Destination.AllowedPdf;
            }
            return Destination.MyChartWebsite;
        } else if (isDisallowedUri(destinationUri)) {
            if (isPdfUri(destinationUri)) {
                return Destination.AllowedPdf;
            }
            return Destination.OtherAllowedWebsite;
        }

        return Destination.DisallowedWebsite;
    }

    /**
     * Returns true when the WebView should not load the Uri itself, and stops the view's loading
     * in that case. Classification uses the rewritten Uri. A MyChart link with a destination
     * parameter becomes geo:?q=..., which is not a network URL, so it goes to openExternalApp.
     */
    private boolean dispatchUri(WebView view, Uri destinationUri) {
        boolean wasLoadCancelled = false;

        destinationUri = rewriteDestinationUri(destinationUri);

        switch(classifyDestination(destinationUri)) {
            case MyChartWebsite:
                // The Client's answer decides whether the WebView keeps loading; isMyChart is true
                // here and false for other allowed sites.
                wasLoadCancelled = client.shouldOpenInApp(destinationUri, true);
                break;
            case OtherAllowedWebsite:
                wasLoadCancelled = client.shouldOpenInApp(destinationUri, false);
                break;
            // The blocked, PDF, external-app, error, epichttp and abandon cases always cancel the
            // WebView load and hand the Uri or event to the Client.
            case DisallowedWebsite:
                wasLoadCancelled = true;
                client.blockUrl(destinationUri);
                break;
            case AllowedPdf:
                wasLoadCancelled = true;
                client.openPdf(destinationUri);
                break;
            case DisallowedPdf:
            case ExternalApp:
                wasLoadCancelled = true;
                client.openExternalApp(destinationUri);
                break;
            case Error:
                wasLoadCancelled = true;
                client.onError();
                break;
            case EpicHttp:
                wasLoadCancelled = true;
                client.handleEpicHttpUri(destinationUri);
                break;
            case LoginRedirectAbandonCurrent:
                wasLoadCancelled = true;
                client.abandonCurrentSession();
                break;
            case LoginRedirect:
                // There are three outcomes. action=logout logs out, even on default.asp. A
                // default.asp Uri without a token goes to shouldOpenInApp like a normal MyChart
                // page. Anything else, such as bye.asp, goes to onLoginRedirect.
                String lastPath = destinationUri.getLastPathSegment();
                String token = destinationUri.getQueryParameter("token");
                String action = destinationUri.getQueryParameter("action");

                boolean refreshWithNoAction = false;
                boolean logout = !StringUtils.isNullOrEmpty(action) && "logout".equalsIgnoreCase(action);

                if (!StringUtils.isNullOrEmpty(lastPath) && "default.asp".equalsIgnoreCase(lastPath)) {
                    refreshWithNoAction = true;
                }

                if (logout) {
                    wasLoadCancelled = true;
                    client.logout();
                } else {
                    // A default.asp redirect without a token is loaded within the WebView like a normal web request.
                    if (refreshWithNoAction && StringUtils.isNullOrEmpty(token)) {
                        wasLoadCancelled = client.shouldOpenInApp(destinationUri, true);
                    } else {
                        wasLoadCancelled = true;
                        client.onLoginRedirect();
                    }
                }

                break;
        }

        if(wasLoadCancelled){
            view.stopLoading();
        }

        return wasLoadCancelled;
    }

    /**
     * A Uri is a login redirect when its last segment is bye.asp, when its action is logout, or
     * when it is login or default.asp with no token. For example,
     * .../Authentication/Login?token=abc is not a redirect, but the same path without a token is.
     */
    private boolean isLoginRedirectUri(Uri destinationUri){
        if(isMyChartHost(destinationUri)) {
            String lastPath = destinationUri.getLastPathSegment();
            if(StringUtils.isNullOrEmpty(lastPath)){
                return false;
            }
            String action = null;
            String token = null;

            // Query parameters are read only from hierarchical Uris, since Android's Uri throws
            // when asked for query parameters of an opaque one.
            if(destinationUri.isHierarchical()){
                token = destinationUri.getQueryParameter("token");
                action = destinationUri.getQueryParameter("action");
            }

            return lastPath.equalsIgnoreCase("bye.asp") ||
                    "logout".equalsIgnoreCase(action) ||
                    (StringUtils.isNullOrEmpty(token) && (lastPath.equalsIgnoreCase("login") || lastPath.equalsIgnoreCase("default.asp")));
        }

        return false;
    }

    /**
     * True only for bye.asp with skipAbandonCurrent set to a true value, for example
     * bye.asp?skipAbandonCurrent=true. getBooleanQueryParameter treats false or 0 as false and
     * defaults to false when the parameter is absent.
     */
    private boolean isAbandonCurrentUri(Uri destinationUri){
        if(isMyChartHost(destinationUri)) {
            String lastPath = destinationUri.getLastPathSegment();
            if(StringUtils.isNullOrEmpty(lastPath)){
                return false;
            }
            boolean abandonCurrent = false;
            if(destinationUri.isHierarchical()) {
                abandonCurrent = destinationUri.getBooleanQueryParameter("skipAbandonCurrent", false);
            }
            return lastPath.equalsIgnoreCase("bye.asp") && abandonCurrent;
        }
        return false;
    }

    /**
     * Rewrites only MyChart-host Uris that have a destination query parameter; links containing
     * AskFromPatientInitiated?destination, matched case-insensitively, are left unchanged. The Uri
     * becomes geo:?q=<value> with spaces turned into plus signs, so destination=1 Main St gives a
     * q value of 1+Main+St before encoding.
     */
    private Uri rewriteDestinationUri(Uri uri) {
        Uri destinationUri = uri;

        // FOR MYCHART SITES
        if(isMyChartHost(destinationUri)) {
            // The host check ensures the Uri is hierarchical, so getQueryParameterNames does not
            // throw here.
            if(destinationUri.getQueryParameterNames().contains("destination")){
                // Turn the destination parameter into a map (geo) uri, except for patient-initiated ask links.
                if (StringUtils.isNullOrEmpty(destinationUri.toString())
                        || !destinationUri.toString().toLowerCase().contains("askfrompatientinitiated?destination")) {
                    String destinationQueryParameter = null;
                    destinationQueryParameter = destinationUri.getQueryParameter("destination");
                    if (destinationQueryParameter != null) {
                        destinationQueryParameter = destinationQueryParameter.replaceAll(" ", "+");
                    }
                    destinationUri = new Uri.Builder().scheme("geo").appendQueryParameter("q", destinationQueryParameter).build();
                }
            }
        }
        return destinationUri;
    }

    private boolean isDisallowedUri(Uri uri) {
        if (isMyChartHost(uri)) {
            return true;
        }
        return !WebUtil.isUrlAllowed(uri.toString(), allowedUrls);
    }

    /**
     * Suffix test on the whole string, so a query after the extension (file.pdf?x=1) does not
     * count as a PDF.
     */
    private boolean isPdfUri(Uri uri) {
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    /**
     * err.asp is always an error page. inside.asp is one only when the first comma-separated part
     * of mode is error, so mode=error,session gives true and mode=main,error gives false.
     */
    private boolean isErrorPage(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        String mode = null;

        if(uri.isHierarchical()){
            mode = uri.getQueryParameter("mode");
        }

        if(lastPathSegment == null){
            return false;
        }

        if (lastPathSegment.equalsIgnoreCase("err.asp")) {
            return true;
        } else if (lastPathSegment.equalsIgnoreCase("inside.asp") && mode != null) {
            String[] modeParts = mode.split(",");
            if (modeParts.length > 0 && modeParts[0].equalsIgnoreCase("error")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the bare inside.asp landing page, with no mode, action or moworkflow, and any home
     * page unless moworkflow is completeandclose. For example, inside.asp?mode=x does not match,
     * but home?moworkflow=complete does.
     */
    private boolean isInsidePage(Uri destinationUri) {
        String lastPathSegment = destinationUri.getLastPathSegment();
        String mode = null;
        String action = null;
        String moworkflow = null;

        if(destinationUri.isHierarchical()) {
            mode = destinationUri.getQueryParameter("mode");
            action = destinationUri.getQueryParameter("action");
            moworkflow = destinationUri.getQueryParameter("moworkflow");
        }

        if(StringUtils.isNullOrEmpty(lastPathSegment)){
            return false;
        }
        boolean isRoot = lastPathSegment.equalsIgnoreCase("inside.asp") &&
                mode == null && action == null && moworkflow == null;
        boolean isHome = lastPathSegment.equalsIgnoreCase("home");
        boolean moWorkFlowCompleteAndClose = moworkflow != null && moworkflow.equalsIgnoreCase("completeandclose");
        return isRoot || (isHome && !moWorkFlowCompleteAndClose);
    }

    private boolean isHtmlMimeType(String mimeType){
        return mimeType != null && mimeType.equalsIgnoreCase("text/html");
    }

    private boolean isPdfMimeType(String mimeType){
        return mimeType != null && mimeType.equalsIgnoreCase("application/pdf");
    }

    /**
     * Case-insensitive comparison with the host given to setHost; Uris with no host, such as
     * mailto links, never match.
     */
    private boolean isMyChartHost(Uri uri){
        if(uri == null){
            return false;
        }
        if(uri.getHost() == null){
            return false;
        }
        
        return uri.getHost().equalsIgnoreCase(host);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Null urls are ignored; otherwise the download details are passed to the Client as given.
        if (url == null) {
            return;
        }

        Uri downloadUri = Uri.parse(url);
        if (downloadUri == null) {
            return;
        }
        client.onFileDownload(new FileDownloadArgs(downloadUri, userAgent, contentDisposition, mimetype, contentLength));
    }

    @Override
    public void onPageCommitVisible(WebView view, String url){
        super.onPageCommitVisible(view, url);
        client.notifyPageCommitVisible(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cancels the pending timeout so onTimeout does not fire for a page that has finished.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }

        Uri finishedUri = Uri.parse(url);
        // Finishing on an error page or on the inside/home landing page reports onError instead of
        // notifyPageFinished.
        if(isErrorPage(finishedUri) || isInsidePage(finishedUri)){
            client.onError();
        }else{
            client.notifyPageFinished(url);
        }

        // Releases the connection whose stream shouldInterceptRequest handed to the WebView for an
        // HTML blob.
        if(connection != null){
            try {
                connection.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection.disconnect();
        }
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // A new page start replaces any earlier timer, so only the latest load can time out.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();

        // Report a timeout if the page has not finished loading after 20 seconds.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the callback is posted to the view
                // to run on the UI thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        client.onTimeout();
                    }
                });
            }
        }, 20 * 1000);

        // Scheduling comes first, so the timer is already running when the Client hears that the
        // page has started.
        client.notifyPageStarted(url);
    }

    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        client.onWebError();
    }

    /**
     * WebView calls this off the UI thread for each resource. For MyChart webblobfile.asp requests
     * it sends a HEAD request to learn the content type. A PDF stops the page, opens the PDF and
     * gives the WebView an empty body. HTML is fetched again with GET and streamed to the WebView.
     * Any other type, a non-200 status or an IOException falls back to the default handling.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        Uri uri = request.getUrl();
        if(isMyChartHost(uri)){
            if( uri.toString().toLowerCase().contains("webblobfile.asp?")) {
                String mimeType = fetchContentType(uri);
                if(isPdfMimeType(mimeType)){
                    // stopLoading must run on the UI thread, hence the post.
                    view.post(view::stopLoading);
                    client.openPdf(request.getUrl());
                    return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[]{}));
                }else if(isHtmlMimeType(mimeType)){
                    // Disconnects any earlier blob connection before the field is replaced.
                    if(this.connection != null) {
                        connection.disconnect();
                    }

                    try {
                        URL url = new URL(request.getUrl().toString());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();

                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                            client.setHtmlBlobLoaded(true);
                            return new WebResourceResponse(mimeType, null, connection.getInputStream());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns the Content-Type header from a HEAD request, or null on a non-200 status or an
     * IOException; the finally block disconnects the connection in every case.
     */
    private String fetchContentType(Uri uri){
        HttpURLConnection connection = null;
        try{
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                return connection.getContentType();
            }
        }catch(final IOException e){
            e.printStackTrace();
        }finally {
            if(connection != null){
                connection.disconnect();
            }
        }

        return null;

    }

    /**
     * Older WebView callback; it goes through the same dispatchUri as the request overload.
     */
    @Override
    @SuppressWarnings ("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return dispatchUri(view, Uri.parse(url));
    }

    /**
     * Newer overload; returning true tells the WebView not to load the Uri itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return dispatchUri(view, uri);
    }
}
