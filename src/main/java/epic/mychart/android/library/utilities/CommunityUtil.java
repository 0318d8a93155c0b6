/*
 * Static helpers for the community features: availability checks that combine the component API
 * with session feature flags, the account management intent, organization logos, and tracking of
 * organizations being refreshed. Refresh tracking uses one private shared preferences file whose
 * keys are organization IDs. setUpdatingPref adds or removes those keys, and getUpdatingPrefKeys
 * reads them back. When a refresh ends, callers can send the refresh info in a local broadcast and
 * show a toast that lists successes and failures.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Helpers for the community ("happy together") features: records from other organizations.
 */
public final class CommunityUtil {

    /**
     * A key present in this file marks that organization as mid-update, whatever its value.
     */
    private static final String UPDATING_PREFS_NAME = "epic.mychart.android.library.utilities.COMMUNITY_UPDATING_PREFS";
    /**
     * Action and extra key of the local broadcast; a receiver registers for this action and reads
     * the info under REFRESH_BANNER_KEY.
     */
    private static final String REFRESH_BANNER_ACTION = "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE";
    private static final String REFRESH_BANNER_KEY = "epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY";

    /**
     * Whether the user has agreed to see records from other organizations.
     */
    public enum CommunityConsentStatus {
        NoStatus(0),
        Prompt(1),
        Accepted(2),
        Declined(3);

        private final int mValue;

        CommunityConsentStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans the codes; an unknown code such as 9 gives NoStatus instead of throwing.
         */
        public static CommunityConsentStatus getEnum(int value) {
            for (CommunityConsentStatus status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return NoStatus;
        }
    }

    /**
     * The state of the link to another organization.
     */
    public enum CommunityLinkStatus {
        Blank(0),
        Linked(1),
        MissingDataDueToInactiveAccount(2);

        private final int mValue;

        CommunityLinkStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * An unrecognized code falls back to Blank.
         */
        public static CommunityLinkStatus getEnum(int value) {
            for (CommunityLinkStatus status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return Blank;
        }
    }

    private CommunityUtil() {
    }

    //region Availability
    public static boolean isManageAccountsAvailable() {
        // The component registry may hold no such API; a null API short-circuits to false before
        // the feature flag is checked.
        IH2GManageMyAccountComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);
        return api != null && api.isManageAccountEnabled()
                && SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS);
    }

    public static boolean isManageMyAccountsAvailable() {
        // Gives the same result as isManageAccountsAvailable, because both names share one check.
        return isManageAccountsAvailable();
    }

    /**
     * @return true when the server loads other organizations' data in the background
     */
    public static boolean isAsyncLoadingEnabled() {
        return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.H2GPP_ASYN_LOADING);
    }

    public static boolean isWorkflowUpdateEnabled() {
        // True only when both background loading and account management are available.
        return isAsyncLoadingEnabled() && isManageAccountsAvailable();
    }
    //endregion

    public static Intent createManageAccountsIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        // Returns null when no component provides the API, so callers must check the result before
        // starting it.
        IH2GManageMyAccountComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);
        if (api == null) {
            return null;
        }
        return api.createUpdateIntent(SessionStore.getPatientContext(), context, updateContext);
    }

    //region Organization logos
    /**
     * Shows the organization's logo in the image view once it is loaded.
     */
    public static void loadOrganizationImage(Context context, OrganizationInfo organization, final ImageView imageView) {
        // A null organization or view skips the load silently.
        if (organization == null || imageView == null) {
            return;
        }
        // On success the loaded drawable replaces the view's image; on error a fixed organization
        // placeholder is shown instead.
        ImageLoader2.loadPhoto(context, organization, new ImageLoadListener() {
            @Override
            public void onResponse(BitmapDrawable drawable, ImageRequest request) {
                imageView.setImageDrawable(drawable);
            }

            @Override
            public void onError(ImageRequest request) {
                imageView.setImageResource(R.drawable.wp_external_h2g_organization);
            }
        });
    }

    public static void setOrganizationLogo(Context context, OrganizationInfo organization, ImageView imageView) {
        // Same as loadOrganizationImage, with the same arguments.
        loadOrganizationImage(context, organization, imageView);
    }
    //endregion

    //region Update tracking
    public static String getUpdatingPrefsName() {
        return UPDATING_PREFS_NAME;
    }

    /**
     * @return the IDs of the organizations whose data is being updated
     */
    public static List<String> getUpdatingPrefKeys(Context context) {
        // Collects keys only and ignores the values; an empty file gives an empty list. The order
        // follows the map from getAll and is not defined.
        SharedPreferences preferences = context.getSharedPreferences(UPDATING_PREFS_NAME, Context.MODE_PRIVATE);
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            ids.add(entry.getKey());
        }
        return ids;
    }

    /**
     * Marks the organization as being updated (keeping the value given) or as done.
     */
    public static void setUpdatingPref(Context context, boolean isUpdating, String id, String value) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a later getUpdatingPrefKeys already sees the change.
        SharedPreferences.Editor editor = context.getSharedPreferences(UPDATING_PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (isUpdating) {
            editor.putString(id, value);
        } else {
            // Removing an ID that is not present does nothing.
            editor.remove(id);
        }
        editor.apply();
    }

    public static void sendRefreshBannerBroadcast(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshInfo info) {
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app's process get it.
        Intent intent = new Intent(REFRESH_BANNER_ACTION);
        intent.putExtra(REFRESH_BANNER_KEY, info);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tells the user which organizations' data finished updating and which failed.
     */
    public static void showUpdateCompleteNotification(Context context, String succeeded, String failed) {
        // For example, succeeded "A" and failed "B" give two lines, the completed message and then
        // the failed message. With both empty, no toast is shown.
        StringBuilder message = new StringBuilder();
        if (!StringUtil.isNullOrEmpty(succeeded)) {
            message.append(context.getString(R.string.wp_community_update_complete, succeeded));
        }
        if (!StringUtil.isNullOrEmpty(failed)) {
            // The newline is added only after an existing success line, so a lone failure has no
            // leading blank line.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(context.getString(R.string.wp_community_update_failed, failed));
        }
        if (message.length() > 0) {
            Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show();
        }
    }
    //endregion
}
