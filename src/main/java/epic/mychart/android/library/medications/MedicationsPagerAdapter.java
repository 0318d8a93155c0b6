package epic.mychart.android.library.medications;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * An adapter for populating MedicationListFragments.
 */
public class MedicationsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<CommunityMedication> communityMedications;
    private List<OrganizationInfo> organizationInfos;

    /**
     * Constructor.
     *
     * @param fm                   FragmentManager.
     * @param communityMedications List of CommunityMedication objects to populate the pager.
     * @param organizationInfos    List of organizations whose connection failed.
     */
    public MedicationsPagerAdapter(FragmentManager fm, List<CommunityMedication> communityMedications, List<OrganizationInfo> organizationInfos) {
        super(fm);
        this.communityMedications = communityMedications;
        this.organizationInfos = organizationInfos;
    }

    @Override
    public int getCount() {
        // One page per CommunityMedication entry.
        return communityMedications.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Every page gets the total page count as its tab size, along with the same
        // failed-organization list.
        return MedicationListFragment.newInstance(communityMedications.get(position), getCount(), organizationInfos);
    }
}
