/*
 * Key for IPEUser.getToken; MyChart prefixes the Authorization header value.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of authorization token a user holds.
 */
public enum TokenType {
    MyChart
}
