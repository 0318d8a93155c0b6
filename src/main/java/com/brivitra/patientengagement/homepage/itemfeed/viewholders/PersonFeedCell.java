/*
 * Header cell for one person in the feed, showing the person's name, their image and a badge
 * counting their feed items, with a single spoken description for the whole cell.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;

public class PersonFeedCell extends AbstractFeedCell {

    private TextView nameText;
    private PersonImageView personImage;
    private TextView totalText;


    public PersonFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Items other than PersonFeedItem get only the superclass binding; the name text, name color,
     * image and badge tint all come from the item's person.
     */
    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof PersonFeedItem) {
            PersonFeedItem personItem = (PersonFeedItem) item;
            nameText.setText(personItem.getPerson().getNickname(nameText.getContext(), true));
            nameText.setTextColor(personItem.getPerson().getTextColor(nameText.getContext()));
            nameText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            int iconSize = HomePageLayoutUtil.getPatientImageWidth(getContext());
            personImage.setPerson(personItem.getPerson(), iconSize);
            // A total of zero hides the badge; any other total is shown as text on a notification
            // background tinted with the person's color.
            if (personItem.getFeedTotal() == 0) {
                totalText.setVisibility(GONE);
            } else {
                totalText.setVisibility(VISIBLE);
                totalText.setText("" + personItem.getFeedTotal());
                Drawable totalBackDrawable = getContext().getResources().getDrawable(R.drawable.wp_notification_background);
                UiUtil.applyTint(totalBackDrawable, personItem.getPerson().getColor(getContext()));
                totalText.setBackground(totalBackDrawable);
            }

            // The feed total picks the plural form and is also the first format argument, with the
            // name as the second; in English a total of 1 uses the singular string, while 0 or 3
            // use the plural one.
            setContentDescription(getResources().getQuantityString(
                    R.plurals.wp_homepage_accessibility_feed_header_text, personItem.getFeedTotal(),
                    personItem.getFeedTotal(), nameText.getText()));
            setFocusable(true);
        }
    }

    /**
     * Caches the name, image and total views that bindItem uses without null checks, so this must
     * run first.
     */
    @Override
    public void bindViews() {
        nameText = findViewById(R.id.wp_person_name);
        personImage = findViewById(R.id.wp_person_icon);
        totalText = findViewById(R.id.wp_feed_item_total);
    }
}
