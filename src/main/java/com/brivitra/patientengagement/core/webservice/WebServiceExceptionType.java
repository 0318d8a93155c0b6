/*
 * Classifies failures as no network, request or response parsing, client-side, unauthorized,
 * security, server, or a catch-all unknown.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * The kinds of failure a {@link WebService} reports.
 */
public enum WebServiceExceptionType {
    NoNetworkConnectionError,
    RequestParsingError,
    ResponseParsingError,
    WebClientBadRequestError,
    WebClientConnectionError,
    WebClientError,
    WebClientUnauthorizedError,
    WebSecurityError,
    WebServerError,
    WebUnknownError
}
