/*
 * Shows a date as separate month, day and year text views, arranged in the order the locale uses.
 * getDateOrder picks one of three layout resources, and initView inflates it, looks up the three
 * fields by id and applies the theme tint. setViewModel then fills the fields from a
 * DateViewModel. Each layout must contain all three ids, because every lookup is used without a
 * null check.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateView extends LinearLayout {

    private TextView monthView;
    private TextView yearView;
    private TextView dayView;

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View v = inflate(getContext(), getDateOrder(), this);

        monthView = v.findViewById(R.id.wp_date_view_month);
        yearView = v.findViewById(R.id.wp_date_view_year);
        dayView = v.findViewById(R.id.wp_date_view_day);
        // The day field is always made visible, whatever state the inflated layout gives it.
        dayView.setVisibility(VISIBLE);

        // Without a current theme, the text colors from the layout stay in place.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            monthView.setTextColor(color);
            dayView.setTextColor(color);
            yearView.setTextColor(color);
        }
    }

    /**
     * Picks the layout from the first letter of the medium date pattern. For example, "dd MMM
     * yyyy" gives day-month-year, "y MMM d" gives year-month-day, and "MMM d, y" keeps the
     * month-day-year default.
     */
    private int getDateOrder() {
        int dateLayoutId = R.layout.wp_general_card_date_mdy;
        // Day-month-year locales skip the pattern check altogether.
        if (LocaleUtil.isDayMonthYearLocale()) {
            dateLayoutId = R.layout.wp_general_card_date_dmy;
        } else {
            DateFormat formatString = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MEDIUM_DATE);
            String orderString = "";
            // A DateFormat that is not a SimpleDateFormat leaves the pattern blank, so
            // month-day-year is used.
            if (formatString instanceof SimpleDateFormat) {
                orderString = ((SimpleDateFormat)formatString).toPattern();
            }

            if (!StringUtils.isBlank(orderString)) {
                // Only the first character is checked, and it is lowercased so that "D" and "Y"
                // match as well. A pattern that starts with a quote or other literal falls to the
                // default.
                String field = orderString.substring(0, 1).toLowerCase();

                switch (field) {
                    case "y":
                        dateLayoutId = R.layout.wp_general_card_date_ymd;
                        break;
                    case "d":
                        dateLayoutId = R.layout.wp_general_card_date_dmy;
                        break;
                    default:
                        //Default to month-day-year
                        break;
                }
            }
        }
        return dateLayoutId;
    }

    public String getDayText(){
        return dayView.getText().toString();
    }

    public String getMonthText(){
        return monthView.getText().toString();
    }

    /**
     * Only the month gets a content description. The day and year are announced from their text,
     * and the model must not be null.
     */
    public void setViewModel(DateViewModel viewModel){
        monthView.setText(viewModel.getMonthText());
        monthView.setContentDescription(viewModel.getMonthContentDescription());
        dayView.setText(viewModel.getDayText());
        yearView.setText(viewModel.getYearText());
    }
}
