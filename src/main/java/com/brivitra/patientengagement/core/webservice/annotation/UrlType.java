/*
 * Key for UrlProvider and getWebServiceUrl lookups; one constant exists.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of server base URL a request can be sent to.
 */
public enum UrlType {
    Interconnect
}
