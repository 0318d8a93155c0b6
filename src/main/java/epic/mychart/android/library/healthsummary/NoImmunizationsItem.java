package epic.mychart.android.library.healthsummary;

/**
 * The notice row shown when there are screenings but no immunizations.
 */
public class NoImmunizationsItem extends HealthSummaryItem {
}
