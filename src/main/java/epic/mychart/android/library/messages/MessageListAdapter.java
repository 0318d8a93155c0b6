/*
 * Shows one folder's messages from a MessageListResult, using two view types: a message cell, and
 * a footer for the null entry at the end of the list. The footer's loading indicator follows the
 * result's has-more flag, and message cells bind differently for the sent folder.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;

/**
 * Shows the messages of one folder; the null entry at the end of the list is the footer row.
 */
class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    private final Context mContext;
    private final MessageListResult mResult;
    private final MessageService.MessageFolder mFolder;
    private final MessageService.MessageMenuListener mListener;

    MessageListAdapter(Context context, MessageListResult result, MessageService.MessageFolder folder, MessageService.MessageMenuListener listener) {
        mContext = context;
        mResult = result;
        mFolder = folder;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the footer, so its position decides the view type, not a separate
        // count.
        return mResult.getMessages().get(position) == null ? VIEW_TYPE_FOOTER : VIEW_TYPE_MESSAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == VIEW_TYPE_FOOTER) {
            View footer = inflater.inflate(R.layout.wp_msg_list_footer, parent, false);
            // RecyclerView.ViewHolder is abstract, so the footer uses an empty anonymous subclass.
            return new RecyclerView.ViewHolder(footer) { };
        }
        View view = inflater.inflate(R.layout.wp_msg_list_cell, parent, false);
        return new MessageViewHolder(mContext, view, mListener, mFolder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message message = mResult.getMessages().get(position);
        // A message bound to a holder that is not a MessageViewHolder is treated like the footer,
        // so the cast below cannot fail.
        if (message == null || !(holder instanceof MessageViewHolder)) {
            View loading = holder.itemView.findViewById(R.id.wp_msg_list_footer_loading);
            if (loading != null) {
                // The spinner shows while more pages can load and hides once the last page is in.
                loading.setVisibility(mResult.hasMore() ? View.VISIBLE : View.GONE);
            }
            return;
        }
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        // Sent messages bind with their own layout of details; every other folder uses the inbox
        // binding.
        if (mFolder == MessageService.MessageFolder.SENT) {
            messageViewHolder.bindSentMessage(message);
        } else {
            messageViewHolder.bindInboxMessage(message);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing null footer entry.
        return mResult.getMessages().size();
    }
}
