/*
 * Collects everything needed for one HTTP call (URL, request and response processors, parameters,
 * headers, authorization, user agent and listeners) through chained setters that each return this,
 * then run() hands the object to a WebServiceTask as its descriptor. That task calls back into
 * getUrl, getQueryString, getHeaders, writeRequestBody and parseResponse, and finally
 * notifyComplete or notifyError. Besides delegating parsing to the response processor,
 * parseResponse reads community-link and DXR-link response headers when the current organization
 * supports the feature, and the results stay on the instance for getUnlinkedCommunityLinks and
 * getHasDxrLink. A request processor must be set before run, because the body and query methods
 * use it without a null check.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//WebService is a merge between IWebService and IWebServiceTaskDescriptor.

public class WebService<T> implements IWebService<T>, IWebServiceTaskDescriptor<T>
{
    /**
     * Shared by every instance that asks for the custom executor, and created on first use by
     * getExecutor.
     */
    private static ThreadPoolExecutor executor;
    private String url;
    private IWebRequestProcessor requestProcessor;
    private IWebResponseProcessor<T> responseProcessor;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;
    private String authorization;
    private HashMap<String, Object> parameters;
    private HashMap<String, String> headers;
    private String userAgent;
    private boolean useCustomExecutor = false;
    /**
     * Stays null until parseResponse first runs, so getUnlinkedCommunityLinks depends on a
     * response having been parsed.
     */
    private List<PEOrganizationInfo> communityLinks;
    private boolean hasDxrLink;

    /**
     * Core and maximum size are both 10 and the queue is unbounded, so an 11th concurrent request
     * waits in the queue instead of getting a new thread. The keep-alive time is copied from
     * AsyncTask's own pool.
     */
    public static Executor getExecutor() {
        if (executor == null) {
            ThreadPoolExecutor coreExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long keepAliveTime = coreExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS);
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
            executor = new ThreadPoolExecutor(10, 10, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
        }
        return executor;
    }

    public WebService(){
        this.useCustomExecutor = false;
        parameters = new HashMap<>();
        headers = new HashMap<>();
    }

    public WebService(boolean useCustomExecutor) {
        this.useCustomExecutor = useCustomExecutor;
        parameters = new HashMap<>();
        headers = new HashMap<>();
    }

    private void setHasDxrLink(boolean hasDxrLink) {
        this.hasDxrLink = hasDxrLink;
    }

    @Override
    public boolean hasRequestBody() {
        return requestProcessor.hasRequestBody();
    }

    @Override
    public long getRequestBodyLength() {
        return requestProcessor.getContentLength();
    }

    @Override
    public String getQueryString() {
        return requestProcessor.getQueryString();
    }

    @Override
    public IWebService<T> setErrorListener(OnWebServiceErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    @Override
    public void writeRequestBody(OutputStream outputStream) throws WebServiceFailedException {
        requestProcessor.writeBody(outputStream);
    }

    /**
     * Built-in headers go in first and headers from addHeader are copied over them, so
     * addHeader("Accept", "text/plain") replaces the response processor's MIME type. Keys are
     * case-sensitive HashMap keys, so "accept" would be added as a second entry.
     */
    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> requestHeaders = new HashMap<>();
        if(requestProcessor != null) {
            requestHeaders.put("Content-type", requestProcessor.getMimeType());
        }
        if(responseProcessor != null){
            requestHeaders.put("Accept", responseProcessor.getMimeType());
        }
        if(authorization != null){
            requestHeaders.put("Authorization", authorization);
        }
        if(userAgent != null){
            requestHeaders.put("User-Agent", userAgent);
        }
        for(String key : headers.keySet()) {
            requestHeaders.put(key, headers.get(key));
        }
        return requestHeaders;
    }

    @Override
    public IWebService<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public IWebService<T> setUserAgent(String userAgent){
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public void notifyError(WebServiceFailedException e) {
        if (errorListener != null) {
            errorListener.onWebServiceError(e);
        }
    }

    @Override
    public IWebService<T> addParameter(String name, Object value){
        parameters.put(name, value);
        return this;
    }

    @Override
    public IWebService<T> setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    @Override
    public IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    @Override
    public IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        this.responseProcessor = responseProcessor;
        return this;
    }

    @Override
    public IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
        return this;
    }

    @Override
    public IWebService<T> addHeader(String name, String value) {
        // A blank name or a null value is dropped without an error.
        if(!StringUtils.isBlank(name) && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    @Override
    public T parseResponse(InputStream inputStream, Map<String,List<String>> headerFields) throws WebServiceFailedException {

        // Reset on every parse, so the list only ever reflects the latest response.
        communityLinks = new ArrayList<>();
        OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
        IPEOrganization org = null;

        if (orgContext != null) {
            org = orgContext.getOrganization();
        }

        // Falls back to the restricted-access organization from the authentication component when
        // no organization context is available.
        if (org == null) {
            IAuthenticationComponentAPI authComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            if (authComponentApi != null) {
                org = authComponentApi.getCurrentRestrictedAccessOrganization();
            }
        }
        if (org != null && org.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER)) {
            final String COMMUNITY_LINK_STATUS = "COMMUNITY_LINK_STATUS";
            final String COMMUNITY_HAS_DXR_LINK = "COMMUNITY_HAS_DXR_LINK";
            List<String> communityLinkStatus = headerValues(headerFields, COMMUNITY_LINK_STATUS);
            if (communityLinkStatus != null && communityLinkStatus.size() > 0) {
                // Only the first value of the header is used, split on "~". For example, "A~B"
                // yields two PEOrganizationInfo entries, and a piece equal to the fixed marker
                // string is skipped.
                for (String link : communityLinkStatus.get(0).split("~")) {
                    if (!link.equals("X-Epic-H2G-CommunityLinkHeader")) {
                        communityLinks.add(new PEOrganizationInfo(link));
                    }
                }
            }
            List<String> hasDxrLinkList = headerValues(headerFields, COMMUNITY_HAS_DXR_LINK);
            // True only when the first header value equals "true", ignoring case. When the feature
            // is unavailable, this is not called, so the previous value is kept.
            setHasDxrLink(hasDxrLinkList != null && hasDxrLinkList.size() > 0 && !StringUtils.isBlank(hasDxrLinkList.get(0)) && hasDxrLinkList.get(0).equalsIgnoreCase("true"));
        }

        return responseProcessor.getResponse(inputStream, headerFields);
    }

    /**
     * The values of a response header, its name matched ignoring case as HTTP names are (a connection may keep the case
     * the server wrote), or null when the response has none.
     */
    private static List<String> headerValues(Map<String, List<String>> headerFields, String name) {
        // Returns the first matching entry. A null key, which HttpURLConnection uses for the
        // status line, never matches because equalsIgnoreCase(null) is false.
        for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    @Override
    public void notifyComplete(T result) {
        if (completeListener != null) {
            completeListener.onWebServiceComplete(result);
        }
    }

    @Override
    public void run() {
        // Parameters must be pushed into the request processor before the task starts, so that the
        // query string and body include everything added with addParameter.
        applyParameters();
        WebServiceTask<T> webServiceTask = new WebServiceTask<>();
        if (useCustomExecutor) {
            webServiceTask.executeOnExecutor(WebService.getExecutor(), this);
        } else {
            // Without the custom executor, AsyncTask's default execute is used.
            webServiceTask.execute(this);
        }
    }

    public List<PEOrganizationInfo> getUnlinkedCommunityLinks() {
        List<PEOrganizationInfo> unlinkedCommunityLinks = new ArrayList<>();
        for (PEOrganizationInfo communityLink: communityLinks) {
            // link status 1 marks an already linked community
            if (communityLink.getLinkStatus() != 1) {
                unlinkedCommunityLinks.add(communityLink);
            }
        }
        return unlinkedCommunityLinks;
    }

    public boolean getHasDxrLink(){
        return hasDxrLink;
    }

    protected void applyParameters(){
        if(requestProcessor != null && parameters != null){
            requestProcessor.setParameters(parameters);
        }

    }

}
