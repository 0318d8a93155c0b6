/*
 * Binds one message row in a RecyclerView list, for either the inbox or the sent folder, and
 * forwards row taps and long presses to a MessageService.MessageMenuListener. Callers use
 * bindInboxMessage or bindSentMessage. Each one sets the folder-specific views (sender or
 * recipient, photo, read styling, task icon) and then calls bindMessage for the shared parts:
 * subject, body, date, the external-organization and attachment icons, the transition name, the
 * delete labels and the swipe position. The last bound message is kept so the click handlers know
 * which item was touched. The unread flag tracks which of the two delete labels is showing, so
 * setUnread can skip repeated changes.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    /**
     * Last message bound; it stays null until a bind method runs, so taps before then are ignored
     * by the click handlers.
     */
    private Message message;
    /**
     * Mirrors which delete label is visible: true means the left label is invisible and the right
     * one is visible; bindMessage resets it to true and setUnread compares against it to return
     * early.
     */
    private boolean unread;
    /**
     * May be null, in which case onClick and onLongClick do nothing.
     */
    private MessageService.MessageMenuListener listener;

    //region Views
    private View cellRoot;
    private View unreadView;
    private ProviderImageView providerImage;
    private ImageView taskIcon;
    private ImageView attachmentIcon;
    private TextView fromView;
    private TextView subjectView;
    private TextView bodyView;
    private TextView dateView;
    private ImageView externalIcon;
    private View providerUnreadView;
    private ImageView providerUnreadImage;
    private TextView deleteLeftView;
    private TextView deleteRightView;
    //endregion

    //region Initializtion
    MessageViewHolder(Context context, View view, MessageService.MessageMenuListener listener, MessageService.MessageFolder folder) {
        super(view);

        this.context = context;
        this.listener = listener;
        cellRoot = view.findViewById(R.id.wp_message_cell_root);
        unreadView = view.findViewById(R.id.wp_unread_view);
        providerImage = (ProviderImageView) view.findViewById(R.id.wp_provider_image);
        taskIcon = (ImageView) view.findViewById(R.id.wp_task_icon_view);
        attachmentIcon = (ImageView) view.findViewById(R.id.wp_attachment_icon_view);
        fromView = (TextView) view.findViewById(R.id.wp_from_view);
        subjectView = (TextView) view.findViewById(R.id.wp_subject_view);
        bodyView = (TextView) view.findViewById(R.id.wp_body_view);
        dateView = (TextView) view.findViewById(R.id.wp_date_view);
        externalIcon = (ImageView) view.findViewById(R.id.wp_external_data_icon);
        providerUnreadView = view.findViewById(R.id.wp_provider_unread_view);
        providerUnreadImage = (ImageView) view.findViewById(R.id.wp_provider_unread_imageview);
        deleteLeftView = (TextView) view.findViewById(R.id.wp_message_delete_cell_left);
        deleteRightView = (TextView) view.findViewById(R.id.wp_message_delete_cell_right);

        // The whole row view, not only cellRoot, receives taps and long presses.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // At creation the current theme's unread indicator color is applied when a theme exists;
        // bindInboxMessage may later replace it with the organization theme's color.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if ( theme != null ) {
            unreadView.setBackgroundColor(theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }
    }
    //endregion

    //region Private methods
    private String formatDate(Date date) {
        DateUtil.DateFormatType formatType = DateUtil.DateFormatType.RELATIVE;
        // Uses the RELATIVE format type and turns the resulting display text into a plain String.
        return StringUtil.toDisplayText(DateUtil.formatDate(context, date, formatType)).toString();
    }

    private void bindMessage(Message message) {
        this.message = message;

        String subject = message.getSubject();
        // The body goes through toLinkedSpannable and then toString, so any spans are dropped and
        // only plain text reaches the preview.
        String body = MessageService.toLinkedSpannable(context, message.getBody(), null).toString();
        String date = formatDate(message.getDate());

        if (!StringUtil.isNullOrEmpty(subject)) {
            subjectView.setText(subject);
        } else {
            subjectView.setText(R.string.wp_messages_no_subject);
        }

        // Only a blank body, including whitespace-only text, clears the preview; the view is set
        // GONE only when the provider photos feature is off, otherwise its visibility is left as
        // an earlier bind set it.
        if (!StringUtils.isBlank(body)) {
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        }
        else {
            bodyView.setText("");

            if (!SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS)) {
                bodyView.setVisibility(View.GONE);
            }
        }

        // The external icon shows only when the 2017 H2G feature is on and the message's
        // organization is external; its content description names that organization.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            externalIcon.setVisibility(View.VISIBLE);
            externalIcon.setContentDescription(context.getString(R.string.wp_h2g_received_from, message.getOrganization().getOrganizationName()));
        }
        else {
            externalIcon.setVisibility(View.GONE);
        }

        if (message.isHasAttachments()) {
            attachmentIcon.setImageResource(R.drawable.wp_attachments_paperclip);
            // Tinting acts on the drawable the view currently holds, so it must follow
            // setImageResource.
            UiUtil.tintDrawableWithTheme(this.itemView.getContext(), attachmentIcon.getDrawable());
            attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            attachmentIcon.setVisibility(View.GONE);
        }

        dateView.setText(date);

        // Each row gets its own transition name from the message's object id, so a shared-element
        // transition can tell rows apart.
        cellRoot.setTransitionName(message.getObjectId());

        // Rebinding restores the default label pair and the unread flag and moves the row back to
        // x = 0, so a recycled row keeps no swipe offset or label state from its previous message.
        deleteLeftView.setVisibility(View.INVISIBLE);
        deleteRightView.setVisibility(View.VISIBLE);

        unread = true;

        resetCellPosition();
    }
    //endregion

    public void resetCellPosition() {
        // Undoes any horizontal swipe by putting cellRoot back at x 0 and redrawing it.
        cellRoot.setX(0);
        cellRoot.invalidate();
    }

    /**
     * Returns the row's foreground view, the one moved by setX and given the transition name.
     */
    public View getCellRoot() {
        return cellRoot;
    }

    /**
     * Swaps which delete label is visible: true shows the right label and false shows the left
     * one. If the flag already matches the request, no view is touched, so calling
     * setUnread(false) twice changes the views only once.
     */
    public void setUnread(boolean isUnread) {
        if (isUnread) {
            if (unread) {
                return;
            }

            unread = true;

            deleteLeftView.setVisibility(View.INVISIBLE);
            deleteRightView.setVisibility(View.VISIBLE);
        } else {
            if (!unread) {
                return;
            }

            unread = false;

            deleteLeftView.setVisibility(View.VISIBLE);
            deleteRightView.setVisibility(View.INVISIBLE);
        }
    }


    //region Inbox information
    void bindInboxMessage(Message message) {
        // Inbox rows never show the provider-unread badge; only sent rows use it.
        providerUnreadView.setVisibility(View.GONE);

        fromView.setText(message.getFrom().formatDisplayName(context));

        // When an organization context with an organization exists, that organization theme's
        // unread color overrides the color set in the constructor.
        OrganizationContext org = ContextProvider.getInstance().createOrganizationContext();
        if (org != null && org.getOrganization() != null) {
            IPETheme theme = org.getOrganization().getTheme();
            unreadView.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }

        if (ProviderPhotoFeature.isEnabled()) {
            // The photo is loaded with the sender's formatted display name, the same text shown in
            // fromView.
            providerImage.loadImage(message, message.getFrom().formatDisplayName(context));
            providerImage.setVisibility(View.VISIBLE);
        }
        else {
            providerImage.setVisibility(View.GONE);
        }

        // Unread inbox messages get the headline style and the unread dot; read ones get the body
        // style and an INVISIBLE dot, which keeps its space so the row layout does not shift.
        if (!message.isRead()) {
            ColorUtil2.applyTextStyle(context, fromView, R.style.WP_Text_Headline);
            unreadView.setVisibility(View.VISIBLE);
        } else {
            ColorUtil2.applyTextStyle(context, fromView,  R.style.WP_Text_Body);
            unreadView.setVisibility(View.INVISIBLE);
        }


        if (message.isHasIncompleteTask()) {
            taskIcon.setImageResource(R.drawable.wp_task_icon);
            UiUtil.tintDrawableWithTheme(this.itemView.getContext(), taskIcon.getDrawable());
            taskIcon.setVisibility(View.VISIBLE);
        }
        else {
            taskIcon.setVisibility(View.GONE);
        }

        // Shared fields are bound last; bindMessage also stores the message that the click
        // handlers use.
        bindMessage(message);
    }
    //endregion

    //region Sent information
    void bindSentMessage(Message message) {
        // Sent rows remove the unread dot entirely and instead show providerUnreadView when the
        // message is not read.
        unreadView.setVisibility(View.GONE);

        fromView.setText(message.getTo().formatDisplayName(context));

        if (ProviderPhotoFeature.isEnabled()) {
            // Unlike inbox rows, the photo here gets the recipient's raw name, not the formatted
            // display name.
            providerImage.loadImage(message, message.getTo().getName());
            providerImage.setVisibility(View.VISIBLE);
        }
        else {
            providerImage.setVisibility(View.GONE);
        }

        if (!message.isRead()) {
            ColorUtil2.applyTextStyle(context, fromView, R.style.WP_Text_Headline);
            providerUnreadView.setVisibility(View.VISIBLE);
            // The badge image is tinted white each time it is shown.
            providerUnreadImage.setColorFilter(ContextCompat.getColor(context, R.color.wp_White));
        } else {
            ColorUtil2.applyTextStyle(context, fromView, R.style.WP_Text_Body);
            providerUnreadView.setVisibility(View.GONE);
        }

        // Task icons never appear on sent rows.
        taskIcon.setVisibility(View.GONE);

        bindMessage(message);
    }
    //endregion

    //region User input handlers - ex. clicking the provider image
    @Override
    public void onClick(View v) {
        // A tap passes the bound message and cellRoot to onMenuClick.
        if (message != null && listener != null) {
            listener.onMenuClick(message, cellRoot);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press passes this holder itself so the listener can act on the row; the event is
        // consumed (true) only when both message and listener are set.
        if (message != null && listener != null) {
            listener.onMenuAction(message, this);
            return true;
        }
        return false;
    }
    //endregion
}
