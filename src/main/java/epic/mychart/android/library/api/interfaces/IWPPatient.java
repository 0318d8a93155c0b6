/*
 * A patient the user can see, combining IWPPerson with the core IPEPatient, and adding a patient
 * index, an admission flag, isInED and a care companion enrollment flag.
 */
package epic.mychart.android.library.api.interfaces;

import com.brivitra.patientengagement.core.session.IPEPatient;

/**
 * A patient whose record the logged-in user can see.
 */
public interface IWPPatient extends IWPPerson, IPEPatient {
    int getPatientIndex();

    boolean isAdmitted();

    boolean isInED();

    boolean isCareCompanionEnrolled();
}
