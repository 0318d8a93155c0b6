/*
 * Shows one campaign's HTML detail in a WebView. onCreateView inflates the layout and keeps the
 * loading view and the WebView. setCampaign stores the card and at once asks CampaignsService for
 * its details. The callback hides the loading view and then either renders the HTML or hides the
 * WebView. setCampaign must follow onCreateView, because the callbacks use both views.
 */
package epic.mychart.android.library.campaigns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;

@Keep
public class CampaignDetailFragment extends MyChartFragment {
    private View _loadingView;
    private WebView _campaignTextView;
    private CampaignCard _campaign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_spr_campaigns_info_fragment, container, false);

        _loadingView = fragmentView.findViewById(R.id.wp_campaign_info_loading);
        _campaignTextView = (WebView) fragmentView.findViewById(R.id.wp_campaign_info_text);

        return fragmentView;
    }

    public void setCampaign(CampaignCard campaignCard) {
        _campaign = campaignCard;
        loadCampaignDetails();
    }

    private void loadCampaignDetails() {
        // The request is keyed by the card's campaign ID, so _campaign must be set before this
        // runs.
        CampaignsService.getCampaignDetails(_campaign.getCampaignId(), new CampaignsService.CampaignDetailCallback() {
            @Override
            public void onCampaignDetailLoaded(String campaignDetails) {
                _loadingView.setVisibility(View.GONE);
                // The text is rendered as HTML in UTF-8 with no base URL.
                _campaignTextView.loadDataWithBaseURL(null, campaignDetails, "text/html", "UTF-8", null);
            }

            @Override
            public void onCampaignDetailFailed() {
                _loadingView.setVisibility(View.GONE);
                _campaignTextView.setVisibility(View.GONE);
            }
        });
    }
}
