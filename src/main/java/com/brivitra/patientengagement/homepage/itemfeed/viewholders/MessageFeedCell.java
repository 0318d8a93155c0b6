/*
 * Feed card for a message item: after FeedCell's binding it shows the subject as semibold text and
 * fills a provider text bubble with the body preview and sender. bindViews must run before
 * bindItem so the bubble control is found along with the inherited controls.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

public class MessageFeedCell extends FeedCell {

    private ProviderTextBubbleControl bubbleControl;

    public MessageFeedCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MessageFeedCell(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);

        if (item instanceof MessageFeedItem) {
            MessageFeedItem messageFeedItem = (MessageFeedItem)item;
            // Runs after super.bindItem, so the subject replaces the text FeedCell bound.
            displayText.setSemiBoldText(messageFeedItem.getSubjectDisplayText());
            IPEPerson ipePerson = getContainerViewHolder().getPerson();
            // Stays null when the person is not a patient, and the view model then receives no
            // patient context.
            PatientContext patientContext = null;
            if (ipePerson instanceof IPEPatient) {
                // Built for the organization's first user, the same way as in
                // FeedCell.submitAction.
                patientContext = ContextProvider.getInstance().createPatientContext(ContextProvider.getInstance().createOrganizationContext().getOrganization(),
                                                                            (IPEUser) ContextProvider.getInstance().createOrganizationContext().getUsers().get(0),
                                                                            (IPEPatient) ipePerson);
            }
            // A blank preview hides the bubble, and visibility is set both ways, so a recycled
            // cell never keeps an earlier message's bubble.
            if (StringUtils.isBlank(messageFeedItem.getBodyPreviewDisplayText())) {
                bubbleControl.setVisibility(View.GONE);
            } else {
                bubbleControl.setVisibility(View.VISIBLE);
                // Only the preview text, the no-preview flag, the sender, the item and the patient
                // context come from this message; the other arguments are fixed literals.
                ProviderTextBubbleViewModel viewModel = new ProviderTextBubbleViewModel(messageFeedItem.getBodyPreviewDisplayText(),messageFeedItem.hasNoPreview(),messageFeedItem.getSenderDisplayText(),messageFeedItem,-1,null,false,null,patientContext);
                bubbleControl.setViewModel(viewModel);
            }
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        bubbleControl = findViewById(R.id.wp_text_bubble_control);
    }
}
