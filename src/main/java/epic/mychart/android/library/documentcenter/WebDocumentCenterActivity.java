package epic.mychart.android.library.documentcenter;

import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.Set;

/**
 * Activity that displays Document Center in a web view
 *
 */
public class WebDocumentCenterActivity extends JavaScriptWebViewActivity {
    /**
     * Override to customize activity initialization from intent extras.
     *
     * @param intent The Intent used to send in parameters.
     */
    @Override
    protected void initFromIntent(Intent intent) {
        super.initFromIntent(intent);

        buttonType = 1;
        title = BaseFeatureType.MY_DOCUMENTS.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Loading starts during intent setup, after the title and loading container are assigned.
        loadMyChartUrl("documentcenter", null, true);
    }

    /**
     * Override to specify when document download is handled by the launch uri method
     *
     * @return boolean value. True if it should handle.
     */
    @Override
    protected boolean shouldHandleDownloads() {
        // Returning false leaves downloads to openPdfIfNeeded rather than the base launch-uri
        // download handling.
        return false;
    }

    /**
     * Override to open a document attachment through a deep link
     *
     * @param launchUri Uri to be accessed
     * @return true if the uri referred to a document and it was opened
     */
    @Override
    protected boolean openPdfIfNeeded(Uri launchUri) {
        Set<String> queryParamSet = launchUri.getQueryParameterNames();
        String dcsId = launchUri.getQueryParameter("dcsid");
        String docExt = launchUri.getQueryParameter("docExt");

        // Only a link that has a dcsid parameter with a value is treated as a document. All other
        // links return false and are left to the caller.
        if (dcsId != null && queryParamSet.contains("dcsid")) {
            HashMap<String, String> parameters = new HashMap<>();
            // The key is renamed from the link's "dcsid" to "dcsID" for the deep link parameters.
            // The extension goes in only when it is non-empty.
            parameters.put("dcsID", dcsId);
            if (!StringUtil.isNullOrEmpty(docExt)) {
                parameters.put("dcsExt", docExt);
            }

            WebServer currentServer = SessionStore.getCurrentServer();
            String url;
            // TIFF files, matched by "tiff" or "tif" in any case, go to the TIFF attachment route
            // only when the current server holds that license. All other documents use the general
            // attachment route.
            if (("tiff".equalsIgnoreCase(docExt) || ("tif".equalsIgnoreCase(docExt))) && currentServer != null && currentServer.getHasAcordexLicense()) {
                url = DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, parameters);
            } else {
                url = DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.OPEN_ATTACHMENT, parameters);
            }
            DeepLinkRouter.executeUrl(WebDocumentCenterActivity.this, url);
            return true;
        }
        return false;
    }

    /**
     * Update the title of the toolbar.
     */
    @Override
    protected void updateTitle() {
        setTitle(title);
    }
}
