/*
 * Renders a feed card for an encounter item. bindViews caches the child views, and bindItem fills
 * them from a MyChartNowFeedItem and styles the header with a theme looked up by the item's
 * context id. onNavigate hands that id to the patient before opening the destination. When reduced
 * motion is off, navigation goes through a menu item that exposes the card and header views as
 * shared elements. While the cell is attached, a listener on the activity's shared-element reenter
 * transition fades the text, details and action buttons back in. bindViews must run before
 * bindItem, which uses the cached views without null checks.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.app.Activity;
import android.content.Context;
import android.transition.Transition;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

import java.lang.ref.WeakReference;

public class MyChartNowFeedCell extends FeedCell {
    private CardView cardView;
    private TextView primaryProblemText;
    private TextView startDateText;
    private TextView endDateText;
    private TextView whatsNewText;
    private ImageView whatsNewIcon;
    private View whatsNewContainer;
    private TextView locationText;
    private ImageView headerBackground;
    private ImageView headerStartImage;
    private ImageView headerEndImage;
    private LinearLayout details;
    private ImageView locationIcon;
    private ImageView startDateIcon;
    private ImageView endDateIcon;
    private LinearLayout endDateContainer;
    /**
     * Kept so that onDetachedFromWindow can remove the same instance it added; null while detached
     * or when the context is not an Activity.
     */
    private MyChartNowTransitionListener transitionListener;
    /**
     * Context id of the last bound MyChartNowFeedItem, saved by bindItem and passed to the patient
     * in onNavigate; stays null until such an item is bound.
     */
    private String nowContextId;

    public MyChartNowFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyChartNowFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lets the superclass bind its views first, then caches this card's views by id; a field stays
     * null if the inflated layout lacks that id.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        cardView = findViewById(R.id.wp_feed_mychart_now_cardview);
        headerBackground = findViewById(R.id.wp_feed_mychart_now_header_background);
        headerStartImage = findViewById(R.id.wp_feed_mychart_now_header_background_start);
        headerEndImage = findViewById(R.id.wp_feed_mychart_now_header_background_end);
        primaryProblemText = findViewById(R.id.wp_feed_mychart_now_primary_problem_text);
        details = findViewById(R.id.wp_feed_mychart_now_details);
        locationText = findViewById(R.id.wp_feed_mychart_now_location_text);
        startDateText = findViewById(R.id.wp_feed_mychart_now_start_date_text);
        endDateText = findViewById(R.id.wp_feed_mychart_now_end_date_text);
        whatsNewContainer = findViewById(R.id.wp_feed_mychart_now_whats_new_container);
        whatsNewText = findViewById(R.id.wp_feed_mychart_now_whats_new_text);
        whatsNewIcon = findViewById(R.id.wp_feed_mychart_now_whats_new_icon);
        locationIcon = findViewById(R.id.wp_feed_mychart_now_location_icon);
        startDateIcon = findViewById(R.id.wp_feed_mychart_now_start_date_icon);
        endDateIcon = findViewById(R.id.wp_feed_mychart_now_end_date_icon);
        endDateContainer = findViewById(R.id.wp_feed_mychart_now_end_date_container);
    }

    /**
     * Binds the superclass part for any item, then returns early unless the item is a
     * MyChartNowFeedItem, leaving this card's own views as they were.
     */
    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if(!(item instanceof MyChartNowFeedItem)){
            return;
        }
        MyChartNowFeedItem nowFeedItem = (MyChartNowFeedItem)item;
        nowContextId = nowFeedItem.getNowContextId();
        // The theme comes from the MyChartNow component registered with the provider; if the
        // component is absent or returns no theme, theme stays null and the header and icon views
        // are not restyled.
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        IMyChartNowComponentAPI.IMyChartNowItemFeedTheme theme = null;
        if (myChartNowComponentAPI != null) {
            theme = myChartNowComponentAPI.getNowItemTheme(nowFeedItem.getNowContextId());
        }

        if (theme != null ) {
            headerBackground.setBackgroundColor(theme.getBackgroundColor(getContext()));
            headerBackground.setImageDrawable(theme.getIconDrawable(getContext()));
            primaryProblemText.setTextColor(theme.getIconColor(getContext()));
            headerStartImage.setImageResource(theme.getTertiaryColorResId());
            headerEndImage.setImageResource(theme.getPrimaryColorResId());
            locationIcon.setImageResource(theme.getMarginResId());
            startDateIcon.setImageResource(theme.getSecondaryColorResId());
            endDateIcon.setImageResource(theme.getCornerRadiusResId());
        }

        // The What's New icon is tinted with the person's color only when the container holder,
        // its person and the context are all present; otherwise its tint is left unchanged.
        if (getContainerViewHolder() != null && getContainerViewHolder().getPerson() != null && getContext() != null) {
            whatsNewIcon.setColorFilter(getContainerViewHolder().getPerson().getColor(getContext()));
        }

        primaryProblemText.setText(nowFeedItem.getEncounterReasonDisplayText());
        startDateText.setText(nowFeedItem.getStartDateDisplayText());
        endDateText.setText(nowFeedItem.getEndDateDisplayText());
        locationText.setText(nowFeedItem.getDepartmentDisplayText());
        // A blank What's New text hides the whole container, and the text is only set when it will
        // be shown.
        if (StringUtils.isBlank(nowFeedItem.getWhatsNewDisplayText())) {
            whatsNewContainer.setVisibility(View.GONE);
        } else {
            whatsNewText.setText(nowFeedItem.getWhatsNewDisplayText());
            whatsNewContainer.setVisibility(View.VISIBLE);
        }

        // The end date text was already set above; this only decides visibility, hiding the end
        // date row when that text is blank.
        if (StringUtils.isBlank(nowFeedItem.getEndDateDisplayText())) {
            endDateContainer.setVisibility(View.GONE);
        } else {
            endDateContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers a new listener on the window's shared-element reenter transition each time the
     * cell is attached; nothing is registered when the context is not an Activity.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof Activity) {
            transitionListener = new MyChartNowFeedCell.MyChartNowTransitionListener();
            ((Activity) getContext()).getWindow().getSharedElementReenterTransition().addListener(transitionListener);
        }
    }

    /**
     * Removes the listener before calling the superclass so the transition no longer reaches this
     * cell through it, and clears the field so a second detach does nothing.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(getContext() instanceof Activity && transitionListener != null){
            ((Activity)getContext()).getWindow().getSharedElementReenterTransition().removeListener(transitionListener);
            transitionListener = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * The context id is stored on the patient before either navigation path runs; a person that is
     * not an IPEPatient does not receive it.
     */
    @Override
    public void onNavigate(Context context, IPEPerson person, String launchURI, String location) {

        if (person instanceof IPEPatient) {
            ((IPEPatient) person).setNowContextId(nowContextId);
        }
        // If the user does not prefer reduce motion, then we can perform the custom animations.
        if(!AccessibilityUtil.prefersReducedMotion(getContext())) {
            // On this path launchURI and location are not used: the menu item supplies its own
            // fixed launch URI plus the shared-element views.
            onMenuAction(context, person, new MyChartNowMenuItem(MyChartNowFeedCell.this));
        } else {
            super.onNavigate(context, person, launchURI, location);
        }
    }

    /**
     * Menu item standing for this cell's navigation target; it holds the cell through a weak
     * reference, so it does not keep the cell from being garbage collected.
     */
    public class MyChartNowMenuItem implements HomeMenuItem {
        private final WeakReference<MyChartNowFeedCell> cellRef;

        private MyChartNowMenuItem(MyChartNowFeedCell cell){
            cellRef = new WeakReference<>(cell);
        }

        @Override
        public String getId() {
            return "mychart_now_home_id";
        }

        @Override
        public String getLaunchUri() {
            return "epichttp://MyChartNow/Home";
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }

        /**
         * Returns four view and transition-name pairs (card, header background, header start
         * image, header end image), or null when the cell has been collected or any of those views
         * was never bound, so callers must handle null.
         */
        public Pair<View, String>[] getSharedElements() {
            MyChartNowFeedCell cell = cellRef.get();
            if (cell == null
                    || cell.cardView == null
                    || cell.headerBackground == null
                    || cell.headerStartImage == null
                    || cell.headerEndImage == null
                    ) {
                return null;
            }
            Pair<View, String> cardViewPair = new Pair<>(cell.cardView, "myChartNowCardExpansion");
            Pair<View, String> headerBackgroundPair = new Pair<>(cell.headerBackground, "myChartNowHeaderBackgroundTransition");
            Pair<View, String> headerStartImagePair = new Pair<>(cell.headerStartImage, "myChartNowHeaderStartImageTransition");
            Pair<View, String> headerEndImagePair = new Pair<>(cell.headerEndImage, "myChartNowHeaderEndImageTransition");

            return new Pair[] {cardViewPair, headerBackgroundPair, headerStartImagePair, headerEndImagePair};
        }

    }

    /**
     * Only the start callback does anything; the remaining callbacks are intentionally empty.
     */
    private class MyChartNowTransitionListener implements Transition.TransitionListener{

        @Override
        public void onTransitionStart(Transition transition) {
            // Fade in the text, details and action buttons when the reenter transition starts.
            if (MyChartNowFeedCell.this.primaryProblemText != null
                    && MyChartNowFeedCell.this.details != null
                    && MyChartNowFeedCell.this.actionButtons != null) {
                // Runs only when all three views exist. Each view is made fully transparent and
                // then fades to opaque over 150 ms; the three animations start on their own and
                // run together.
                MyChartNowFeedCell.this.primaryProblemText.setAlpha(0f);
                MyChartNowFeedCell.this.primaryProblemText.animate().alpha(1).setDuration(150);
                MyChartNowFeedCell.this.details.setAlpha(0f);
                MyChartNowFeedCell.this.details.animate().alpha(1).setDuration(150);
                MyChartNowFeedCell.this.actionButtons.setAlpha(0f);
                MyChartNowFeedCell.this.actionButtons.animate().alpha(1).setDuration(150);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }
    }
}
