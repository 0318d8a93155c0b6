/*
 * Pages through a list of goals, one GoalItemFragment per goal, with the page count taken from the
 * list size.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.clinical.Goal;

import java.util.List;

public class GoalPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private final List<Goal> goals;

    public GoalPagerAdapter(FragmentManager fragmentManager, List<Goal> goals) {
        super(fragmentManager);
        this.goals = goals;
    }

    @Override
    public int getCount() {
        return goals.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is created each time the pager asks for this page.
        return GoalItemFragment.newInstance(goals.get(position));
    }
}
