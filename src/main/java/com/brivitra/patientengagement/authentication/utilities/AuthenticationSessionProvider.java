/*
 * Keeps one process-wide restricted access session. createPatientContext builds the organization,
 * user and patient from a login response and a phonebook entry, then stores the resulting context
 * and replaces any earlier one. The getters read from that context and return null until it exists
 * or after clear. The theme is set separately from the context, but clear resets both.
 */
package com.brivitra.patientengagement.authentication.utilities;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessOrganization;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatient;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessUser;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Holds the current restricted access session: the organization, user and patient created from a
 * restricted access token login, and the theme to show them with.
 */
public class AuthenticationSessionProvider {

    private static AuthenticationSessionProvider _instance;

    private IPETheme _theme;
    private RestrictedAccessPatientContext _patientContext;

    private AuthenticationSessionProvider() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AuthenticationSessionProvider getInstance() {
        if (_instance == null) {
            _instance = new AuthenticationSessionProvider();
        }
        return _instance;
    }

    public IPETheme getTheme() {
        return _theme;
    }

    public void setTheme(IPETheme theme) {
        _theme = theme;
    }

    /**
     * Starts a new restricted access session from a successful login response.
     */
    public RestrictedAccessPatientContext createPatientContext(AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        // The organization, user and patient are each built from the same response and entry, then
        // joined into one context.
        RestrictedAccessOrganization organization = new RestrictedAccessOrganization(response, phonebookEntry);
        RestrictedAccessUser user = new RestrictedAccessUser(response, phonebookEntry);
        RestrictedAccessPatient patient = new RestrictedAccessPatient(response, phonebookEntry);
        // The context is stored before it is returned, so getOrganization and getPatient see this
        // session right after the call.
        _patientContext = new RestrictedAccessPatientContext(organization, user, patient);
        return _patientContext;
    }

    public RestrictedAccessPatientContext getPatientContext() {
        return _patientContext;
    }

    public IPEOrganization getOrganization() {
        return _patientContext != null ? _patientContext.getOrganization() : null;
    }

    public IPEPatient getPatient() {
        return _patientContext != null ? _patientContext.getPatient() : null;
    }

    /**
     * Ends the restricted access session and forgets its theme.
     */
    public void clear() {
        // Both fields are reset, so getPatientContext, getOrganization, getPatient and getTheme
        // all return null afterwards.
        _patientContext = null;
        _theme = null;
    }
}
