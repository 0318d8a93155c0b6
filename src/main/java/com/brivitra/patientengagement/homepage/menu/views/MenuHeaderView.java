package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * Displays a header row for a menu category
 */
public class MenuHeaderView extends LinearLayout {

    private TextView headerText;
    private View headerBar;

    /**
     * Implemented by the headers in the various listing fragments
     */
    public interface HeaderItem {
        CharSequence getDisplayText();
    }

    /**
     * @see LinearLayout
     */
    public MenuHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see LinearLayout
     */
    public MenuHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up the child views of this MenuHeaderView.
     */
    private void bindViews() {
        headerText = (TextView)findViewById(R.id.wp_menu_header_text);
        headerBar = findViewById(R.id.wp_content_header);
    }

    /**
     * Prepares to bind data with the MenuHeaderView.
     * @param item The header row specific data
     */
    public void bind(HeaderItem item, IPEPerson person) {
        // Child views are looked up lazily on the first bind, since they exist only after
        // inflation.
        if (headerText == null) {
            bindViews();
        }
        // The bar uses the person colour at alpha 76 out of 255, about 30% opacity.
        int color = person.getColor(getContext());
        headerBar.setBackgroundColor(Color.argb(76, Color.red(color), Color.green(color), Color.blue(color)));
        headerText.setText(item.getDisplayText());
        headerText.setTextColor(headerText.getContext().getResources().getColor(R.color.wp_Black));
        // The content description wraps the header text in a group phrase so screen readers
        // announce it as a menu group.
        headerText.setContentDescription(headerText.getContext().getResources().getString(R.string.wp_homepage_accessibility_menu_group, headerText.getText()));
    }
}
