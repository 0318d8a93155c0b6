package com.brivitra.patientengagement.core.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a {@link WebServiceTask} needs to know to send a request and hand back its result.
 */
interface IWebServiceTaskDescriptor<T> {

    String getUrl();

    String getQueryString();

    HashMap<String, String> getHeaders();

    boolean hasRequestBody();

    long getRequestBodyLength();

    void writeRequestBody(OutputStream outputStream) throws WebServiceFailedException;

    T parseResponse(InputStream inputStream, Map<String, List<String>> headerFields) throws WebServiceFailedException;

    void notifyComplete(T result);

    void notifyError(WebServiceFailedException e);
}
