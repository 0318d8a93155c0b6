/*
 * Handles taps on the reply button. When the server supports reply checks, it shows the loading
 * view and asks MessageService whether reply is still allowed, leaving ReplyServiceCallback to
 * finish; otherwise it opens compose directly.
 */
package epic.mychart.android.library.messages;

import android.view.View;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

class ReplyClickListener implements View.OnClickListener {
    final InboxMessageFragment fragment;
    final Message message;

    ReplyClickListener(InboxMessageFragment fragment, Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // done clicking the reply button, show the compose activity
        final Message message = this.message;
        if (SessionStore.has2015Feature(AuthenticateResponse.Available2015Features.CheckMessageReply)) {
            // reply is already in progress, just return here
            if (fragment.replyInProgress.getAndSet(true)) {
                return;
            }
            fragment.loadingView.setVisibility(View.VISIBLE);
            MessageService.checkReply(
                    message.getObjectId(), message.getOrganization(), new ReplyServiceCallback(this));
            return;
        }

        fragment.startReplyCompose(message);
    }
}
