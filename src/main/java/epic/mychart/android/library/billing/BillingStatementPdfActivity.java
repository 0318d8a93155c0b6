/*
 * Shows a billing statement's PDF on a single-fragment screen and reports back once the statement
 * has been viewed. createIntent packs the Statement as a Parcelable extra, and onCreate unpacks it
 * under the same key. initialize then adds a StatementPdfFragment for that statement. When the
 * fragment signals that the PDF is ready, the activity asks for the statement to be marked viewed,
 * and a successful mark sets RESULT_FIRST_USER as the activity result.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

public class BillingStatementPdfActivity extends TitledMyChartActivity implements StatementPdfFragment.PdfDisplayCallback, IOnPdfScrollChangeListener{

    public static Intent createIntent(Context context, Statement statement) {
        Intent intent = new Intent(context, BillingStatementPdfActivity.class);

        if (statement != null) {
            // This key must match the one read in onCreate; a null statement leaves the extra
            // absent, so the activity starts with a null statement.
            intent.putExtra("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement", statement);
        }

        return intent;
    }

    private Statement statement;
    private BillingRequests.StatementViewedCallback billingCallback = new BillingRequests.StatementViewedCallback() {
        @Override
        public void onViewed() {
            // RESULT_FIRST_USER is the result a caller receives when the statement was marked
            // viewed; on failure the result is left unchanged.
            setResult(RESULT_FIRST_USER);
        }

        @Override
        public void onFailed() {
            // fail silently
        }
    };
    StatementPdfFragment pdfFragment;
    private boolean appBarCollapsed;

    @Override
    protected void saveState(Bundle savedInstanceState){}

    @Override
    protected void restoreState(Bundle savedInstanceState){}

    @Override
    protected void showContent() {}

    @Override
    protected void loadData() {}

    @Override
    protected Object getRetainedState(){ return null; }

    @Override
    protected boolean handleRetainedState(Object state){ return false; }

    private void attachCallback() {
        BillingRequests.markStatementViewed(statement, billingCallback);
    }

    /**
     * Handle the initialization of the Billing Statement PDF Fragment View
     */
    @Override
    protected void initialize() {
        // The null check stops repeated initialize calls on this instance from stacking a second
        // fragment into wp_frame.
        if (pdfFragment == null) { // create fragment only if it doesn't exist
            pdfFragment = StatementPdfFragment.newInstance(statement);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.wp_frame, pdfFragment);
            ft.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            statement = getIntent().getParcelableExtra("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement");
        }
    }

    @Override
    public void onPdfReady() {
        // The statement is marked viewed only after the PDF finishes loading, not when the screen
        // opens.
        attachCallback();
    }

    @Override
    public void onScrollChanged(int yLoc) {
        // Only a positive scroll offset collapses the bar. The flag, which nothing here resets,
        // limits this to one animated collapse per activity instance.
        if (appBarLayout != null && actionBar != null && yLoc > 0) {
            if (!appBarCollapsed) {
                appBarCollapsed = true;
                this.appBarLayout.setExpanded(false, true);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_activity_frame;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected void showUnavailable() {
    }
}
