package epic.mychart.android.library.api.interfaces;

/**
 * A patient whose record the logged-in user can see.
 */
public interface IWPPatient extends IWPPerson {
    int getPatientIndex();

    boolean isAdmitted();

    boolean isInED();

    boolean isCareCompanionEnrolled();
}
