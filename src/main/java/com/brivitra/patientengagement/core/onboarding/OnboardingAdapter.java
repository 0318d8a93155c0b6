/*
 * Keeps an ordered list of page fragments and serves them to a state-saving pager by position.
 * Pages are appended with addFragment, and the page count is the list size.
 */
package com.brivitra.patientengagement.core.onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for pages for the {@link OnboardingView}.
 */
public class OnboardingAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public OnboardingAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to getCount() - 1 throw IndexOutOfBoundsException from the backing
        // ArrayList.
        return fragments.get(position);
    }

    /**
     * Pages appear in the order they are added, and duplicates are not rejected.
     */
    public void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }
}
