/*
 * Extends IPEPerson with login details, the user's patient, and tokens stored and read per
 * TokenType.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * The user who logged in.
 */
public interface IPEUser extends IPEPerson {

    String getUsername();

    String getAppID();

    String getDeviceID();

    String getLocaleString();

    IPEPatient getPatient();

    String getToken(TokenType tokenType);

    void setToken(String token, TokenType tokenType);

    boolean isRestrictedToProxySubjectAccess();

    boolean isTimeout();
}
