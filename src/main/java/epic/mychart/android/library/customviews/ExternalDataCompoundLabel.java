package epic.mychart.android.library.customviews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

/***************************************************************************************************
 *
 * This widget houses a label TextView and an ImageView that marks data from an external
 * organization, grouped as one view.
 * There are methods here to set the label text and appearance, the organization's icon, a
 * specified size for the icon, as well as the visibility of the icon.
 *
 **************************************************************************************************/

public class ExternalDataCompoundLabel extends LinearLayout {

    private ImageView icon;
    private TextView label;

    public ExternalDataCompoundLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflates into this layout, then starts with no label text and the icon hidden.
     */
    private void initViews() {
        View rootView = inflate(getContext(), R.layout.wp_external_data_compound_label, this);

        icon = (ImageView) rootView.findViewById(R.id.wp_external_data_icon);
        label = (TextView) rootView.findViewById(R.id.wp_data_label);

        setLabelAndAppearance(null, 0);
        setShowExternalIcon(false);
    }

    /**
     * Uses the API 23 setTextAppearance when available, otherwise the deprecated Context-taking
     * overload.
     */
    public void setLabelAndAppearance(String labelText, int textAppearanceResId) {
        label.setText(labelText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            label.setTextAppearance(textAppearanceResId);
        else
            label.setTextAppearance(getContext(), textAppearanceResId);
    }

    public void setIcon(OrganizationInfo org) {
        CommunityUtil.loadOrganizationImage(getContext(), org, icon);
    }

    /**
     * Converts the dimension resource to whole pixels, rounding. It changes the existing layout
     * params in place without requesting layout, so it should be set before the view is laid out.
     */
    public void setImageSizeResource(int dimensionResId) {
        int dimension = Math.round(getContext().getResources().getDimension(dimensionResId));
        icon.getLayoutParams().height = dimension;
        icon.getLayoutParams().width = dimension;
    }

    public void setShowExternalIcon(boolean showExternalIcon) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space next to the label.
        icon.setVisibility(showExternalIcon ? VISIBLE : GONE);
    }

    public ExternalDataCompoundLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

}
