/*
 * Describes a patient alert with a type and a count, and offers helpers that total alert counts
 * over chosen types for badges.
 */
package com.brivitra.patientengagement.core.alerts;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.List;

/**
 * An alert shown as a badge on the features of a patient.
 */
public interface IPEAlert {

    enum PEAlertType {
        ALERT_TYPE_UNKNOWN,
        ALERT_TYPE_TASK,
        ALERT_TYPE_TASK_CHANGES,
        ALERT_TYPE_HEALTH_REMINDER,
        ALERT_TYPE_NEW_OUTPATIENT_LAB,
        ALERT_TYPE_NEW_INPATIENT_LAB;

        /**
         * Sums the counts of the patient's alerts whose type is one of the given types.
         */
        public static int getBadgeCountForAlertTypes(List<? extends IPEAlert> alerts, List<PEAlertType> alertTypes) {
            int count = 0;
            // Null alert or type lists give 0, and null entries inside the alert list are skipped.
            if (alerts == null || alertTypes == null) {
                return count;
            }
            for (IPEAlert alert : alerts) {
                if (alert != null && alertTypes.contains(alert.getType())) {
                    // Counts are added, not alerts: two task alerts with counts 3 and 2, checked
                    // against the types [ALERT_TYPE_TASK], give 5.
                    count += alert.getCount();
                }
            }
            return count;
        }

        /**
         * Sums the counts of the encounter's alerts whose type is one of the given types.
         */
        public static int getEncounterBadgeCountForAlertTypes(List<? extends IPEAlert> alerts, List<PEAlertType> alertTypes) {
            // Does the same computation as the patient version; which alerts are passed in decides
            // what is counted.
            return getBadgeCountForAlertTypes(alerts, alertTypes);
        }
    }

    IPEPatient getPatient();

    int getCount();

    PEAlertType getType();
}
