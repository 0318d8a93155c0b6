/*
 * Adds patient-only data to IPEPerson: an identifier, alerts, admission and ED status, and a
 * now-context id that callers can change.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import java.util.List;

/**
 * A patient whose record the user can access.
 */
public interface IPEPatient extends IPEPerson {

    String getWPRID();

    int getTextColor(Context context);

    List<? extends IPEAlert> getAlerts();

    String getNowContextId();

    void setNowContextId(String nowContextId);

    boolean isAdmitted();

    boolean isInED();
}
