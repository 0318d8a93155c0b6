/*
 * Displays one message: it reads a message from the fragment arguments, fetches its full detail
 * through MessageService, then fills the header, viewer list and body and, on request, loads
 * attachment thumbnails. Control runs from onViewCreated to loadMessage, whose detail callback
 * stores the result with setMessage and calls displayMessageBody. displayMessageBody looks up the
 * attachment views that loadAttachments later uses, so the attachments row can only be loaded
 * after a body has been displayed. Subclasses supply deleteMessage, and can react to a shown body
 * through onBodyDisplayed. The last attachment the user opened is kept, so saveAttachment can
 * write its bytes to a chosen Uri.
 */
package epic.mychart.android.library.messages;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for screens that show a single message.
 */
public abstract class MessageFragment extends MyChartFragment implements IRemoteOrganizationSupport {

    // Callbacks for events on a displayed message.
    public interface MessageActionListener {
        void onMessageRead(Message message);
        void onMessageDeleted(Message message);
        void onFolderChanged(Message message, MessageService.MessageFolder folder);
    }

    /**
     * The message being shown. It comes from the arguments in onCreate and is replaced through
     * setMessage when the detail arrives. It stays null when no message was passed and no detail
     * has loaded yet.
     */
    protected Message message;
    protected View rootView;

    // data to be used in fetching a message to display if no Message has been displayed yet
    protected String messageId;
    /**
     * Used by loadMessage only when no message is set. A non-blank value is sent as the
     * organization ID and marks the request external; a blank or null value sends "" and internal.
     */
    protected String organizationId;
    /**
     * Passed to the detail request and stamped onto the loaded message. In updateHeader, INBOX
     * shows the sender and any other value shows the recipient.
     */
    protected MessageService.MessageFolder folder;
    /**
     * Passed unchanged to MessageService.getMessageDetail on every load.
     */
    protected boolean forceRefresh = false;

    private FrameLayout bodyContainer;
    protected TextView senderView;
    protected NestedScrollView bodyScrollView;
    private TextView subjectView;
    private TextView dateView;
    protected View loadingView;
    /**
     * Assigned only when the session has the INBOX access key, so it stays null otherwise and
     * every use checks for null first.
     */
    protected BottomButton replyButton;
    protected ProviderImageView providerImage;
    private ImageView externalDataIcon;
    private TextView externalDataText;

    // Attachments
    private ProgressBar attachmentsProgressBar;
    private TextView attachmentsText;
    private ImageView attachmentsIcon;
    private Attachment pendingAttachment; // the attachment last opened; written out by saveAttachment

    /**
     * Guards loadAttachments so that only one attachment request starts. displayMessageBody sets
     * it back to false. A successful load leaves it true, so tapping the row again does nothing.
     */
    private boolean attachmentsLoading = false;

    /**
     * Marks the message read on the object itself before storing it. Its only caller is the detail
     * callback in loadMessage.
     */
    private void setMessage(Message message) {
        message.setRead(true);
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args != null) {
            // Stays null if the key is missing. loadMessage then falls back to messageId and
            // organizationId.
            message = args.getParcelable(".messages.MessageService#KEY_MESSAGE");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu only when the delete item is absent, so that a repeated call on the
        // same menu does not add the items twice.
        if (menu.findItem(R.id.MessageBodyMenu_Delete) == null) {
            inflater.inflate(R.menu.wp_message_body, menu);
        }

        IPETheme peTheme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuIcons(getContext(), menu, peTheme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view used later is looked up here once, so all the other view fields are null
        // until this method has run.
        rootView = inflater.inflate(R.layout.wp_msg_body, container, false /*attachToRoot*/);
        loadingView = rootView.findViewById(R.id.wp_loading_dialog);
        bodyScrollView = rootView.findViewById(R.id.MessageBody_MessageScroll);
        subjectView = rootView.findViewById(R.id.MessageBody_Subject);
        senderView = rootView.findViewById(R.id.MessageBody_Sender);
        dateView = rootView.findViewById(R.id.MessageBody_Date);
        providerImage = rootView.findViewById(R.id.wp_provider_image);
        externalDataIcon = rootView.findViewById(R.id.wp_external_data_icon);
        externalDataText = rootView.findViewById(R.id.wp_external_data_text);
        bodyContainer = rootView.findViewById(R.id.MessageBody_BodyContainer);

        loadingView.setBackgroundColor(ColorUtil2.getColor(getResources(), R.color.wp_general_background));

        // The reply button is bound and tied to the scroll view only when the session has the
        // INBOX key. Its visibility is handled later by the load callbacks.
        if(SessionStore.hasAccessKey("INBOX")) {
            replyButton = rootView.findViewById(R.id.wp_message_reply);
            replyButton.setScrollView(bodyScrollView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion is handled here only once a message exists. Before that, the item falls through
        // to the superclass.
        if (item.getItemId() == R.id.MessageBodyMenu_Delete && message != null) {
            deleteMessage(message);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The header is filled first from any message taken from the arguments. It is filled again
        // in displayMessageBody once the full detail has loaded.
        updateHeader();
        loadMessage();
    }

    /**
     * Shows an error alert if the deep link could not be executed.
     * @param context - context used to execute the deep link
     * @param deepLink - the link to execute
     */
    private void handleDeepLinkResult(Context context, DeepLink deepLink) {
        // Runs the link through the router. An alert appears only if execution fails and the
        // result gives a non-empty error text; any other failure is silent.
        WPAPIDeepLinkExecuteResult executeResult = DeepLinkRouter.executeDeepLink(context, deepLink);
        if(executeResult != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            String errorMessage = executeResult.getErrorMessage(context);
            if(!StringUtil.isNullOrEmpty(errorMessage)) {
                AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_generic_failure_title), errorMessage);
            }
        }
    }


    /**
     * Precondition: displayMessageBody has run for a message with attachments, because that is
     * where the progress bar, text and icon fields are looked up. The method's only caller is the
     * attachments row's click listener.
     */
    private void loadAttachments() {
        if (attachmentsLoading) {
            return;
        }

        attachmentsLoading = true;

        // Indicate in the UI that we're loading attachments.
        attachmentsProgressBar.setVisibility(View.VISIBLE);
        // Swaps the row text to a loading label and announces it, so screen readers report that
        // the request has started.
        attachmentsText.setText(R.string.wp_message_body_attachments_load);
        attachmentsText.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        attachmentsText.announceForAccessibility(attachmentsText.getText());

        // A message without an organization is requested with an empty organization ID and as
        // internal.
        String orgId = message.getOrganization() != null ? message.getOrganization().getOrganizationId() : "";
        boolean isExternal = message.getOrganization() != null && message.getOrganization().isExternal();
        MessageService.getMessageAttachments(message.getObjectId(), orgId, isExternal, new MessageService.AttachmentsListener() {
            @Override
            public void onError(ServiceError serviceError) {
                String errorMessage;

                // isExternal is true only when the organization is non-null, so it can be
                // dereferenced here. An external organization with a name gets a message naming
                // it. Otherwise a cause of OutOfMemoryError picks the out-of-memory text, and
                // anything else picks the generic text; both include the brand name.
                if (isExternal && !StringUtils.isBlank(message.getOrganization().getOrganizationName())) {
                    errorMessage = getString(R.string.wp_message_body_attachments_failed_h2g, message.getOrganization().getOrganizationName());
                } else {
                    errorMessage = serviceError.getCause() instanceof OutOfMemoryError ?
                            getString(R.string.wp_message_body_attachments_failed_out_of_memory, SessionStore.getBrandName()) :
                            getString(R.string.wp_message_body_attachments_failed, SessionStore.getBrandName());
                }
                attachmentsText.setText(errorMessage);
                // INVISIBLE hides the spinner but keeps its space, so the error text stays where
                // it was.
                attachmentsProgressBar.setVisibility(View.INVISIBLE);
                IPETheme peTheme = ContextProvider.getCurrentTheme();
                if(peTheme != null) {
                    attachmentsText.setTextColor(peTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                }
            }

            @Override
            public void onAttachments(List<Attachment> attachments) {
                // On success the whole loading row is hidden, and the thumbnails replace it in the
                // scroll view.
                attachmentsProgressBar.setVisibility(View.GONE);
                attachmentsIcon.setVisibility(View.GONE);
                attachmentsText.setVisibility(View.GONE);
                attachmentsLoading = true;
                message.setAttachments(attachments);

                // Each attachment returned is written to the cache with the current context before
                // any thumbnail is built.
                for (Attachment attachment : message.getAttachments()) {
                    attachment.writeToCache(getContext());
                }

                HorizontalScrollView scrollView = rootView.findViewById(R.id.wp_message_body_attachments_scrollview);
                LinearLayout linearLayout = rootView.findViewById(R.id.wp_message_body_attachments_linearlayout);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float attachWidth = getResources().getDimension(R.dimen.wp_message_view_attachment_width);
                int numAttachments = attachments.size();
                // One width, rounded to whole pixels, is worked out from the screen width, the
                // attachment dimension and the number of items. It is applied to every thumbnail
                // item.
                int width = Math.round(DensityUtil.calculateItemWidth(metrics.widthPixels, attachWidth, numAttachments, false));

                // now add thumbnails
                for (final Attachment attachment : attachments) {
                    // The scroll view is passed only so that layout params are generated;
                    // attachToRoot is false, and the item is actually added to linearLayout below.
                    LinearLayout itemLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                                                                  R.layout.wp_msg_view_attachments_list_item, scrollView, false);

                    itemLayout.getLayoutParams().width = width;

                    TextView labelView = itemLayout.findViewById(R.id.wp_view_attachments_label);
                    labelView.setText(attachment.getLabel());

                    ImageView imageView = itemLayout.findViewById(R.id.wp_view_attachments_thumbnail);

                    // IMAGE and VIDEO try a thumbnail and fall back to a type-specific
                    // placeholder. UNKNOWN gets a broken-link badge and PDF a PDF icon. Any other
                    // type keeps whatever image the item layout defines.
                    switch (attachment.getType()) {
                        case IMAGE:
                        case VIDEO:
                            {
                                // try to load a thumbnail
                                Bitmap thumbnail = attachment.loadBitmap(getContext());

                                if (thumbnail != null) {
                                    imageView.setImageBitmap(thumbnail);
                                } else {
                                    if (attachment.getType() == Attachment.AttachmentType.VIDEO) {
                                        imageView.setImageResource(R.drawable.wp_no_thumbnail_video);
                                    }
                                    else {
                                        imageView.setImageResource(R.drawable.wp_no_thumbnail_image);
                                    }
                                }
                            }
                            break;

                        case UNKNOWN:
                            imageView.setImageResource(R.drawable.wp_brokenlink_badge);
                            break;

                        case PDF:
                            imageView.setImageResource(R.drawable.wp_pdf_icon);
                            break;

                        default:
                            break;
                    }

                    // Each listener captures its own final loop attachment, so a tap opens the
                    // matching item.
                    itemLayout.setOnClickListener(view -> onAttachmentClick(attachment, view));

                    linearLayout.addView(itemLayout);
                }

                scrollView.setVisibility(View.VISIBLE);

                // Fades the whole thumbnail row from fully transparent to opaque over 500 ms.
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(500);
                linearLayout.startAnimation(fadeIn);
            }

            // Records the tapped attachment before opening it. saveAttachment therefore always
            // writes the most recently tapped one, replacing any earlier choice.
            private void onAttachmentClick(Attachment attachment, View view) {
                pendingAttachment = attachment;  // kept so saveAttachment can write it out later
                AttachmentUtil.openAttachment(attachment, getActivity(), null);
            }
        });
    }

    /**
     * Hook called after the body, reply button and loading view are updated, and before the
     * attachments row is set up. It does nothing by default.
     */
    protected void onBodyDisplayed() {}

    /**
     * Called from the delete menu item, and only with a non-null loaded message.
     */
    protected abstract void deleteMessage(@NonNull Message message);

    /**
     * Returns true by default; subclasses may override it.
     */
    public boolean shouldShowNavigation() {
        return true;
    }


    /**
     * Returns without doing anything if the Uri, the activity, the pending attachment or its bytes
     * are null. Otherwise it opens the Uri in write mode, writes the bytes, shows a success toast
     * and posts a notification that opens the downloads view. If the Uri cannot be opened, it
     * shows an error toast instead.
     */
    public void saveAttachment(Uri uri) {
        if (uri == null || getActivity() == null || pendingAttachment == null || pendingAttachment.getBytes() == null)
            return;

        try {
            ParcelFileDescriptor descriptor = getActivity().getContentResolver().openFileDescriptor(uri, "w");
            DeviceUtil.writeToDescriptor(descriptor, pendingAttachment.getBytes());

            ToastUtil.makeText(getActivity(), R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();

            NotificationUtil.sendNotification(getActivity(),
                                              getString(R.string.app_name),
                                              getString(R.string.wp_file_download_success_message),
                                              50001 /*notification ID*/,
                                              new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
                                              PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (FileNotFoundException e2) {
            ToastUtil.makeText(getActivity(), R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load the message now, and mark it as having been read.
     */
    protected void loadMessage() {
        // A set message supplies its own ID and organization. With no message, the ID falls back
        // to messageId, and organizationId decides the rest. For example, organizationId "ABC"
        // gives orgId "ABC" and external true, while a blank one gives "" and false.
        String msgId = message != null ? message.getObjectId() : messageId;
        OrganizationInfo organization = message != null ? message.getOrganization() : null;

        String orgId = organization != null ? organization.getOrganizationId() : StringUtils.isBlank(organizationId) ? "" : organizationId;
        boolean isExternal = organization != null ? organization.isExternal() : !StringUtils.isBlank(organizationId);

        // The loading view is shown until one of the two callbacks hides it. onMessage hides it
        // through displayMessageBody.
        loadingView.setVisibility(View.VISIBLE);
        MessageService.getMessageDetail(msgId, orgId, isExternal, forceRefresh, folder, new MessageService.MessageDetailListener() {
            @Override
            public void onError(final ServiceError error) {
                // The network alert appears only when the device reports no connection. Any other
                // error simply reveals the scroll view and the reply button without a body.
                if(getActivity() != null && !NetworkUtil.isNetworkConnected(getActivity())) {
                    displayOkAlertForFragment(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), true);
                }

                loadingView.setVisibility(View.GONE);
                bodyScrollView.setVisibility(View.VISIBLE);
                if (replyButton != null) {
                    replyButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onMessage(final Message message) {
                bodyScrollView.setVisibility(View.VISIBLE);

                // Copies the organization captured before the request onto the returned message,
                // so that the header, the body and the link handling still see it.
                if (organization != null) {
                    message.setOrganization(organization);
                }
                message.setFolder(folder);

                // Order matters: setMessage must replace the field before displayMessageBody reads
                // this.message.
                setMessage(message);
                displayMessageBody();
            }
        });
    }

    /**
     * Fills the header views from the current message.
     */
    private void updateHeader() {
        // Does nothing while no message is set, which happens when only an ID was passed in.
        if (message != null) {
            // display sender and date
            if(folder == MessageService.MessageFolder.INBOX){
                senderView.setText(message.getFrom().formatDisplayName(getContext()));
            } else {
                senderView.setText(message.getTo().formatDisplayName(getContext()));
            }
            if (message.getDate() != null) {
                dateView.setText(DateUtil.formatDate(getContext(), message.getDate(), DateUtil.DateFormatType.DATETIME));
            } else {
                dateView.setText("");
            }
            // The provider image is only ever made visible here. A message that can't load an
            // image leaves the view at its layout default.
            if (ProviderImageView.canLoad(message)) {
                providerImage.setVisibility(View.VISIBLE);
                providerImage.loadImage(message, "");
            }

            // display subject
            if (message.getSubject() == null || message.getSubject().length() == 0) {
                subjectView.setText(R.string.wp_messages_no_subject);
            }
            else {
                subjectView.setText(message.getSubject());
            }

            // The external organization's logo and name are shown only when the feature flag is on
            // and the message's organization is external; in every other case both views are
            // hidden.
            if(SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization() != null && message.getOrganization().isExternal()) {
                CommunityUtil.loadOrganizationImage(getContext(), message.getOrganization(), externalDataIcon);
                externalDataIcon.setVisibility(View.VISIBLE);
                externalDataText.setText(message.getOrganization().getOrganizationName());
                externalDataText.setVisibility(View.VISIBLE);
            } else {
                externalDataIcon.setVisibility(View.GONE);
                externalDataText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the viewers section when the feature is off or when no viewers remain after filtering.
     * Otherwise it shows the formatted names inside the section string.
     */
    private void updateViewers(@NonNull Message message) {
        LinearLayout viewersLayout = rootView.findViewById(R.id.wp_message_body_viewers);
        TextView viewersText = rootView.findViewById(R.id.wp_message_body_viewers_text);

        if (!SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MESSAGE_VIEWERS)) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }

        // The viewer list, viewer setting and the two wpr values all come from the message and are
        // passed through to the filtering helper.
        ArrayList<MessageViewer> viewers = AttachmentUtil.getViewersWithoutConfidentiality(
                getActivity(),
                message.getMessageViewers(),
                message.getViewerSetting(),
                message.getUserWpr(),
                message.getPatientWpr()
        );

        if (viewers.size() == 0) {
            viewersLayout.setVisibility(View.GONE);
            return;
        }

        viewersLayout.setVisibility(View.VISIBLE);
        String viewerString = MessageViewerNames.formatNames(getActivity(), viewers);
        viewersText.setText(getString(R.string.wp_message_body_viewers_section, viewerString));
    }

    /**
     * Takes the contents of the message and displays them on the screen. Call after the
     * message has been loaded.
     */
    protected void displayMessageBody() {
        // Keeps a local reference, so the whole display pass works on a single message even if the
        // field changes.
        final Message message = this.message;
        updateHeader();
        updateViewers(message);

        // Display message body
        if (StringUtils.isBlank(message.getBody()) && StringUtils.isBlank(message.getHtmlBody())) {
            // Nothing to show: clear and hide the body.
            bodyContainer.removeAllViews();
            bodyContainer.setVisibility(View.INVISIBLE);
        }
        else {
            // When both bodies are present, the HTML body wins; the plain text is used only when
            // the HTML body is blank.
            if (!StringUtils.isBlank(message.getHtmlBody())) {
                InlineWebViewContainer webContainer;
                // An external message's web container also receives the organization's name, ID
                // and logo URL.
                if(message.getOrganization() != null && message.getOrganization().isExternal()){
                    webContainer = new InlineWebViewContainer(getContext(), true,
                            message.getOrganization().getOrganizationName(), message.getOrganization().getOrganizationId(), message.getOrganization().getLogoUrl());
                } else {
                    webContainer = new InlineWebViewContainer(getContext(), true);
                }
                bodyContainer.addView(webContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                webContainer.loadHtml(message.getHtmlBody());
            }
            else {
                // Turns the plain body into a spannable with clickable links. Each click is turned
                // into a DeepLink and sent to handleDeepLinkResult.
                SpannableString spanString = MessageService.toLinkedSpannable(getContext(), message.getBody(), new MessageService.LinkClickListener() {
                    @Override
                    public void onLinkClick(String link) {
                        DeepLink deepLink = new DeepLink(link);
                        // Reads the fragment's message at click time rather than the local copy,
                        // so the organization in use is the one current when the link is tapped.
                        if(MessageFragment.this.message.getOrganization() != null && MessageFragment.this.message.getOrganization().isExternal()){
                            // Each getter reads the live message's organization on every call
                            // instead of copying the values once.
                            deepLink.setOrganizationInfo(new PEOrganizationInfo() {
                                @Override
                                public String getLogoUrl() {
                                    return MessageFragment.this.message.getOrganization().getLogoUrl();
                                }

                                @Override
                                public String getOrganizationID() {
                                    return MessageFragment.this.message.getOrganization().getOrganizationId();
                                }

                                @Override
                                public String getOrganizationName() {
                                    return MessageFragment.this.message.getOrganization().getOrganizationName();
                                }

                                @Override
                                public boolean isExternal() {
                                    return MessageFragment.this.message.getOrganization().isExternal();
                                }
                            });
                        }
                        handleDeepLinkResult(getContext(), deepLink);
                    }
                });
                TextView textView = new TextView(getContext());
                // Applies the body text style through the context-taking overload.
                textView.setTextAppearance(getContext(), R.style.WP_Text_Body);
                textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);

                // Without LinkMovementMethod the clickable spans in the text would not receive
                // taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(spanString);
                // When the body has links, the content description is the accessibility prefix
                // followed by the body text, so screen readers announce that links are present.
                if (MessageService.hasLinks(message.getBody())) {
                    String textViewContentDesc = getString(R.string.wp_message_body_has_links_accessibility_text) + spanString;
                    textView.setContentDescription(textViewContentDesc);
                }

                bodyContainer.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The container is made visible only after a web view or text view has been added.
            bodyContainer.setVisibility(View.VISIBLE);
        }

        if (replyButton != null) {
            replyButton.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);

        onBodyDisplayed();

        // Cleared on every display, so that a newly displayed message can load its own
        // attachments.
        attachmentsLoading = false;

        // The attachment fields used by loadAttachments are looked up here, and only when the
        // message reports attachments.
        if (message.isHasAttachments()) {
            LinearLayout attachmentsLayout = rootView.findViewById(R.id.wp_message_body_attachments);
            attachmentsIcon = rootView.findViewById(R.id.wp_message_body_attachments_imageview);
            attachmentsText = rootView.findViewById(R.id.wp_message_body_attachments_text);

            // A count of 0 uses the plain load label. A count of 3, for example, formats the
            // counted label with "3".
            if (message.getAttachmentCount() == 0) {
                attachmentsText.setText(R.string.wp_message_body_load_attachments);
            }
            else {
                attachmentsText.setText(getString(R.string.wp_message_body_load_attachments_count, String.valueOf(message.getAttachmentCount())));
            }

            IPETheme peTheme = ContextProvider.getCurrentTheme();
            if(peTheme != null) {
                attachmentsText.setTextColor(peTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }

            // The spinner starts INVISIBLE, keeping its space, and is shown only once the user
            // taps to load.
            attachmentsProgressBar = rootView.findViewById(R.id.wp_message_body_attachments_progress_bar);
            attachmentsProgressBar.setVisibility(View.INVISIBLE);

            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsIcon.setImageResource(R.drawable.wp_attachments_paperclip);

            // tint the paperclip icon
            Drawable paperclip = attachmentsIcon.getDrawable();
            UiUtil.tintDrawableWithTheme(getContext(), paperclip);

            // tapping the attachments row loads the attachments
            attachmentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAttachments();
                }
            });
        }
    }
}
