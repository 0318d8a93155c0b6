package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The feature types that can be shown on the springboard.
 */
public enum BaseFeatureType {

    ;
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);

    /**
     * This map is static and shared by every constant. It persists until resetAllFeatures clears
     * it.
     */
    private static final Map<BaseFeatureType, Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * Returns a Set of the given BaseFeatureTypes that are supported by the server
     *
     * @param allFeatures  all BaseFeatureTypes
     */
    @NonNull
    public static Set<BaseFeatureType> filterAvailableFeatures(@NonNull Set<BaseFeatureType> allFeatures) {
        // A new set is built each time and the input is not changed. Iteration order is not kept.
        Set<BaseFeatureType> returnSet = new HashSet<>(allFeatures.size());

        for (BaseFeatureType featureToCheck : allFeatures) {
            if (featureToCheck.isServerSupported()) {
                returnSet.add(featureToCheck);
            }
        }
        return returnSet;
    }

    /**
     * Returns a Set of the given BaseFeatureTypes that are enabled for a given
     * Patient
     *
     * @param patient  The patient to make decisions based off of
     * @param allFeatures  All BaseFeatureTypes
     */
    @NonNull
    public static Set<BaseFeatureType> filterEnabledFeatures(@NonNull IWPPatient patient, @NonNull Set<BaseFeatureType> allFeatures) {
        // A new set is built each time and the input is not changed. Iteration order is not kept.
        Set<BaseFeatureType> returnSet = new HashSet<>(allFeatures.size());

        for (BaseFeatureType featureToCheck : allFeatures) {
            if (featureToCheck.isFeatureEnabled(patient)) {
                returnSet.add(featureToCheck);
            }
        }
        return returnSet;
    }

    /**
     * Returns a map from each non-empty customize feature string to its BaseFeatureType
     */
    @NonNull
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> returnMap = new HashMap<>();

        // values() runs in declaration order, so if two features share a customize string, the
        // later constant replaces the earlier one.
        for (BaseFeatureType featureType : BaseFeatureType.values()) {
            String customName = featureType.customizeFeatureString();
            if (!StringUtil.isNullOrEmpty(customName)) {
                returnMap.put(customName, featureType);
            }
        }

        return returnMap;
    }

    /**
     * Returns a list of the BaseFeatureTypes in a fixed order
     */
    @NonNull
    public static List<BaseFeatureType> getAllTypesInOrder() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(TEST_RESULTS_LIST, MESSAGES_LIST, APPOINTMENTS_LIST, COVID_STATUS, SCHEDULE_APPOINTMENT, WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST, TODO, ONMYWAY, MY_DOCUMENTS, HEALTH_REMINDERS_LIST, HEALTH_SUMMARY, BILLING_ACCOUNTS_LIST, PREMIUM_BILLING, PATIENT_ESTIMATES,
                LETTERS, QUESTIONNAIRES, TRACK_MY_HEALTH, SHARE_EVERYWHERE, INSURANCE_LEGACY, QUICKSCHEDULE, EVISIT, SYMPTOMCHECKER, EDUCATION);
    }

    private static EncounterContext getEncounterContext(PatientContext patientContext, String encounterCSN) {
        return ContextProvider.getInstance().createBedsideContextById(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(),
                encounterCSN);
    }

    @NonNull
    public static Set<BaseFeatureType> getFeatureSet() {
        // A copy is returned so callers can change it without affecting ALL_FEATURES.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Takes a url and returns the NowEncounterCSN parameter value if there is one.
     * Ex. "https://www.example.example/page?NowEncounterCSN=123456&id=abc" should return 123456
     */
    private static String getNowEncounterCSN(@NonNull String url) {
        // The match ignores case, but the index is applied to the original url so the value keeps
        // its case. For "...page?NowEncounterCSN=123456&id=abc", the substring is
        // "NowEncounterCSN=123456&id=abc", cutting at "&" leaves "NowEncounterCSN=123456", and the
        // value is "123456".
        int csnIndex = url.toLowerCase().indexOf("nowencountercsn=");
        if (csnIndex < 0) {
            return null;
        }
        String csn = url.substring(csnIndex).split("&")[0];
        try {
            // An empty value such as "NowEncounterCSN=&id=abc" splits into a single element
            // because trailing empty strings are dropped, so index 1 throws and null is returned.
            csn = csn.split("=")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            csn = null;
        }
        return csn;
    }

    private static Set<String> getSecurityPoints(@NonNull String... securityPoints) {
        HashSet<String> secPointSets = new HashSet<>();
        // Duplicate security point strings collapse to a single entry.
        Collections.addAll(secPointSets, securityPoints);
        return secPointSets;
    }

    /**
     * Checks if the feature type is filterable by checking the filtered activities list
     *
     * @param feature object describing a component
     * @return true if the feature is filtered out
     */
    static boolean isFeatureFiltered(BaseFeatureType feature, List<String> filteredActivities) {
        // A null list or a null descriptor means the feature is not filtered. Features that keep
        // the default getActivityDescriptor are never filtered.
        return filteredActivities != null && feature.getActivityDescriptor() != null && filteredActivities.contains(feature.getActivityDescriptor());
    }

    /**
     * Copies the web manager class and arguments from one bundle into another bundle.
     *
     * @param basicBundle  The bundle to merge into
     * @param existingBundle  The bundle with the existing information.
     * @return the bundle merged into
     */
    public static Bundle mergeExistingWebManagerArgsIntoNewBundle(Bundle existingBundle, Bundle basicBundle) {
        // The keys are literal strings, so any code reading these values must use the identical
        // strings. basicBundle is modified in place and returned.
        basicBundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS",
                existingBundle.getSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS"));
        basicBundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS",
                existingBundle.getBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS"));
        return basicBundle;
    }

    /**
     * This clears the shared web icons, so getIcon falls back to default icons. It also clears
     * each feature's name through setName(null).
     */
    public static void resetAllFeatures() {
        WEB_ICON_MAP.clear();
        Set<BaseFeatureType> allTypes = EnumSet.allOf(BaseFeatureType.class);
        for (BaseFeatureType type : allTypes) {
            type.setName(null);
        }
    }

    private static boolean shouldShowUserInfoInTitleBar(String currentUrl) {
        if (currentUrl == null) {
            return false;
        }

        Uri uri = Uri.parse(currentUrl);
        String query = uri.getQueryParameter("showUserInfoInTitleBar");
        if (StringUtil.isNullOrEmpty(query)) {
            return false;
        }

        // Only the exact value "1" turns this on. Other values such as "true" return false.
        return "1".equals(query);
    }

    /**
     * Returns the Intent that will be launched when user selects a given Springboard Icon.
     * By default, this is the same as {@link #getComponentIntent(Context, PatientContext)}.
     *
     * @param context  A Context used to create the Intent
     * @param patientContext  The PatientContext for which to create this
     * @param title  An additional string for the component
     *
     * @return An Intent for the given component type
     */
    @Nullable
    public Intent getComponentIntent(@NonNull Context context, @NonNull PatientContext patientContext, String title) {
        // By default the title is ignored and the two-argument overload decides the Intent.
        return getComponentIntent(context, patientContext);
    }

    /**
     * Returns the Intent that will be launched when user selects a given Springboard Icon.
     * Returns null by default.
     *
     * @param context  A Context used to create the Intent
     * @param patientContext  The PatientContext for which to create this
     * @return An Intent for the given component type, or null to do nothing.
     */
    @Nullable
    public Intent getComponentIntent(@NonNull Context context, @NonNull PatientContext patientContext) {
        return null;
    }

    /**
     * Retrieve the web bitmap icon Springboard uses to represent this feature, if one was set
     */
    @Nullable
    public Bitmap getBitmap() {
        return WEB_ICON_MAP.get(this);
    }

    /**
     * Gets the Drawable icon for this feature, falling back to the default icon.
     *
     * @param context The Context to acquire the icon.
     * @return The icon to be displayed.
     */
    @NonNull
    public Drawable getIcon(@NonNull Context context) {
        Bitmap iconRes = getBitmap();
        if (iconRes != null) {
            // A web icon set through putWebIcon takes precedence over the default icon.
            return new BitmapDrawable(context.getResources(), iconRes);
        } else {
            return getDefaultIcon(context);
        }
    }

    /**
     * Returns true if this is a component feature. False by default.
     */
    public boolean isComponentFeature() {
        return false;
    }

    /**
     * Returns whether this a component or built-in feature type.
     * @param name The name of the feature.
     * @return True if the feature is for a component, false if it's built-in.
     */
    public boolean isComponentFeature(@NonNull String name) {
        // The name is ignored by default and only the no-argument answer is used.
        return isComponentFeature();
    }

    /**
     * Returns whether this feature is enabled for the current person.
     */
    public boolean isFeatureEnabled() {
        return isFeatureEnabled(SessionStore.getCurrentPerson());
    }

    public boolean isSecurityEnabled() {
        return isSecurityEnabled(SessionStore.getCurrentPerson());
    }

    public String getActivityDescriptor() {
        return null; //by default, features aren't filterable
    }

    /**
     * Lets a feature modify the Intent used to launch it. Does nothing by default.
     *
     * @param in  the Intent to modify
     * @param m  a Context
     */
    public void modifyIntent(@NonNull Intent in, @NonNull Context m) {
    }

    /**
     * Returns an AppCompat Activity for the feature to be launched
     */
    public abstract Class<? extends AppCompatActivity> getActivityClass();

    /**
     * Returns true if the server has enabled this feature.
     */
    public abstract boolean isServerSupported();

    /**
     * Sets the name of the feature
     */
    public abstract void setName(String name);

    /**
     * Retrieve the name of the Springboard feature
     */
    public abstract String getName(Context context);

    /**
     * Retrieve the default icon Springboard uses to represent this feature
     */
    public abstract Drawable getDefaultIcon(Context context);

    public abstract String customizeFeatureString();

    public abstract AlertType[] getAlertTypes();

    public abstract void addToSpringboard(String encounterCSN, List<SpringboardItem> list,
                                          Map<String, Integer> newAlerts, Set<BaseFeatureType> supportedFeatures);

    public abstract Set<String> getSecurityPointStrings();

    /**
     * Sets the web icon of the feature
     */
    public void putWebIcon(Bitmap bitmap) {
        WEB_ICON_MAP.put(this, bitmap);
    }

    /**
     * Returns true if the server has enabled this feature and its security is enabled for the given person.
     */
    public boolean isFeatureEnabled(@NonNull IWPPerson patient) {
        // Server support is checked first, so the security lookup is skipped for unsupported
        // features.
        return isServerSupported() && isSecurityEnabled(patient);
    }

    /**
     * Returns true if any of our security points are enabled. If there are no security points specified, *return true*.
     */
    public boolean isSecurityEnabled(@NonNull IWPPerson person) {
        // One matching security point is enough. The set must not be null, since it is iterated
        // directly.
        final Set<String> securityPointStrings = getSecurityPointStrings();
        for (String securityPointString : securityPointStrings) {
            if (SessionStore.hasAccessKeyForPerson(securityPointString, person)) {
                return true;
            }
        }
        // This is reached only when no point matched, so it is true only for an empty set.
        // Features with no security points are therefore enabled for everyone.
        return securityPointStrings.isEmpty();
    }

    /**
     * Returns the sum of the alert counts for this feature's alert types.
     *
     * @param alerts Map object containing the alert counts by alert type string
     * @return the sum of all alerts
     */
    public int makeBadgeNum(Map<String, Integer> alerts) {
        int badgeNum = 0;
        // A null array gives 0. Null and NONE entries, missing keys and null counts add nothing.
        // An alert type listed twice is counted twice. For types A and B with counts {A: 2, B: 3},
        // the badge is 5.
        if (getAlertTypes() != null) {
            for (AlertType type : getAlertTypes()) {
                if (type != null
                        && !type.equals(AlertType.NONE)
                        && alerts.containsKey(type.getTypeString())) {
                    Integer temp = alerts.get(type.getTypeString());
                    badgeNum += temp == null ? 0 : temp;
                }
            }
        }

        return badgeNum;
    }
}
