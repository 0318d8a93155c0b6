/*
 * Shows one patient goal as a card with the goal's display text, the first reading's status or
 * value, and the reading date, plus one content description for screen readers built from the same
 * three pieces. newInstance stores the goal in the arguments, onCreate reads it back, and
 * onCreateView builds the whole card from it after first checking the session. getReadingText
 * turns the reading into a label, and formatBloodPressure rewrites number pairs such as "120/80",
 * but only in the spoken description. WidthLimitListener caps the width of the status text, and
 * only the horizontal layout uses it.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.clinical.Reading;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoalItemFragment extends MyChartFragment {
    /**
     * Argument key under which newInstance stores the goal and onCreate reads it back.
     */
    private static final String ARG_GOAL = ".springboard.WPPatientGoalFragment#ARG_GOAL";

    /**
     * Restored from the arguments in onCreate. onCreateView uses it without a null check, so the
     * fragment must be created through newInstance.
     */
    private Goal goal;

    public static GoalItemFragment newInstance(Goal goal) {
        GoalItemFragment fragment = new GoalItemFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_GOAL, goal);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            goal = args.getParcelable(ARG_GOAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no valid session, no view is built and null is returned, so no card appears.
        if (!SessionUtil.isValidSession()) {
            return null;
        }

        View fragmentLayout;
        // Only blood pressure, weight and result component goals use the horizontal layout; every
        // other goal type gets the vertical one.
        boolean shouldHaveVerticalLayout = goal.getGoalType() != Goal.GoalType.BLOOD_PRESSURE
                                        && goal.getGoalType() != Goal.GoalType.WEIGHT
                                        && goal.getGoalType() != Goal.GoalType.RESULT_COMPONENT;
        // Blood pressure, weight and result component goals keep the status on the right
        if (shouldHaveVerticalLayout) {
            // Use layout with Goal Status above the Goal Name
            fragmentLayout = inflater.inflate(R.layout.wp_spr_patient_goals_vertical_item_fragment, container, false);
        }
        else {
            // Use layout with Goal Status on the right
            fragmentLayout = inflater.inflate(R.layout.wp_spr_patient_goals_item_fragment, container, false);
            LinearLayout parentLayout = fragmentLayout.findViewById(R.id.wp_fragment_pt_goals_item_root);
            // This ViewTreeObserver updates the max width of the status so that it can't take up more than 35% of the screen
            TextView readingValue = fragmentLayout.findViewById(R.id.wp_fragment_pt_goals_reading);
            // The listener stays registered for the life of the view tree, so the cap is worked
            // out again on every global layout, for example after the root's width changes.
            WidthLimitListener viewTreeListener = new WidthLimitListener(parentLayout, readingValue);
            ViewTreeObserver parentVto = parentLayout.getViewTreeObserver();
            parentVto.addOnGlobalLayoutListener(viewTreeListener);
        }

        // Only the first reading in the list is shown. With no readings, reading is null and the
        // card falls back to the no-reading and no-progress texts below.
        Reading reading = goal.getReadings().size() > 0 ? goal.getReadings().get(0) : null;

        String readingValue = getReadingText(reading);

        // Stays empty when there is no reading text, so the accessibility string then gets an
        // empty label even though the screen shows the no-reading text.
        String readingLabel = "";
        if (!StringUtils.isBlank(readingValue)) {
            // Non-numeric goals wrap the text in the status string and numeric goals in the
            // last-reading string; each takes readingValue as its only format argument.
            if (goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
                readingLabel = getContext().getString(
                        R.string.wp_springboard_goal_status,
                        readingValue);
            } else {
                readingLabel = getContext().getString(
                        R.string.wp_springboard_goal_last_reading,
                        readingValue);
            }
        }

        TextView readingTextView = fragmentLayout.findViewById(R.id.wp_fragment_pt_goals_reading);

        // Color the text based on compliance
        if (reading == null || readingValue == null || !Reading.ComplianceClassEnum.COMPLIANT.equals(reading.getComplianceClass())) {
            readingTextView.setTextColor(ColorUtil2.getColor(getResources(), R.color.wp_Black));
        } else {
            IPETheme currentTheme = ContextProvider.getCurrentTheme();
            if (currentTheme != null) {
                readingTextView.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }
        }


        // The placeholder is applied after the color choice and after readingLabel was built, so
        // it changes only the visible text.
        if (StringUtil.isBlank(readingValue)) {
             readingValue = getString(R.string.wp_fragment_pt_goal_noreading);
        }
        // Only the displayed value is passed through wrapForRtl; readingLabel was built from the
        // unwrapped text.
        readingValue = StringUtil.wrapForRtl(getContext(), readingValue);
        readingTextView.setText(readingValue);

        String goalText = goal.getDisplayText(getContext());
        TextView goalTextView = fragmentLayout.findViewById(R.id.wp_fragment_pt_goals_text);
        goalTextView.setText(goalText);

        // Used when there is no reading or the reading has no date. Otherwise the date is
        // formatted as a plain date and then inserted into the goal date string.
        String goalDate = getContext().getString(R.string.wp_springboard_goal_no_progress_yet);
        if (reading != null && reading.getDate() != null) {
            goalDate = DateUtil.format(getContext(), reading.getDate(), DateUtil.DateFormatType.DATE);
            goalDate = getContext().getString(R.string.wp_springboard_goal_date, goalDate);
        }

        TextView goalDateTextView = fragmentLayout.findViewById(R.id.wp_fragment_pt_goals_date);
        goalDateTextView.setText(goalDate);

        // If this is a blood pressure goal, clean up the description for screen readers.
        if (goal.getGoalType() == Goal.GoalType.BLOOD_PRESSURE) {
            // Runs after both text views were set, so the screen keeps the slash form and only the
            // content description gets the reworded numbers.
            goalText = formatBloodPressure(goalText);
            readingLabel = formatBloodPressure(readingLabel);
        }
        // The card's root view carries the combined description, with the parts passed in the
        // order label, goal text, date.
        String accessibilityString = getContext().getString(R.string.wp_springboard_goal_accessibility_string, readingLabel, goalText, goalDate);
        fragmentLayout.setContentDescription(accessibilityString);

        return fragmentLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns null when there is no reading or its value is blank, and the raw value for numeric
     * goals. For other goals it maps codes "0" to "4" to the not on track, on track, improving, no
     * change and worsening strings, and any other code uses the reading's value title; for
     * example, value "2" gives the improving string.
     */
    private String getReadingText(Reading reading) {
        String readingText = null;

        if (reading != null && !StringUtil.isBlank(reading.getValue())) {
            if (goal.getComplianceType() == Goal.ComplianceType.NUMERIC) {
                readingText = reading.getValue();
            } else if (goal.getComplianceType() != Goal.ComplianceType.NUMERIC) {
                if ("0".equals(reading.getValue())) {
                    readingText = getString(R.string.wp_fragment_pt_goals_not_on_track);
                } else if ("1".equals(reading.getValue())) {
                    readingText = getString(R.string.wp_fragment_pt_goals_on_track);
                } else if ("2".equals(reading.getValue())) {
                    readingText = getString(R.string.wp_fragment_pt_goals_improving);
                } else if ("3".equals(reading.getValue())) {
                    readingText = getString(R.string.wp_fragment_pt_goals_no_change);
                } else if ("4".equals(reading.getValue())) {
                    readingText = getString(R.string.wp_fragment_pt_goals_worsening);
                } else {
                    readingText = reading.getValueTitle();
                }
            }
        }

        return readingText;
    }

    private String formatBloodPressure(String text){
        // Matches digit runs joined by one slash. For "Goal 120/80" the match "120/80" splits into
        // "120" and "80", which fill the bp accessibility string, and that result replaces the
        // first occurrence of the match in the text.
        Pattern regex = Pattern.compile("[0-9]+/[0-9]+");
        Matcher matcher = regex.matcher(text);
        String result = text;
        while(matcher.find()){
            String bp = matcher.group();
            String[] splitBp = bp.split("/");
            String newBp = getContext().getString(R.string.wp_shared_bp_accessibility_text, splitBp[0], splitBp[1]);
            result = result.replaceFirst(matcher.group(), newBp);
        }
        return result;
    }

    /**
     * Keeps the reading view no wider than 35 percent of the root layout's current width.
     */
    private class WidthLimitListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private LinearLayout layout;
        private TextView readingView;

        public WidthLimitListener(LinearLayout layout, TextView readingView) {
            this.layout = layout;
            this.readingView = readingView;
        }

        @Override
        public void onGlobalLayout() {
            int layoutWidth = layout.getWidth();
            // The product is cut to a whole number: a 1000 px root gives 350 px and a 999 px root
            // gives 349 px.
            int viewWidth = (int)(layoutWidth * 0.35);
            // setMaxWidth is called only when the value changes, because it asks for another
            // layout pass, which would call this listener again.
            if (readingView.getMaxWidth() != viewWidth) {
                readingView.setMaxWidth(viewWidth);
            }
        }
    }
}
