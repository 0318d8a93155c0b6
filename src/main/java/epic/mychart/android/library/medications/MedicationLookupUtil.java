/*
 * Searches a medication list by ID in order. A null ID or list, null entries and no match all give
 * null, and when IDs repeat the first match wins.
 */
package epic.mychart.android.library.medications;

import java.util.List;

/**
 * Finds medications in a loaded medication list.
 */
public final class MedicationLookupUtil {

    private MedicationLookupUtil() {
    }

    /**
     * The medication with the given ID, or null when the list has none.
     */
    public static Medication findMedicationById(String id, List<Medication> medications) {
        if (id == null || medications == null) {
            return null;
        }
        for (Medication medication : medications) {
            if (medication != null && id.equals(medication.getId())) {
                return medication;
            }
        }
        return null;
    }
}
