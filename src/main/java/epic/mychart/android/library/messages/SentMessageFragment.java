/*
 * Shows one sent message. This subclass fixes the folder to sent, removes the reply button after
 * the body is displayed, and deletes through MessageService with the sent folder, reporting the
 * change to the host.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * A fragment that displays a Sent message
 */
public class SentMessageFragment extends MessageFragment {
    /**
     * Host callback, set in onAttach and cleared in onDetach; deletion uses it to report the
     * folder change.
     */
    private MessageActionListener listener;

    public static SentMessageFragment newInstance(@NonNull Message message) {
        SentMessageFragment fragment = new SentMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement MessageActionListener, or attaching throws
        // IllegalArgumentException.
        if (context instanceof MessageFragment.MessageActionListener) {
            listener = (MessageFragment.MessageActionListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() +
                    " must implement " + MessageFragment.MessageActionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the folder is set here; this class reads nothing from the arguments that
        // newInstance stores.
        folder = MessageService.MessageFolder.SENT;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void displayMessageBody() {
        super.displayMessageBody();
        // sent messages have no reply button
        replyButton.setVisibility(View.GONE);
    }

    @Override
    protected void deleteMessage(Message message) {
        // Delete the message
            MessageService.confirmDelete(getContext(), message, MessageService.MessageFolder.SENT, new MessageService.DeleteListener() {
                @Override
                public void onDeleted(String messageId) {
                    // After a deletion the listener is told that the sent folder changed, and then
                    // this fragment is popped from the back stack.
                    listener.onFolderChanged(SentMessageFragment.this.message, MessageService.MessageFolder.SENT);
                    getFragmentManager().popBackStack();
                }

                @Override
                public void onError(ServiceError error) {
                    // Do nothing, there isn't an issue with the user trying to delete the message a 2nd time.
                }
            });
    }

}
