/*
 * Contract for a view that fills itself from a nursing task's details and the encounter they
 * belong to.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTaskEventDetails;

/**
 * A row that shows the details of a nursing task event.
 */
public interface TaskDetailsBinder {
    void bind(InpatientTaskEventDetails taskDetails, EncounterContext context);
}
