/*
 * Loads a web custom mode in a JavaScript web view. The mode, organization and extra parameters
 * come from a "queryparameters" list on the launching intent, or from the separate extras set by
 * putExtras and the launcher when that list has no mode. readIntentExtras gathers these inputs and
 * passes them to loadCustomMode, which adds the mode to the parameter map and requests the
 * "custommode" page through loadUrlWithSession. The chosen mode is kept in a field that later
 * decides the link handling in openPdfIfNeeded and the home refresh in logout.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Activity that loads a web app custom mode.
 */
public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity {

    /**
     * Stays null when no non-blank mode was given, so the mode-specific branches in
     * openPdfIfNeeded and logout are then skipped.
     */
    private String mode;

    /**
     * Organization info and extra parameters are not set here. They read as null or false unless
     * the caller also adds "extraOrgID", "extraOrgName", "extraIsExternal" or "extraParameters".
     */
    public static Intent createIntent(Context context, String extraActivity, String extraMode) {
        Intent intent = new Intent(context, CustomWebModeJumpActivity.class);
        putExtras(intent, extraActivity, extraMode);
        return intent;
    }

    public static void putExtras(Intent intent, String extraActivity, String extraMode) {
        intent.putExtra("extraActivity", extraActivity);
        intent.putExtra("extraMode", extraMode);
    }

    @Override
    protected void readIntentExtras(Intent i) {
        super.readIntentExtras(i);

        // Fixed button type for every custom mode, set before any extras are examined.
        buttonType = 1;

        loadingContainer = findViewById(R.id.Loading_Container);

        //check to see if the extras Bundle object is valid
        if ((getIntent() != null && getIntent().getExtras() != null)) {
            Bundle extras = getIntent().getExtras();
            ArrayList<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");
            HashMap<String, String> extraParams = new HashMap<>();
            String customMode = null;
            String orgID = null;

            // Names are matched ignoring case. Example: [webmode=medslist, h2g_org_id=42, tab=2]
            // gives mode "medslist", organization "42" marked external, and extras {tab=2}.
            if (queryParams != null) {
                for (Parameter parameter : queryParams) {
                    if ("webmode".equalsIgnoreCase(parameter.getName())) {
                        customMode = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                        orgID = parameter.getValue();
                    } else {
                        extraParams.put(parameter.getName(), parameter.getValue());
                    }
                }
            }

            // Query parameters win only when they carry a non-blank webmode, and a missing org id
            // then yields a default OrganizationInfo. Otherwise the extraParams gathered above are
            // discarded, and everything, including the title, comes from the plain extras.
            if (!StringUtils.isBlank(customMode)) {
                loadCustomMode(customMode, StringUtils.isBlank(orgID) ? new OrganizationInfo() : new OrganizationInfo(orgID, "", true), extraParams);
            } else {
                customMode = extras.getString("extraMode");
                title = extras.getString("extraActivity");
                // Null when the launcher did not add "extraParameters"; loadCustomMode substitutes
                // an empty map.
                extraParams = (HashMap<String, String>) extras.getSerializable("extraParameters");

                OrganizationInfo organizationInfo = new OrganizationInfo(
                        extras.getString("extraOrgID"),
                        extras.getString("extraOrgName"),
                        extras.getBoolean("extraIsExternal"));
                loadCustomMode(customMode, organizationInfo, extraParams);
            }
        }
    }

    /**
     * Stores the organization for the session, turns the map into Parameter objects in the map's
     * iteration order, and loads "custommode". A blank mode loads the page with no "mode"
     * parameter and leaves the mode field unchanged.
     */
    private void loadCustomMode(@Nullable String customMode, @NonNull OrganizationInfo organizationInfo, @Nullable HashMap<String, String> extraParams) {
        //applies org info
        this.organizationInfo = organizationInfo;

        //if there are no extra params, create it
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }

        //custom mode is passed as an extra param
        if (!StringUtils.isBlank(customMode)) {
            // Overwrites any "mode" key the caller already put in the extras.
            extraParams.put("mode", customMode);
            mode = customMode;

            if (customMode.equals("symptomchecker")) {
                // Sent as the text "true" or "false".
                extraParams.put("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled()));
            }
        }

        //convert extra params into parameter objects
        ArrayList<Parameter> completeParameters = new ArrayList<>();
        if (!extraParams.isEmpty()) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                completeParameters.add(new Parameter(entry.getKey(), entry.getValue()));
            }
        }
        loadUrlWithSession("custommode", completeParameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
    }

    /**
     * For the pregnancy hub mode, every URL goes through the family access check, which falls back
     * to the default handling itself.
     */
    @Override
    protected boolean openPdfIfNeeded(final Uri uri) {
        //Pregnancy Hub opens a family access activity if user follows a URL leading to family access
        if ("pregnancyhubenroll".equals(mode)) {
            return handleFamilyAccessUri(uri);
        }

        return super.openPdfIfNeeded(uri);
    }

    /**
     * Returns true only after starting the family access screen, for a URL whose "mode" query
     * value equals "familyaccess" ignoring case, e.g. ...?mode=FamilyAccess. Any other URL,
     * including one with no mode, gets the default handling's result.
     */
    private boolean handleFamilyAccessUri(final Uri uri) {
        Set<String> queryParameters = uri.getQueryParameterNames();
        // If no parameter "mode" or it isn't familyaccess, do not handle this URL.
        if (!queryParameters.contains("mode") || uri.getQueryParameter("mode") == null
                || !uri.getQueryParameter("mode").toLowerCase().equals("familyaccess")) {
            return super.openPdfIfNeeded(uri);
        }

        startActivity(WebFamilyAccessActivity.createIntent(this));
        return true;
    }

    @Override
    protected void applyTitle() {
        // The title is set only on the plain-extras path of readIntentExtras and stays unset when
        // a webmode query parameter was used.
        setTitle(title);
    }

    @Override
    public boolean isBackEnabled() {
        // Back navigation is reported as disabled for every custom mode.
        return false;
    }

    /**
     * The mode-specific refresh is sent before the base logout runs. Modes other than these two
     * run only the base logout.
     */
    @Override
    protected void logout() {
        //refresh home page after medications are refilled
        if ("medslist".equals(mode)) {
            Intent refreshHome = new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshHome);
        } else if ("pregnancyhubenroll".equals(mode)) {
            //refreshes home page
            IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            Context context = webView.getContext();
            // If the home page API or the context is unavailable, the refresh is skipped instead
            // of failing.
            if (context != null && api != null) {
                api.refreshHome(context);
            }
        }
        super.logout();
    }
}
