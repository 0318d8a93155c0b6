/*
 * Lets a restricted access session be used wherever a PatientContext is expected. The parent gets
 * the three identifiers, and the overridden getters return the held objects directly.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Patient context of a restricted access session. The session's organization, user and patient
 * are held here, because they are not part of the app's logged-in session.
 */
public class RestrictedAccessPatientContext extends PatientContext {

    private final RestrictedAccessOrganization _organization;
    private final RestrictedAccessUser _user;
    private final RestrictedAccessPatient _patient;

    public RestrictedAccessPatientContext(RestrictedAccessOrganization organization, RestrictedAccessUser user, RestrictedAccessPatient patient) {
        // All three arguments must be non-null, since their identifiers are read before anything
        // is stored.
        super(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
        _organization = organization;
        _user = user;
        _patient = patient;
    }

    /**
     * The object is returned as it was stored; AuthenticationSessionProvider.getOrganization and
     * getPatient read the session through these getters.
     */
    @Override
    public IPEOrganization getOrganization() {
        return _organization;
    }

    @Override
    public IPEUser getUser() {
        return _user;
    }

    @Override
    public IPEPatient getPatient() {
        return _patient;
    }
}
