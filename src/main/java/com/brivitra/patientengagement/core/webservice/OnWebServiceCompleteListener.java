/*
 * Declares the single success callback, which receives the parsed response of type T.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Notified with the parsed response when a {@link WebService} completes.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T data);
}
