/*
 * Renders a list of tappable feature buttons for one patient and encounter, with an optional
 * themed header, and keeps all its inputs in the fragment arguments. onCreateView prepares the
 * header and button container and registers a local broadcast receiver, and onViewCreated builds
 * the buttons through updateFeatureList. updateFeatureList keeps only features that are launchable
 * and allowed for the encounter, and hides the whole view when none remain. A badge-invalidated
 * broadcast for this encounter makes fetchFeatureStatus request a fresh badge count for the
 * matching feature, store the list back into the arguments and rebuild the buttons. Tapping a
 * button either opens a deep link for custom features or passes a launch fragment to the nearest
 * IComponentHost.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.models.ActivitiesResponse;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;

import java.util.ArrayList;

/**
 * A fragment to display a list of MCN activities.
 * A passed in label allows an optional header to be displayed above the list.
 */
public class MyChartNowActivityFragment extends Fragment {
    /**
     * Assigned in onCreateView and emptied and refilled by each updateFeatureList call; while it
     * is null, no buttons are added.
     */
    private LinearLayout featureContainer;

    /**
     * Every input lives in the arguments Bundle under these keys, which the framework keeps when
     * it recreates the fragment, so the getters below read them there instead of using fields.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Acts only when the broadcast carries both the activity and the encounter extras and the
     * encounter is the same as this fragment's. Broadcasts for other encounters are ignored.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY") && intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER")) {
                EncounterContext encounterContext = intent.getParcelableExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER");
                String activityDescriptor = intent.getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY");
                if (encounterContext.isSameEncounter(getEncounterContext())) {
                    fetchFeatureStatus(activityDescriptor);
                }
            }
        }
    };

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Rebuilds the whole button list from the arguments and may be called many times, once from
     * onViewCreated and again through refreshView after badge updates.
     */
    private void updateFeatureList(View fragmentView) {
        boolean isAnythingBeingDisplayed = false;
        final ArrayList<Feature> activities = getFeatures();
        PatientContext patientContext = getPatientContext();
        final EncounterContext encounterContext = getEncounterContext();
        // If either context is missing the method returns without touching the buttons or the
        // view's visibility.
        if (patientContext != null && encounterContext != null) {

            if (activities != null && featureContainer != null) {
                // Clearing the container first lets repeated calls rebuild the list instead of
                // appending duplicate buttons.
                featureContainer.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                for (int k = 0; k < activities.size(); k++) {
                    final Feature feature = activities.get(k);
                    if (feature.getActivity().hasSecurityForEncounter(encounterContext) && feature.isLaunchable()) {
                        // isOnLastItem compares k with the size of the full list, so for three
                        // features only k = 2 counts as last.
                        View featureButton = createFeatureButton(inflater, feature, (k == activities.size() - 1));
                        featureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchFeature(feature);
                            }
                        });
                        featureContainer.addView(featureButton);
                        isAnythingBeingDisplayed = true;

                    }
                }
            }
            // Hiding the root view also hides the header, so an empty section takes no space.
            if (!isAnythingBeingDisplayed) {
                fragmentView.setVisibility(View.GONE);
            } else {
                fragmentView.setVisibility(View.VISIBLE);
            }
        }
    }

    //Header to display above the list of Activities
    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;

    }

    /**
     * Builds one button with its title, icon, badge tint and visibility, accessibility label and
     * divider. The view is inflated with featureContainer as parent but not attached, and the
     * caller adds it.
     */
    private View createFeatureButton(LayoutInflater inflater, final Feature feature, boolean isOnLastItem) {
        View sampleButton = inflater.inflate(com.brivitra.patientengagement.mychartnow.R.layout.wp_mychart_now_activity_button, featureContainer, false);
        TextView featureTextView = sampleButton.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_now_activity_button_title);
        final ImageView featureImageView = sampleButton.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_now_activity_button_image);
        ImageView badge = sampleButton.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_now_activity_button_badge);
        View divider = sampleButton.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_now_activity_button_spacer);
        // The badge may be tinted twice: first with the organization theme's
        // UNREAD_INDICATOR_COLOR, then with the current theme's UNREAD_INDICATOR_DOT_COLOR. When
        // both themes exist, the second tint is the one that applies.
        OrganizationContext context = ContextProvider.getInstance().createOrganizationContext();
        //If we have an org context grab the unread indicator color and set it onto the badge image
        if (context != null) {
            if (context.getOrganization() != null && context.getOrganization().getTheme() != null) {
                int color = context.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR);
                UiUtil.applyTint(badge.getDrawable(), color);
            }
        }

        Context ctx = getContext();
        final String displayName = feature.getDisplayName(ctx, null);
        featureTextView.setText(displayName);

        if (ctx != null) {
            // A blank image URL goes straight to the local icon. Otherwise the remote image is
            // loaded, and the local icon is used if that load fails.
            if (StringUtils.isBlank(feature.getImageURL())) {
                loadFeatureImage(feature, featureImageView, ctx);
            } else {
                ImageLoader.loadImage(ctx, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable bitmapDrawable, IImageDataSource iImageDataSource) {
                        featureImageView.setImageDrawable(bitmapDrawable);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource iImageDataSource) {
                        // The callback can arrive after the fragment has detached, when getContext
                        // returns null, and the fallback icon is then skipped.
                        if (getContext() != null) {
                            loadFeatureImage(feature, featureImageView, getContext());
                        }
                    }
                });
            }
        }

        //If we have a current theme grab the unread indicator color and set it onto the badge image
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR);
            UiUtil.applyTint(badge.getDrawable(), color);
        }

        // The badge count is looked up per encounter, so the same feature can show different
        // counts in different encounters.
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        //Show the badge and bold the title only when the badge count is over 0
        if (badgeCount > 0) {
            badge.setVisibility(View.VISIBLE);
            featureTextView.setTypeface(featureTextView.getTypeface(), Typeface.BOLD);
        } else {
            badge.setVisibility(View.GONE);
            featureTextView.setTypeface(featureTextView.getTypeface(), Typeface.NORMAL);
        }
        //if the feature has some unread items include the unread_acc_label for the feature
        if (getContext() != null && badgeCount > 0) {
            sampleButton.setContentDescription(getContext().getString(com.brivitra.patientengagement.mychartnow.R.string.wp_now_activity_button_unread_acc_label, displayName));
        } else {
            //otherwise just include the feature name as the acc label
            sampleButton.setContentDescription(displayName);
        }

        // The divider is hidden under the item treated as last, so no line trails the list.
        divider.setVisibility(isOnLastItem ? View.GONE : View.VISIBLE);
        return sampleButton;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    /**
     * Does nothing while the view does not exist, so network callbacks that finish after
     * onDestroyView change nothing.
     */
    private void refreshView() {
        View view = getView();
        if (view != null) {
            updateFeatureList(view);
        }
    }

    // The MCN features to display on the screen
    private ArrayList<Feature> getFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    /**
     * The toast is shown only while the fragment is attached to a context.
     */
    private void showGenericErrorAlert() {
        if (getContext() != null) {
            Toast.makeText(getContext(), com.brivitra.patientengagement.mychartnow.R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fragment factory constructor
     *
     * @param features    should contain a list of MCN Features to display on the screen
     * @param headerLabel the text to use for the section header for these activities
     * @return the constructed fragment instance
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> features, CharSequence headerLabel) {
        // All four values go into the arguments. A null or blank header label later hides the
        // header, and a null feature list leaves the container empty.
        Fragment fragment = new MyChartNowActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, features);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, headerLabel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns silently if the patient context, encounter context or Android context is missing.
     * Custom features open a deep link and need a patient, and without one a generic error toast
     * is shown. Other features build a launch fragment and hand it to a host for navigation.
     */
    private void launchFeature(final Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context ctx = getContext();
        if (patientContext == null || encounterContext == null || ctx == null) {
            return;
        }
        if (feature.getActivity() == MyChartNowFeatureType.Custom) {
            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(ctx, patientContext.getPatient(), feature.getLaunchUri());
            } else{
                showGenericErrorAlert();
            }
        } else {
            final Fragment launchFragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, ctx, feature.getDisplayName(ctx, patientContext));
            if (launchFragment != null) {
                // The parent fragment is checked before the activity, so a nested host handles
                // navigation first. If neither is an IComponentHost, the tap does nothing.
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(launchFragment,feature.getActivity().getNavigationType());
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) getContext()).navigateTo(launchFragment, feature.getActivity().getNavigationType());
                }
            }
        }
    }

    /**
     * Sets the local icon and tints it with the patient's color whenever a patient exists.
     */
    private void loadFeatureImage(final Feature feature, final ImageView featureImageView, Context ctx) {
        featureImageView.setImageDrawable(feature.getIconDrawable(ctx));
        if (getPatientContext() != null && getPatientContext().getPatient() != null){
            // The tint is applied to the drawable just set on the view, so it colors the icon that
            // is shown.
            int color = getPatientContext().getPatient().getColor(getContext());
            UiUtil.applyTint(featureImageView.getDrawable(), color);
        }
    }

    /**
     * Handles only the first feature whose descriptor equals the filter, ignoring case, and
     * returns after starting its request. If two features share a descriptor, only the earlier one
     * is updated. Returning early when the encounter context or encounter is missing skips the
     * request, but a feature without a badge count has already been redrawn by then.
     */
    private void fetchFeatureStatus(String activityDescriptorFilter) {
        final ArrayList<Feature> features = getFeatures();
        if (features == null) {
            return;
        }
        for (final Feature feature : features) {
            String requestType = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
            if (activityDescriptorFilter.equalsIgnoreCase(requestType)) {
                //features without a badge count are refreshed right away
                if (!feature.hasBadgeCount()) {
                    refreshView();
                }
                EncounterContext encounterContext = getEncounterContext();
                if (encounterContext == null) {
                    return;
                }
                IPEEncounter encounter = getEncounterContext().getEncounter();
                if (encounter == null) {
                    return;
                }
                // The request is limited to this feature's descriptor and identified by the
                // encounter's two identifiers.
                IWebService<ActivitiesResponse> activitiesWebService = com.brivitra.patientengagement.mychartnow.MyChartNowServiceProvider.getService().getActivities(requestType, encounterContext, encounter.getIdentifier(), encounter.getSecondaryIdentifier());

                activitiesWebService.setCompleteListener(new OnWebServiceCompleteListener<ActivitiesResponse>() {
                    @Override
                    public void onWebServiceComplete(ActivitiesResponse response) {
                        // The new count is set on the Feature object from the list that
                        // getFeatures returned. Putting that list back under KEY_ACTIVITIES makes
                        // later getFeatures calls and rebuilds read the updated count.
                        feature.setBadgeCount(response.getBadgeCount());
                        if (getArguments() != null) {
                            getArguments().putParcelableArrayList(KEY_ACTIVITIES, features);
                        }
                        refreshView();
                    }
                });
                activitiesWebService.run();
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(com.brivitra.patientengagement.mychartnow.R.layout.wp_mychart_now_activity_fragment, container, false);
        CharSequence headerLabel = getHeaderLabel();
        TextView headerTextView = fragmentView.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activities_header);
        // The header is shown only for a non-blank label, and hidden otherwise.
        if (headerLabel == null || StringUtils.isBlank(headerLabel)) {
            headerTextView.setVisibility(View.GONE);
        } else {
            // The header color comes from the patient's organization theme when one exists.
            // Otherwise the layout's default color is kept.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                int color = getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
                headerTextView.setTextColor(color);
            }
            //outside of right-to-left mode the header is set as a plain string
            if (getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)){
                headerTextView.setText(headerLabel.toString());
            } else{
                headerTextView.setText(headerLabel);
            }

            headerTextView.setVisibility(View.VISIBLE);
        }
        // Must be assigned before onViewCreated calls updateFeatureList, which adds buttons to
        // this container.
        featureContainer = fragmentView.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list);

        // The receiver is registered with each new view and unregistered in onDestroyView, so it
        // lives exactly as long as the view. If there is no context it is not registered, and no
        // badge updates arrive.
        Context badgeReceiverContext = getContext();
        if (badgeReceiverContext != null) {
            LocalBroadcastManager.getInstance(badgeReceiverContext).registerReceiver(badgeReceiver, new IntentFilter("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED"));
        }
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        Context badgeReceiverContext = getContext();
        if (badgeReceiverContext != null) {
            // Unregistering before the view is destroyed stops later broadcasts from calling
            // refreshView after the view is gone.
            LocalBroadcastManager.getInstance(badgeReceiverContext).unregisterReceiver(badgeReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the buttons once the view and featureContainer exist. The same method runs again
        // whenever badge data changes.
        updateFeatureList(view);
    }
}
