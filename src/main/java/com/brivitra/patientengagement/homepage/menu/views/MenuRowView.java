/*
 * Fills one menu row from a RowItem. On the first bind it looks up its child views, then sets the
 * title, shows the subtitle only when it has text, loads the icon tinted with the person's color,
 * and shows or hides the spacer. Rows can be bound again with new items, since every field is
 * overwritten on each call.
 */
package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

/**
 * Displays a row for a menu item
 */
public class MenuRowView extends LinearLayout {

    /**
     * Child views stay null until the first bind looks them up through bindViews.
     */
    private TextView titleView;
    private ImageLoaderImageView iconView;
    private View spacerView;
    private TextView subtitleView;

    /// Implemented by the data objects in the various listing fragments
    public interface RowItem {
        CharSequence getDisplayText();
        CharSequence getSubDisplayText();
        IImageDataSource getIcon(Context context);
        HomeMenuItem getFeature();
        String getMatchedDescription();
    }

    /**
     * @see LinearLayout
     */
    public MenuRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the child views of this MenuRowView.
     */
    private void bindViews() {
        titleView = (TextView)findViewById(R.id.wp_menu_row_text);
        iconView = (ImageLoaderImageView)findViewById(R.id.wp_menu_row_image);
        spacerView = findViewById(R.id.wp_menu_row_spacer);
        subtitleView = (TextView)findViewById(R.id.wp_menu_row_subtext);
    }

    /**
     * Binds the data displayed in MenuRowView.
     */
    public void bind(RowItem item, boolean hideSpacer, final IPEPerson person) {
        // A null title view means the lookup hasn't run yet, so the child ids must already be
        // inflated when bind is first called.
        if (titleView == null) {
            bindViews();
        }

        titleView.setText(item.getDisplayText());
        // A blank subtitle is set to GONE, so it takes no space and the title stands alone.
        if (StringUtils.isBlank(item.getSubDisplayText())) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(item.getSubDisplayText());
        }

        IImageDataSource imageDataSource = item.getIcon(iconView.getContext());
        // With no icon source, INVISIBLE rather than GONE keeps the icon's space in the layout.
        if(imageDataSource == null) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            // The processor tints the loaded bitmap with the person's color before it is shown.
            // The person is captured by the callback, which is why that parameter is final.
            iconView.loadImage(imageDataSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable processImage(BitmapDrawable loadedImage) {
                    UiUtil.applyTint(loadedImage, person.getColor(getContext()));
                    return loadedImage;
                }
            });
        }

        // When hideSpacer is true the spacer is removed from the layout entirely.
        spacerView.setVisibility(hideSpacer ? GONE : VISIBLE);
    }

}
