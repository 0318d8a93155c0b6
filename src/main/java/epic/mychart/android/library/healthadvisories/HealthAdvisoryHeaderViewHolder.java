/*
 * Holds the header text of one section row in the advisories list. It applies the branded header
 * colour when a theme is available, and can set the row's top padding together with the text.
 */
package epic.mychart.android.library.healthadvisories;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * Section header row of the health advisories list (overdue, due, not due, pending).
 */
public class HealthAdvisoryHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView headerText;

    public HealthAdvisoryHeaderViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_advisory_header_text);
        // Without a current theme, the text keeps the colour set by the layout.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void setHeaderText(@StringRes int textResId) {
        headerText.setText(textResId);
    }

    public void setHeaderTextWithPadding(@StringRes int textResId, int topPadding) {
        headerText.setText(textResId);
        // Only the top padding changes. setHeaderText leaves padding alone, so a recycled holder
        // keeps any top padding set earlier.
        itemView.setPadding(itemView.getPaddingLeft(), topPadding, itemView.getPaddingRight(), itemView.getPaddingBottom());
    }
}
