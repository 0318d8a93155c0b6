/*
 * The surface every alert shares: the message text for a Context, the patient it concerns, and how
 * many items it counts.
 */
package epic.mychart.android.library.api.alerts;

import android.content.Context;
import epic.mychart.android.library.api.interfaces.IWPPatient;

/**
 * An alert the library shows for a patient.
 */
public interface IWPAlert {
    String getDisplayString(Context context);

    IWPPatient getPatient();

    int getCount();
}
