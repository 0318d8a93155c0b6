package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Service class used for requesting Campaigns information.
 */
public final class CampaignsService {

    /**
     * Represents a callback for loading campaigns.
     */
    public interface CampaignsLoadListener {
        /**
         * Called when campaigns have been loaded successfully.
         *
         * @param campaigns The list of campaigns that is loaded.
         */
        void onLoadCampaignsCompleted(List<CampaignCard> campaigns);

        /**
         * Called when an error occurs that prevents campaigns from being loaded.
         */
        void onLoadCampaignsFailed();
    }

    /**
     * Represents a callback to be called for loading the campaign detail to display
     * on the campaign info page.
     */
    public interface CampaignDetailCallback {
        /**
         * Called when the campaign detail have been loaded successfully.
         *
         * @param detail The HTML of the campaign detail response.
         */
        void onCampaignDetailLoaded(String detail);

        /**
         * Called when the campaign detail could not be loaded successfully.
         */
        void onCampaignDetailFailed();
    }

    /**
     * Represents the campaign action that should be audited.
     */
    public enum CampaignAuditAction {
        /**
         * When the campaign card is shown this action should be audited
         */
        CARDSEEN(4),

        /**
         * When the campaign info button is clicked this action should be audited
         */
        INFOLINKCLICK(5),

        /**
         * When the campaign action button is clicked this action should be audited
         */
        ACTIONLINKCLICK(6);


        private int _value;

        CampaignAuditAction(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Gets the list of campaigns that are available for the current patient user.
     */
    public static void getCampaigns(int localUserIndex, final CampaignsLoadListener listener) {
        CustomAsyncTask<CampaignListResponse> campaignsTask = new CustomAsyncTask<>(new ResponseCallback<CampaignListResponse>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    // Session errors are not reported to the listener, so it gets neither callback
                    // in that case.
                    if (!error.isSessionError()) {
                        listener.onLoadCampaignsFailed();
                    }
                }
            }

            @Override
            public void onSuccess(CampaignListResponse response) {
                if (listener != null) {
                    final List<CampaignCard> campaigns = response.getCampaigns();
                    listener.onLoadCampaignsCompleted(campaigns);
                }
            }
        });

        // MyChart_2017 Service Tab
        campaignsTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        campaignsTask.setRequireSession(true);
        campaignsTask.getObjectWithTimeout("Campaigns/GetCampaigns",
                null,
                CampaignListResponse.class,
                "GetCampaignsResponse",
                localUserIndex);
    }

    /**
     * Checks if campaigns are available for the current user.
     *
     * @return true if campaigns are available, false otherwise.
     */
    public static boolean isCampaignsAvailable() {
        return ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.CAMPAIGNS);
    }

    /**
     * Gets the information about a campaign/message.
     *
     * @param campaignId       The campaign ID.
     * @param detailCallback The callback.
     */
    public static void getCampaignDetails(String campaignId, final CampaignDetailCallback detailCallback) {
        // Unlike getCampaigns, failures here reach the callback without null checks, so
        // detailCallback must not be null.
        CustomAsyncTask<String> campaignsDetailTask = new CustomAsyncTask<>(null, new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                detailCallback.onCampaignDetailFailed();
            }

            @Override
            public void onSuccess(String response) {
                // Runs before the null check on detailCallback, so a parse result of null would
                // fail here before the callback is checked.
                final CampaignDetailResponse campaignDetailResponse = XmlUtil.parseSingleObject(response, "GetCampaignDetailResponse", CampaignDetailResponse.class);
                if (detailCallback != null) {
                    detailCallback.onCampaignDetailLoaded(campaignDetailResponse.getCampaignDetail());
                }
            }
        });

        campaignsDetailTask.setShowDialog(false);

        try {
            // MyChart_2017 Service Tab
            campaignsDetailTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            campaignsDetailTask.postWithTimeout("Campaigns/GetCampaignDetail", buildGetCampaignDetailRequest(campaignId), ServiceLocator.getLocalUserIndex());
        } catch (IOException e) {
            detailCallback.onCampaignDetailFailed();
        }
    }

    /**
     * Creates the audit for a campaign/click action
     *
     * @param campaignId The campaign ID.
     * @param action     The feature for the campaign that is being audited.
     */
    public static void auditCampaign(String campaignId, CampaignAuditAction action) {
        // No callback: the audit is fire-and-forget, and its outcome is never reported.
        CustomAsyncTask<String> campaignsAuditTask = new CustomAsyncTask<>(null, null);
        campaignsAuditTask.setShowDialog(false);

        try {
            // MyChart_2017 Service Tab
            campaignsAuditTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            campaignsAuditTask.postWithTimeout("Campaigns/AuditCampaigns", buildAuditCampaignsRequest(campaignId, action), ServiceLocator.getLocalUserIndex());
        } catch (IOException e) {
            // Nothing to do here. Swallow the exception.
        }
    }

    /**
     * Attempts to dismiss the specified campaign.
     *
     * @param campaignId The campaign ID.
     */
    public static void dismissCampaign(String campaignId) {
        CustomAsyncTask<String> campaignsDismissTask = new CustomAsyncTask<>(null, null);
        campaignsDismissTask.setShowDialog(false);

        try {
            // MyChart_2017 Service Tab
            campaignsDismissTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            campaignsDismissTask.postWithTimeout("Campaigns/DismissCampaign", buildDismissCampaignRequest(campaignId), ServiceLocator.getLocalUserIndex());
        } catch (IOException e) {
            // Nothing to do here. Swallow the exception.
        }
    }

// region Request Building

    /**
     * Builds an XML request for getting campaign information.
     */
    private static String buildGetCampaignDetailRequest(String campaignId) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.startRequest();

        builder.writeStartTag("GetCampaignDetailRequest");
        builder.writeElement("CampaignID", campaignId);

        builder.writeEndTag("GetCampaignDetailRequest"); // </ GetCampaignDetailRequest>

        builder.endRequest();

        return builder.toString();
    }

    /**
     * Builds an XML request for creating an audit log of a campaign card and/or its buttons
     */
    private static String buildAuditCampaignsRequest(String campaignId, CampaignAuditAction action) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.startRequest();

        builder.writeStartTag("AuditCampaignsRequest");
        builder.writeElement("CampaignID", campaignId);
        // Sends the enum's numeric value (4, 5 or 6), not its name.
        builder.writeElement("CampaignAction", Integer.toString(action.getValue()));

        builder.writeEndTag("AuditCampaignsRequest"); // </ AuditCampaignsRequest>

        builder.endRequest();

        return builder.toString();
    }

    /**
     * Builds an XML request for dismissing a campaign.
     */
    private static String buildDismissCampaignRequest(String campaignId) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.startRequest();

        builder.writeStartTag("DismissCampaignRequest");
        builder.writeElement("CampaignID", campaignId);

        builder.writeEndTag("DismissCampaignRequest"); // </ DismissCampaignRequest>

        builder.endRequest();

        return builder.toString();
    }

// endregion
}
