/*
 * Contract for a view that renders one administered medication within its medication
 * administration event.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

/**
 * A row that shows one administered medication of a medication administration event.
 */
public interface MedAdminEventBinder {
    /**
     * Receives both the single medication and the whole event, plus the encounter, theme and
     * callback. The two flags are boxed Booleans, so either may be null.
     */
    void bind(InpatientMedAdminEventDetails.AdministeredMedication administeredMedication,
              EncounterContext context, Boolean hideProviderImage, IPETheme theme,
              InpatientDetailsCallback callback, Boolean shouldShowDivider,
              InpatientMedAdminEventDetails medAdminEventDetails);
}
