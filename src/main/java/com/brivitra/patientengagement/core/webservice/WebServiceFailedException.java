/*
 * Carries a failure category, an optional cause, optional detail text and the HttpURLConnection
 * involved, and getMessage joins them as the category name plus the detail. Every constructor
 * delegates to the four-argument one, with null for anything not given. Because it extends
 * Throwable rather than Exception, a catch of Exception does not catch it.
 */
package com.brivitra.patientengagement.core.webservice;

import java.net.HttpURLConnection;

/**
 * An exception that can be thrown when the WebService fails.
 */
public class WebServiceFailedException extends Throwable
{
    private final WebServiceExceptionType exceptionType;
    private final Throwable innerThrowable;
    private final HttpURLConnection connection;
    private final String detailMessage;

    /**
     * Null when the failure happened without a connection, for example from the single-argument
     * constructor.
     */
    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Gets the nested Throwable, if there is one.
     */
    public Throwable getInnerThrowable() {
        // The cause is kept here rather than passed to super, so getCause() returns null.
        return innerThrowable;
    }

    public WebServiceExceptionType getExceptionType() {
        return exceptionType;
    }

    @Override
    public String getMessage() {
        // For example, WebClientConnectionError with the detail "Bad redirect" gives
        // "WebClientConnectionError: Bad redirect". The exception type must not be null, because
        // its name() is called.
        String message = exceptionType.name();
        if (detailMessage != null) {
            message += ": " + detailMessage;
        }
        return message;
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType) {
        this(exceptionType, null, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String detailMessage) {
        this(exceptionType, null, detailMessage, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable innerThrowable) {
        this(exceptionType, innerThrowable, null, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, HttpURLConnection connection) {
        this(exceptionType, null, null, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String detailMessage, HttpURLConnection connection) {
        this(exceptionType, null, detailMessage, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable innerThrowable, HttpURLConnection connection) {
        this(exceptionType, innerThrowable, null, connection);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable innerThrowable, String detailMessage, HttpURLConnection connection) {
        super();
        this.exceptionType = exceptionType;
        this.innerThrowable = innerThrowable;
        this.detailMessage = detailMessage;
        this.connection = connection;
    }
}
