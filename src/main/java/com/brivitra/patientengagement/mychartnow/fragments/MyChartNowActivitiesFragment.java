/*
 * Shows a grid of buttons, one for each feature in the arguments that is launchable and that the
 * encounter grants security for, under an optional header, with a number badge on each button. All
 * its data comes from the argument bundle that newInstance fills. onCreateView sets up the header
 * and grid and registers two local broadcast receivers, onViewCreated fills the grid, and
 * onDestroyView unregisters the receivers. An alert broadcast rebuilds the whole grid, while a
 * badge broadcast for the same encounter refetches one feature's count, writes the list back into
 * the arguments and rebuilds. A tap opens a deep link or asks the nearest component host to
 * navigate.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.MyChartNowServiceProvider;
import com.brivitra.patientengagement.mychartnow.models.ActivitiesResponse;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;

import java.util.ArrayList;

public class MyChartNowActivitiesFragment extends Fragment {
    /**
     * Argument bundle keys; each getter below checks containsKey first and returns null when the
     * key is absent.
     */
    private static final String KEY_PATIENT_CONTEXT  = ".mychartnow.MyChartNowClassicActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT  = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES  = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL  = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Set in onCreateView; populateActivities clears and refills it on every run.
     */
    private SmartGridLayout activityGrid;

    /**
     * Acts only when both extras are present, and only when the broadcast encounter is the same as
     * this fragment's, so badge changes for other encounters are ignored.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY") && intent.hasExtra
                    ("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER")) {
                EncounterContext encounterContext = intent.getParcelableExtra(
                        "MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER");
                String activityName = intent.getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY");
                if (encounterContext.isSameEncounter(getEncounterContext())) {
                    refreshBadge(activityName);
                }
            }
        }
    };

    /**
     * Any alert broadcast rebuilds the grid, which also rereads every badge count and the overall
     * visibility.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    /**
     * The factory stores all four values as arguments, so every getter reads them from the bundle,
     * and refreshBadge later writes an updated feature list back under KEY_ACTIVITIES.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext,
                                       ArrayList<Feature> activities, CharSequence headerLabel) {
        Fragment fragment = new MyChartNowActivitiesFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        arguments.putParcelableArrayList(KEY_ACTIVITIES, activities);
        arguments.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, headerLabel);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(com.brivitra.patientengagement.mychartnow.R.layout.wp_mychart_now_classic_activity_fragment, container, false);

        CharSequence headerLabel = getActivityHeader();
        TextView headerTextView = view.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activities_header);
        // The header is shown only for a non-null, non-blank label; otherwise it is removed from
        // layout with GONE.
        if (headerLabel != null && !StringUtils.isBlank(headerLabel)) {
            // The branded color is applied only when patient, organization and theme are all
            // present; otherwise the layout's own color stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null &&
                    getPatientContext().getOrganization().getTheme() != null) {
                headerTextView.setTextColor(getPatientContext().getOrganization().getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }

            // Only capitalize text when in LTR layout.
            if (getContext() == null || getContext().getResources() == null ||
                    getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                // A missing context or resources also lands here, so the label is then shown
                // exactly as given.
                headerTextView.setText(headerLabel);
            } else {
                // toUpperCase with no argument uses the default locale, e.g. "Today" becomes
                // "TODAY".
                headerTextView.setText(headerLabel.toString().toUpperCase());
            }
            headerTextView.setVisibility(View.VISIBLE);
        } else {
            headerTextView.setVisibility(View.GONE);
        }

        activityGrid = view.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_grid);
        // The dimension comes back as float pixels and is rounded to an int, e.g. 96.4 becomes 96.
        activityGrid.setItemWidth(Math.round(getResources().getDimension(com.brivitra.patientengagement.mychartnow.R.dimen
                .wp_main_pt_activity_item_width)));

        Context context = getContext();
        if (null != context) {
            // Registration is tied to the view lifecycle and paired with onDestroyView;
            // refreshView also checks getView, so a broadcast that arrives without a view does
            // nothing.
            LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, new IntentFilter
                    ("WPAPIAlerts.Patient_Alert_Invalidated"));
            LocalBroadcastManager.getInstance(context).registerReceiver(badgeReceiver, new IntentFilter
                    ("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED"));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (null != context) {
            // Unregisters the same two receivers registered in onCreateView.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Filling happens here, once the view exists, because populateActivities sets the root
        // view's visibility.
        populateActivities(view);
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private ArrayList<Feature> getActivityFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    private CharSequence getActivityHeader() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;
    }

    private void populateActivities(View view) {
        // Hide the view if the encounter has no launchable feature the user has security for.
        ArrayList<Feature> activities = getActivityFeatures();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();

        // Without both contexts the grid and the view's visibility are left as they are.
        if (patientContext == null || encounterContext == null) {
            return;
        }

        boolean hasSomething = false;
        if (activities != null && activityGrid != null) {
            // Clearing first keeps repeated refreshes from adding duplicate buttons.
            activityGrid.removeAllViews();
            for (Feature feature : activities) {
                if (feature.getActivity().hasSecurityForEncounter(encounterContext) && feature.isLaunchable()) {
                    hasSomething = true;
                    View button = createActivityButton(LayoutInflater.from(getActivity()), feature);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each button captures its own feature from the loop, so the tap
                            // launches that feature.
                            launchFeature(feature);
                        }
                    });
                    activityGrid.addView(button);
                }
            }
        }

        // When no button was added (including a null list) the whole fragment view, header
        // included, is hidden.
        if (!hasSomething) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the button with the grid's layout params but does not attach it; the caller adds it
     * to the grid.
     */
    private View createActivityButton(LayoutInflater inflater, final Feature feature) {
        View button = inflater.inflate(
                com.brivitra.patientengagement.mychartnow.R.layout.wp_mychart_now_classic_activity_button, activityGrid, false);
        final ImageView imageView = button.findViewById(com.brivitra.patientengagement.mychartnow.R.id.MainMenuButton_Image);
        TextView badgeView = button.findViewById(com.brivitra.patientengagement.mychartnow.R.id.MainMenuButton_Badge);
        TextView textView = button.findViewById(com.brivitra.patientengagement.mychartnow.R.id.MainMenuButton_Text);
        Context context = getContext();
        // The label is built without a patient context here, while launchFeature passes one.
        final String label = feature.getDisplayName(context, null);

        if (null != context) {
            // A blank image URL uses the bundled icon right away; otherwise the image loads
            // asynchronously and falls back to the same icon on failure.
            if (StringUtils.isBlank(feature.getImageURL())) {
                imageView.setImageDrawable(feature.getClassicIconDrawable(getContext()));
            } else {
                ImageLoader.loadImage(context, feature,
                        new IImageLoaderListener() {
                            @Override
                            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
                                imageView.setImageDrawable(drawable);
                            }
                            @Override
                            public void onImageLoadFailed(IImageDataSource source) {
                                // The fragment may be detached by the time the load fails, so the
                                // context is checked again.
                                if (null != getContext()) {
                                    imageView.setImageDrawable(feature.getClassicIconDrawable(getContext()));
                                }
                            }
                        });
            }
        }

        textView.setText(label);

        // A count above zero shows the number; zero or less clears the text and hides the badge.
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        if (badgeCount > 0) {
            badgeView.setText(String.valueOf(badgeCount));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setText("");
            badgeView.setVisibility(View.GONE);
        }

        // With a badge the description comes from a format string with the label and count, e.g.
        // label "Menu" and count 3 are both passed in; otherwise the description is just the
        // label.
        if (getContext() != null && badgeCount > 0) {
            button.setContentDescription(getContext().getString(com.brivitra.patientengagement.mychartnow.R.string
                    .wp_now_activity_button_acc_label_classic, label, String.valueOf
                    (badgeCount)));
        } else {
            button.setContentDescription(label);
        }
        return button;
    }

    /**
     * Does nothing once the view is gone, which covers broadcasts and service replies that arrive
     * late.
     */
    private void refreshView() {
        View view = getView();
        if (view != null) {
            populateActivities(view);
        }
    }

    /**
     * Needs patient, encounter and context; a Custom feature opens its deep link for the patient,
     * and any other type asks its activity for a fragment, which goes to the parent fragment if it
     * is a host, else to the activity context if it is a host, else nowhere.
     */
    private void launchFeature(Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        if (feature.getActivity() == MyChartNowFeatureType.Custom) {
            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(getContext(), patientContext.getPatient(),
                        feature.getLaunchUri());
            } else {
                // A Custom feature with no patient shows a short error toast.
                showGenericErrorAlert();
            }
        } else {
            Fragment fragment = feature.getActivity().getLaunchFragment(patientContext,
                    encounterContext, context, feature.getDisplayName(context, patientContext));

            if (fragment != null) {
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) getParentFragment()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) getContext()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    /**
     * Skipped while detached, since Toast needs a context.
     */
    private void showGenericErrorAlert() {
        if (getContext() != null) {
            Toast.makeText(getContext(), com.brivitra.patientengagement.mychartnow.R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the first feature whose descriptor equals activityName ignoring case, e.g. "labs"
     * matches "LABS", and then stops either way. For that feature it starts a badge count request,
     * and on reply sets the count, puts the list back into the arguments and rebuilds the grid.
     */
    private void refreshBadge(String activityName) {
        final ArrayList<Feature> features  = getActivityFeatures();
        if (features == null) {
            return;
        }
        for (final Feature feature : features) {
            String featureActivityDescriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
            if (!activityName.equalsIgnoreCase(featureActivityDescriptor)) {
                continue;
            }
            // A matching feature without a badge ends the search; later features with the same
            // descriptor are not checked.
            if (!feature.hasBadgeCount()) {
                return;
            }
            EncounterContext encounterContext = getEncounterContext();
            if (encounterContext ==  null) {
                return;
            }

            IPEEncounter encounter = encounterContext.getEncounter();
            if (encounter ==  null) {
                return;
            }

            IWebService<ActivitiesResponse> webService = MyChartNowServiceProvider.getInstance().getBadgeCount(
                    featureActivityDescriptor, encounterContext, encounter.getIdentifier(),
                    encounter.getSecondaryIdentifier());
            webService.setCompleteListener(new OnWebServiceCompleteListener<ActivitiesResponse>() {
                @Override
                public void onWebServiceComplete(ActivitiesResponse activitiesResponse) {
                    feature.setBadgeCount(activitiesResponse.getBadgeCount());
                    if (getArguments() != null) {
                        // Storing the list back keeps the new count in the arguments that the next
                        // populateActivities reads.
                        getArguments().putParcelableArrayList(KEY_ACTIVITIES, features);
                    }
                    refreshView();
                }
            });
            // run starts the request; the break ends the loop after the first matching feature.
            webService.run();
            break;
        }
    }
}
