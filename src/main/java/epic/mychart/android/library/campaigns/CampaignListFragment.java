package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Manages a list of campaign cards for a patient and animates them out when dismissed. The caller should call
 * setListener() with a listener for the "all campaigns dismissed" event.
 */
public class CampaignListFragment extends MyChartFragment implements CampaignCardFragment.CampaignCardCallbacks {

    /**
     * Fires when all Campaigns have been dismissed from a host CampaignListFragment.
     */
    public interface OnAllCampaignsDismissedListener {
        void onAllCampaignsDismissed();
    }

    private PatientAccess patientAccess;
    private ArrayList<CampaignCard> campaigns = new ArrayList<>();
    private View rootView;

    private ArrayList<String> viewedCampaignIds = new ArrayList<>();
    private boolean preserveViewed = false;

    private OnAllCampaignsDismissedListener listener;

    /**
     * Creates a new instance of CampaignListFragment.
     *
     * @param patientAccess The current patient access.
     * @param campaigns The campaigns that will define the contents of this fragment.
     * @return A CampaignListFragment instance.
     */
    public static CampaignListFragment newInstance(PatientAccess patientAccess, Collection<CampaignCard> campaigns) {

        CampaignListFragment campaignListFragment = new CampaignListFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns", new ArrayList<CampaignCard>(campaigns));
        args.putParcelable(".springboard.WPPatientFragment#_patient", patientAccess);
        campaignListFragment.setArguments(args);

        return campaignListFragment;
    }

    // Implementation of CampaignCardCallbacks - Provide hooks to manipulate campaigns dynamically.

    @Override
    public void removeFromHost() {
        // Remove self from parent fragment.
        getFragmentManager().beginTransaction()
                .remove(this)
                .commit();
    }

    @Override
    public void animateOut(final CampaignCardFragment fragment) {
        if (fragment == null) {
            return;
        }

        final Animation removalAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_disappear);
        removalAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentManager fragmentManager = getChildFragmentManager();
                // The count is taken before this card is removed, so a size of 1 means the
                // dismissed card was the last one.
                boolean isLastCard = fragmentManager.getFragments().size() == 1;

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();

                CampaignCard campaignCard = fragment.getCampaignCard();
                // Remove card from our cached bundle.
                getArguments().getParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns")
                        .remove(campaignCard);
                campaigns.remove(campaignCard);

                if (viewedCampaignIds.contains(campaignCard.getCampaignId())) {
                    viewedCampaignIds.remove(campaignCard.getCampaignId());
                }

                final boolean finalIsLastCard = isLastCard;

                // Trigger the listener to provide callback to the parent fragment if this was the last card in the list.
                if (isLastCard) {
                    // The listener is null after onDetach, and this call has no null check.
                    listener.onAllCampaignsDismissed();
                }

                // Mark cards as "viewed" following a brief delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!finalIsLastCard) {
                            markCampaignsViewed();
                        }
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        fragment.getView().startAnimation(removalAnimation);
    }

    /**
     * Audits the campaigns whose cards have become visible to the end user as viewed.
     */
    public void markCampaignsViewed() {
        ArrayList<CampaignCard> campaignList = campaigns;
        // The counts are equal once every campaign has been audited. Ids kept after dismissal
        // would throw this comparison off, which is why animateOut removes them.
        if (viewedCampaignIds.size() == campaignList.size()) {
            // All of the campaigns in the list have already been marked as viewed.
            return;
        }

        FragmentManager fragmentMgr = getChildFragmentManager();
        for (CampaignCard campaign : campaignList) {
            // If the campaign is already marked as viewed, skip it.
            if (viewedCampaignIds.contains(campaign.getCampaignId())) {
                continue;
            }

            // The tag must match the one built in onViewCreated: the prefix, then the patient
            // index, then the campaign id.
            CampaignCardFragment cardFrag = (CampaignCardFragment)fragmentMgr.findFragmentByTag(".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getPatientIndex() + campaign.getCampaignId());
            if (cardFrag != null && cardFrag.isVisibleOnScreen()) {
                // The CampaignCardFragment is visible to the end user. Therefore, it is considered to be 'viewed'. Audit that event now.
                Log.i("MyChart", "Auditing Campaign " + campaign.getTitle() + " [" + campaign.getCampaignId() + "] as viewed.");
                CampaignsService.auditCampaign(campaign.getCampaignId(), CampaignsService.CampaignAuditAction.CARDSEEN);

                // Mark this campaign as viewed.
                viewedCampaignIds.add(campaign.getCampaignId());
            }
        }
    }

    /**
     * Sets the listener for the "all campaigns dismissed" event.
     * @param listener The listener for the event.
     */
    public void setListener(OnAllCampaignsDismissedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Read campaigns already viewed if available
            preserveViewed = savedInstanceState.getBoolean(".springboard.WPPatientFragment#PRESERVE_CAMPAIGNS_ALREADY_VIEWED");
            // This list is replaced by the saved list, which was written in onSaveInstanceState.
            viewedCampaignIds = savedInstanceState.getStringArrayList(".springboard.WPPatientFragment#CAMPAIGNS_ALREADY_VIEWED");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fragArgs = getArguments();

        // Arguments are copied only into an empty list, so a retained instance does not duplicate
        // its campaigns.
        if (this.campaigns.isEmpty() && fragArgs != null) {
            ArrayList<CampaignCard> campaignList = fragArgs.getParcelableArrayList(".springboard.WPPatientCampaignsFragment#campaigns");
            campaigns.addAll(campaignList);
        }

        // Unlike the block above, this line is outside the null check and assumes arguments were
        // set through newInstance.
        patientAccess = fragArgs.getParcelable(".springboard.WPPatientFragment#_patient");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_spr_patient_campaigns_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Determine if we need to preserve the viewed setting for our cards (EX: app rotation)
        preserveViewed = getActivity().isChangingConfigurations();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!preserveViewed) {
            viewedCampaignIds = new ArrayList<String>();
        }

        // Mark visible campaigns as "viewed", following initial layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                markCampaignsViewed();

                // Only fire once!
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Save viewed cards in case of app rotation.
            outState.putBoolean(".springboard.WPPatientFragment#PRESERVE_CAMPAIGNS_ALREADY_VIEWED", preserveViewed);
            outState.putStringArrayList(".springboard.WPPatientFragment#CAMPAIGNS_ALREADY_VIEWED", viewedCampaignIds);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = view.findViewById(R.id.wp_fragment_patient_campaigns_title);

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            titleText.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleText.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Add a card fragment for each campaign.
        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();

        for (CampaignCard campaign : campaigns) {
            String campaignTag = ".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getPatientIndex() + campaign.getCampaignId();

            // Don't recreate campaign cards when the frags already exist in the manager.
            CampaignCardFragment campaignFrag = (CampaignCardFragment) fragMgr.findFragmentByTag(campaignTag);
            // Card fragments restored by the child manager are reused so a card is not added
            // twice.
            if (campaignFrag == null) {
                campaignFrag = CampaignCardFragment.newInstance(campaign);
            }

            if (!campaignFrag.isAdded()) {
                ft.add(R.id.wp_fragment_pt_campaigns_list, campaignFrag, campaignTag);
            }
        }

        // Committing only when the transaction has operations avoids committing an empty
        // transaction.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }
}
