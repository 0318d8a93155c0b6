package epic.mychart.android.library.general;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.MyChartBrandingConfiguration.BrandingAssets;
import epic.mychart.android.library.utilities.WebServiceClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides functionality for issuing network requests to fetch branding assets and instantiating {@link
 * MyChartBrandingConfiguration}s.
 */
public class BrandingConfigurationLoader {

    /**
     * Performs a network request to fetch the branding content referenced by assetUrl.
     *
     * @param hostAddress The host address the asset path is relative to.
     * @param assetUrl The relative path to the particular branding asset.
     * @param webServiceClient The webservice client used to send the request.
     * @return The response, or null if the request failed or returned nothing.
     */
    private static String fetchBrandingJson(String hostAddress, String assetUrl,
                                            WebServiceClient webServiceClient) {
        // The client is reused across requests, so the previous result is cleared first. Otherwise
        // a malformed URL, which sends nothing, would return the earlier response.
        webServiceClient.getResultStore().reset();
        URL url = null;
        try {
            url = new URL(hostAddress + assetUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            webServiceClient.sendRequest(url, true);
        }
        ServiceError config = webServiceClient.getResultStore();
        String result = config.getResponse();
        return (config.isSuccessful() && !StringUtils.isBlank(result)) ? result : null;
    }

    /**
     * Loads the branding configuration specified at a particular host address on a background task.
     * The callback is notified of failure if no valid configuration could be loaded.
     *
     * @param hostAddress The host address to attempt to load a branding configuration from.
     * @param isOAuth The OAuth status of the hostAddress. Affects the method of web requests used to load the
     *                branding assets.
     * @param locale The locale to load the branding for.
     * @param useWebServiceExecutor True if the task should run on the web service executor instead of the default
     *                              executor.
     * @param callback An implementation of the BrandingLoadCallback in order to allow the Caller to be notified upon
     *                 load success/failure.
     */
    public static void loadBrandingAsync(final String hostAddress, final boolean isOAuth,
                                         final String locale, final boolean useWebServiceExecutor,
                                         final BrandingLoadCallback callback) {
        // Callbacks run in onPostExecute on the main thread. An invalid configuration is reported
        // as a failure, the same as null.
        final AsyncTask<String, String, MyChartBrandingConfiguration> asyncTask = new AsyncTask<String, String, MyChartBrandingConfiguration>() {
            @Override
            protected MyChartBrandingConfiguration doInBackground(String... params) {
                MyChartBrandingConfiguration configuration = loadBrandingConfiguration(hostAddress, isOAuth, locale);
                return (configuration != null && configuration.isValid()) ? configuration : null;
            }

            @Override
            protected void onPostExecute(MyChartBrandingConfiguration configuration) {
                super.onPostExecute(configuration);
                if (configuration == null) {
                    callback.onConfigurationFailed();
                } else {
                    callback.onConfigurationLoaded(configuration);
                }

            }
        };
        if (useWebServiceExecutor) {
            asyncTask.executeOnExecutor(WebService.getExecutor());
        } else {
            asyncTask.execute();
        }
    }

    /**
     * This runs synchronously with network I/O and must not be called on the main thread. It never
     * returns null, and on failure returns a configuration with null assets and CSS.
     */
    public static MyChartBrandingConfiguration loadBrandingConfiguration(String hostAddress, boolean isOAuth, String locale) {
        MyChartBrandingConfiguration configuration;
        WebServiceClient webServiceClient = new WebServiceClient("POST");
        if (isOAuth) {
            BrandingAssets brandingAssets;
            // In the OAuth case the asset paths come from a server response, and the CSS path is
            // read from it.
            webServiceClient.postFormData(MyChartBrandingConfiguration.BrandingAssets.buildAssetsUrl(hostAddress, locale), "", null);
            ServiceError config = webServiceClient.getResultStore();
            String result = config.getResponse();
            if (!config.isSuccessful() || StringUtils.isBlank(result)) {
                configuration = new MyChartBrandingConfiguration(hostAddress, locale, null, null);
            } else {
                com.google.gson.Gson gson = GsonUtil.createGson();
                try {
                    // If the JSON is malformed or cannot be parsed, the catch below falls back to
                    // empty assets instead of propagating the exception.
                    brandingAssets = gson.fromJson(result, BrandingAssets.class);
                    String brandingCss = fetchBrandingJson(hostAddress, brandingAssets.getBrandingSettings(), webServiceClient);
                    configuration = new MyChartBrandingConfiguration(hostAddress, locale, brandingAssets, brandingCss);
                } catch (JsonSyntaxException | JsonIOException e) {
                    configuration = new MyChartBrandingConfiguration(hostAddress, locale, null, null);
                }

            }
        } else {
            BrandingAssets brandingAssets = new BrandingAssets(locale);
            String brandingCss = fetchBrandingJson(hostAddress, brandingAssets.getBrandingSettings(), webServiceClient);
            //If brand assets exist, create a branding configuration,
            //otherwise try a request to the url including a fallback to default en-US
            if (StringUtils.isBlank(brandingCss) && !StringUtils.areEqual("en-US", locale)) {
                brandingAssets = new BrandingAssets("en-US");
                brandingCss = fetchBrandingJson(hostAddress, brandingAssets.getBrandingSettings(), webServiceClient);
                locale = "en-US";
            }
            configuration = new MyChartBrandingConfiguration(hostAddress, locale, brandingAssets, brandingCss);
        }

        return configuration;

    }

    /**
     * Calls {@link BrandingConfigurationLoader#loadBrandingAsync(String, boolean, String, boolean, BrandingLoadCallback)}
     * and manages constructing an {@link IPETheme} implementation to pass to
     * {@link IAuthenticationComponentHostingApplication.IThemeListener#onThemeLoaded(IPETheme)}.
     *
     * @param entry The Phonebook Entry used to identify the host to load the branding from.
     * @param isOAuth The OAuth status to pass to {@link BrandingConfigurationLoader#loadBrandingAsync(String, boolean, String, boolean, BrandingLoadCallback)}
     * @param locale The locale to pass to {@link BrandingConfigurationLoader#loadBrandingAsync(String, boolean, String, boolean, BrandingLoadCallback)}
     * @param listener The listener to notify of load status.
     */
    public static void loadThemeForEntry(final IAuthenticationComponentAPI.IPhonebookEntry entry, final boolean isOAuth,
                                         String locale,
                                         final IAuthenticationComponentHostingApplication.IThemeListener listener) {
        BrandingLoadCallback callback = new BrandingLoadCallback() {
            @Override
            public void onConfigurationLoaded(final MyChartBrandingConfiguration config) {
                // loadBrandingAsync never passes null here, but the check keeps the listener
                // contract safe for other callers.
                if (config == null) {
                    listener.onThemeFailed();
                } else {
                    IPETheme theme = new IPETheme() {
                        @Override
                        public String getBackgroundImageUrl() {
                            return config.getBackgroundImageUrl();
                        }

                        @Override
                        public int getBrandedColor(Context context, BrandedColor color) {
                            return config.resolveColor(context, color);
                        }

                        @Override
                        public boolean shouldTurnOffToDoTheme(Context context) { return false; }
                    };

                    listener.onThemeLoaded(theme);
                }
            }

            @Override
            public void onConfigurationFailed() {
                listener.onThemeFailed();
            }
        };

        // The phonebook entry description is used as the host address, and the load runs on the
        // web service executor.
        loadBrandingAsync(entry.getDescription(), isOAuth, locale, true, callback);
    }

    /**
     * Callback to use to associate notification of MyChartBrandingConfiguration load completion or failure.
     */
    public interface BrandingLoadCallback {

        /**
         * Called upon branding configuration load completion.
         *
         * @param configuration The determined configuration to use for that host address.
         */
        void onConfigurationLoaded(MyChartBrandingConfiguration configuration);

        /**
         * Called in the event of a branding configuration load failure.
         */
        void onConfigurationFailed();
    }
}
