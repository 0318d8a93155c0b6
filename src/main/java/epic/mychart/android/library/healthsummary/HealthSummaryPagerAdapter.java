package epic.mychart.android.library.healthsummary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one fragment for each enabled summary type, once, in the order for the layout direction;
 * disabled types take no page.
 */
public class HealthSummaryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>(3);

    public HealthSummaryPagerAdapter(FragmentManager fm, boolean rightToLeft) {
        super(fm);
        for (final HealthSummaryType type : HealthSummaryType.getOrderedValues(rightToLeft)) {
            if (type.isEnabled()) fragments.add(type.makeFragment());
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
