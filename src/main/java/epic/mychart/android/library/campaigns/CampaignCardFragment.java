/*
 * Shows one campaign card (title, image, description, info link, action status, action link,
 * last-visited date) and handles the taps on it. The card arrives through the fragment arguments
 * from newInstance, is read back in onCreate and is bound to the views in onCreateView. The host
 * activity or parent fragment must implement CampaignCardCallbacks, or attaching fails.
 * Action-link taps run performAction and info-link taps run openInfoLink, and both hand hyperlinks
 * to openUrl. Dismiss taps go through confirmRemoval, and confirmingRemoval survives state saving
 * so a confirmation dialog that was open can be shown again after recreation.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.UrlEncoder;

/**
 * Fragment for display a single campaign card.
 */
public class CampaignCardFragment extends MyChartFragment {

    /**
     * True while the removal confirmation dialog is showing; onSaveInstanceState saves it and
     * onActivityCreated uses it to re-show the dialog.
     */
    private boolean confirmingRemoval;

    private ImageView cardImage;
    private ImageView dismissButton;
    private TextView descriptionText;
    private TextView infoLinkText;
    private RelativeLayout actionStatusLayout;
    private ImageView actionStatusIcon;
    private TextView actionStatusText;
    private View actionSeparator;
    private RelativeLayout actionLinkLayout;
    private ImageView actionLinkIcon;
    private TextView actionLinkText;
    private TextView lastVisitedText;

    /**
     * Host set in onAttach and cleared in onDetach, so callbacks can only be used while the
     * fragment is attached.
     */
    private CampaignCardCallbacks callbacks;

    private CampaignCard campaignCard; // Data backing the view

    public CampaignCardFragment() {

    }

    /**
     * Interface implemented by the parent of this fragment for callbacks.
     */
    public interface CampaignCardCallbacks {

        /**
         * Called after the campaign card's action has been performed, so that the host can remove itself.
         */
        void removeFromHost();

        /**
         * Called when the user dismissed the campaign card, so that it is animated out and removed.
         * @param cardFragment The card to be animated out.
         */
        void animateOut(CampaignCardFragment cardFragment);
    }

    /**
     * Creates a new instance of CampaignCardFragment.
     *
     * @param campaignCard The model containing details about the campaign to be bound.
     * @return A CampaignCardFragment instance
     */
    public static CampaignCardFragment newInstance(CampaignCard campaignCard) {
        // The no-argument constructor is kept empty because the card travels in the arguments
        // bundle, which the framework restores when it recreates the fragment.
        CampaignCardFragment campaignCardFragment = new CampaignCardFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onCreate, or campaignCard stays null and
        // onCreateView fails on the title.
        args.putParcelable(".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN", campaignCard);
        campaignCardFragment.setArguments(args);

        return campaignCardFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreate has already run by this point, so campaignCard is set before confirmRemoval can
        // use it.
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // If we've saved the state that the dismiss dialog was visible, re-display it.
            confirmingRemoval = savedInstanceState.getBoolean(".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE");

            if (confirmingRemoval) {
                // Re-showing goes through the normal path, so a card that has been actioned since,
                // or that has no action button, is removed at once instead of prompting again.
                confirmRemoval(campaignCard);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment, so an activity that implements the
        // interface wins even when the card is nested in a fragment that also does.
        if (context instanceof CampaignCardCallbacks) {
            callbacks = (CampaignCardCallbacks) context;
        } else if (getParentFragment() instanceof CampaignCardCallbacks) {
            callbacks = (CampaignCardCallbacks) getParentFragment();
        } else {
            // Neither host implements the callbacks, so the fragment refuses to attach rather than
            // fail later on a null callbacks field.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fragArgs = getArguments();
        if (fragArgs != null) {
            campaignCard = fragArgs.getParcelable(".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each bind step below runs in this order and needs campaignCard from onCreate plus the
        // view it has just looked up; moving a bind call above its findViewById would hand it a
        // null view.
        View rootView = inflater.inflate(R.layout.wp_spr_patient_campaigns_item_fragment, container, false);
        // Set title text.
        TextView titleText = rootView.findViewById(R.id.wp_campaigncardlistitem_title);
        titleText.setText(campaignCard.getTitle());

        // Bind card image.
        cardImage = rootView.findViewById(R.id.wp_campaigncardlistitem_image);
        loadCampaignImage();

        // Bind dismiss button
        dismissButton = rootView.findViewById(R.id.wp_campaigncardlistitem_dismiss);
        bindDismissButton();

        // Bind card description
        descriptionText = rootView.findViewById(R.id.wp_campaigncardlistitem_text);
        bindDescription();

        // Bind info link
        infoLinkText = rootView.findViewById(R.id.wp_campaigncardlistitem_infoLink);
        bindInfoLink();

        // Bind action status
        actionStatusLayout = rootView.findViewById(R.id.wp_campaigncardlistitem_actionStatus);
        actionStatusIcon = rootView.findViewById(R.id.wp_campaigncardlistitem_actionStatusIcon);
        actionStatusText = rootView.findViewById(R.id.wp_campaigncardlistitem_actionStatusText);
        updateActionStatus();

        // Bind action link
        actionSeparator = rootView.findViewById(R.id.wp_campaigncardlistitem_action_separator);
        actionLinkLayout = rootView.findViewById(R.id.wp_campaigncardlistitem_action_link);
        actionLinkIcon = rootView.findViewById(R.id.wp_campaigncardlistitem_action_link_icon);
        actionLinkText = rootView.findViewById(R.id.wp_campaigncardlistitem_action_link_text);
        bindActionLink();

        // Bind last visited date.
        lastVisitedText = rootView.findViewById(R.id.wp_campaigncardlistitem_action_link_last_visited_text);
        bindLastVisited();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference avoids keeping a detached activity or fragment alive through
        // this fragment.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the dismiss-dialog flag is saved; the card itself comes back from the arguments
        // bundle.
        if (outState != null) {
            // Save the state of the dismiss dialog.
            outState.putBoolean(".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE", confirmingRemoval);
        }
    }

    public CampaignCard getCampaignCard() {
        return campaignCard;
    }

    public boolean isVisibleOnScreen() {
        Rect scrollBounds = new Rect();
        View rootView = getView();
        // getGlobalVisibleRect reports true when any part of the view is on screen, and the result
        // is false when no view has been created yet.
        return rootView != null && rootView.getGlobalVisibleRect(scrollBounds); // will return true if view is at least partially visible
    }

    private void updateActionStatus() {

        // The same completed-step icon is used for both the scheduled and the requested status,
        // and only the text changes.
        @DrawableRes int iconRes = R.drawable.wp_icon_prep_step_complete;
        String statusText = "";
        boolean shouldShow = false;

        // Scheduled takes precedence: a card that is both scheduled and requested shows the
        // scheduled text.
        if (campaignCard.isWasScheduled()) {
            shouldShow = true;
            statusText = this.getContext().getString(R.string.wp_campaign_action_status_scheduled);
        } else if (campaignCard.isWasRequested()) {
            shouldShow = true;
            statusText = this.getContext().getString(R.string.wp_campaign_action_status_requested);
        }

        if (shouldShow) {
            actionStatusLayout.setVisibility(View.VISIBLE);
            actionStatusIcon.setImageResource(iconRes);
            actionStatusText.setText(statusText);
        } else {
            // With neither flag set the whole status row is removed from layout, not just left
            // blank.
            actionStatusLayout.setVisibility(View.GONE);
        }
    }

    private void bindActionLink() {

        // A card whose scheduling action is already done shows no action link, whatever its button
        // type.
        if (campaignCard.hasSchedulingAction()) {
            // Don't show the action link if the schedule action has been performed already.
            hideActionLink();
        } else {
            CampaignButton actionButton = campaignCard.getActionButton();

            if (actionButton != null) {

                actionSeparator.setVisibility(View.VISIBLE);
                actionLinkLayout.setVisibility(View.VISIBLE);

                IPETheme currentTheme = ContextProvider.getCurrentTheme();
                if (currentTheme != null) {
                    actionLinkText.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
                actionLinkText.setText(actionButton.getLabel());

                // A missing action type is treated as NONE, so it falls to the default branch and
                // the link is hidden.
                switch (actionButton.getActionType() != null ? actionButton.getActionType() : CampaignButton.ActionButtonType.NONE) {
                    case HYPERLINK:
                        actionLinkIcon.setImageResource(R.drawable.wp_icon_openurl);
                        break;
                    case SCHEDULING:
                        // A scheduling link is shown only when web scheduling is available;
                        // otherwise it is hidden like an unknown type.
                        if (AppointmentService.canScheduleOnWeb()) {
                            actionLinkIcon.setImageResource(R.drawable.wp_icon_action_schedule);
                        } else {
                            hideActionLink();
                        }
                        break;
                    default:
                        hideActionLink();
                        break;
                }

                // Only need to tint icon if it is being shown.
                if (actionLinkLayout.getVisibility() == View.VISIBLE) {
                    // The visibility check lets hidden HYPERLINK or SCHEDULING branches skip
                    // tinting an icon that was never assigned.
                    UiUtil.tintDrawableWithTheme(getContext(), actionLinkIcon.getDrawable());
                }

                // Attach the click listener that performs the action.
                actionLinkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener reads campaignCard at click time, so it always acts on the
                        // card currently bound to this fragment.
                        performAction(campaignCard);
                    }
                });

            } else {
                hideActionLink();
            }
        }
    }

    private void hideActionLink() {
        // The separator and the link are hidden together so no stray divider is left under the
        // description.
        actionSeparator.setVisibility(View.GONE);
        actionLinkLayout.setVisibility(View.GONE);
    }

    /**
     * Only SCHEDULING and HYPERLINK can set executed; any other type leaves it false, so nothing
     * is audited, removed or broadcast.
     */
    private void performAction(CampaignCard card) {
        if (card != null) {
            try {
                CampaignButton actionButton = card.getActionButton();
                boolean executed = false;
                // Switching on a null action type throws NullPointerException inside the try, and
                // a null button fails the same way; both end in the error snackbar below.
                switch (actionButton.getActionType()) {

                    case SCHEDULING:
                        Intent schedulingIntent = WebSchedulingActivity.createCampaignIntent(getContext(), card);
                        if (schedulingIntent != null) {
                            // Scheduling counts as executed only once an intent was built and
                            // started; a null intent leaves the card in place.
                            startActivityForResult(schedulingIntent, 0);
                            executed = true;
                        }
                        break;
                    case HYPERLINK:
                        // The URL is encoded before openUrl checks its scheme, and openUrl's
                        // boolean decides whether the follow-up steps run.
                        executed = openUrl(UrlEncoder.encodeUrl(actionButton.getDestinationUrl()));
                        break;
                }

                // Order matters here: the click is audited and the card removed from its host
                // before the refresh broadcast tells other listeners to reload from the server.
                if (executed) {
                    // Audit 'ACTION_LINK_CLICK'
                    CampaignsService.auditCampaign(card.getCampaignId(), CampaignsService.CampaignAuditAction.ACTIONLINKCLICK);

                    // Remove this card from existence on screen.
                    callbacks.removeFromHost();

                    // Broadcast intent that will cause others to refresh from server.
                    Intent refreshIntent = new Intent("WPCampaigns.PatientCampaignsRefresh");
                    // The refresh is tagged with the current patient's index so that receivers can
                    // tell which patient's campaigns changed.
                    refreshIntent.putExtra("patient_intent_index_key", ServiceLocator.getCurrentPatient().getPatientIndex());

                    // A local broadcast reaches only receivers registered inside this app process.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshIntent);
                }
            } catch (Exception ex) {
                // Show error snackbar.
                View rootView = getView();
                if (rootView != null) {
                    // The snackbar needs a view to attach to, so with no view the error is dropped
                    // without a message.
                    Snackbar.make(rootView, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The dismiss icon is tinted a fixed gray rather than the theme tint used for the links.
     */
    private void bindDismissButton() {
        // Tint the button.
        UiUtil.applyTint(dismissButton.getDrawable(), Color.GRAY);

        // Bind the click that triggers dialog.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap re-runs the checks in confirmRemoval, so a card actioned earlier is
                // removed without a prompt.
                confirmRemoval(campaignCard);
            }
        });
    }

    private void confirmRemoval(CampaignCard card) {
        CampaignButton actionButton = card.getActionButton();

        // Any of these three cases removes the card straight away and never sets
        // confirmingRemoval.
        if (card.hasSchedulingAction() || card.hasClickedHyperlink() || actionButton == null) {
            // If the card has been actioned in some way audit and remove without confirmation.
            // Edge case: If there is no action button for a card remove without confirmation.
            removeCampaign();
            return;
        }

        String cardTitle = card.getTitle();
        String message = "";

        // Only SCHEDULING and HYPERLINK get a specific message; any other type shows the dialog
        // with an empty message.
        if (actionButton.getActionType() == CampaignButton.ActionButtonType.SCHEDULING) {
            // Provide message for SCHEDULING cards.
            message = getString(R.string.wp_schedcampaign_removal_confirm_msg);
        } else if (actionButton.getActionType() == CampaignButton.ActionButtonType.HYPERLINK) {
            // Provide message for HYPERLINK cards.
            message = getString(R.string.wp_hyperlinkcampaign_removal_confirm_msg);
        }

        // Every way the dialog closes clears confirmingRemoval, so a later save does not re-open a
        // dialog the user already closed.
        AlertDialogs.YesNoListener listener = new AlertDialogs.YesNoListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                confirmingRemoval = false;
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The positive answer removes the card first, then clears the flag.
                removeCampaign();
                confirmingRemoval = false;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                confirmingRemoval = false;
            }
        };

        // Show dialog.
        AlertDialogs.showYesNoAlert(
                getContext(),
                cardTitle,
                message,
                getString(R.string.wp_campaign_removal_confirm_action),
                getString(R.string.wp_campaign_removal_cancel_action),
                listener);
        // The flag is set after the dialog is requested, so it is true from then until one of the
        // listener methods clears it.
        confirmingRemoval = true;
    }

    /**
     * The host is asked to animate the card out before the dismissal is sent to the service, so
     * the card leaves the screen without waiting on that call.
     */
    private void removeCampaign() {
        // Animate out then remove.
        callbacks.animateOut(this);

        // Mark the campaign as dismissed.
        CampaignsService.dismissCampaign(campaignCard.getCampaignId());
    }

    private void bindDescription() {
        String description = campaignCard.getText();
        // An empty description removes its TextView from layout instead of leaving an empty gap in
        // the card.
        if (!description.isEmpty()) {
            descriptionText.setText(description);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    private void bindInfoLink() {
        CampaignButton campaignButton = campaignCard.getInfoButton();

        // With no info button the link is hidden and no click listener is attached.
        if (campaignButton != null) {
            infoLinkText.setVisibility(View.VISIBLE);
            infoLinkText.setText(campaignButton.getLabel());

            IPETheme currentTheme = ContextProvider.getCurrentTheme();
            if (currentTheme != null) {
                // Without a current theme the link keeps the text color from the layout.
                infoLinkText.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }

            // Bind event to take action
            infoLinkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openInfoLink(campaignCard);
                }
            });
        } else {
            infoLinkText.setVisibility(View.GONE);
        }
    }

    private void openInfoLink(CampaignCard card) {
        if (card != null) {
            try {
                CampaignButton infoButton = card.getInfoButton();
                boolean executed = false;
                // As in performAction, a null info button or info type throws inside the try and
                // ends in the error snackbar.
                switch (infoButton.getInfoType()) {

                    case POPUP:
                        Intent cardIntent = CampaignDetailActivity.createIntent(getContext(), card);
                        if (cardIntent != null) {
                            startActivityForResult(cardIntent, 0);
                        }
                        // POPUP counts as executed even when no detail intent was created, so it
                        // is audited in either case.
                        executed = true;
                        break;
                    case HYPERLINK:
                        executed = openUrl(UrlEncoder.encodeUrl(infoButton.getDestinationUrl()));
                        break;
                }

                // Only executed clicks are audited, so a hyperlink rejected by openUrl records
                // nothing.
                if (executed) {
                    // Audit 'INFO_LINK_CLICK'
                    CampaignsService.auditCampaign(card.getCampaignId(), CampaignsService.CampaignAuditAction.INFOLINKCLICK);
                }
            } catch (Exception ex) {
                // Show error snackbar.
                View rootView = getView();
                if (rootView != null) {
                    Snackbar.make(rootView, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void bindLastVisited() {
        // The last-visited line appears only after the card's hyperlink has been clicked, and the
        // same flag lets confirmRemoval skip its prompt.
        if (campaignCard.hasClickedHyperlink()) {
            lastVisitedText.setVisibility(View.VISIBLE);

            String lastClickDate = DateUtil.formatDate(getContext(), campaignCard.getLastClickedDate());
            String format = getContext().getString(R.string.wp_campaign_action_last_visited);
            // The localized format string is expected to hold one placeholder, which receives the
            // formatted click date.
            lastVisitedText.setText(String.format(format, lastClickDate));
        } else {
            lastVisitedText.setVisibility(View.GONE);
        }
    }

    private void loadCampaignImage() {
        // A card that cannot be loaded hides its image view right away instead of leaving an empty
        // image area.
        if (ImageLoader2.isLoadable(campaignCard)) {

            ImageLoader2.loadPhoto(getActivity(), campaignCard, new ImageLoadListener() {
                @Override
                public void onResponse(BitmapDrawable photo, ImageRequest request) {
                    // The callbacks change cardImage directly, so the image appears once loading
                    // finishes.
                    cardImage.setImageDrawable(photo);
                }

                @Override
                public void onError(ImageRequest request) {
                    // A failed load hides the image in the same way as an unloadable card.
                    cardImage.setVisibility(View.GONE);
                }
            });
        } else {
            cardImage.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the given URL as a deeplink or in another activity. Returns false if it could not be opened.
     */
    private boolean openUrl(String url) {
        // If support URL is valid we will need to navigate to it.
        // Ensure it is indeed a valid absolute Url.
        Uri uri = Uri.parse(url);
        // A URL with no scheme, such as a bare path starting with a slash, counts as relative and
        // is rejected with a toast.
        boolean isRelativeUrl = UrlEncoder.isNullOrEmpty(uri.getScheme());

        if (isRelativeUrl) {
            Toast.makeText(getContext(), getString(R.string.wp_campaign_relative_url_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Check to see if it is a deeplink before opening something else
        if (DeepLinkRouter.isValidUrl(url)) {
            // Deep links are handled inside the app by the router instead of being passed to an
            // external viewer.
            WPAPIDeepLinkExecuteResult result = DeepLinkRouter.executeUrl(this.getContext(), url);

            // A failed deep link returns false only when it has a non-empty error message; a
            // failure with no message falls through and reports success.
            if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                String error = result.getErrorMessage(this.getContext());
                if (!UrlEncoder.isNullOrEmpty(error)) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            // Links that are not deep links open through a view intent.
            Intent openUrlIntent = IntentUtil.createViewIntent(url);
            if (openUrlIntent != null) {
                startActivityForResult(openUrlIntent, 0);
            }
        }

        // Reaching here counts as opened, even when the view intent came back null and nothing was
        // started.
        return true;
    }
}
