/*
 * Receives the result of a reply check started by ReplyClickListener and updates that same
 * fragment. Each outcome hides the loading view and clears replyInProgress, so the button can be
 * tapped again.
 */
package epic.mychart.android.library.messages;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.customobjects.ServiceError;

class ReplyServiceCallback implements MessageService.CheckReplyListener {
    final ReplyClickListener clickListener;

    ReplyServiceCallback(ReplyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onError(ServiceError error) {
        clickListener.fragment.loadingView.setVisibility(View.GONE);
        clickListener.fragment.replyInProgress.set(false);
    }

    @Override
    public void onReplyFound(String messageId) {
        clickListener.fragment.loadingView.setVisibility(View.GONE);
        clickListener.fragment.replyInProgress.set(false);
        // A found reply opens the compose screen for the message bound to the click listener.
        clickListener.fragment.startReplyCompose(clickListener.message);
    }

    @Override
    public void onNoReply(String messageId) {
        // The message is marked unrepliable before showReplyUnavailable is called, so the button
        // stays hidden on later body displays. The reason then shows at once as a long snackbar,
        // alongside the delayed, indefinite one that showReplyUnavailable posts.
        clickListener.message.setCanBeReplied(false);
        clickListener.fragment.loadingView.setVisibility(View.GONE);
        clickListener.fragment.replyInProgress.set(false);
        clickListener.fragment.showReplyUnavailable(clickListener.message);  // don't give option of reply any more

        // Show snackbar with reason we can't reply
        View contentView = clickListener.fragment.getView();
        if (contentView != null) {
            Snackbar snackbar = Snackbar.make(contentView,
                    clickListener.fragment.getCannotReplyReason(clickListener.message),
                    Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }
}
