/*
 * An alert for a feature the user has not tried, with an enum naming the features such an alert
 * can cover.
 */
package epic.mychart.android.library.api.alerts;

/**
 * A feature the user has not tried yet.
 */
public interface IWPNewFeatureAlert extends IWPAlert {

    /**
     * The features a new-feature alert can be about.
     */
    enum WPAPINewFeatureKey {
        FamilyAccess,
        HappyTogether
    }
}
