/*
 * Component contract with two calls: one builds a medications fragment and the other returns a
 * medications flag.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

public interface IMedicationsBridgingComponentAPI extends IComponentAPI {
    Fragment createMedicationsFragment();
    boolean hasMedications();
}
