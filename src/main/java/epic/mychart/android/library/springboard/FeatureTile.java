/*
 * Springboard item that reports whether it is available for a given patient.
 */
package epic.mychart.android.library.springboard;

import epic.mychart.android.library.api.interfaces.IWPPatient;

interface FeatureTile extends SpringboardItem {
   boolean isAvailable(IWPPatient patient);
}
