package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.utilities.SessionStore;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * The AbstractSpringboardItem for a BaseFeatureType. Used by the springboard
 * for display.
 */
public class SpringboardFeatureItem extends AbstractSpringboardItem {

    /**
     * The feature type drives the badge number, launch intent and icon.
     */
    private final BaseFeatureType mFeatureType;

    /**
     * Constructor for the item.
     * @param title name of the item.
     */
    SpringboardFeatureItem(String title, BaseFeatureType featureType, Map<String, Integer> springboardBadgeCountsMap) {
        // The badge number is computed once at construction from the counts map; later map changes
        // do not reach this item.
        super(title, featureType.makeBadgeNum(springboardBadgeCountsMap));
        mFeatureType = featureType;
    }

    /**
     * Get the intent to launch the activity for this feature type.
     * @param context context to get package from
     * @param featureType the feature type to launch
     * @return the launch intent
     */
    public static Intent getLaunchIntent(Context context, BaseFeatureType featureType) {
        return createLaunchIntent(context, featureType, null);
    }

    /**
     * Create the intent to launch the activity for this feature type.
     * @param context context to get package from
     * @param featureType the feature type to launch
     * @param category category passed on to the feature type
     * @return the launch intent
     */
    public static Intent createLaunchIntent(Context context, BaseFeatureType featureType,String category) {
        // Component features get an intent from the component using the current session's patient
        // context; others launch their activity class directly.
        if (featureType.isComponentFeature(category)) {
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getOrganization(), SessionStore.getUser(), SessionStore.getCurrentPatient());
            return featureType.getComponentIntent(context, patientContext, category);
        }
        else {
            Intent intent = new Intent(context, featureType.getActivityClass());
            try{
            // Needs a public no-argument constructor; any reflection failure is logged and the
            // intent is returned without the extra.
            Constructor cons = featureType.getActivityClass().getConstructor();
            // Creates two instances of the activity class only to read the flag; the extra is set
            // only when both the type check and isH2GSupported pass.
            if(cons.newInstance() instanceof IRemoteOrganizationSupport && ((IRemoteOrganizationSupport) cons.newInstance()).supportsRemoteOrganizations()){
                intent.putExtra("hasH2GSupported",true);
            }
            }catch(Exception e){
                e.printStackTrace();
            }
            // Runs after the extra is set, so the feature type can still change or override it.
            featureType.modifyIntent(intent, context);
            return intent;
        }
    }

    /**
     * Get the intent to launch the activity for this feature's feature type.
     * @param context context to get package from
     * @return the launch intent
     */
    @Override
    public Intent getLaunchIntent(Context context) {
        return getLaunchIntent(context, mFeatureType);
    }

    /**
     * Get the icon for the feature.
     * @param context context to load icon from
     * @return the icon
     */
    @Override
    public Drawable getIcon(Context context) {
        return mFeatureType.getIcon(context);
    }

    BaseFeatureType getFeatureType() {
        return mFeatureType;
    }
}
