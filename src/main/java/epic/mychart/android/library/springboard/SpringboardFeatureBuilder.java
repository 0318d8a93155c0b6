package epic.mychart.android.library.springboard;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Intermediate class used to help build the list of springboard items.
 */
public class SpringboardFeatureBuilder {

    /** Features from the server list that were added to the springboard */
    private final Set<BaseFeatureType> addedFeatures = EnumSet.noneOf(BaseFeatureType.class);

    /**
     * Server features that were hidden or filtered, so addRemainingFeatures won't add them back.
     */
    private final Set<BaseFeatureType> hiddenFeatures = EnumSet.noneOf(BaseFeatureType.class);

    private IWPPatient patient;

    /**
     * Intentionally empty; adds no static items.
     */
    void addStaticItems(@NonNull Context context, @NonNull List<SpringboardItem> items,
                        @NonNull Map<String, Integer> order) {
    }

    private void addFeatureToSpringboard(@NonNull Context context, @NonNull List<SpringboardItem> items,
                                         @NonNull Map<String, Integer> order, @NonNull Set<BaseFeatureType> allowedFeatures,
                                         CustomFeature feature) {
        BaseFeatureType featureType = feature.getBaseFeatureType();
        if (featureType != null) {
            String title = feature.getTitle();
            if (!StringUtil.isNullOrEmpty(title)) {
                // A server title overrides the feature type's name; note this sets it on the
                // shared enum constant.
                featureType.setName(title);
            } else {
                title = featureType.getName(context);
            }
            featureType.addToSpringboard(title, items, order, allowedFeatures);
        }
    }

    /**
     * This determines which of the supported features came from the custom list. Basically
     * features that might come from the server and from the APK.
     *
     * @param type The supported feature to check if was added from the server.
     */
    private boolean isFeatureAdded(BaseFeatureType type) {
        return addedFeatures.contains(type) || hiddenFeatures.contains(type);
    }

    /**
     * @param context The context
     * @param items A list of the springboard items that gets modified and passed to an adapter.
     * @param order The order used for sorting.
     * @param customFeatures A list of custom features from the server.
     * @param customFeaturesToFilter List of features to hide from the user.
     */
    void loadFeatures(@NonNull Context context, @NonNull List<SpringboardItem> items,
                      @NonNull Map<String, Integer> order, @NonNull List<? extends FeatureTile> customFeatures,
                      @NonNull List<String> customFeaturesToFilter) {
        // Cleared so repeated loads don't carry over features from an earlier server list.
        addedFeatures.clear();
        hiddenFeatures.clear();

        // Create a set of all the features enabled from SESSION and the feature set returned from the server
        Set<BaseFeatureType> allowedFeatures = BaseFeatureType.filterEnabledFeatures(patient,
                BaseFeatureType.getFeatureSet());

        // Add the custom server features
        for (FeatureTile currentFeatureTile : customFeatures) {
            // INTERNAL features from the server show only in branded apps.
            if (currentFeatureTile instanceof CustomFeature
                    && ((CustomFeature) currentFeatureTile).getFeatureType() == CustomFeature.WPFeatureType.INTERNAL
                    && !MyChartManager.isBrandedApp()) {
                continue; // Skip adding 'native-only' features from the server on unbranded builds
            }
            if (currentFeatureTile instanceof CustomFeature && ((CustomFeature) currentFeatureTile).getFeatureType() == CustomFeature.WPFeatureType.STANDARD) {
                CustomFeature currentFeature = (CustomFeature) currentFeatureTile;

                BaseFeatureType baseFeatureType = currentFeature.getBaseFeatureType();
                // If the server sent a standard feature type, we should see if the feature is actually supported
                if (baseFeatureType != null) {
                    // A blank server title falls back to the type's own name.
                    if (StringUtils.isBlank(currentFeature.getTitle())) {
                        currentFeature.setTitle(baseFeatureType.getName(context));
                    }
                    boolean isDisabledByAPKFlags = BaseFeatureType.isFeatureFiltered(baseFeatureType,
                            customFeaturesToFilter);
                    // Hidden or filtered features are still recorded, so they are kept off rather
                    // than re-added with default settings.
                    if (currentFeature.isHidden() || isDisabledByAPKFlags) {
                        hiddenFeatures.add(currentFeature.getBaseFeatureType());
                    } else {
                        // This will check the list of allowed features and add them to the springboard.
                        addFeatureToSpringboard(context, items, order,
                                allowedFeatures, currentFeature);
                        addedFeatures.add(currentFeature.getBaseFeatureType());
                    }
                }
            } else if (currentFeatureTile.isAvailable(patient)) {
                items.add(currentFeatureTile);
            }
        }
    }

    /**
     * @param context The context
     * @param outItems The final list where the items will get added
     * @param order The order that will be used for sorting.
     * @param customFeaturesToFilter List of feature ids to filter.
     */
    void addRemainingFeatures(@NonNull Context context, @NonNull List<SpringboardItem> outItems,
                              @NonNull Map<String, Integer> order,
                              @NonNull List<String> customFeaturesToFilter) {
        // Create a set of all the features enabled from SESSION and the feature set returned from the server
        Set<BaseFeatureType> allowedFeatures = BaseFeatureType.filterEnabledFeatures(patient,
                BaseFeatureType.getFeatureSet());
        // Add the remaining features
        for (BaseFeatureType currentFeature : BaseFeatureType.getAllTypesInOrder()) {
            // Adds built-in features the server neither placed nor hid, in the type's fixed order,
            // unless APK flags filter them.
            if (!isFeatureAdded(currentFeature) && !BaseFeatureType.isFeatureFiltered(currentFeature,
                    customFeaturesToFilter)) {
                currentFeature.addToSpringboard(currentFeature.getName(context), outItems,
                        order, allowedFeatures);
            }
        }
    }

    public void setPatient(IWPPatient patient) {
        this.patient = patient;
    }
}
