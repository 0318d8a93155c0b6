/*
 * Sends parameters as a UTF-8 JSON request body, encoded with the shared Gson setup and cached in
 * bodyBytes until the parameters change. getContentLength encodes lazily, while writeBody always
 * re-encodes before writing, so the reported length and the written bytes come from the same map.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JsonRequestProcessor implements IWebRequestProcessor {
    /**
     * Cached encoded body; null means not yet encoded, and setParameters resets it.
     */
    private byte [] bodyBytes;
    private Map<String, Object> parameters;

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public boolean hasRequestBody() {
        return true;
    }

    @Override
    public long getContentLength() {
        if (bodyBytes == null)
            encodeBody();
        // Still null only if UTF-8 encoding failed, in which case the reported length is zero.
        if (bodyBytes == null)
            return 0;
        return bodyBytes.length;
    }

    private void encodeBody()
    {
        Gson gson = GsonUtil.createGson();
        StringBuilder builder = new StringBuilder();
        // Each non-null entry is wrapped in its own one-member object, and the objects are
        // appended in the map's iteration order; for example {key=1} gives {"key":1}. Null values
        // are left out entirely.
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value == null) {
                continue;
            }
            builder.append("{\"");
            builder.append(key);
            builder.append("\":");
            builder.append(gson.toJson(value));
            builder.append("}");
        }

        try {
            bodyBytes = builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeBody(OutputStream stream) throws WebServiceFailedException {
        encodeBody();
        try {
            BufferedOutputStream out = new BufferedOutputStream(stream);
            out.write(bodyBytes);
            // Closing the buffered wrapper flushes the body into the underlying stream; an
            // IOException from either step is reported as RequestParsingError.
            out.close();
        } catch (IOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
        this.bodyBytes = null;
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }
}
