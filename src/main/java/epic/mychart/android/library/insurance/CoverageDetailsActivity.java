/*
 * Shows the details of one insurance coverage in a single-page pager, taking the coverage ID and
 * optional ID-card HTML from the intent extras that InsuranceActivity sets. The ID is kept across
 * recreation in the saved Bundle, while the HTML travels through retained state; showContent sets
 * pagerReady, which isContentLoaded reports.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

public class CoverageDetailsActivity extends TitledMyChartActivity {
    private String coverageId;
    private String coverageIdCard;
    private boolean pagerReady;

    @Override
    protected void saveState(Bundle savedInstanceState) {
        savedInstanceState.putString("coverageId", coverageId);
    }

    @Override
    protected Object getRetainedState() {
        // The card HTML, possibly null, is passed through as retained state; handleRetainedState
        // casts it back to String.
        return coverageIdCard;
    }

    @Override
    protected void initialize() {
        setTitle(BaseFeatureType.INSURANCE_LEGACY.getName(this));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        coverageId = savedInstanceState.getString("coverageId");
    }

    @Override
    protected boolean handleRetainedState(Object state) {
        boolean restored = false;
        if (state != null) {
            coverageIdCard = (String) state;
            // Reports a restore only when a non-null HTML string came back.
            restored = true;
        }
        return restored;
    }

    @Override
    protected void showContent() {
        CoveragePagerAdapter adapter = new CoveragePagerAdapter(getSupportFragmentManager(), coverageId, coverageIdCard);
        ViewPager pager = findViewById(R.id.wp_coverageDetailsPager);
        pager.setAdapter(adapter);
        pagerReady = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_ins_coverage_details;
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        coverageId = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID");
        coverageIdCard = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD");
        // No service call is made here: all data comes from the intent, so the pager is built at
        // once.
        showContent();
    }

    @Override
    protected boolean isContentLoaded() {
        return pagerReady;
    }

    @Override
    protected boolean hasData() {
        // A missing coverage ID extra leaves hasData false.
        return coverageId != null;
    }

    @Override
    protected void showUnavailable() {
    }
}
