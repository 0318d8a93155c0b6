/*
 * Builds the send-message action shown on a test result detail: a single action item with no
 * header or title. The action appears only when the medical advice check passes and the result has
 * at least one recipient. When the organization is non-null and external,
 * ServiceLocator.hasH2GActions() must also be true. A tap is forwarded to the listener.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;
import epic.mychart.android.library.utilities.ServiceLocator;

public class TestResultDetailActionSection extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailActionSection(TestResultDetail data, TestResultDetailActionListener listener) {
        super(data, listener);
    }

    @Override
    public boolean isAvailable() {
        if (!ComposeActivity.isMedicalAdviceEnabled()) {
            return false;
        } else if (detail.getOrganization() != null && detail.getOrganization().isExternal() && !ServiceLocator.hasH2GActions()) {
            return false;
        }

        return detail.getRecipients() != null && !detail.getRecipients().isEmpty();
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemAction actionItem = new TestResultDetailItemAction(context);
        actionItem.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class holds the listener weakly, so it may have been collected or never
                // set; the tap is then ignored.
                if (getListener() != null) {
                    getListener().onSendMessageTapped();
                }
            }
        });

        return actionItem;
    }
}
