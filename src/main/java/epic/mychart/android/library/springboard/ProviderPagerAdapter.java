/*
 * Supplies one SpringboardPatientFragment per page, built from the session store's patient access
 * at the same index. The page count is fixed at construction, and positions run from 0 to
 * pageCount - 1.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.utilities.SessionStore;

public class ProviderPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private int pageCount;

    public ProviderPagerAdapter(int pageCount, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return SpringboardPatientFragment.newInstance(SessionStore.getPatientAccess(position));
    }
}
