/*
 * The parameter map arrives through setParameters. The other methods expose what follows from it:
 * the query string, whether a body exists, its length, the MIME type, and the body bytes written
 * by writeBody.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns the parameters of a request into its query string or body.
 */
public interface IWebRequestProcessor {

    String getQueryString();

    boolean hasRequestBody();

    long getContentLength();

    void writeBody(OutputStream stream) throws WebServiceFailedException;

    void setParameters(HashMap<String, Object> parameters);

    String getMimeType();
}
