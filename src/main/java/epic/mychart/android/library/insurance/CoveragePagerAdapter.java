/*
 * Backs the coverage details pager with exactly one page, the ID-card fragment built from the
 * coverage ID and card HTML passed in.
 */
package epic.mychart.android.library.insurance;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CoveragePagerAdapter extends FragmentPagerAdapter {
    private final String coverageId;
    private final String coverageIdCard;

    public CoveragePagerAdapter(FragmentManager fm, String id, String idCard) {
        super(fm);
        coverageId = id;
        coverageIdCard = idCard;
    }

    @Override
    public Fragment getItem(int position) {
        // position is ignored, since getCount reports one page.
        return CoverageIdCardFragment.newInstance(coverageId, coverageIdCard);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
