package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A class containing APIs for performing activities within the MyChart framework.
 */
@SuppressWarnings("JavadocReference")
public class WPAPIActivity {

    /**
     * Returns the access result for the specified activity for the given person.
     * @param activity The activity for which to check.
     * @param person The person for which to check.
     * @return The access result for the specified activity for the given person.
     */
    public static WPAPIAccessResult accessResultForActivity(@NonNull WPAPIActivityIdentifier activity, @NonNull IWPPerson person){
        // A null or empty URL from the identifier becomes an empty string, so DeepLinkRouter never
        // receives null from this overload.
        return accessResultForActivity(StringUtil.isNullOrEmpty(activity.deepLinkUrl()) ? "" : activity.deepLinkUrl(), person);
    }

    /**
     * Creates an intent that will execute the given activity.
     * @param activity The activity for which to create an intent.
     * @param context A context to use.
     * @return An intent that will execute the given activity.
     */
    public static Intent makeIntentForActivity(@NonNull WPAPIActivityIdentifier activity, @Nullable Context context){
        String deepLinkUrl = activity.deepLinkUrl();
        return makeIntentForActivity(deepLinkUrl == null? "" : deepLinkUrl, context);
    }

    /**
     * Returns the access result for the specified activity for the given person.
     * @param activity The activity for which to check.
     * @param person The person for which to check.
     * @return The access result for the specified activity for the given person.
     */
    public static WPAPIAccessResult accessResultForActivity(String activity, IWPPerson person){
        return DeepLinkRouter.checkAccess( activity, person).apiValue();
    }

    /**
     * Creates an intent that will execute the given activity.
     * @param activity The activity for which to create an intent.
     * @param context A context to use.
     * @return An intent that will execute the given activity.
     */
    public static Intent makeIntentForActivity(String activity, @Nullable Context context){
        // Every intent built here carries the FromFeatureAndCodeModule option, and no extra
        // options are passed.
        return DeepLinkRouter.createUrlIntentWithOptions(activity, context, null, new HashSet<>(Arrays.asList(DeepLinkOption.FromFeatureAndCodeModule)));
    }

    /**
     * Returns the access result for the activity represented by the deep link, for the given
     * person.
     * @param deepLink The deep link for which to check.
     * @param person The person for which to check.
     * @return The access result for the specified activity for the given person.
     */
    public static WPAPIAccessResult accessResultForActivity(IWPDeepLink deepLink, IWPPerson person){
        // getUrl is passed straight through. Unlike the identifier overload, there is no
        // null-to-empty conversion here.
        return accessResultForActivity(deepLink.getUrl(), person);
    }

    /**
     * Creates an intent that will execute the given activity.
     * @param deepLink The deep link for which to create an intent.
     * @param context A context to use.
     * @return An intent that will execute the given activity.
     */
    public static Intent makeIntentForActivity(IWPDeepLink deepLink, Context context){
        return DeepLinkRouter.createUrlIntentWithOptions(deepLink.getUrl(), context, null, new HashSet<>(Arrays.asList(DeepLinkOption.FromFeatureAndCodeModule)));
    }
}
