/*
 * Shows providers as single-choice rows, each with a name in a checked text view and, when the
 * provider photo feature is on, a photo. createViewHolder supplies the row's view references, and
 * bindView casts them back and fills them for the provider at each position.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Provider;

import java.util.List;

public class ProviderListAdapter extends BaseListAdapter<Provider> {

    public ProviderListAdapter(Context context, List<Provider> providers) {
        super(context, R.layout.wp_single_choice_list_provider_item, providers);
    }

    @Override
    protected Object createViewHolder(View convertView) {
        // Reuses a holder kept as the row view's tag. When there is none, it builds a new holder
        // by looking up the image and text views in this row.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.providerImage = convertView.findViewById(R.id.wp_provider_image);
            holder.nameText = convertView.findViewById(R.id.wp_checked_textview);
        }

        return holder;
    }

    @Override
    protected void bindView(int position, Provider item, Object holder, Context context) {
        ViewHolder viewHolder = (ViewHolder) holder;
        String providerName = item.getName();
        // For a primary care provider, the label is built from the template string with the PCP
        // indicator text added. The photo still loads with the plain name.
        if (item.isPcp()) {
            String pcpIndicator = CustomStrings.getString(getContext(), CustomStrings.StringType.PCP_INDICATOR);
            providerName = context.getString(R.string.wp_compose_templatepcp, providerName, pcpIndicator);
        }
        viewHolder.nameText.setText(providerName);
        // Visibility is set in both branches because a recycled row may still carry the state it
        // had for an earlier provider.
        if (ProviderPhotoFeature.isEnabled()) {
            viewHolder.providerImage.setVisibility(View.VISIBLE);
            viewHolder.providerImage.loadImage(item, item.getName());
        }
        else {
            viewHolder.providerImage.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        public ProviderImageView providerImage;
        public CheckedTextView nameText;
    }
}
