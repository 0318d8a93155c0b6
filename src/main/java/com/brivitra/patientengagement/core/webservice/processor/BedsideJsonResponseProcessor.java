/*
 * Reads a JSON envelope object from a response stream, deserializes its Response member into the
 * configured class with the shared Gson setup, and turns a non-null ErrorMessage member into a
 * WebServerError failure. Parsing faults of every caught kind become ResponseParsingError, and the
 * reader is closed before either a failure or the result leaves getResponse.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {
    /**
     * Target type for the Response member; when null, that member is skipped and getResponse
     * returns null.
     */
    private Class<T> responseClass;

    public BedsideJsonResponseProcessor(Class<T> responseClass) {
        setResponseClass(responseClass);
    }
    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }
    @Override
    public T getResponse(InputStream responseBodyStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {
        JsonReader reader = null;
        String errorMessage = null;
        T value = null;
        try {
            final Gson gson = GsonUtil.createGson();
            reader = new JsonReader(new BufferedReader(new InputStreamReader(responseBodyStream)));

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A JSON null for any member is consumed and ignored, so {"ErrorMessage":null}
                // neither fails nor counts as an error.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }

                switch (name) {
                    case "Response":
                        if (responseClass != null) {
                            // Gson reads the Response value straight from the same reader, leaving
                            // it positioned at the next member name so the loop can continue.
                            value = gson.fromJson(reader, responseClass);
                        } else {
                            reader.skipValue();
                        }
                        break;
                    case "ErrorMessage":
                        // Only remembered here; the failure is raised after the whole object is
                        // read and the reader is closed. nextString on an object or array value
                        // throws IllegalStateException, which is reported as a parsing error.
                        errorMessage = reader.nextString();
                        break;
                    case "PatientFriendlyMessage":
                        // The patient-friendly fields and StackTrace are consumed only to advance
                        // the reader.
                        reader.nextString();
                        break;
                    case "PatientFriendlyMessageStringId":
                        reader.nextString();
                        break;
                    case "StackTrace":
                        reader.nextString();
                        break;
                    default:
                        reader.skipValue();

                }
            }
            reader.endObject();

        } catch (IOException | JsonSyntaxException | JsonIOException | IllegalStateException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An ErrorMessage wins over a parsed Response: {"Response":{},"ErrorMessage":"x"} throws
        // WebServerError with message x.
        if (errorMessage != null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, errorMessage);
        }

        // Null when the envelope had no Response member or no response class was set.
        return value;
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }
}
