/*
 * Lists insurance coverages and opens CoverageDetailsActivity for the chosen one. loadData fetches
 * the coverage list; with exactly one coverage it also fetches that coverage's ID card, opens the
 * details page with the card HTML and closes itself, otherwise it shows a card row per coverage or
 * an empty message. The list and card pass through recreation as retained state in a SavedState,
 * not in the Bundle.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DensityUtil;

import java.util.List;

public class InsuranceActivity extends TitledMyChartActivity {
    private List<CoverageEntry> coverages;
    private CoverageHtml coverageCard;
    private boolean coveragesLoaded;
    private boolean contentShown;
    private boolean restored;

    private View rootView;
    private View containerView;
    private LinearLayout coveragesList;
    private TextView noCoveragesView;
    private View loadingView;

    /**
     * Inflates one card per coverage with its display name and member ID; clicking a card opens
     * its details.
     */
    private void addCoverageRows() {
        LayoutInflater inflater = getLayoutInflater();
        for (final CoverageEntry coverage : coverages) {
            CardView row = (CardView) inflater.inflate(R.layout.wp_ins_coverage_row, coveragesList, false);
            TextView coverageName = row.findViewById(R.id.wp_coverageName);
            coverageName.setText(coverage.getDisplayName());

            TextView memberId = row.findViewById(R.id.wp_memberNumber);
            memberId.setText(String.format(getString(R.string.wp_insurance_memberId), coverage.getMemberId()));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DensityUtil.trackClick(v);
                    // Rows pass no card HTML, so the details page starts without it.
                    openCoverageDetails(coverage, null);
                }
            });

            coveragesList.addView(row);
        }
    }

    private void fetchCoverages() {
        InsuranceCoverageService.getCoverages(new InsuranceCoverageService.CoveragesCallback() {
            @Override
            public void onError(ServiceError e) {
                handleServiceError(e, true);
            }

            @Override
            public void onSuccess(CoverageList cv) {
                coverages = cv.getCoverages();
                // coveragesLoaded is set before the branch, so hasData is true even while the
                // single-coverage card is still loading.
                coveragesLoaded = true;

                // A single coverage skips the list: the ID card is fetched and the details page
                // opened directly; zero or several coverages go to showContent.
                if (coverages.size() == 1) {
                    fetchCoverageCard();
                } else {
                    showContent();
                }
            }
        });
    }

    private void fetchCoverageCard() {
        // Only called when coverages holds exactly one entry, so index 0 is that coverage.
        InsuranceCoverageService.getIdCard(coverages.get(0).getCoverageId(), new InsuranceCoverageService.IdCardCallback() {
            @Override
            public void onError(ServiceError e) {
                handleServiceError(e, true);
            }

            @Override
            public void onSuccess(CoverageHtml card) {
                coverageCard = card;

                // When there's only one coverage, we skip directly to the coverage details page.
                openCoverageDetails(coverages.get(0), coverageCard);
                // finish removes this screen after starting the details page, so going back skips
                // it; its list was never shown.
                finish();
            }
        });
    }

    private void openCoverageDetails(CoverageEntry coverage, CoverageHtml card) {
        Intent intent = new Intent(this, CoverageDetailsActivity.class);
        intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID", coverage.getCoverageId());
        // Without a card the ID-card extra is left out, and CoverageDetailsActivity reads it as
        // null.
        if (card != null) {
            intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD", card.getHtml());
        }
        startActivity(intent);
    }

    @Override
    protected Object getRetainedState() {
        // Bundles the list and card so handleRetainedState can restore both after recreation.
        SavedState savedState = new SavedState();
        savedState.coverages = coverages;
        savedState.coverageCard = coverageCard;
        return savedState;
    }

    private static class SavedState {
        private List<CoverageEntry> coverages;
        private CoverageHtml coverageCard;
    }

    @Override
    protected void initialize() {
        setTitle(BaseFeatureType.INSURANCE_LEGACY.getName(this));

        rootView = findViewById(R.id.wp_insuranceRoot);
        containerView = findViewById(R.id.wp_insurance_container);
        noCoveragesView = findViewById(R.id.wp_noCoveragesView);
        coveragesList = findViewById(R.id.wp_coveragesList);
        loadingView = findViewById(R.id.wp_loading_dialog);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme the layout's own background colors are kept.
        if (theme != null) {
            int color = theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR);
            rootView.setBackgroundColor(color);
            containerView.setBackgroundColor(color);
            loadingView.setBackgroundColor(color);
        }
    }

    @Override
    protected boolean handleRetainedState(Object state) {
        // restored is only ever set, never cleared, so once true hasData stays true for this
        // instance.
        if (state != null) {
            SavedState savedState = (SavedState) state;
            coverages = savedState.coverages;
            coverageCard = savedState.coverageCard;
            restored = true;
        }
        return restored;
    }

    @Override
    protected void showContent() {
        loadingView.setVisibility(View.GONE);
        // Assumes coverages is set, either by fetchCoverages or by retained state.
        if (coverages.isEmpty()) {
            noCoveragesView.setVisibility(View.VISIBLE);
        } else {
            containerView.setVisibility(View.VISIBLE);
            addCoverageRows();
        }

        // contentShown is what isContentLoaded reports.
        contentShown = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_ins_insurance;
    }

    @Override
    protected void loadData() {
        fetchCoverages();
    }

    @Override
    protected boolean isContentLoaded() {
        return contentShown;
    }

    @Override
    protected boolean hasData() {
        // Data counts as present after a successful fetch or after retained state was restored.
        return coveragesLoaded || restored;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) { }

    @Override
    protected void restoreState(Bundle savedInstanceState) { }

    @Override
    protected void showUnavailable() {
    }
}
