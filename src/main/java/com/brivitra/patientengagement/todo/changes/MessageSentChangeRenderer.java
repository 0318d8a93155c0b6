/*
 * Supplies the icon, title and description for one message-sent change action in a changes list
 * cell. The title and description both depend on whether the message was actually sent. When it
 * was sent, they name the escalation provider's role and name; when it was not, a generic title is
 * used and there is no description.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;

public class MessageSentChangeRenderer extends ChangeRenderer<MessageSentChangeAction> {

    public MessageSentChangeRenderer(Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(Context context, MessageSentChangeAction model) {
        return context.getDrawable(R.drawable.wp_icon_message_sent);
    }

    @Override
    public String getTitle(Context context, MessageSentChangeAction model) {
        String title;
        if (model.getMessageSent()) {
            String name = model.getEscalationProvider().getRoleLabel(context).toString();
            // A blank role label is replaced by the default recipient text, so the formatted title
            // never holds an empty name.
            if (StringUtils.isBlank(name)) {
                name = context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_title);
            }

            title = context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_title, name);
        } else {
            title = context.getResources().getString(R.string.wp_todo_change_message_sent_title);
        }
        return title;
    }

    @Override
    public String getDescription(Context context, MessageSentChangeAction model) {
        // Stays null unless the message was sent; the detail text is formatted with the provider's
        // name.
        String description = null;
        if (model.getMessageSent()) {
            description = context.getResources().getString(R.string.wp_todo_change_message_sent_detail, model.getEscalationProvider().getName());
        }
        return description;
    }
}
