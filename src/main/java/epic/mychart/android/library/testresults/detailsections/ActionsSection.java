/*
 * Adds a "view full result" button to a test result's detail that opens the test results
 * component's own page for this result. The section shows only when a component host, an activity
 * and a patient context were supplied and the registered component allows access for that patient.
 * A tap asks the component for a fragment and hands it to the host as a drill-down.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;

/**
 * Offers the full result page of the test results component, opened in the component host.
 */
public class ActionsSection extends TestResultDetailSection<TestResultDetail> {
    private final IComponentHost componentHost;
    private final FragmentActivity fragmentActivity;
    private final String providerId;
    private final PatientContext interactionContext;

    public ActionsSection(TestResultDetail detail, TestResultDetailActionListener listener, IComponentHost componentHost,
                          FragmentActivity fragmentActivity, String providerId, PatientContext interactionContext) {
        super(detail, listener);
        this.componentHost = componentHost;
        this.fragmentActivity = fragmentActivity;
        this.providerId = providerId;
        this.interactionContext = interactionContext;
    }

    /**
     * Looked up each time it is needed instead of being kept in a field.
     */
    private ITestResultsComponentAPI getTestResultsComponent() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
    }

    @Override
    public boolean isAvailable() {
        // providerId is not checked here; it is passed on as it is, even when null.
        if (componentHost == null || fragmentActivity == null || interactionContext == null) {
            return false;
        }
        ITestResultsComponentAPI component = getTestResultsComponent();
        // Any access result other than ACCESS_ALLOWED hides the section.
        return component != null && component.getTestResultsAccess(interactionContext) == ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public String getTitle(Context context) {
        // No title and no header: the section is only the button row.
        return null;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemAction actionItem = new TestResultDetailItemAction(context);
        actionItem.setActionText(context.getString(R.string.wp_testdetail_view_full_result));
        actionItem.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The component is looked up again at tap time, and a missing component makes the
                // tap do nothing.
                ITestResultsComponentAPI component = getTestResultsComponent();
                if (component == null) {
                    return;
                }
                // The fragment is built from the patient context, the result's name and the
                // provider id; if the component returns none, nothing happens.
                Fragment fragment = component.getTestResultsFragment(interactionContext, detail.getName(), providerId);
                if (fragment != null) {
                    componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
                }
            }
        });
        return actionItem;
    }
}
