/*
 * Supplies rows for a single-choice provider picker. Each row shows a recipient's display name in
 * a CheckedTextView and, when the provider photo feature is on, the recipient's photo.
 * createViewHolder finds the row's views and bindViewHolder fills them for each position.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderPhotoFeature;

import java.util.List;

/**
 * Adapter class for the list items in the single choice picker for selecting a provider
 */
public class ProviderListAdapter extends BaseListAdapter<MessageRecipient> {

    // Holds the views of one provider row
    private class ProviderRowHolder {
        public ProviderImageView providerImage;
        public CheckedTextView nameText;
    }

    //region Public methods
    public ProviderListAdapter(Context context, List<MessageRecipient> recipients) {
        super(context, R.layout.wp_single_choice_list_provider_item, recipients);
    }
    //endregion

    //region BaseListAdapter implementation
    @Override
    protected Object createViewHolder(View view) {

        // A holder stored in the view's tag is reused; without one, a new holder looks the views
        // up.
        ProviderRowHolder holder = (ProviderRowHolder) view.getTag();

        if (holder == null) {
            holder = new ProviderRowHolder();
            holder.providerImage = (ProviderImageView) view.findViewById(R.id.wp_provider_image);
            holder.nameText = (CheckedTextView) view.findViewById(R.id.wp_checked_textview);
        }

        return holder;
    }

    @Override
    protected void bindViewHolder(int position, MessageRecipient item, Object viewHolder, Context context) {
        ProviderRowHolder holder = (ProviderRowHolder) viewHolder;

        holder.nameText.setText(item.getDisplayName());
        // The photo view is set GONE when the feature is off, so a reused row shows no photo left
        // from an earlier bind.
        if (ProviderPhotoFeature.isEnabled()) {
            holder.providerImage.setVisibility(View.VISIBLE);
            holder.providerImage.loadImage(item, item.getDisplayName());
        }
        else {
            holder.providerImage.setVisibility(View.GONE);
        }
    }
    //endregion

}
