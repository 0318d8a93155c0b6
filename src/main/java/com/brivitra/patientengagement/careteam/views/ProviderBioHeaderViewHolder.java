/*
 * Fills the header of a provider bio list from encounter provider details. Name, role, separator,
 * photo and featured pin are all tinted with one primary color taken from the provider. The
 * constructor looks up every subview once, and bind then sets each one. On every call, each
 * optional part (role, featured pin, membership status, last-in-room time, no-bio notice) is
 * either shown or set to GONE, so a recycled holder does not carry over those visibilities.
 */
package com.brivitra.patientengagement.careteam.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Represents a configuration between views representing the header UI of a provider bio.
 */
public class ProviderBioHeaderViewHolder extends RecyclerView.ViewHolder {
    private final ProviderImageView imageView;
    private final TextView nameText;
    private final TextView roleText;
    private final View separatorView;
    private final View featuredView;
    private final ImageView featuredImage;
    private final TextView memberStatusText;
    private final View lastInRoomTimeView;
    private final TextView lastInRoomTimeText;
    private final ImageView lastInRoomTimeImage;
    private final TextView noBioText;

    /**
     * All subviews are looked up once here and reused on each bind. bind dereferences every one of
     * them, so the inflated layout has to contain each id.
     */
    public ProviderBioHeaderViewHolder(View view) {
        super(view);

        imageView = view.findViewById(R.id.wp_careteam_providerbio_header_image);
        nameText = view.findViewById(R.id.wp_careteam_providerbio_header_name);
        roleText = view.findViewById(R.id.wp_careteam_providerbio_header_role);
        separatorView = view.findViewById(R.id.wp_careteam_providerbio_header_separator);
        featuredView = view.findViewById(R.id.wp_careteam_providerbio_header_featured_view);
        featuredImage = view.findViewById(R.id.wp_careteam_providerbio_header_featured_image);
        memberStatusText = view.findViewById(R.id.wp_careteam_providerbio_header_member_status);
        lastInRoomTimeView = view.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_view);
        lastInRoomTimeText = view.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_text);
        lastInRoomTimeImage = view.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_image);
        noBioText = view.findViewById(R.id.wp_careteam_providerbio_no_bio_text_view);
    }

    /**
     * Binds the provider with the view.  Must be called in order to update the views.
     * @param provider The provider details to bind.
     * @param shouldBeFeatured If true, the provider will be featured visually.
     * @param hasBio if false, the no bio text view will be shown.
     */
    public void bind(EncounterSpecificProviderBioDetails provider, boolean shouldBeFeatured, boolean hasBio, PatientContext patientContext) {
        // One color, resolved from the provider against the view's context, drives every tinted
        // element below, so the whole header reads as belonging to one provider.
        int primaryColor = provider.getTextColor(imageView.getContext());

        imageView.showProviderWithColor(provider, provider.getName(), patientContext, primaryColor, 3);

        nameText.setText(provider.getName());

        String roleTextStr = provider.getRoleText(roleText.getContext());
        if (!StringUtils.isBlank(roleTextStr)) {
            roleText.setVisibility(View.VISIBLE);
            roleText.setText(roleTextStr);
        } else {
            roleText.setVisibility(View.GONE);
        }

        featuredView.setVisibility(shouldBeFeatured ? View.VISIBLE : View.GONE);

        // The pin bitmap and its circular drawable are rebuilt on every bind, whether or not the
        // featured view is visible. That keeps the pin's ring in the current provider's color.
        Bitmap starBitmap = BitmapFactory.decodeResource(featuredImage.getResources(), R.drawable.wp_careteam_featured_provider_pin);
        CircularBitmapDrawable circularBitmapDrawable = new CircularBitmapDrawable(featuredImage.getContext(), starBitmap, ' ',primaryColor, featuredImage.getResources().getColor(R.color.wp_White), 2);
        featuredImage.setImageDrawable(circularBitmapDrawable);

        // Both the membership and the last-in-room strings depend on the patient context. A blank
        // result, as StringUtils.isBlank judges it, hides the line instead of leaving empty space.
        String memberStatusString = provider.getMembershipText(memberStatusText.getContext(), patientContext);

        if (StringUtils.isBlank(memberStatusString)) {
            memberStatusText.setVisibility(View.GONE);
        } else {
            memberStatusText.setVisibility(View.VISIBLE);
            memberStatusText.setText(memberStatusString);
        }

        // A blank string hides the whole last-in-room row, icon included. When the row is shown,
        // its icon is filtered to the primary color.
        String lastInRoomTimeString = provider.getLastInRoomText(lastInRoomTimeText.getContext(), patientContext);

        if (StringUtils.isBlank(lastInRoomTimeString)) {
            lastInRoomTimeView.setVisibility(View.GONE);
        } else {
            lastInRoomTimeView.setVisibility(View.VISIBLE);
            lastInRoomTimeText.setText(lastInRoomTimeString);
            lastInRoomTimeImage.setColorFilter(primaryColor);
            // Only this branch sets the member status color, switching it to the subtle shade
            // while a last-in-room row is visible.
            memberStatusText.setTextColor(ContextCompat.getColor(memberStatusText.getContext(), R.color.wp_SlightlySubtleTextColor));
        }

        // hasBio comes from the caller: false reveals the no-bio notice and true hides it.
        if (hasBio){
            noBioText.setVisibility(View.GONE);
        } else {
            noBioText.setVisibility(View.VISIBLE);
        }

        // These three colors are applied last, after all visibility decisions, and whichever
        // optional lines ended up visible.
        nameText.setTextColor(primaryColor);
        separatorView.setBackgroundColor(primaryColor);
        roleText.setTextColor(primaryColor);
    }
}
