/*
 * Shows an encounter's care team as a single horizontal row of provider items, with a "see all"
 * link, a loading view and an error text. newInstance packs the encounter context and title into
 * the arguments, onCreate unpacks them, onCreateView sizes the row to one item's height and
 * installs a width listener that sets how many columns fit, and onViewCreated starts
 * loadProviders. The activity-scoped CareTeamViewModel supplies a LiveData of providers; onChanged
 * renders it through populateProviders, and onFailure is the view model's error callback. Because
 * visibleProviderCount stays 0 until the first width change, nothing is drawn before the container
 * has been laid out.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamProviderList;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * A fragment which presents a list of providers in a horizontal list.
 */
public class EncounterProviderWidgetFragment extends Fragment implements Observer<CareTeamProviderList>, CareTeamViewModel.CareTeamFailureCallback {

    /**
     * Argument keys; onCreate reads the values only when both keys are present.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ACTIVITY_TITLE";

    /**
     * Stays null when the arguments lack either key, in which case loadProviders does nothing and
     * both click handlers ignore taps.
     */
    private EncounterContext encounterContext;
    private String activityTitle;
    private LinearLayout providersContainer;
    private View seeAllView;
    private View loadingView;
    private View errorView;

    /**
     * Set by loadProviders; the layout listener reads its current value to rebuild the row after a
     * width change.
     */
    private LiveData<CareTeamProviderList> providerLiveData;
    /**
     * Number of columns that fit the container's width, written only by the layout listener;
     * populateProviders returns early while it is 0.
     */
    private int visibleProviderCount;

    /**
     * Prefers the parent fragment, then the context (the hosting activity); returns null if
     * neither implements IComponentHost, so every caller checks for null.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }

        return null;
    }

    /**
     * Builds the item views at once but swaps them into the container inside a posted Runnable, so
     * the container's children change after the current call returns, including when it is called
     * from the layout listener.
     */
    private void populateProviders(final ArrayList<IListableProvider> providers) {
        if (providersContainer == null || visibleProviderCount == 0) {
            return;
        }

        final ArrayList<View> providerViews = new ArrayList<>();
        // Shows at most visibleProviderCount items: with 3 columns and 5 providers, only the first
        // 3 get views.
        for (int i = 0; i < visibleProviderCount && i < providers.size(); i++) {
            // The list must hold EncounterSpecificListableProvider instances; any other
            // IListableProvider type fails this cast.
            final EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) providers.get(i);
            View itemView = LayoutInflater.from(providersContainer.getContext()).
                inflate(R.layout.wp_careteam_widget_encounter_provider_item, providersContainer, false);

            ProviderImageView imageView = itemView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_image);
            // Computed once per provider and reused both for the image and for the featured pin's
            // drawable.
            int textColorToUse = provider.getTextColor(imageView.getContext());
            imageView.showProviderWithColor(provider, provider.getName(), encounterContext, textColorToUse, 2);

            ImageView iconView = itemView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_icon);
            // INVISIBLE rather than GONE keeps the icon's space, so featured and non-featured
            // items take the same layout.
            iconView.setVisibility(View.INVISIBLE);
            if (provider.isFeatured()) {
                Bitmap image = BitmapFactory.decodeResource(iconView.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                iconView.setImageDrawable(new CircularBitmapDrawable(
                        iconView.getContext(), image, ' ', textColorToUse,
                        iconView.getResources().getColor(R.color.wp_White), 2.0f));
                iconView.setVisibility(View.VISIBLE);
            }

            TextView name = itemView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name);
            name.setText(provider.getName());

            TextView role = itemView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_role);
            role.setText(provider.getRoleText(role.getContext()));
            // The role text is also set as the content description for accessibility services.
            role.setContentDescription(provider.getRoleText(role.getContext()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Context and host are checked again at tap time, since the host can be gone
                    // by the time the item is tapped.
                    if (encounterContext != null && getComponentHost() != null) {
                        //If the provider is a newer version which contains the necessary details, construct the bio fragment with that data
                        Fragment bioFragment;
                        if (provider instanceof EncounterSpecificListableProvider2018) {
                            bioFragment = ProviderBioFragment.newInstance(encounterContext, new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) provider), provider.isFeatured());
                        } else {
                            bioFragment = ProviderBioFragment.newInstanceForId(encounterContext, provider.getProviderID(), provider.getName(), provider.isFeatured());
                        }

                        getComponentHost().navigateTo(bioFragment, NavigationType.INFORMATION_POPOVER);
                    }
                }
            });

            // Staggers the items: item i starts i*50 ms later and runs 400 ms, so the third item
            // (i = 2) starts at 100 ms.
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            anim.setDuration(400);
            anim.setStartOffset(i * 50);

            itemView.setAnimation(anim);
            providerViews.add(itemView);
        }
        providersContainer.post(new Runnable() {
            @Override
            public void run() {
                // Clears the previous row first, so a rebuild after a width change or a new value
                // replaces the items instead of appending to them.
                if (providersContainer.getChildCount() > 0) {
                    providersContainer.removeAllViews();
                }

                for (View itemView : providerViews) {
                    providersContainer.addView(itemView);
                }
            }
        });

        // Starts the see-all animation after the last item: with 3 items its offset is 150 ms.
        if (seeAllView != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            anim.setDuration(400);
            anim.setStartOffset(providerViews.size() * 50);

            seeAllView.setAnimation(anim);
        }
    }

    /**
     * Needs an attached activity, a context and an encounter context; otherwise the loading view
     * is never shown and no data is requested.
     */
    private void loadProviders() {
        if (getActivity() != null && getContext() != null && encounterContext != null) {
            if (seeAllView != null) {
                seeAllView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // The view model is scoped to the activity, so its data is shared with other fragments
            // of that activity; this fragment is passed as the failure callback.
            providerLiveData = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class)
                    .getEncounterCareTeam(getContext(), encounterContext, this);
            // A value that is already cached is rendered right away; observe may deliver the same
            // value again, and that only rebuilds the same row.
            CareTeamProviderList providerList = providerLiveData.getValue();
            if (providerList != null) {
                onChanged(providerList);
            }
            // The fragment itself is the lifecycle owner, so the observer is removed when the
            // fragment is destroyed.
            providerLiveData.observe(this, this);
        }
    }


    public static EncounterProviderWidgetFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        EncounterProviderWidgetFragment fragment = new EncounterProviderWidgetFragment();
        Bundle args = new Bundle();
        // Stored in the arguments Bundle so the values are restored when the fragment is
        // recreated; a null title still creates the key that onCreate checks for.
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null &&
            getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) &&
            getArguments().containsKey(KEY_ACTIVITY_TITLE)) {

            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.wp_careteam_widget_encounter_fragment, container, false);

        providersContainer = rootView.findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
        seeAllView = rootView.findViewById(R.id.wp_careteam_widget_encounter_seeall_view);
        loadingView = rootView.findViewById(R.id.wp_careteam_widget_encounter_loadingview);
        errorView = rootView.findViewById(R.id.wp_careteam_widget_encounter_errortext);

        // Measures one unattached item at its natural size and sets the container height to that
        // item plus two margins: an item of 100 px with a half margin of 8 px gives margin 16 and
        // a height of ceil(100 + 32) = 132.
        if (providersContainer != null) {
            //Measure a provider item and size the container to fit one item plus padding
            View profileImg = LayoutInflater.from(providersContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providersContainer, false);
            profileImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int profileImgHeight = profileImg.getMeasuredHeight();
            final double margin = getResources().getDimension(R.dimen.wp_general_margin_half) * 2;
            ViewGroup.LayoutParams params = providersContainer.getLayoutParams();
            params.height = (int)Math.ceil(profileImgHeight + margin*2);
            providersContainer.setLayoutParams(params);

            providersContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newWidth = right - left;
                    int oldWidth = oldRight - oldLeft;
                    // Only width changes matter; the first layout counts because the old width is
                    // then 0.
                    if (newWidth == oldWidth) {
                        return;
                    }

                    int currentColumns = visibleProviderCount;
                    //Calculate how many columns would fit
                    int newColumns = (int)Math.max(1, (newWidth - margin)/(profileImgHeight + margin));
                    visibleProviderCount = newColumns;

                    // Rebuilds only when the column count changed and data has already arrived;
                    // otherwise onChanged draws the row later using the new count.
                    if (currentColumns != newColumns && providerLiveData != null) {
                        //If there's enough to add or remove a column, regenerate the views
                        CareTeamProviderList providerList = providerLiveData.getValue();
                        if (providerList != null) {
                            populateProviders(providerList.getVisibleProviders());
                        }
                    }
                }
            });
        }

        if (seeAllView != null) {
            // The see-all icon and label take the organization's branded tint color only when an
            // organization is present.
            if (encounterContext != null && encounterContext.getOrganization() != null) {
                int tintColor = encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                ImageView icon = rootView.findViewById(R.id.wp_careteam_widget_encounter_seeall_icon);
                icon.setColorFilter(tintColor);
                TextView label = rootView.findViewById(R.id.wp_careteam_widget_encounter_seeall_label);
                label.setTextColor(tintColor);
            }

            seeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (encounterContext != null && getComponentHost() != null) {
                        Fragment providerList = ProviderListFragment.newInstance(encounterContext, true, activityTitle);
                        // The full provider list opens as a new workflow with the same encounter
                        // context and activity title.
                        getComponentHost().navigateTo(providerList, NavigationType.NEW_WORKFLOW);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here because loadProviders changes the views that onCreateView has just
        // looked up.
        loadProviders();
    }

    /**
     * The see-all link stays hidden on failure, since loadProviders hid it and only onChanged
     * shows it again.
     */
    @Override
    public void onFailure(WebServiceFailedException e) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        //If an error dialog couldn't appear, just show a text message
        if (getComponentHost() == null || !getComponentHost().handleServiceError(e)) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChanged(@Nullable CareTeamProviderList careTeamProviderList) {
        // A null list is handled as a failure of type WebUnknownError rather than as an empty care
        // team.
        if (careTeamProviderList == null) {
            onFailure(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
            return;
        }

        // The see-all link appears only once a list has arrived, before the row is built from the
        // list's visible providers.
        if (seeAllView != null) {
            seeAllView.setVisibility(View.VISIBLE);
        }

        populateProviders(careTeamProviderList.getVisibleProviders());

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
