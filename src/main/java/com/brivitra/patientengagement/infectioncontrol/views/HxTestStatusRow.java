/*
 * Turns one supporting test result into an HxStatusRow. CovidStatusText supplies the status line,
 * and the subtext is either the test name alone or the name with its result date. A Detected
 * result is tinted with the warning colour from InfectionControlUtilities.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;

import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

/**
 * A history row for an earlier COVID-19 test: its result and the test name with its date.
 */
public class HxTestStatusRow extends HxStatusRow {

    public HxTestStatusRow(Context context) {
        super(context);
    }

    public HxTestStatusRow(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public HxTestStatusRow(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setTestResult(SupportingTestResult testResult) {
        String status = CovidStatusText.getTestStatusText(getContext(), testResult.getStatus());
        String text = testResult.getName();
        // With no result date, the plain name is used as the subtext rather than being formatted
        // into the name-and-date string.
        if (testResult.getResultDate() != null) {
            text = getResources().getString(R.string.wp_infection_control_hx_test_row_subtext, testResult.getName(),
                    DateUtil.formatDate(testResult.getResultDate(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR));
        }
        // Only Detected gets a colour. For example, NotDetected or Pending pass null, which leaves
        // the colour to HxStatusRow.
        Integer color = testResult.getStatus() == CovidTestingStatus.Detected ? InfectionControlUtilities.WARNING_COLOR : null;
        setStatus(status, text, null, color);
    }
}
