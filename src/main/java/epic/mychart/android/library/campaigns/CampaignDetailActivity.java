/*
 * Shows the detail screen for one campaign card. createIntent puts the card into the intent under
 * a fixed extra key, and onCreate reads it back under the same key and uses its title as the
 * screen title. onStart then hands the card to the detail fragment declared in the layout, and
 * that fragment loads and shows the body. Most of the base-class hooks are left empty, and hasData
 * reports true, so the activity itself loads nothing.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

public class CampaignDetailActivity extends TitledMyChartActivity {

    private CampaignCard campaignCard;

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_spr_campaigns_info_activity;
    }

    @Override
    protected void loadData() { /* no action needed */ }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        /* no action needed */
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle params) {
        /* no action needed */
    }

    @Override
    protected boolean handleRetainedState(Object data) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The key must match the one written in createIntent, or the card comes back null.
            campaignCard = getIntent().getParcelableExtra("epic.mychart.android.library.campaigns$campaign");
        }
        setupTitle();
    }

    protected void setupTitle() {
        // This needs a card in the intent: createIntent adds none for a null card, which leaves
        // campaignCard null here.
        setTitle(campaignCard.getTitle());
    }

    @Override
    protected void showContent() {
        /* no action needed */
    }

    @Override
    protected void initialize() { /* no action needed */ }

    @Override
    protected void showUnavailable() { /* no action needed */ }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment is found by its id in the layout inflated from getLayoutId. onStart runs
        // each time the activity becomes visible, so setCampaign and its detail request run again
        // on every start.
        CampaignDetailFragment fragment = (CampaignDetailFragment) getSupportFragmentManager().findFragmentById(R.id.wp_campaign_detail_fragment);
        fragment.setCampaign(campaignCard);
    }

    public static Intent createIntent(Context context, CampaignCard campaignCard) {
        Intent intent = new Intent(context, CampaignDetailActivity.class);
        // A null card gives an intent with no extra at all.
        if (campaignCard != null) {
            intent.putExtra("epic.mychart.android.library.campaigns$campaign", campaignCard);
        }
        return intent;
    }
}
