/*
 * Loads the patient's medications and shows them in a ViewPager. When more than one organization
 * group exists under H2G, a row of organization tabs sits above the pager. onCreate reads the
 * session feature flags. onViewCreated finds the views and calls loadMedications, which picks one
 * of four service versions and, on success, fills communityMedications, sets loaded and calls
 * onMedicationsLoaded. That method hides the loading view, then runs setupTabs before
 * setupViewPager. The order matters because setupTabs may reverse communityMedications for
 * right-to-left layouts, and the pager adapter must see the same order. Service errors are
 * reported through the host activity's showCallResult.
 */
package epic.mychart.android.library.medications;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedicationsFragment extends Fragment {

    /**
     * Taken from a resource boolean in onCreate. It controls list reversal and which position is
     * selected first.
     */
    private boolean isRightToLeft;
    private boolean h2gEnabled;
    private View loadingView;
    private boolean loaded;
    private MedicationListResponse medicationResponse;
    private MyChartActivity activity;
    private boolean supportsGetMedications;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentManager childFragmentManager;

    /**
     * Shared by the tabs, the pager adapter and the tab-width calculation. It is cleared and
     * refilled on each successful load, and reversed in place for right-to-left layouts.
     */
    private List<CommunityMedication> communityMedications = new ArrayList<>();
    /**
     * Replaced by the CareTeamResponse organizations only on the H2G path. It feeds the tab error
     * indicator, the extra empty groups and the pager adapter.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();

    /**
     * Shows the icon when info's organization ID matches, ignoring case, any entry in
     * organizations. If no entry matches, the icon keeps the visibility it was inflated with.
     */
    private void showOrganizationIndicator(OrganizationInfo info, ImageView indicatorIcon) {
        for (OrganizationInfo organizationInfo : organizations) {
            if (organizationInfo.getOrganizationId().equalsIgnoreCase(info.getOrganizationId())) {
                //The organization's medications failed to fetch, so we should indicate this in the tab
                indicatorIcon.setVisibility(View.VISIBLE);
                //If branded, tint the error icon according to the theme
                IPETheme theme = ContextProvider.getCurrentTheme();
                if (theme != null) {
                    indicatorIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR));
                }
                // This organization has been found so we can break early.
                break;
            }
        }
    }

    private void setupTabs() {
        // Black is the default, and a current theme overrides it. The same color is used for the
        // tab indicator and the selected tab's text.
        int selectedTabColor = ColorUtil2.getColor(getContext(), R.color.wp_Black);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            selectedTabColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }

        // If we shouldn't show tabs then hide them and there is nothing else to do here.
        if (!(h2gEnabled && communityMedications.size() > 1)) {
            tabLayout.setVisibility(View.GONE);
            return;
        }

        // Clears earlier tabs so that a second call does not duplicate them.
        tabLayout.removeAllTabs();

        //Set the background of the tab bar
        tabLayout.setBackground(DensityUtil.getTabBarBackground(activity));

        tabLayout.setSelectedTabIndicatorColor(selectedTabColor);

        //Additionally, if we're a right to left language, reverse the list.
        //The tab layout will be flipped right to left, so an additional flip would render incorrectly.
        int initTabNum = 0;
        // Reverses in place so that the tab at index j and pager page j stay the same group. For 3
        // groups, initTabNum becomes 2, the rightmost tab, which is the first on screen in a
        // flipped layout.
        if (isRightToLeft) {
            Collections.reverse(communityMedications);
            initTabNum = communityMedications.size() - 1;
        }

        for (int j = 0; j < communityMedications.size(); j++) {
            TabLayout.Tab tab = tabLayout.newTab();

            // Not attached to the tab layout here; the tab takes it as its custom view below.
            final ViewGroup tabContainer = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.wp_med_medications_tab, tabLayout, false);

            TextView tabText = tabContainer.findViewById(R.id.wp_medications_tabbar_text);
            ImageView tabIcon = (ImageView) tabContainer.findViewById(R.id.wp_medications_tabbar_icon);
            ImageView errorTabIcon = (ImageView) tabContainer.findViewById(R.id.wp_medications_tabbar_h2g_error);

            CommunityMedication communityMedication = communityMedications.get(j);
            tabText.setText(communityMedication.getOrganizationInfo().getOrganizationName());
            CommunityUtil.setOrganizationLogo(getContext(), communityMedication.getOrganizationInfo(), tabIcon);
            showOrganizationIndicator(communityMedication.getOrganizationInfo(), errorTabIcon);

            tab.setCustomView(tabContainer);
            tabLayout.addTab(tab);
        }

        //Give the initially selected tab the selected color
        if (tabLayout != null) {
            TabLayout.Tab layout = tabLayout.getTabAt(initTabNum);
            TextView tabText = null;
            View v = layout != null ? layout.getCustomView() : null;
            if (v != null) {
                tabText = v.findViewById(R.id.wp_medications_tabbar_text);
            }

            if (tabText != null) {
                //We need to set the color of the initial tab back to tint
                tabText.setTextColor(selectedTabColor);
            }
        }

        // Widths are set after all tabs exist, because the calculation uses the group count.
        adjustTabWidths();

        // Copied into a final local so the listener below can use it.
        final int tabColor = selectedTabColor;

        //ensure the tab icons change color accordingly when a tab is selected, and that we change pages
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Tab selection moves the pager here. The page-change listener added in setupViewPager
            // moves the tabs the other way, which keeps both in step.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //When a tab is selected we must manually update the tab
                View container = tab.getCustomView();
                if (container == null) {
                    return;
                }

                ((TextView) container.findViewById(R.id.wp_medications_tabbar_text)).setTextColor(tabColor);
                int position = tab.getPosition();

                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }

            // Returns the tab text to the normal tab-bar color, undoing the color set on
            // selection.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View container = tab.getCustomView();
                if (container == null) {
                    return;
                }

                ((TextView) container.findViewById(R.id.wp_medications_tabbar_text)).setTextColor(ColorUtil2.getColor(getContext(), R.color.wp_TabBarItemColor));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupViewPager() {
        // The adapter receives the same lists the tabs were built from, after any reversal.
        MedicationsPagerAdapter adapter = new MedicationsPagerAdapter(childFragmentManager, communityMedications, organizations);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so switching between nearby
        // organizations does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            viewPager.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        viewPager.setVisibility(View.VISIBLE);
        // Swiping the pager updates the selected tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        //The initial tab must be the first tab on screen
        int initialPosition = 0;
        if (isRightToLeft) {
            //If we're using a right to left language, the last tab is actually the first on screen
            initialPosition = adapter.getCount() - 1;
        }
        viewPager.setCurrentItem(initialPosition);
    }

    /**
     * Request body for the 2016 service, asking for medications with addPatientEntered set to "0".
     */
    private static String buildMedicationsRequest2016() throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        builder.startDocument();
        builder.startElement("GetMedicationsRequest");
        builder.writeElement("addPatientEntered", "0");
        builder.endElement("GetMedicationsRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * Same as the 2016 request plus showExternal, written as "true" or "false".
     */
    private static String buildMedicationsRequest2017(boolean includeExternal) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.startDocument();
        builder.startElement("GetMedicationsRequest");
        builder.writeElement("addPatientEntered", "0");
        builder.writeElement("showExternal", Boolean.toString(includeExternal));
        builder.endElement("GetMedicationsRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * Sizes each tab's custom view to one width and picks fixed or scrollable mode. It is also
     * called again on configuration changes.
     */
    private void adjustTabWidths() {
        if (tabLayout != null) {
            // Adjust the size of the tabs.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable may run after the fragment is detached, when there is no
                    // context for resources.
                    if (getContext() == null) {
                        return;
                    }
                    // The default tab width is 104dp converted to pixels for this screen.
                    final float DEFAULT_TAB_WIDTH = DensityUtil.dpToPx(getContext(), 104);
                    final int width = Math.round(DensityUtil.calculateTabWidth(getResources().getDisplayMetrics().widthPixels, DEFAULT_TAB_WIDTH, communityMedications.size(), true));

                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);

                        if (tab != null && tab.getCustomView() != null && tab.getCustomView().getLayoutParams() != null) {
                            tab.getCustomView().getLayoutParams().width = width;
                        }
                    }
                    // If we can't fill up the whole width with our tabs, spread them all out to occupy the whole space.
                    if (tabLayout.getTabCount() * width <= getResources().getDisplayMetrics().widthPixels) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    } else {
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                }
            });
        }
    }

    /**
     * Used by the non-H2G paths. It replaces tabMedications with exactly one group holding the
     * flat list, so no tab bar is shown. The group gets a new OrganizationInfo marked as not
     * external, and each medication is pointed at it.
     */
    private void populateCommunityMedications(List<CommunityMedication> tabMedications, MedicationListResponse medResponse) {
        tabMedications.clear();
        // The list is null when the response had no medications element; it then counts as empty.
        List<Medication> medications = medResponse.getMedications() == null ? new ArrayList<Medication>() : medResponse.getMedications().getItems();
        CommunityMedication ehrCommunityMedication = new CommunityMedication(medications,
                medResponse.isPossiblyFiltered(), new OrganizationInfo());
        ehrCommunityMedication.getOrganizationInfo().setIsExternal("false");

        for (Medication medication : medications) {
            medication.setOrganization(ehrCommunityMedication.getOrganizationInfo());
        }
        tabMedications.add(ehrCommunityMedication);
    }

    public static MedicationsFragment newInstance() {
        return new MedicationsFragment();
    }

    /**
     * Adds a group with no medications for every organization whose link type is not Dxr. These
     * groups come after the groups parsed from the response.
     */
    private void buildCommunityMedications() {
        for (OrganizationInfo organizationInfo : organizations) {
            // Skip over any EHR organizations we have already added.
            if (organizationInfo.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                continue;
            }

            CommunityMedication communityMedication = new CommunityMedication();
            communityMedication.setOrganizationInfo(organizationInfo);
            communityMedications.add(communityMedication);
        }
    }

    /*///////////////////
        Life Cycles
    *////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen width can change with configuration, so the tab widths are computed again.
        super.onConfigurationChanged(newConfig);
        // adjust our tab widths.
        adjustTabWidths();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags are read once per fragment creation, so loadMedications uses the same choice until
        // the fragment is created again.
        isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        supportsGetMedications = SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.GetMedications);
        h2gEnabled = SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // The host must be a MyChartActivity, or this cast throws. The reference is used for
        // inflating views and reporting errors.
        activity = (MyChartActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_medications_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pager pages are child fragments of this fragment.
        childFragmentManager = getChildFragmentManager();
        loadingView = view.findViewById(R.id.Medications_Loading);
        tabLayout = view.findViewById(R.id.wp_medications_tab_layout);
        viewPager = view.findViewById(R.id.wp_medications_viewpager);

        // Starts the asynchronous load. Nothing is shown in the pager until a success callback
        // arrives.
        loadMedications();
    }

    /////////////////////////
    // Medication Loading //
    ////////////////////////

    protected void onMedicationsLoaded() {
        // The loading view is hidden even when there is nothing to show. The pager stays in its
        // layout state unless at least one group exists.
        loadingView.setVisibility(View.GONE);

        if (communityMedications.size() > 0 && isLoaded()) {
            //Setup the appearance of the tabs
            setupTabs();
            setupViewPager();
        }
    }

    /**
     * Picks the service by session features, in this order: H2G with the 2017 service, then
     * PATIENT_FRIENDLY_NAME with 2016, then GetMedications with 2014, then 2012. Every success
     * path sets loaded before calling onMedicationsLoaded, because that method checks isLoaded().
     */
    public void loadMedications() {
        if (h2gEnabled) {
            CustomAsyncTask asyncTaskH2G = new CustomAsyncTask<>(activity, new ResponseCallback<CareTeamResponse>() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onError(ServiceError error) {
                    activity.showCallResult(error, true);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onSuccess(CareTeamResponse response) {
                    // The care-team response carries the medications XML, which is parsed here.
                    // MedicationListResponse also checks the H2G flag, so it fills the community
                    // groups.
                    medicationResponse = XmlUtil.parseSingleObject(response.getResponseXml(), "MedicationListResponse", MedicationListResponse.class);
                    organizations = response.getOrganizations();

                    loaded = true;
                    // Clearing before adding keeps a reload from doubling the groups. The extra
                    // empty organization groups are added after the parsed ones.
                    communityMedications.clear();
                    communityMedications.addAll(medicationResponse.getCommunityMedications());
                    buildCommunityMedications();
                    onMedicationsLoaded();
                }
            });
            // Building the request can throw IOException, and any exception from setup or posting
            // is reported through the same error display as a failed call.
            try {
                asyncTaskH2G.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                asyncTaskH2G.setShowDialog(false);
                asyncTaskH2G.setResponseType(CareTeamResponse.class);
                asyncTaskH2G.postWithTimeout("ClinicalInfo/medications", buildMedicationsRequest2017(true), SessionStore.getLocalUserIndex());
            } catch (Exception ex) {
                ServiceError error = new ServiceError();
                error.setException(ex);
                activity.showCallResult(error, true);
            }
        } else if (SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME)) {
            CustomAsyncTask asyncTask2016 = new CustomAsyncTask<>(activity, new ResponseCallback<String>() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onError(ServiceError error) {
                    activity.showCallResult(error, true);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onSuccess(String response) {
                    // The 2016 call returns raw XML, which is parsed here into a response object.
                    medicationResponse = XmlUtil.parseSingleObject(response, "MedicationListResponse", MedicationListResponse.class);
                    loaded = true;
                    populateCommunityMedications(communityMedications, medicationResponse);
                    onMedicationsLoaded();
                }
            });
            try {
                asyncTask2016.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
                asyncTask2016.setShowDialog(false);

                asyncTask2016.postWithTimeout("ClinicalInfo/medications", buildMedicationsRequest2016(), SessionStore.getLocalUserIndex());
            } catch (Exception ex) {
                ServiceError error = new ServiceError();
                error.setException(ex);
                activity.showCallResult(error, true);
            }
        } else if (supportsGetMedications) {
            CustomAsyncTask asyncTask2014 = new CustomAsyncTask<>(activity, new ResponseCallback<MedicationListResponse>() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onError(ServiceError error) {
                    activity.showCallResult(error, true);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onSuccess(MedicationListResponse response) {
                    medicationResponse = response;
                    loaded = true;
                    populateCommunityMedications(communityMedications, medicationResponse);
                    onMedicationsLoaded();
                }
            });

            // The 2014 service parses the response directly into a MedicationListResponse, so
            // there is no request body and no try block.
            asyncTask2014.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
            asyncTask2014.setShowDialog(false);

            asyncTask2014.getObject("medications", null, MedicationListResponse.class, "MedicationListResponse");

        } else {
            CustomAsyncTask asyncTask2012 = new CustomAsyncTask<ItemList<Medication>>(activity, new ResponseCallback<ItemList<Medication>>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onError(ServiceError error) {
                    activity.showCallResult(error, true);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onSuccess(ItemList<Medication> response) {

                    // The 2012 service returns only a list, so it is wrapped in a response with
                    // possiblyFiltered set to false. This lets it share the single-group path.
                    medicationResponse = new MedicationListResponse();
                    medicationResponse.setMedications(response);
                    medicationResponse.setPossiblyFiltered(false);

                    loaded = true;
                    populateCommunityMedications(communityMedications, medicationResponse);
                    onMedicationsLoaded();
                }
            });

            asyncTask2012.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            asyncTask2012.setShowDialog(false);

            asyncTask2012.getList("medications", null, Medication.class, "Medication");
        }

    }

    /*//////////////////
        Accessors
    *///////////////////

    protected boolean isLoaded() {
        // Becomes true after the first successful load and is never reset to false.
        return loaded;
    }
}
