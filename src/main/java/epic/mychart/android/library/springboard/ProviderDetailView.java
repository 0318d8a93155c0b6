/*
 * Inflates the provider detail layout and fills it from a Provider: photo, name, role, specialty,
 * external-organization badge and list, and the message and schedule buttons. Whether each button
 * shows depends on the caller's enable flags, what the provider offers and session feature flags.
 * The object is itself the click listener for both buttons and forwards clicks to a
 * ProviderDetailListener by view id.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * View to display information for a provider and handle clicks.
 */
public class ProviderDetailView implements View.OnClickListener {

    private ProviderDetailListener listener;
    private Provider provider;
    private View view;

    public ProviderDetailView(Context context, Provider provider, boolean isMessageEnabled, boolean isScheduleEnabled) {
        this.provider = provider;
        view = LayoutInflater.from(context).inflate(R.layout.wp_spr_patient_providers_detail_fragment, null);
        ProviderImageView photo = (ProviderImageView)view.findViewById(R.id.wp_fragment_pt_providers_photo);
        // A provider without a loadable image gets no photo space at all rather than a
        // placeholder.
        if (ImageLoader2.isLoadable(this.provider)) {
            photo.loadImage(this.provider, provider.getName());
        } else {
            photo.setVisibility(View.GONE);
        }

        // The external badge and extra padding appear only when the H2G feature is on and the
        // provider's organization is active.
        if(SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)){
            ImageView externalIcon = (ImageView)view.findViewById(R.id.wp_fragment_provider_external_data_badge);
            if(this.provider.isOrganizationActive()){
                RelativeLayout leftColumn = (RelativeLayout)view.findViewById(R.id.wp_fragment_pt_providers_detail_photo_group);
                // Converts 8dp to pixels with rounding. At density 2.0, 8 * 2.0 + 0.5 = 16.5,
                // which casts to 16 px; at density 1.5 the result is 12.5, giving 12 px.
                leftColumn.setPaddingRelative(0, 0, (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f), 0);
                externalIcon.setVisibility(View.VISIBLE);
            }
        }

        TextView name = (TextView) view.findViewById(R.id.wp_fragment_pt_providers_title);
        name.setText(this.provider.getName());

        TextView type = (TextView) view.findViewById(R.id.wp_fragment_pt_providers_type);
        SessionUtil.setTextIfPresent(type, this.provider.getRoleName(context));

        TextView specialty = (TextView) view.findViewById(R.id.wp_fragment_pt_providers_specialty);
        SessionUtil.setTextIfPresent(specialty, this.provider.getSpecialtyName());

        Button messageButton = (Button)view.findViewById(R.id.wp_fragment_pt_providers_detail_message);
        // The message button is hidden if the provider has no message organizations or the caller
        // disabled messaging. Otherwise it is clickable when the organization is inactive or the
        // session has H2G actions, and hidden for an active organization without H2G actions.
        if (!this.provider.hasMessageOrganizations() || !isMessageEnabled) {
            messageButton.setVisibility(View.GONE);
        }
        else if(!this.provider.isOrganizationActive() || SessionStore.hasH2GActions()){
            messageButton.setOnClickListener(this);
        }
        else{
            messageButton.setVisibility(View.GONE);
        }

        // Adds one text row per organization, each styled as secondary subhead text and aligned to
        // the start.
        if(this.provider.isOrganizationActive()){
            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.wp_fragment_pt_providers_external_org_list);
            for(OrganizationInfo provOrg : this.provider.getOrganizations()){
                TextView emptyTextView = (TextView)LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, null);
                emptyTextView.setText(provOrg.getOrganizationName());
                emptyTextView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                emptyTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                linearLayout.addView(emptyTextView);
            }
        }

        Button scheduleButton = (Button)view.findViewById(R.id.wp_fragment_pt_providers_detail_schedule);
        boolean shouldEnabledScheduling = this.provider.hasDirectScheduleOrganizations() || this.provider.hasRequestAppointmentOrganizations();
        // Narrows the caller's flag so it also requires a direct-schedule or request-appointment
        // organization, web scheduling support and the care team scheduling feature.
        isScheduleEnabled = isScheduleEnabled && shouldEnabledScheduling &&
                AppointmentService.canScheduleOnWeb() && SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING);
        if(isScheduleEnabled && this.provider.isSchedulingEnabled()){
            // When the provider has both kinds of organization, the direct-schedule label wins
            // over the request label.
            if(this.provider.hasDirectScheduleOrganizations()){
                scheduleButton.setText(R.string.wp_fragment_pt_providers_detail_schedule);
            }
            else if(this.provider.hasRequestAppointmentOrganizations()){
                scheduleButton.setText(R.string.wp_fragment_pt_providers_detail_request);
            }

            // Same rule as the message button: an active organization needs H2G actions for the
            // button to stay visible.
            if(this.provider.isOrganizationActive() && !SessionStore.hasH2GActions()){
                scheduleButton.setVisibility(View.GONE);
            }
            else{
                scheduleButton.setOnClickListener(this);
            }
        }
        else{
            scheduleButton.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return view;
    }

    public void setListener(ProviderDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener is called are ignored; the clicked view's id
        // decides which callback runs.
        if (this.listener != null) {
            if (v.getId() == R.id.wp_fragment_pt_providers_detail_message) {
                this.listener.onMessage(provider);
            } else if (v.getId() == R.id.wp_fragment_pt_providers_detail_schedule) {
                this.listener.onSchedule(provider);
            }
        }
    }

    public interface ProviderDetailListener {
        void onMessage(Provider theProvider);

        void onSchedule(Provider provider);
    }
}
