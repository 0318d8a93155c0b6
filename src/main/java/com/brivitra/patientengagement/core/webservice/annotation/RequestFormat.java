/*
 * Selects which request processor WebProcessorProvider creates; JSON is the fallback.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How the parameters of a request are sent.
 */
public enum RequestFormat {
    JSON,
    Get
}
