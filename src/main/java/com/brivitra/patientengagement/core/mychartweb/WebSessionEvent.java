/*
 * Describes an immutable session step: a SessionEventType plus the user, patient and encounter
 * contexts it concerns. The constructor is private, so instances come only from the five static
 * factories. Each factory fixes the type and passes the three contexts through unchanged. The
 * getters expose those four values to whoever consumes the event.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A step queued for the web session manager, with the contexts it applies to.
 */
class WebSessionEvent {

    /**
     * One value per factory below, each naming the step an event asks for.
     */
    enum SessionEventType {
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT
    }

    /**
     * All fields are final and set once, so an event cannot change after it is created.
     */
    private final SessionEventType eventType;
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;

    /**
     * Private so that every event is made through one of the named factories below.
     */
    private WebSessionEvent(SessionEventType eventType, UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        this.eventType = eventType;
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
    }

    /**
     * Each factory takes user, patient and encounter contexts in that order; they are distinct
     * types, so a misordered call does not compile.
     */
    static WebSessionEvent createInitSessionEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, userContext, patientContext, encounterContext);
    }

    static WebSessionEvent createSwitchContextEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext, encounterContext);
    }

    static WebSessionEvent createCleanupSessionEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext, encounterContext);
    }

    static WebSessionEvent createKeepAliveEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext, encounterContext);
    }

    static WebSessionEvent createSetUpLogoutEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.SET_UP_LOGOUT, userContext, patientContext, encounterContext);
    }

    SessionEventType getEventType() {
        return eventType;
    }

    UserContext getUserContext() {
        return userContext;
    }

    PatientContext getPatientContext() {
        return patientContext;
    }

    EncounterContext getEncounterContext() {
        return encounterContext;
    }
}
