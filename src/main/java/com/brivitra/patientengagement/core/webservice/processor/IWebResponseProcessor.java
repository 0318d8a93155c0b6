/*
 * Converts a response body stream and its header map into a T, reporting failures as
 * WebServiceFailedException, and names a MIME type.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns the body and headers of a response into the response object.
 */
public interface IWebResponseProcessor<T> {

    T getResponse(InputStream responseBodyStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException;

    String getMimeType();
}
