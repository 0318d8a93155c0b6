/*
 * Supplies GET behaviour to the request pipeline: parameters go into a URL-encoded query string
 * built by Uri.Builder, and there is never a request body or MIME type.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import android.net.Uri;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the query string of a GET request from its parameters.
 */
public class GetRequestProcessor implements IWebRequestProcessor {
    private final Uri.Builder queryBuilder = new Uri.Builder();
    private Map<String, Object> parameters;

    @Override
    public String getQueryString() {
        String result = "";

        // With no parameters set, the result is an empty string rather than null.
        if (parameters == null) {
            return result;
        }

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Each value is sent as its toString form; Uri.Builder percent-encodes key and value,
            // so {q=a b} gives q=a%20b.
            queryBuilder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
        }
        result = queryBuilder.build().getQuery();
        return result;
    }

    @Override
    public boolean hasRequestBody() {
        return false;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Override
    public void writeBody(OutputStream stream) {
    }

    @Override
    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getMimeType() {
        return null;
    }
}
