package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.os.AsyncTask;

import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.listeners.IWPFDILinkListener;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomFeatureService;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;

import java.util.Map;

/**
 * Provides access to FDI (custom feature) links.
 */
@SuppressWarnings("unused")
public class WPAPIFDILink
{
    private WPAPIFDILink()
    {

    }

    /**
     * Gets the FDI(custom feature) link as string.
     * @param context the context
     * @param patient the patient
     * @param featureKey key to find the feature
     * @param fdiLinkListener listener for feedback.
     * @return AsyncTask
     */
    public static AsyncTask getUrlString(Context context, IWPPatient patient, String featureKey, final IWPFDILinkListener fdiLinkListener)
    {
        return getUrlString(context, patient, featureKey, null, fdiLinkListener);
    }

    /**
     * Gets the FDI(custom feature) link as string.
     * @param context the context
     * @param patient the patient
     * @param fdiKey the FDI key
     * @param additionalQueryParams the additional query params
     * @param fdiLinkListener the fdi link listener
     * @return the extensible link
     */
    public static AsyncTask getUrlString(Context context, IWPPatient patient, String fdiKey, Map<String, String> additionalQueryParams,
                                         final IWPFDILinkListener fdiLinkListener)
    {
        // The feature is built on the fly from the key alone, with false passed as the second
        // flag.
        return CustomFeatureService.requestExtensibleLinkWithContext(context, patient, CustomFeature.createBasic(fdiKey, false),
                additionalQueryParams, new CustomFeatureService.ExtensibleLinkListener()
                {
                    @Override
                    public void onFailGetExtensibleLink(ServiceError error)
                    {
                        // The ServiceError detail is not passed on; every failure reaches the
                        // listener as a generic failure.
                        fdiLinkListener.didFailToGetUrl(new WPAPIError("Failed to get extensible link", WPAPIErrorType.GENERIC_FAILURE));
                    }

                    @Override
                    public void onGetExtensibleLink(GetExtensibleLinkResponse response)
                    {
                        // Only the URL string is passed on from the response.
                        fdiLinkListener.didGetUrlString(response.getUrl());
                    }
                }, null);
    }
}
