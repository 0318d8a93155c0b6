/*
 * Declares the single failure callback, which receives the WebServiceFailedException describing
 * what went wrong.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Notified when a {@link WebService} fails.
 */
public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException e);
}
