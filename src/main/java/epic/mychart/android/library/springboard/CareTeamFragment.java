/*
 * Shows the care team as a horizontal strip of provider tiles, each with a photo, a name and a
 * staggered entrance animation. The provider and failed-organization lists come in through the
 * fragment arguments built by newInstance. onCreate reads them into the two instance lists,
 * dropping hidden providers. onCreateView then builds one tile per remaining provider and wires
 * the clicks: a tile opens a provider detail dialog, the error icon opens a dialog listing the
 * failed organizations, and the manage-all control asks the component host to open the full
 * provider list.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fragment for the Care Team section on the springboard.
 */
public class CareTeamFragment extends MyChartFragment {
    /**
     * Argument keys for the care team and failed organization lists; PROVIDER_DETAIL is the
     * fragment-manager tag for the detail dialog.
     */
    private final static String ARG_CARE_TEAM = ".springboard.WPPatientCareTeamFragment#_careTeam";
    private final static String ARG_FAILED_ORGS = ".springboard.WPPatientCareTeamFragment#_failedOrgs";
    private final static String PROVIDER_DETAIL = ".springboard.WPPatientCareTeamFragment#providerDetailFragment";
    /**
     * Visible providers only; hidden ones are filtered out in onCreate. The capacity of 4 is only
     * an initial size, not a limit.
     */
    private final ArrayList<Provider> providers;
    /**
     * Organizations whose data could not be loaded; a non-empty list is what makes the error icon
     * visible.
     */
    private final List<OrganizationInfo> failedOrgs;

    public CareTeamFragment() {
        providers = new ArrayList<>(4);
        failedOrgs = new ArrayList<>();
    }

    /**
     * Looks for a navigation host, trying the parent fragment before the context. Returns null
     * when neither implements IComponentHost, so callers must check the result before navigating.
     */
    private IComponentHost getComponentHost()
    {
        if (getParentFragment() instanceof IComponentHost )
        {
            return (IComponentHost) getParentFragment();
        }
        else if( getContext() instanceof IComponentHost )
        {
            return (IComponentHost) getContext();
        }
        return null;
    }

    private void showProviderDetail(Provider provider, View provider_view) {
        // The host is looked up at click time and may be null here; the dialog is shown under the
        // PROVIDER_DETAIL tag.
        ProviderDetailDialogFragment.newInstanceWithHost(provider, getComponentHost()).show(getFragmentManager(), PROVIDER_DETAIL);
    }


    private void showOrganizationInfo(View error_view) {
        String source = getString(R.string.wp_community_ct_popup_title);
        // Passes the live failedOrgs list and a localized title to the dialog; the dialog goes on
        // the activity's support fragment manager rather than this fragment's.
        OrganizationDataSourceDialog.newInstance(failedOrgs, source).show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Copies both collections into ArrayLists because Bundle.putParcelableArrayList only accepts
     * ArrayList. This also means later changes to the caller's collections do not reach the
     * arguments.
     */
    public static CareTeamFragment newInstance(Collection<Provider> care_team_members, List<OrganizationInfo> failedOrgs) {
        CareTeamFragment fragment = new CareTeamFragment();
        Bundle args = new Bundle();
        ArrayList<Provider> careTeamArray = new ArrayList<>(care_team_members);
        ArrayList<OrganizationInfo> failedOrgArray = new ArrayList<>(failedOrgs);
        args.putParcelableArrayList(ARG_CARE_TEAM, careTeamArray);
        args.putParcelableArrayList(ARG_FAILED_ORGS, failedOrgArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tints the error icon with the theme's header text color whenever a theme exists. The icon is
     * only shown and made clickable when at least one organization failed; otherwise its
     * visibility stays as the layout defines it.
     */
    private void setupErrorIcon(View rootView){
        // Get the icon
        ImageView icon = (ImageView)rootView.findViewById(R.id.wp_pt_providers_h2g_error_icon);

        // Apply branding to the icon
        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            icon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // Show the icon and set up its click handler when some organizations failed
        if(failedOrgs.size() > 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setOnClickListener(v -> showOrganizationInfo(v));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isEmpty guard stops a second onCreate on the same instance from adding every
        // provider again. An instance that ended up with zero visible providers will re-read its
        // arguments, which gives the same result.
        if (providers.isEmpty()) {
            Bundle args = getArguments();
            if (args != null) {
                Collection<Provider> members = args.getParcelableArrayList(ARG_CARE_TEAM);
                List<OrganizationInfo> orgs = args.getParcelableArrayList(ARG_FAILED_ORGS);
                // Hidden providers never become tiles; for example, three members with one hidden
                // give two tiles, and the empty-state label only appears when all are hidden.
                for (Provider p : members) {
                    if (!p.isHidden()) {
                        providers.add(p);
                    }
                }

                // Cleared before refilling so the failed list always mirrors the arguments; a null
                // or empty argument list leaves it empty.
                failedOrgs.clear();
                if (orgs != null && orgs.size() > 0) {
                    failedOrgs.addAll(orgs);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the session is not logged in, so the section is left blank.
        if (!SessionUtil.isLoggedIn()) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.wp_spr_patient_providers_fragment, container, false);
        LinearLayout providerLayout = (LinearLayout)rootView.findViewById(R.id.wp_fragment_pt_providers_root);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)rootView.findViewById(R.id.wp_fragment_pt_providers_scroll);
        TextView titleView = (TextView)rootView.findViewById(R.id.wp_fragment_pt_providers_title);

        //apply branding
        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme !=null) {
            titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // The failed-organization icon is only set up when the H2G_ENABLED feature is available
        // for the session.
        if(SessionStore.isFeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            setupErrorIcon(rootView);
        }

        // These will help us figure out how wide the items need to be
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        float viewTargetWidth = getResources().getDimension(R.dimen.wp_fragment_careteam_itemminwidth);
        // DensityUtil turns the screen width, the minimum item width resource and the provider
        // count into a width in pixels, despite the variable name; it is rounded and applied to
        // every tile.
        float visibleItems = DensityUtil.calculateItemWidth(screenWidth, viewTargetWidth, providers.size(), false);
        int itemWidth = Math.round(visibleItems);

        // Go through all of the providers and add them to the fragment layouts
        int i = 0;
        for (final Provider provider : providers) {
            LinearLayout providerViewItem = (LinearLayout)inflater.inflate(R.layout.wp_spr_patient_providers_item_fragment, providerLayout, false);
            // Works because inflating with a parent and attachToRoot false still gives the item
            // layout params, which are then sized before addView.
            providerViewItem.getLayoutParams().width = itemWidth;

            ProviderImageView providerImage = (ProviderImageView)providerViewItem.findViewById(R.id.wp_fragment_pt_providers_photo);
            providerImage.setProvider(provider, provider.getName());

            TextView providerName = (TextView) providerViewItem.findViewById(R.id.wp_fragment_pt_providers_name);
            providerName.setText(provider.getName());

            ImageView externalDataBadge = (ImageView)providerViewItem.findViewById(R.id.wp_fragment_provider_external_data_badge);
            if(provider.hasExternalData()) {
                externalDataBadge.setVisibility(View.VISIBLE);
            }

            // One shared duration from resources is used for both the fade and the name animation.
            long duration = getResources().getInteger(R.integer.wp_main_animationduration);

            Animation popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_boop);
            // Staggers the tiles by 50 ms each: the third provider (i = 2) starts 100 ms after the
            // first.
            popAnimation.setStartOffset(i * 50);
            // An overshoot tension of 2 makes the pop go past its end size before settling.
            popAnimation.setInterpolator(new OvershootInterpolator(2));

            Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_fade_in);
            fadeAnimation.setStartOffset(i * 50);
            fadeAnimation.setDuration(duration);

            Animation appearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            appearAnimation.setDuration(duration);
            appearAnimation.setStartOffset(i * 50);

            // With shareInterpolator set to false, each child keeps its own interpolator, so the
            // overshoot stays on the pop and does not apply to the fade.
            AnimationSet defaultAnimationSet = new AnimationSet(false);
            defaultAnimationSet.addAnimation(popAnimation);
            defaultAnimationSet.addAnimation(fadeAnimation);

            // The animations are attached rather than started, so they play when the views are
            // first drawn inside the scroll strip.
            providerImage.setAnimation(defaultAnimationSet);
            providerName.setAnimation(appearAnimation);

            // The lambda captures the loop's final provider, so each tile opens its own detail
            // dialog.
            providerViewItem.setOnClickListener(
                    provider_view -> showProviderDetail(provider, provider_view)
            );
            providerLayout.addView(providerViewItem);
            i++;
        }

        // Handling case where there are no care team members
        if (providers.size() == 0) {
            TextView careTeamNoMemberLabel = (TextView)rootView.findViewById(R.id.wp_careteam_widget_no_member_label);
            careTeamNoMemberLabel.setVisibility(View.VISIBLE);
        }

        View manageAllView = rootView.findViewById(R.id.wp_careteam_widget_manage_all_view);
        // The manage-all control is only themed and wired when the inflated layout contains it.
        if (manageAllView != null) {
            //Apply theme for tint color.
           if(theme != null) {
                int tintColor = theme.getBrandedColor(this.getContext(), IPETheme.BrandedColor.TINT_COLOR);
                ImageView manageAllImageView = (ImageView) rootView.findViewById(R.id.wp_careteam_widget_manage_all_icon);
                manageAllImageView.setColorFilter(tintColor);
                TextView manageAllTextView = (TextView) rootView.findViewById(R.id.wp_careteam_widget_manage_all_label);
                manageAllTextView.setTextColor(tintColor);
            }

            //Manage All button click
            manageAllView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The patient context is built at click time from the session's
                            // organization, user and current patient index, not from the providers
                            // shown. Navigation happens only when both the context and a component
                            // host exist; otherwise the click does nothing.
                            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getOrganization(), SessionStore.getUser(), SessionStore.getPatient(SessionStore.getCurrentPatientIndex()));
                            if (patientContext != null && getComponentHost() != null) {
                                ProviderListFragment fragment = ProviderListFragment.newInstance(patientContext, false, getString(com.brivitra.patientengagement.careteam.R.string.wp_care_team_activity_title));
                                getComponentHost().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                            }
                        }
                    }
            );
        }

        return rootView;
    }
}
