/*
 * Feed card for a test result that shows the result details and, when the result has a comment, a
 * provider comment bubble built from the item and the current patient context.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.TestResultFeedItem;

public class TestResultFeedCell extends FeedCell {
    private ProviderTextBubbleControl commentBubble;

    public TestResultFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestResultFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(AbstractFeedItem feedItem) {
        super.bindItem(feedItem);
        if (feedItem instanceof TestResultFeedItem) {
            TestResultFeedItem testResultFeedItem = (TestResultFeedItem) feedItem;
            displayText.setDisplayText(testResultFeedItem.getResultDetailsDisplayText());

            // Without a comment the bubble is hidden; with one, it is shown and gets a fresh view
            // model on every bind.
            if (testResultFeedItem.hasComment()) {

                // A patient context is built only when the container's person is an IPEPatient,
                // from the organization, the first user of the organization context and that
                // patient; otherwise null goes into the view model.
                PatientContext patientContext = null;
                if (getContainerViewHolder().getPerson() instanceof IPEPatient) {
                    patientContext = ContextProvider.getInstance().createPatientContext(ContextProvider.getInstance()
                                    .createOrganizationContext().getOrganization(),
                            (IPEUser)ContextProvider.getInstance().createOrganizationContext().getUsers().get(0),
                            (IPEPatient) getContainerViewHolder().getPerson());
                }

                commentBubble.setVisibility(View.VISIBLE);

                // The view model carries the comment preview, the provider text and the feed item
                // itself, together with the patient context built above.
                ProviderTextBubbleViewModel vm = new ProviderTextBubbleViewModel(testResultFeedItem.getCommentPreviewDisplayText(),
                        false, testResultFeedItem.getProviderDisplayText(), testResultFeedItem,
                        -1, null, false, null,
                        patientContext);
                commentBubble.setViewModel(vm);
            } else {
                commentBubble.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // The cast narrows the found view to the bubble control, so this id must name a
        // ProviderTextBubbleControl in the layout or the cast throws.
        commentBubble = (ProviderTextBubbleControl) findViewById(R.id.wp_text_bubble_control);
    }
}
