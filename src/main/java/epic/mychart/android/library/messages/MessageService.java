package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of helper methods for retrieving, building, and interacting with messages.
 */
public final class MessageService {

    /**
     * The int values are sent to the server as the MessageFolder request parameter, so they must
     * stay as they are. UNKNOWN and NO_LIST are negative so they never collide with a real folder.
     */
    public enum MessageFolder {
        UNKNOWN (-1),
        INBOX (1),
        SENT (2),
        NO_LIST(-2);

        private int _value;

        MessageFolder(int value) {
            _value = value;
        }

        /**
         * Any value not listed here, including 0, maps to UNKNOWN rather than throwing.
         */
        public static MessageFolder getEnum(int value) {
            for (MessageFolder type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Listener for when a message is selected in the list.
     */
    public interface MessageSelectionListener {
        /**
         * Fires the callback when a message is selected.
         * @param message the message that was selected
         * @param folder the folder from where the message originated
         * @param viewHolder the item's view holder
         */
        void onSelect(Message message, MessageFolder folder, MessageViewHolder viewHolder);
    }

    /**
     * Listener for when a link is clicked in a message's body or in its preview.
     */
    public interface LinkClickListener {
        /**
         * Fires the callback when a link is clicked.
         * @param url the link url
         */
        void onLinkClick(String url);
    }

    /**
     * Listener for a message's menu.
     */
    public interface MessageMenuListener {
        /**
         * Fires the callback when the message's menu is clicked.
         * @param message the message the menu is for
         * @param menuView view representing the current menu item
         */
        void onMenuClick(Message message, View menuView);

        /**
         * Fires the callback when a menu item is selected.
         * @param message the message the menu is for
         * @param viewHolder the item's view holder
         */
        void onMenuAction(Message message, MessageViewHolder viewHolder);
    }

    /// Key used in the message list's metadata mapping.
    static final String KEY_LOAD_MORE_FOR_ALL_ORGS = ".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS";

    /**
     * Determines if messaging or any sub-screen/feature of messaging can be used by the user.
     * @return whether conversations are allowed
     */
    static boolean isMessagingAvailable() {
        // All three are required. Lacking either access key or the sent-messages feature hides
        // messaging entirely.
        return ServiceLocator.hasAccessKey("INBOX") &&
                ServiceLocator.hasAccessKey("OUTBOX") &&
                ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES);
    }

    /**
     * Checks whether a reply has been sent for the given message.
     */
    static void checkReply(String msgId, final OrganizationInfo orgInfo, final CheckReplyListener listener) {
        // The listener is optional; every callback checks it for null.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(String responseString) {
                // The reply check is a plain text test on the normalized response: a status
                // element whose value is 1 means a reply exists. Any other status, or no status at
                // all, counts as no reply.
                if (StringUtil.normalize(responseString).contains(">1</status>")) {
                    if (listener != null) {
                        listener.onReplyFound(responseString);
                    }
                } else {
                    if (listener != null) {
                        listener.onNoReply(responseString);
                    }
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try {
            // An IOException from building or posting the request is reported through the same
            // onError path as a service failure.
            task.postWithTimeout("message/checkReply", buildCheckReplyRequest(msgId, orgInfo), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            if (listener != null) {
                listener.onError(new ServiceError(ex));
            }
        }
    }

    /**
     * Sends a delete request to the server to delete a message then notifies onDeleted on the provided deleteListener
     * if successful. Notifies onError otherwise.
     * @param message The message we wish to delete
     * @param deleteListener The listener that will be notified when delete fails or succeeds
     */
    private static void sendDeleteRequest(final Message message, final DeleteListener deleteListener) {
        // deleteListener is called without a null check, so callers must always pass one.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {

            @Override
            public void onError(ServiceError error) {
                deleteListener.onError(error);
            }

            @Override
            public void onSuccess(String responseString) {
                deleteListener.onDeleted(responseString);
            }
        });

        try {
            task.postWithTimeout("deleteMessages", buildDeleteRequest(message), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            deleteListener.onError(new ServiceError(ex));
        }
    }

    /**
     * A new Pattern is compiled on every call; the pattern itself has no state.
     */
    private static Pattern getLinkPattern() {
        final String linkRegex = "(?:<a[^>]+href=(?:'|\")([\\Q$-_.+!*'()&,/:;=?@%[]{}|\\E\\w]+)(?:'|\").*?>(.*?)</a>|epichttp://(\\S+\\[(.+?)\\]|\\S+))";
        final int linkRegexFlags = Pattern.CASE_INSENSITIVE;

        return Pattern.compile(linkRegex, linkRegexFlags);
    }

    /**
     * Loads the viewers of a message.
     *
     * @param secureString the message secure string to load viewers for
     * @param orgInfo MyChart org to be used for this request
     * @param listener listener to fire callbacks on
     */
    static void getMessageViewers(String secureString, final ViewersListener listener, OrganizationInfo orgInfo) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(final ServiceError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(final String responseString) {
                // The parsed response is passed on even when parsing yields no object; the
                // listener must handle that.
                GetMessageViewersResponse viewersResponse = XmlUtil.parseSingleObject(responseString, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (listener != null) {
                    listener.onViewers(viewersResponse);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            task.postWithTimeout("messages/getViewers", buildViewersRequest(secureString, orgInfo), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            if (listener != null) {
                listener.onError(new ServiceError(ex));
            }
        }
    }

    /**
     * Anchor links keep their href as the url and are flagged as not epic, so they open through
     * UrlClickableSpan.
     */
    private static String handleAnchorLink(Context context, Matcher matcher, List<LinkRange> links) {
        String url = matcher.group(1);
        String text = matcher.group(2);
        // An empty or whitespace-only label is replaced with a fixed string. The link then still
        // has visible, clickable text and a range of nonzero length.
        if (text.isEmpty() || text.matches("\\s+")) text = context.getString(R.string.wp_messagebody_brokenlink);
        links.add(new LinkRange(matcher.start(), matcher.start() + text.length(), url, false));

        return text;
    }

    private static String handleEpicLink(Matcher matcher, List<LinkRange> links) {
        String url = matcher.group(0);
        // Only the first '[' matters; everything from it onward is label syntax, not part of the
        // url.
        int index = url.indexOf('[');
        if (index != -1) {
            url = url.substring(0, index);
        }

        String text;
        if (matcher.group(4) != null && !matcher.group(4).isEmpty()) {
            text = matcher.group(4);
        } else {
            text = matcher.group(3);
        }

        links.add(new LinkRange(matcher.start(), matcher.start() + text.length(), url, true));

        return text;
    }

    /**
     * Retrieves the attachments of a message.
     * @param msgID the ID of the message to get attachments for
     * @param msgOrgID the ID of the organization associated with this message
     * @param isExternal whether this message is from an external organization
     * @param listener listener to fire callbacks on
     */
    static void getMessageAttachments(String msgID, String msgOrgID, boolean isExternal, final AttachmentsListener listener){
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(final ServiceError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(String responseString) {


                if(listener != null){
                    // Attachments are only parsed when someone is listening.
                    ItemList<Attachment> devicesList = XmlUtil.parseCustomObjectList(responseString, "Attachment", Attachment.class);
                    // An empty attachment list is reported through onError with an argument-less
                    // ServiceError, not as an empty success.
                    if(devicesList.getItems().size()>0) {
                        listener.onAttachments(devicesList.getItems());
                    }
                    else {
                            listener.onError(new ServiceError());
                        }
                }
            }
        });

        try {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

            task.postWithTimeout("messages/getMessageAttachments", buildAttachmentsRequest(msgID,msgOrgID,isExternal), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            if (listener != null) {
                listener.onError(new ServiceError(ex));
            }
        }
    }

    /**
     * Retrieves the details of a single message.
     * @param msgID the ID of the message to load details for.
     * @param msgOrgId the ID of the organization associated with this message.
     * @param isExternal whether this is a message that includes an external organization.
     * @param isMessageIDEncrypted whether the message ID is encrypted.
     * @param listener listener to fire callbacks on.
     */
    static void getMessageDetail(String msgID, String msgOrgId, boolean isExternal, boolean isMessageIDEncrypted, MessageFolder msgFolder, final MessageDetailListener listener){
        // With H2G the request carries the organization, external flag, folder and encryption
        // flag. The legacy call below sends only msgID and ignores the other arguments.
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<CareTeamResponse> task = new CustomAsyncTask<>(
                    new ResponseCallback<CareTeamResponse>() {
                        @Override
                        public void onError(final ServiceError error) {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }

                        @Override
                        public void onSuccess(final CareTeamResponse response) {
                            // The detail is read out of the CareTeamResponse XML, so
                            // setResponseType must be CareTeamResponse for this cast to hold.
                            Message msg = XmlUtil.parseSingleObject(response.getResponseXml(), "MessageDetail", Message.class);
                            if (listener != null) {
                                listener.onMessage(msg);
                            }
                        }
                    });

            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setResponseType(CareTeamResponse.class);
                task.postWithTimeout("messages/messageDetail",
                        buildDetailRequest(msgID, msgOrgId, isExternal, isMessageIDEncrypted, msgFolder),
                        ServiceLocator.getLocalUserIndex());
            } catch (IOException ex) {
                if (listener != null) {
                    listener.onError(new ServiceError(ex));
                }
            }
        } else {
            // Build legacy method for getting single message detail
            CustomAsyncTask<Message> task = new CustomAsyncTask<>(new ResponseCallback<Message>() {
                @Override
                public void onError(ServiceError serviceError) {
                    if (listener != null) {
                        listener.onError(serviceError);
                    }
                }

                @Override
                public void onSuccess(Message responseObject) {
                    if (listener != null) {
                        listener.onMessage(responseObject);
                    }
                }
            });

            // This is the legacy path, where the message is parsed directly from the
            // "MessageDetail" element.
            task.getObject("messageDetail", new String[]{msgID}, Message.class, "MessageDetail");
        }
    }

    /**
     * Retrieves the list of messages.
     * @param nextMessageId the ID of the next message to load, used when H2G is not enabled
     * @param trackers a list of messages' nextItemIds and org info
     * @param folder the location from where the list of messages should be retrieved
     * @param listener listener to fire callbacks on
     * @return the AsyncTask used to make the request
     */
    static AsyncTask getMessageList(final String nextMessageId, final List<IncrementalLoadingTracker> trackers, final MessageFolder folder, final MessageListListener listener) {
        // With H2G, paging is driven by the per-organization trackers and nextMessageId is
        // ignored. Without H2G only nextMessageId is used, and trackers and organizations come
        // back as null.
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<CareTeamResponse> task =  new CustomAsyncTask<>(new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onError(ServiceError serviceError) {
                    if (listener != null) {
                        listener.onError(serviceError);
                    }
                }

                @Override
                public void onSuccess(CareTeamResponse response) {
                    MessageListParser parser = XmlUtil.parseSingleObject(response.getResponseXml(), "GetMessageListResponse", MessageListParser.class);

                    if (listener != null) {
                        ItemList<Message> list = new ItemList<>();
                        HashMap<String, String> metadata = new HashMap<>();
                        // Whether more messages exist across all organizations is passed as a
                        // string under KEY_LOAD_MORE_FOR_ALL_ORGS, since ItemList metadata holds
                        // strings.
                        metadata.put(KEY_LOAD_MORE_FOR_ALL_ORGS, parser.getLoadMore().toString());
                        list.setMetadata(metadata);
                        list.setItems(parser.getMessages());

                        // The returned trackers replace the caller's trackers for the next page
                        // request.
                        listener.onMessages(list, parser.getNextMessagesTrackers(), response.getOrganizations());
                    }
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

            try {
                // showExternal is always true here, so messages from external organizations are
                // requested.
                String requestXml = buildMessageListRequest(trackers, true, folder);
                task.setResponseType(CareTeamResponse.class);
                task.postWithTimeout("messages/getInboxMessageList", requestXml, ServiceLocator.getLocalUserIndex());
            } catch (IOException ex) {
                if (listener != null) {
                    listener.onError(new ServiceError(ex));
                }
            }
            // The task is returned in both branches, even after a failed post, so the caller
            // always gets a non-null handle.
            return task;
        }
        else {
            // A null or empty id becomes "-1", which the legacy inboxList call receives in place
            // of a real id.
            String nextMsgId = StringUtil.isNullOrEmpty(nextMessageId) ? "-1" : nextMessageId;
            CustomAsyncTask<ItemList<Message>> task = new CustomAsyncTask<>(new ResponseCallback<ItemList<Message>>() {
                @Override
                public void onError(ServiceError serviceError) {
                    if (listener != null) {
                        listener.onError(serviceError);
                    }
                }

                @Override
                public void onSuccess(ItemList<Message> responseObject) {
                    if (listener != null) {
                        listener.onMessages(responseObject, null, null);
                    }
                }
            });

            task.getList("inboxList", new String[]{nextMsgId}, Message.class, "Message");
            return task;
        }
    }

    /**
     * True when the body contains at least one anchor or epichttp link, by the same pattern that
     * toLinkedSpannable rewrites.
     */
    static boolean hasLinks(String body) {
        Matcher matcher = getLinkPattern().matcher(body);
        return matcher.find();
    }

    private static SpannableString buildLinkedText(Context context, String message, LinkClickListener linkClickListener) {
        List<LinkRange> links = new ArrayList<>();

        String onlyLinkText = replaceLinks(context, links, message);

        SpannableString spannableString = new SpannableString(onlyLinkText);

        for (LinkRange link : links) {
            ClickableSpan span;

            // Epichttp links are handed to the caller's listener instead of being opened directly.
            // With no listener, clicking them does nothing.
            if (link.isEpicLink()) {
                span = new ClickableSpan() {
                    public void onClick(View v) {
                        if (linkClickListener != null) {
                            linkClickListener.onLinkClick(link.getUrl());
                        }
                    }
                };
            } else {
                span = new UrlClickableSpan(link.getUrl());
            }

            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link outside the span.
            spannableString.setSpan(span, link.getStart(), link.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Blank bodies return an empty spannable without sanitizing or matching.
     */
    static SpannableString toLinkedSpannable(Context context, String body, LinkClickListener linkClickListener) {
        if (StringUtils.isBlank(body)) {
            return new SpannableString("");
        }

        // Sanitizing happens before link matching, so link offsets refer to the sanitized text.
        body = StringUtil.sanitizeHtml(body);

        return buildLinkedText(context, body, linkClickListener);
    }

    /**
     * Replaces each anchor or epichttp link with its display text and records where that text
     * lands. Each LinkRange start is the match start, because the display text replaces the match
     * in place. For example, "see <a href='x'>here</a> now" becomes "see here now" with a range of
     * 4 to 8.
     */
    private static String replaceLinks(Context context, List<LinkRange> links, String message) {
        Matcher matcher = getLinkPattern().matcher(message);
        int start = 0;
        // The search resumes after the display text just inserted. A label that itself looks like
        // a link is therefore not matched again. With the example above, the next find starts at
        // 8.
        while (matcher.find(start)) {
            String text;
            // Anchor matches always begin with "<". Epichttp matches begin with the scheme, so the
            // first character is enough to tell the two alternatives apart.
            if (matcher.group(0).startsWith("<")) {
                text = handleAnchorLink(context, matcher, links);
            } else {
                text = handleEpicLink(matcher, links);
            }

            start = matcher.start() + text.length();
            // Only the current match is replaced, so earlier display text is left untouched.
            message = message.substring(0, matcher.start()) + text + message.substring(matcher.end());
            // The string has changed length, so the matcher must be pointed at the new text before
            // the next find(start).
            matcher.reset(message);
        }

        return message;
    }

    /**
     * Query the user whether they want to delete this message and do so if they confirm they want to. If we
     * need to notify the caller on success or error we do this via the passed in listener.
     * @param context the context used to load strings, and display dialog boxes.
     * @param message the message to delete
     * @param listener a {@link DeleteListener} object whose methods will be called when deletion is finished (if deletion happens).
     */
    static void confirmDelete(final Context context, final Message message, MessageFolder folder, final DeleteListener listener) {
        // If the message is from external provider and we cannot perform actions on external messages then we can't
        // delete the message, show a message to the user and return
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            if (!ServiceLocator.hasH2GActions()) {
                AlertDialogs.showMessageAlert(context, context.getString(R.string.wp_message_deleted_title_not_allowed),
                        context.getString(R.string.wp_messagesmenu_messageisfromexternal,
                                message.getOrganization().getOrganizationName()));
                // A null error means the delete did not happen for a non-service reason, such as a
                // refusal or a cancel, rather than because of a server failure.
                listener.onError(null);
                return;
            }
        }

        int detailsResId = R.string.wp_message_delete_text_details;
        // The read and incomplete-task checks apply only to the inbox; sent messages go straight
        // to confirmation.
        if (folder == MessageFolder.INBOX) {
            if (!message.isRead()) {
                //If this message hasn't been read, you can't delete it.
                AlertDialogs.showResourceMessage(context, R.string.wp_message_deleted_title_not_allowed, R.string.wp_messagesmenu_messagenotread);
                listener.onError(null);
                return;
            }
            // A pending task does not block deletion; it only changes the detail text of the
            // confirmation.
            if (message.isHasIncompleteTask()) {
                detailsResId = R.string.wp_messagesmenu_messagehastask;
            }
        }

        AlertDialogs.YesNoListener yesNoListener = new AlertDialogs.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int whichButton) {
                sendDeleteRequest(message, listener);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int whichButton) {
                // Declining is reported as onError(null), so the caller can undo any optimistic UI
                // change.
                listener.onError(null);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        };

        AlertDialogs.showYesNoFromResources(context, R.string.wp_message_delete_text, detailsResId, R.string.wp_message_deleted_button, R.string.wp_message_deleted_button_negative, yesNoListener);
    }

    /**
     * Callback handler for CheckReply service calls
     */
    public interface CheckReplyListener {
        void onError(ServiceError error);

        void onReplyFound(String responseString);

        void onNoReply(String responseString);
    }

    /**
     * Callback handler for receiving confirmation on the success or failure of a message delete attempt.
     */
    public interface DeleteListener {
        /**
         * Upon message delete success.
         * @param responseString the web service response
         */
        void onDeleted(String responseString);

        /**
         * Upon message delete failure.
         * @param error the error info
         */
        void onError(ServiceError error);
    }

    /**
     * Callback handler for receiving message detail information for the given MessageID.
     */
    public interface MessageDetailListener {
        void onError(ServiceError serviceError);

        void onMessage(Message message);

    }

    public interface MessageListListener {
        void onMessages(ItemList<Message> messages, List<IncrementalLoadingTracker> messageNextItemIds, List<OrganizationInfo> organizations);

        void onError(ServiceError serviceError);
    }

    /**
     * Callback handler for receiving the viewers of a message.
     */
    public interface ViewersListener {
        /**
         * Upon message view list success
         * @param viewers a list of people who have viewed this message
         */
        void onViewers(GetMessageViewersResponse viewers);

        /**
         * Upon message view list failure
         * @param error the error
         */
        void onError(ServiceError error);
    }

    public interface AttachmentsListener {
        void onError(ServiceError serviceError);

        void onAttachments(List<Attachment> attachments);
    }

    /**
     * Uses the 2015 namespace, matching the namespace set on the checkReply task.
     */
    private static String buildCheckReplyRequest(String msgId, OrganizationInfo orgInfo) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2015_Service);

        builder.begin();
        builder.openElement("CheckMessageReplyRequest");
            builder.addParameter("MessageID", msgId);
            // The id sent here is always treated as unencrypted.
            builder.addParameter("IsMessageIDEncrypted", Boolean.toString(false));
            builder.addParameter("IsExternal", Boolean.toString(orgInfo.isExternal()));
            builder.addParameter("OrgID", orgInfo.getOrganizationId());
        builder.closeElement("CheckMessageReplyRequest");
        builder.end();

        return builder.toString();
    }

    /**
     * Exactly one message is deleted per request. IsExternal and OrgID sit outside the Messages
     * list, so every entry in one request shares the message's organization.
     */
    private static String buildDeleteRequest(Message message) throws IOException {
        // The delete request uses the 2010 namespace, while the other requests here use 2015 or
        // 2017.
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2010_Service);

        builder.begin();
            builder.openElement("DeleteMessages");
            builder.openElement("Messages");
            builder.openElement("MessageToDelete");
            builder.addParameter("MessageID", message.getObjectId());
            builder.closeElement("MessageToDelete");
        builder.closeElement("Messages");
            builder.addParameter("IsExternal", Boolean.toString(message.getOrganization().isExternal()));
            builder.addParameter("OrgID", message.getOrganization().getOrganizationId());
            builder.closeElement("DeleteMessages");
        builder.end();

        return builder.toString();
    }

    private static String buildMessageListRequest(List<IncrementalLoadingTracker> trackers, boolean showExternal, MessageFolder folder) throws IOException {
        // A null tracker list still produces an empty nextMessages element.
        if (trackers == null) trackers = new ArrayList<>();

        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);

        builder.begin();
        builder.openElement("GetMessageListRequest");
        builder.openElement("nextMessages");
        // One tracker per organization carries that organization's identity and the next item id
        // to resume from.
        for (IncrementalLoadingTracker tracker : trackers) {
            builder.openElement("IncrementalLoadingTracker");
                builder.openElement("Organization");
                    builder.addParameter("OrganizationID", tracker.getOrganization().getOrganizationId());
                    builder.addParameter("OrganizationName", tracker.getOrganization().getOrganizationName());
                    // isExternal() returns an object here, so toString is called directly; a null
                    // value would throw.
                    builder.addParameter("IsExternal", tracker.getOrganization().isExternal().toString());
                builder.closeElement("Organization");
                builder.addParameter("NextItemID", tracker.getNextItemId());
            builder.closeElement("IncrementalLoadingTracker");
        }
        builder.closeElement("nextMessages");
        builder.addParameter("showExternal", Boolean.toString(showExternal));
        builder.addParameter("MessageFolder", String.valueOf(folder.getValue()));
        // Rich text is always declared supported for lists and details.
        builder.addParameter("IsRTFSupported", "true");
        builder.closeElement("GetMessageListRequest");
        builder.end();

        return builder.toString();
    }

    private static String buildViewersRequest(String secureString, OrganizationInfo organizationInfo) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);

        builder.begin();
        builder.openElement("GetMessageViewersRequest");
            builder.addParameter("SecurityString", secureString);
            builder.addParameter("IsExternal", Boolean.toString(organizationInfo.isExternal()));
            builder.addParameter("OrgID", organizationInfo.getOrganizationId());
        builder.closeElement("GetMessageViewersRequest");
        builder.end();

        return builder.toString();
    }

    private static String buildAttachmentsRequest(String msgID, String msgOrgID, boolean isExternal) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);

        builder.begin();
        builder.openElement("GetMessageAttachmentsRequest");
            builder.addParameter("MessageID", msgID);
            builder.addParameter("OrganizationID", msgOrgID);
            builder.addParameter("IsExternal", String.valueOf(isExternal));
        builder.closeElement("GetMessageAttachmentsRequest");
        builder.end();

        return builder.toString();
    }

    private static String buildDetailRequest(String messageID, String orgID, boolean isExternal, boolean isMessageIDEncrypted, MessageFolder msgFolder) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.begin();
        {
            builder.openElement("GetMessageDetailRequest");
            {
                builder.addParameter("MessageID", messageID);
                builder.addParameter("OrganizationID", orgID);
                builder.addParameter("IsExternal", String.valueOf(isExternal));
                // The folder travels as its int value, so UNKNOWN sends -1.
                builder.addParameter("MessageFolder", String.valueOf(msgFolder.getValue()));
                builder.addParameter("IsMessageIDEncrypted", String.valueOf(isMessageIDEncrypted));
                builder.addParameter("IsRTFSupported", "true");
            }
            builder.closeElement("GetMessageDetailRequest");
        }
        builder.end();

        return builder.toString();
    }
}
