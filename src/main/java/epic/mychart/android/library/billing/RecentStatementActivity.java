/*
 * Shows a patient's recent billing statements and opens each one as a PDF in
 * BillingStatementPdfActivity. Statements come either from the launching intent or from a
 * BillingRequests.fetchBillDetails call answered by billDetailCallback. The web call is used when
 * createIntent set ShouldLoadStatementsFromWeb. Both paths end in showStatements. With exactly one
 * statement, no unviewable ones and PDF access, the list is skipped and the PDF opens at once.
 * Results from the PDF screen mark statements viewed and collect their bill numbers in readIds,
 * which finish hands back to the caller under readIDs.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecentStatementActivity extends TitledMyChartActivity
{
    /**
     * Builds the intent for the web-loading path. onCreate reads the account ID and ID type only
     * when ShouldLoadStatementsFromWeb is true; other callers pass a Statements list and
     * HasUnviewableStatements extra instead.
     */
    public static Intent createIntent(Context context, String accountId, String accountIdType)
    {
        Intent intent = new Intent(context, RecentStatementActivity.class);
        intent.putExtra("ShouldLoadStatementsFromWeb", true);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("AccountIdType", accountIdType);
        return intent;
    }

    /**
     * Account type of the first statement; initialize compares it with PB to decide whether PDFs
     * may be opened.
     */
    private BillSummary.BillingAccountType billingAccountType;

    /**
     * Holds either the list parcelled in the intent or a copy of the web response list; list
     * positions index into it in the click handler and in onStatementViewed.
     */
    private ArrayList<Statement> statements;
    private StatementListAdapter statementAdapter;
    private boolean shouldLoadFromWeb;
    /**
     * True when the server has statements that can't be shown here; it blocks the single-statement
     * shortcut and reveals the more-statements-on-web notice.
     */
    private boolean hasUnviewableStatements;
    private boolean canViewPdf;

    /**
     * Returned by hasData; set once showStatements or initStatementList has run.
     */
    private boolean dataReady;

    private String accountId;
    private String accountIdType;
    private String statementAccountId;
    /**
     * Position of the statement whose PDF was opened last; onStatementViewed marks that entry when
     * the PDF screen reports back.
     */
    private int selectedIndex;
    private Statement selectedStatement;
    /**
     * Bill numbers viewed during this visit; being a set, opening the same statement twice records
     * it once.
     */
    private final Set<String> readIds = new HashSet<>();

    /**
     * On success copies the statement list, takes account ID and type from the first statement and
     * shows the statements; an error response shows a service error instead.
     */
    private BillingRequests.BillDetailCallback billDetailCallback = new BillingRequests.BillDetailCallback()
    {
        @Override
        public void onError(ServiceError error)
        {
            showServiceError(error, true);
        }

        @Override
        public void onBillLoaded(BillDetail detail)
        {
            statements = new ArrayList<>(detail.getStatements().getList());
            hasUnviewableStatements = detail.isUnviewableStatementsAvailable();

            if (statements != null) //We've got an attempt at a successful call.
            {
                if (statements.size() > 0)
                {
                    statementAccountId = statements.get(0).getAccountId();
                    billingAccountType = statements.get(0).getAccountType();

                    // A non-empty list whose first statement lacks an ID or type shows an error,
                    // and showStatements below still runs.
                    if (statementAccountId == null || billingAccountType == null)  //We're missing data and need to trigger an error.
                    {
                        RecentStatementActivity.this.showServiceError(null, true);
                    }
                }
                showStatements();
            }
            else  //We're missing data and need to trigger an error.
            {
                RecentStatementActivity.this.showServiceError(null, true);
            }
        }
    };

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_bil_recent_statements;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extra = this.getIntent().getExtras();
        if (extra != null)
        {
            // Defaults to false, so an intent without the flag is treated as carrying its
            // statements directly.
            shouldLoadFromWeb = extra.getBoolean("ShouldLoadStatementsFromWeb", false);
            if (shouldLoadFromWeb)
            {
                accountId = extra.getString("AccountID");
                accountIdType = extra.getString("AccountIdType");
            }
            else
            {
                statements = extra.getParcelableArrayList("Statements");
                hasUnviewableStatements = extra.getBoolean("HasUnviewableStatements");
                // Grab the account ID and type of the first statement in the list.
                if (statements != null && statements.size() > 0)
                {
                    statementAccountId = statements.get(0).getAccountId();
                    billingAccountType = statements.get(0).getAccountType();
                }
            }
        }
    }

    /**
     * Binds statements to the list view and makes each tap open that row's PDF; canViewPdf is
     * handed to StatementListAdapter.
     */
    private void initStatementList(boolean canViewPdf)
    {
        statementAdapter = new StatementListAdapter(this, R.layout.wp_bil_recent_statement_list_item, statements, canViewPdf);
        final ListView lv = findViewById(R.id.RecentStatments_HeaderList);
        lv.setAdapter(statementAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3)
            {
                // The tapped position indexes statements directly, so the adapter rows must keep
                // the list's order.
                selectedIndex = position;
                selectedStatement = statements.get(selectedIndex);
                openStatementPdf(selectedStatement);
            }
        });

        // Nested scrolling exists only from API 21 (Lollipop), so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lv.setNestedScrollingEnabled(true);
            lv.startNestedScroll(0);
        }

        dataReady = true;
    }

    /**
     * Closes the screen when the list holds exactly one statement and nothing unviewable;
     * handleActivityResult calls it when the PDF screen returns.
     */
    private void finishIfOnlyOneStatement()
    {
        if (statements != null && statements.size() == 1 && !hasUnviewableStatements)
        {
            this.finish();
        }
    }

    /**
     * Web mode sends the request and waits for billDetailCallback. Intent mode shows the passed
     * statements at once. It first reports a service error when the first statement gave no
     * account ID or type, which also covers an empty list.
     */
    @Override
    protected void loadData()
    {
        if (shouldLoadFromWeb)
        {
            BillingRequests.fetchBillDetails(billDetailCallback, true, "000", 0, accountId, accountIdType);
        }
        else
        {
            if(statementAccountId == null || billingAccountType == null) // We're missing account data.
            {
                this.showServiceError(null, true);
            }
            showStatements();
        }
    }

    // Check if there is only one statement, or if there are any unviewable statements. If not, populate the list.
    private void showStatements()
    {
        // Example: one statement, hasUnviewableStatements false and canViewPdf true selects index
        // 0 and builds no list. Three statements, or one statement the patient may not open as a
        // PDF, build the list instead. canViewPdf stays false until initialize sets it.
        if (statements.size() == 1 && !hasUnviewableStatements && canViewPdf)
        {
            selectedIndex = 0;
            selectedStatement = statements.get(0);
        }
        else
        {
            initStatementList(canViewPdf);
        }

        if (hasUnviewableStatements)
        {
            TextView noPDF = findViewById(R.id.RecentStatements_NonPDFAvailable);
            noPDF.setVisibility(View.VISIBLE);
            noPDF.setText(R.string.wp_billing_morewebstatements);
        }

        // Same condition as above, so the shortcut opens the PDF; onStatementViewed or
        // finishIfOnlyOneStatement then closes this screen when the PDF returns.
        if (statements.size() == 1 && !hasUnviewableStatements && canViewPdf)
        {
            openStatementPdf(selectedStatement);
        }

        dataReady = true;
    }

    private void openStatementPdf(Statement statement)
    {
        // Request code 1 is the one handleActivityResult matches.
        Intent intent = BillingStatementPdfActivity.createIntent(this, statement);
        startActivityForResult(intent, 1);
    }

    /**
     * Every exit returns RESULT_OK with the viewed bill numbers under readIDs. The launching
     * intent is reused as the result, and the array is empty when nothing was viewed.
     */
    @Override
    public void finish()
    {
        Intent intent = getIntent();
        intent.putExtra("readIDs", readIds.toArray(new String[readIds.size()]));
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Marks the statement at selectedIndex viewed, records its bill number, redraws the list and,
     * in the single-statement case, closes the screen.
     */
    private void onStatementViewed()
    {
        if (statements != null)
        {
            statements.get(selectedIndex).setViewed(true);
            if (readIds != null)
            {
                readIds.add(statements.get(selectedIndex).getBillNumber());
            }
        }
        if (statementAdapter != null)
        {
            statementAdapter.notifyDataSetChanged();
        }
        finishIfOnlyOneStatement();
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:  // For BillingStatementPdfActivity
            {
                // RESULT_FIRST_USER from the PDF screen is treated as the statement having been
                // viewed; any other result only tries the single-statement close.
                if (resultCode == RESULT_FIRST_USER)
                {
                    onStatementViewed();
                }
                else
                {
                    finishIfOnlyOneStatement();
                }
                break;
            }
        }
    }

    @Override
    protected boolean hasData() { return dataReady; }

    /**
     * Refreshes the rows only if a list was built; in the single-statement shortcut
     * statementAdapter stays null and nothing is redrawn.
     */
    @Override
    protected void showContent()
    {
        if (statements.size() > 0 && statementAdapter != null)
        {
            statementAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title, decides canViewPdf and applies the branded background when a theme exists.
     */
    @Override
    protected void initialize()
    {
        this.setTitle(getString(R.string.wp_billing_recentstatementstitle));

        // Statement PDFs can't be viewed for PB accounts without PBSTMTDTL access for the self patient.
        canViewPdf = true;
        // In the web path billingAccountType is only filled by onBillLoaded, so this check sees
        // whatever value is set when initialize runs.
        if (billingAccountType == BillSummary.BillingAccountType.PB && !SessionStore.hasAccessKeyForPatient("PBSTMTDTL", SessionStore.getSelfPatient()))
        {
            canViewPdf = false;
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        // A null theme leaves the layout's own background.
        if (theme != null) {
            findViewById(R.id.RecentStatements_Container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Nothing is saved here; onCreate reads its inputs from the intent again.
     */
    @Override
    protected void saveState(Bundle savedInstanceState) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object state) {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showUnavailable()
    {
    }
}
