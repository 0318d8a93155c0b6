/*
 * Selects the response processor; JSON is the only format.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How the body of a response is read.
 */
public enum ResponseFormat {
    JSON
}
