/*
 * Deserializes the whole JSON response body into the configured class with the shared Gson setup,
 * after first capturing any authentication token the server returned in the X-Epic-Authenticator
 * header. When a user context with a current user was supplied, the token is stored on that user
 * as a MyChart token through a task posted to the main thread, so the update happens later and not
 * on the calling thread.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public class MyChartJsonResponseProcessor<T> implements IWebResponseProcessor<T> {
    private Class<T> responseClass;
    /**
     * Optional; without it, tokens from response headers are read but not stored.
     */
    private UserContext userContext;

    public MyChartJsonResponseProcessor(Class<T> responseClass) {
        setResponseClass(responseClass);
    }

    private String extractAuthToken(Map<String, List<String>> responseHeaders) {
        // Returns the first value when the header carries several, and null when the headers are
        // absent or the header has no values.
        if (responseHeaders != null &&
                responseHeaders.containsKey("X-Epic-Authenticator")) {
            List<String> list = responseHeaders.get("X-Epic-Authenticator");
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }

        return null;
    }

    public MyChartJsonResponseProcessor(Class<T> responseClass, UserContext context) {
        this(responseClass);
        this.userContext = context;
    }
    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }
    @Override
    public T getResponse(InputStream responseBodyStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {
        String token = extractAuthToken(responseHeaders);

        if (!StringUtils.isNullOrEmpty(token) && userContext != null && userContext.getUser() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the task because the context's user may change between
                    // posting and running on the main looper.
                    if (userContext != null &&
                            userContext.getUser() != null) {
                        userContext.getUser().setToken(token, TokenType.MyChart);
                    }
                }
            });
        }
        final Gson gson = GsonUtil.createGson();
        Reader reader = new BufferedReader (new InputStreamReader(responseBodyStream));
        try
        {
            // The body is the response object itself, with no envelope; malformed or unreadable
            // JSON becomes ResponseParsingError.
            return gson.fromJson(reader, responseClass);
        }
        catch (JsonSyntaxException | JsonIOException e)
        {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        finally
        {
            // The reader is closed on every path, which also closes the response stream; a failure
            // while closing is only printed.
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }
}
