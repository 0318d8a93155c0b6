/*
 * A person the logged-in user can see, with account ID, name and nickname, and with colors and a
 * photo looked up through a Context. asUser and asPatient return the same person in one role or
 * null, so callers test them for null to tell the user apart from a patient.
 */
package epic.mychart.android.library.api.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A person the logged-in user can see: the user or one of the patients they have access to.
 */
public interface IWPPerson {
    String getAccountId();

    String getName();

    String getNickname();

    int getColor(Context context);

    int getTextColor(Context context);

    Bitmap getPhoto(Context context);

    /**
     * @return this person as the user, or null if the person is not the user
     */
    IWPUser asUser();

    /**
     * @return this person as a patient, or null if the person is not a patient
     */
    IWPPatient asPatient();
}
