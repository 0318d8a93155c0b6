/*
 * Shows a patient's goals as swipeable pages, with pages supplied by GoalPagerAdapter from the
 * goals list, and a row of dots marking the current page when there are two or more goals.
 * newInstance copies the goals into the arguments, and onCreate loads them into the goals list,
 * reversing it for right-to-left layouts. onViewCreated then builds the pager and the indicator
 * from that list. The list order, the pager positions and the dot children share one index, which
 * lets onPageSelected fill the dot at the selected position.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.fragments.MyChartFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class GoalsFragment extends MyChartFragment {
    private static final String GOALS_KEY = ".springboard.WPPatientGoalsFragment#goals";

    /**
     * Filled once from the arguments. In right-to-left layouts it holds the goals in reverse
     * order.
     */
    private final ArrayList<Goal> goals = new ArrayList<>(5);
    /**
     * Read from the wp_is_right_to_left bool resource in onCreate. It decides the list order, the
     * starting page and which dot starts out filled.
     */
    private boolean isLeftToRight;

    // region Accessors

    public static GoalsFragment newInstance(Collection<Goal> goalsCollection) {
        GoalsFragment fragment = new GoalsFragment();

        Bundle args = new Bundle();
        // Copies the collection into an ArrayList because the bundle stores parcelable lists only
        // as ArrayList.
        ArrayList<Goal> goalsArray = new ArrayList<>(goalsCollection);
        args.putParcelableArrayList(GOALS_KEY, goalsArray);
        fragment.setArguments(args);

        return fragment;
    }

    private CharSequence getAccessibilityDescription(int pagePosition) {
        // Formats the accessibility string with a page number that starts at 1 and the total goal
        // count; for example, the second of three pages passes 2 and 3.
        return getContext().getString(R.string.wp_fragment_goals_accessibility, pagePosition, goals.size());
    }

    // endregion Accessors

    // region Fragment Overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLeftToRight = !getResources().getBoolean(R.bool.wp_is_right_to_left);

        // Stops the list from being filled a second time if onCreate runs again on an instance
        // that already holds goals.
        if (goals.isEmpty()) {
            Bundle args = getArguments();
            if (args != null) {
                ArrayList<Goal> parcelableGoals = args.getParcelableArrayList(GOALS_KEY);
                goals.addAll(parcelableGoals);

                if (!isLeftToRight) {
                    // Reversing puts the first goal at the last index, so a right-to-left pager
                    // that starts on its last page still shows the first goal first.
                    Collections.reverse(goals);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View fragmentLayout = inflater.inflate(R.layout.wp_spr_patient_goals_fragment, container, false);
        return fragmentLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.wp_fragment_pt_goals_title);
        final ViewPager pager = view.findViewById(R.id.wp_fragment_pt_goals_pager);

        // Set up theme
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            title.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            title.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Set up pages
        GoalPagerAdapter pagerAdapter = new GoalPagerAdapter(getChildFragmentManager(), goals);
        // The adapter works with the child fragment manager, so the goal pages belong to this
        // fragment.
        pager.setAdapter(pagerAdapter);
        // The pager starts at index 0 in left-to-right and at the last index in right-to-left,
        // with no scroll animation. The count check avoids an index of -1 when there are no goals.
        if (isLeftToRight) {
            pager.setCurrentItem(0, false);
        } else if (pagerAdapter.getCount() > 0) {
            pager.setCurrentItem(pagerAdapter.getCount() - 1, false);
        }

        // Set up indicator if there are multiple goals
        if (goals.size() > 1) {
            final LinearLayout indicator = view.findViewById(R.id.wp_fragment_pt_goals_indicator);
            indicator.setVisibility(View.VISIBLE);

            // Convert dot margin and side dimens into pixels and store as ints
            Resources resources = getResources();
            // getDimension returns pixels as a float, and rounding gives whole pixels; for
            // example, 4.5 becomes 5.
            int dotMarginPixels = Math.round(resources.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_margin));
            int dotSidePixels = Math.round(resources.getDimension(R.dimen.wp_fragment_pt_goals_indicator_dot_side));

            for (int i = 0; i < goals.size(); i++) {
                ImageView dot = new ImageView(getContext());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSidePixels, dotSidePixels);
                params.setMargins(
                        dotMarginPixels,
                        dotMarginPixels,
                        dotMarginPixels,
                        dotMarginPixels);
                dot.setLayoutParams(params);

                // The filled dot matches the starting page: the first dot in left-to-right and the
                // last dot in right-to-left.
                if (isLeftToRight && i == 0 || !isLeftToRight && i == goals.size() - 1) {
                    dot.setImageResource(R.drawable.wp_dot_indicator_full_bk);
                } else {
                    dot.setImageResource(R.drawable.wp_dot_indicator_empty_bk);
                }
                if (currentTheme != null) {
                    dot.setColorFilter(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
                indicator.addView(dot);
            }

            // The description starts at page 1 in both directions.
            indicator.setContentDescription(getAccessibilityDescription(1));

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(
                        int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    indicator.setVisibility(View.VISIBLE);
                    // Dots were added in goal order, so child i matches pager position i. Each
                    // selection fills exactly one dot, and the description uses position plus one.
                    for (int i = 0; i < indicator.getChildCount(); i++) {
                        if (i == position) {
                            ((ImageView) indicator.getChildAt(i)).setImageResource(R.drawable.wp_dot_indicator_full_bk);
                        } else {
                            ((ImageView) indicator.getChildAt(i)).setImageResource(R.drawable.wp_dot_indicator_empty_bk);
                        }
                    }

                    indicator.setContentDescription(getAccessibilityDescription(position + 1));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }
}
