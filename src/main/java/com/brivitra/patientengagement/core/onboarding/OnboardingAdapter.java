package com.brivitra.patientengagement.core.onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for pages for the {@link OnboardingView}.
 */
public class OnboardingAdapter extends q {
    /**
     * Pages are shown in the order they were added; no removal exists, so the count only grows.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public OnboardingAdapter(FragmentManager fm) {
        super(fm);
    }


    /**
     * Page count reported to the pager; it is zero until fragments are added.
     */
    @Override
    public int e() {
        return fragments.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, so the pager must never
     * ask past the count.
     */
    @Override
    public Fragment v(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }
}
