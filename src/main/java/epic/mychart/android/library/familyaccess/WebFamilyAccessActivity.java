package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.DeviceUtil2;

/**
 * An activity that shows and controls a WebView object for the Family Access page. Communicates with the page using
 * JavaScript methods.
 **/
public class WebFamilyAccessActivity extends JavaScriptWebViewActivity {


    /**
     * Creates an intent that will start the WebFamilyAccessActivity.
     *
     * @param context The context that the intent will be started from.
     * @return An intent that will start the WebFamilyAccessActivity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, WebFamilyAccessActivity.class);
    }


    @Override
    protected void initialize() {
        // The title is assigned in setupActivity, so what this shows depends on whether the base
        // class runs initialize before or after setupActivity.
        setTitle(title);
    }

    @Override
    protected void setupActivity(Intent intent) {
        super.setupActivity(intent);
        // The base class reads pageMode, so it is set before the page is loaded below.
        pageMode = 1;

        // Setup activity variables
        title = getString(R.string.wp_family_access_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // The loading container must already be found before this call, because the load may show
        // or hide it.
        loadWebPage("familyaccess", null, true);
        //track that the view has now been seen
        DeviceUtil2.markNewFeatureSeen(IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess.toString());
    }

    @Override
    protected int getWebSessionType() {
        // Session type 0 and JavaScript enabled are both required by the base class to talk to the
        // page through script.
        return 0;
    }

    @Override
    public boolean shouldShowNetworkErrors() {
        return false;
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }


}
