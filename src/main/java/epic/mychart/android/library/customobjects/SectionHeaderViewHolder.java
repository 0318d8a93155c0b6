/*
 * Holds a list section header's TextView, colors it from the current theme when one exists, and
 * sets its text with an optional top padding.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView headerText;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        headerText = (TextView) itemView.findViewById(R.id.wp_section_header_view_holder);
        IPETheme iPETheme = ContextProvider.getCurrentTheme();
        if (iPETheme != null) {
            // With no current theme, the text keeps the color set by the layout.
            headerText.setTextColor(iPETheme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void setHeaderText(String sectionText) {
        setHeaderTextWithPadding(sectionText, 0);
    }

    public void setHeaderTextWithPadding(String sectionText, int padding) {
        headerText.setText(sectionText);
        // Overwrites all four paddings, so left, right and bottom become zero and only the top is
        // kept. setHeaderText passes 0 to clear it.
        headerText.setPadding(0, padding, 0, 0);
    }

    public void setHeaderTextWithGeneralPadding(String sectionText, Context context) {
        setHeaderTextWithPadding(sectionText, Math.round(context.getResources().getDimension(R.dimen.wp_general_padding)));
    }

}
