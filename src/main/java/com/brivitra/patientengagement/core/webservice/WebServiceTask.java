package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * An AsyncTask that makes the network call for a web service.
 * There is always exactly 1 web service endpoint descriptor.
 */
class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, WebServiceTask.WebServiceResponse<T>>
{
    /**
     * Holds either a parsed value or an exception, never both, together with the originating
     * descriptor.
     */
    static class  WebServiceResponse<T>{
        private IWebServiceTaskDescriptor<T> descriptor;
        private T value;
        private WebServiceFailedException exception;

        public WebServiceFailedException getException() {
            return exception;
        }

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, T value){
            this.descriptor = descriptor;
            this.value = value;
        }

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, WebServiceFailedException webServiceFailedException){
            this.descriptor = descriptor;
            this.exception = webServiceFailedException;
        }

        T getValue() {
            return value;
        }

        IWebServiceTaskDescriptor<T> getDescriptor(){
            return descriptor;
        }
    }


    /** Runs the request at the descriptor's URL with the given timeouts.
     *
     * @param descriptor - the request object created with the url, headers, parameters, content type, etc.
     * @return a WebServiceResponse object containing T getValue() = Parsed object if successful,
     *         WebServiceFailedException it caught an error case such as broken web connection
     */

    private WebServiceResponse<T> executeWithTimeouts(IWebServiceTaskDescriptor<T> descriptor, int connectTimeout, int readTimeout) {
        return performRequest(descriptor, null, connectTimeout, readTimeout);
    }



    /** This method is where the actual request is created and run. The redirect logic is handled here
     * 	and the response is parsed and converted to a T object
     *
     * @param descriptor - the request object created with the url, headers, parameters, content type, etc.
     * @param url - the URL to use instead of the descriptor's, or null
     * @return a WebServiceResponse object containing T getValue() = Parsed object if successful,
     *         WebServiceFailedException it caught an error case such as broken web connection
     */
    private WebServiceResponse<T> performRequest(IWebServiceTaskDescriptor<T> descriptor, String url, int connectTimeout, int readTimeout) {
        return performRequest(descriptor, url, connectTimeout, readTimeout, true);
    }

    /**
     * includeAuthorization becomes false after a redirect to a different host, so credentials are
     * never sent to that host.
     */
    private WebServiceResponse<T> performRequest(IWebServiceTaskDescriptor<T> descriptor, String url, int connectTimeout, int readTimeout, boolean includeAuthorization) {

        HttpURLConnection con = null;
        try {
            //Build query string and construct request
            URL req;
            if (url != null) {
                // An explicit url is used only for redirect targets. The query string is
                // re-applied to it only when the target carries no query of its own.
                req = new URL(url);
                if (req.getQuery() == null) {
                    req = new URL(buildUrl(url, descriptor));
                }
            } else {
                req = new URL(buildUrl(descriptor.getUrl(), descriptor));
            }
            con = (HttpURLConnection) req.openConnection();
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            //add headers and possible body content
            addHeaders(con, descriptor, includeAuthorization);
            // The body is written before connect(). Writing the output stream effectively sends
            // the request.
            writeBody(con, descriptor);

            //connect
            con.connect();

            //check response
            int responseCode = con.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    //if everything is okay, return the parsed response
                    return parseResponse(con, descriptor);

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                case 308:
                    //if the user is redirected, follow the location unless the connection is HTTPS
                    if (con instanceof HttpsURLConnection) {
                        // Redirects from HTTPS are refused, so a secure request is never followed
                        // to another location, including a plaintext one.
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, "Bad redirect", con));
                    } else {
                        String location = con.getHeaderField("Location");
                        // Relative Location values resolve against the current URL. Redirects
                        // recurse with no hop limit.
                        URL newUrl = new URL(req, location);
                        boolean keepAuthorization = includeAuthorization && isSameHost(req, newUrl);
                        return performRequest(descriptor, newUrl.toExternalForm(), connectTimeout, readTimeout, keepAuthorization);
                    }
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientBadRequestError, con));
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientUnauthorizedError, con));

                //pass the wrapped server error
                default:
                    // 402 through 499 count as connection errors. 400 and 401 are handled
                    // separately above.
                    if ((responseCode >= 402) && (responseCode < 500)) {
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, con));
                    } else if ((responseCode >= 500) && (responseCode < 600)){
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebServerError, con));
                    }else {
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, con));
                    }
            }
        } catch (SSLException e) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebSecurityError, e, con));
        } catch (MalformedURLException e) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError, e, con));
        } catch (WebServiceFailedException webServiceFailedException) {
            return new WebServiceResponse<>(descriptor, webServiceFailedException);
        } catch (UnknownHostException e) {
            // Listed before IOException because UnknownHostException is a subclass of it. This is
            // reported as having no network.
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, e));
        } catch (IOException e) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, e, con));
        } catch (RuntimeException | VirtualMachineError re) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError, re, con));
        } finally {
            if (con != null) {
                // Always runs, including after a redirect. The recursive call has already finished
                // with its own connection.
                con.disconnect();
            }
        }
    }

    /**
     * Build the URL with the query string for this request.
     */
    private String buildUrl(String url, IWebServiceTaskDescriptor<T> descriptor) {
        Uri.Builder builder = new Uri.Builder();
        // encodedPath takes the whole URL string as-is. encodedQuery then appends "?query" without
        // any further encoding.
        builder.encodedPath(url);
        builder.encodedQuery(descriptor.getQueryString());
        return builder.build().toString();
    }

    /**
     * Write the request body for this request.
     */
    private void writeBody(HttpURLConnection con, IWebServiceTaskDescriptor<T> descriptor) throws IOException, WebServiceFailedException {
        //write the body to the stream, if there is one
        if (descriptor.hasRequestBody()) {
            con.setDoOutput(true);
            // Fixed-length mode needs the exact byte count. A mismatch with the written body makes
            // the write fail.
            con.setFixedLengthStreamingMode(descriptor.getRequestBodyLength());
            descriptor.writeRequestBody(con.getOutputStream());
        }
    }

    /**
     * Add headers for this request.
     */
    private void addHeaders(HttpURLConnection con, IWebServiceTaskDescriptor<T> descriptor) {
        addHeaders(con, descriptor, true);
    }

    private static boolean isSameHost(URL from, URL to) {
        // Hosts are compared ignoring case. A missing source host never counts as the same host.
        if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
            return false;
        }
        // Any redirect to HTTPS on the same host keeps authorization, regardless of port.
        if ("https".equalsIgnoreCase(to.getProtocol())) {
            return true;
        }
        int fromPort = from.getPort() == -1 ? from.getDefaultPort() : from.getPort();
        int toPort = to.getPort() == -1 ? to.getDefaultPort() : to.getPort();
        return from.getProtocol().equalsIgnoreCase(to.getProtocol()) && fromPort == toPort;
    }

    private void addHeaders(HttpURLConnection con, IWebServiceTaskDescriptor<T> descriptor, boolean includeAuthorization) {
        //add required headers
        con.addRequestProperty("X-Requested-With", "Android");
        con.addRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Northwind's CarePortal is strictly prohibited");
        HashMap<String, String> postHeaders = descriptor.getHeaders();
        if (postHeaders != null) {
            for (String key : postHeaders.keySet()) {
                // Only the Authorization header is withheld. Other custom headers still follow the
                // redirect.
                if (!includeAuthorization && "Authorization".equalsIgnoreCase(key)) {
                    continue;
                }
                con.addRequestProperty(key, postHeaders.get(key));
            }
        }
    }

    /**
     * This method converts a stream and header collection from an HttpUrlConnection to a T object that the application can use.
     *
     * @param con        - the HttpUrlConnection data e.g. status codes aka "header"
     * @param descriptor - the request object created with the url, headers, parameters, content type, etc.
     * @return a WebServiceResponse holding the parsed T object, or a ResponseParsingError if parsing gave null
     * @throws IOException
     * @throws WebServiceFailedException
     */
    private WebServiceResponse<T> parseResponse(HttpURLConnection con, IWebServiceTaskDescriptor<T> descriptor) throws IOException, WebServiceFailedException {

        T wsResponse = descriptor.parseResponse(con.getInputStream(), con.getHeaderFields());
        if (wsResponse != null) {
            return new WebServiceResponse<>(descriptor, wsResponse);
        } else {
            // A null parse result is reported as ResponseParsingError, so onPostExecute always has
            // a value or an exception.
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
        }
    }

    /**
     * The heavy lifting synchronous network call and parsing
     *
     * @param descriptorGenerics WebService object that will execute on a non-UI thread
     * @return a WebServiceResponse, or null if not exactly 1 descriptor was passed
     */
    @SafeVarargs
    @Override
    protected final WebServiceResponse<T> doInBackground(IWebServiceTaskDescriptor<T>... descriptorGenerics) {
        if (descriptorGenerics.length == 1){
            IWebServiceTaskDescriptor<T> descriptor = descriptorGenerics[0];
            // Document and blob downloads get 10 minutes. The match is on the URL ending, so a
            // query string is not expected in getUrl().
            if (descriptor.getUrl().endsWith("Document/getDocument") || descriptor.getUrl().endsWith("TestResults/getBlobScan")) {
                return executeWithTimeouts(descriptor, 600000, 600000); // 10 minutes
            } else if (descriptor.getUrl().contains("homepage/getmixeditemfeed")) {
                return executeWithTimeouts(descriptor, 300000, 300000); // 5 minute timeout
            } else if (descriptor.getUrl().contains("homepage/getmenus")) {
                return executeWithTimeouts(descriptor, 300000, 300000); // 5 minute timeout
            } else {
                return executeWithTimeouts(descriptor, 15000, 15000); // default timeouts
            }
        } else{
            Log.e("WebServiceTask", "Invalid number of parameters passed, must be 1.");
            // A null return here makes onPostExecute throw, because it dereferences the response.
            return null;
        }
    }

    @Override
    protected void onPostExecute(WebServiceResponse<T> webServiceResponse) {
        IWebServiceTaskDescriptor<T> descriptor = webServiceResponse.getDescriptor();
        T parsedResponse = webServiceResponse.getValue();
        // A null value means failure. The exception is then always set by the constructors used
        // above.
        if (parsedResponse != null) {
            descriptor.notifyComplete(parsedResponse);
        } else {
            WebServiceFailedException exception = webServiceResponse.getException();
            descriptor.notifyError(exception);
        }
    }
}
