/*
 * Shows up to three action buttons for a feed item and sends taps to an ExploreMoreListener. bind
 * looks up its child views on first use. It then shows each of the primary, secondary and tertiary
 * buttons only when that action exists and has a non-blank URI, and gives each shown button a
 * click that goes through handleAction. The whole control is hidden when no button qualifies.
 * handleAction reads the exploreMoreListener field when the tap happens, so clicks go to the
 * listener from the most recent bind.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.HealthSummaryIcons;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

public class FeedActionButtonsControl extends LinearLayout {

    private CoreButton primaryButton;
    private CoreButton secondaryButton;
    private CoreButton tertiaryButton;
    private View divider;
    private ExploreMoreListener exploreMoreListener;

    public FeedActionButtonsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedActionButtonsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * onActionSelected fires first for every action. Post types are then wrapped in an
     * ActionButtonMenuItem carrying the feed item, URI and type. REDIRECT and FDI navigate to the
     * URI with eventSource. RELOAD sends a marker. A type not listed here gets only the
     * onActionSelected call.
     */
    private void handleAction(ActionButtonsListener feedItem,
                              Action action, IPEPerson person, String eventSource) {
        exploreMoreListener.onActionSelected(feedItem, action);
        switch (action.getType()) {
            case HARD_POST:
            case SOFT_POST:
            case INVISIBLE_POST:
                exploreMoreListener.onMenuAction(getContext(), person, new ActionButtonMenuItem(feedItem, action.getUri(), action.getType()));
                break;
            case REDIRECT:
            case FDI:
                exploreMoreListener.onNavigate(getContext(), person, action.getUri(), eventSource);
                break;
            case RELOAD:
                // Reload carries no URI; the empty RefreshHomeMarker only marks the request.
                exploreMoreListener.onMenuAction(getContext(), person, new RefreshHomeMarker());
                break;
        }
    }

    /**
     * Only the primary and secondary buttons get a priority here; the tertiary button keeps the
     * styling from its layout.
     */
    private void findViews() {
        primaryButton = (CoreButton) findViewById(R.id.wp_feed_primary_button);
        primaryButton.setPriority(ButtonPriority.PRIMARY);
        secondaryButton = (CoreButton) findViewById(R.id.wp_feed_secondary_button);
        secondaryButton.setPriority(ButtonPriority.SECONDARY);
        tertiaryButton = (CoreButton) findViewById(R.id.wp_feed_tertiary_button);
        divider = findViewById(R.id.wp_divider);
    }

    /**
     * buttonsListener supplies the actions, feedItem is what handleAction passes on, and
     * effectTokenString becomes the eventSource for navigation; person may be null and is passed
     * through unchanged.
     */
    public void bind(final ActionButtonsListener buttonsListener, final String effectTokenString,
                     @Nullable final IPEPerson person, ExploreMoreListener exploreMoreListener,
                     final ActionButtonsListener feedItem, boolean forceUpdateView) {
        // A null primaryButton means the lookup has not run yet. findViews uses the results
        // straight away, so the child views must already exist when bind is first called.
        if (primaryButton == null) {
            findViews();
        }
        // Priorities are set again on every bind, which resets any change a caller made through
        // getSecondaryButton since the last bind.
        primaryButton.setPriority(ButtonPriority.PRIMARY);
        secondaryButton.setPriority(ButtonPriority.SECONDARY);

        this.exploreMoreListener = exploreMoreListener;

        // This becomes true if any of the three checks passes, and it decides the control's own
        // visibility at the end.
        boolean showButton = false;

        // An action counts only if its URI is non-blank; an action that has display text but a
        // blank URI still hides its button.
        if (buttonsListener.getPrimaryAction() != null
                && !StringUtils.isBlank(buttonsListener.getPrimaryAction().getUri())) {
            setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            showButton = true;
            primaryButton.setText(buttonsListener.getPrimaryAction().getDisplayText());
            primaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is fetched again when the button is tapped, so the click uses
                    // whatever getPrimaryAction returns at that moment.
                    handleAction(feedItem, buttonsListener.getPrimaryAction(), person, effectTokenString);
                }
            });
        } else {
            // Clearing the listener means a hidden button does not keep a click handler from an
            // earlier bind.
            primaryButton.setVisibility(View.GONE);
            primaryButton.setOnClickListener(null);
        }

        if (buttonsListener.getSecondaryAction() != null
                && !StringUtils.isBlank(buttonsListener.getSecondaryAction().getUri())) {
            showButton = true;
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(buttonsListener.getSecondaryAction().getDisplayText());
            secondaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(feedItem, buttonsListener.getSecondaryAction(), person, effectTokenString);
                }
            });
        } else {
            secondaryButton.setVisibility(View.GONE);
            secondaryButton.setOnClickListener(null);
        }
        if (buttonsListener.getTertiaryAction() != null
                && !StringUtils.isBlank(buttonsListener.getTertiaryAction().getUri())){
            showButton = true;
            // The divider is shown and hidden together with the tertiary button and nothing else.
            divider.setVisibility(VISIBLE);
            tertiaryButton.setVisibility(VISIBLE);
            // The tint is read once per bind and captured, so the text and the tinted icon use the
            // same color.
            final int orgTintColor = ContextProvider.getInstance().createOrganizationContext()
                    .getOrganization().getTheme().getBrandedColor(getContext(),
                            IPETheme.BrandedColor.TINT_COLOR);
            tertiaryButton.setText(buttonsListener.getTertiaryAction().getDisplayText());
            tertiaryButton.setTextColorOverride(orgTintColor);
            IImageDataSource iconDataSource = HealthSummaryIcons.createHealthSummaryIcon(getContext(), buttonsListener.getTertiaryAction().getIconKey());
            // An icon is loaded only when the icon key gives a source; the processor tints that
            // bitmap in place and returns the same drawable.
            if (iconDataSource != null){
                tertiaryButton.loadIcon(iconDataSource, false, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable processImage(BitmapDrawable imageDrawable) {
                        UiUtil.applyTint(imageDrawable, orgTintColor);
                        return imageDrawable;
                    }
                });
            }
            tertiaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    handleAction(feedItem, buttonsListener.getTertiaryAction(), person, effectTokenString);
                }
            });
        } else {
            divider.setVisibility(GONE);
            tertiaryButton.setVisibility(GONE);
            tertiaryButton.setOnClickListener(null);
        }
        // Visibility is decided after all three checks, so the control is GONE only when none of
        // the actions has a usable URI.
        setVisibility(showButton ? View.VISIBLE : View.GONE);

    }

    public CoreButton getSecondaryButton(){
        return secondaryButton;
    }

    /**
     * Any of the getters may return null, which hides the matching button.
     */
    public interface ActionButtonsListener {
        Action getPrimaryAction();
        Action getSecondaryAction();
        Action getTertiaryAction();
    }

    /**
     * Carries no data: the id, text, icon and launch URI are null, and the synonyms are an empty
     * array.
     */
    public static class RefreshHomeMarker implements HomeMenuItem {

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        @Nullable
        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }

        @Nullable
        @Override
        public String getLaunchUri() {
            return null;
        }
    }

    /**
     * Holds the launch URI, the action type and the object that supplied the action; its display
     * members return null or an empty array, like RefreshHomeMarker.
     */
    public static class ActionButtonMenuItem implements HomeMenuItem {

        private ActionButtonsListener feedItem;
        private String launchUri;
        private Action.ActionUriType uriType;

        public ActionButtonMenuItem(ActionButtonsListener feedItem, String launchUri, Action.ActionUriType type) {
            this.feedItem = feedItem;
            this.launchUri = launchUri;
            this.uriType = type;
        }

        /**
         * Returns the source only when it is a FeedItem; any other ActionButtonsListener gives
         * null, so callers must handle null.
         */
        public FeedItem getFeedItem() {
            if (feedItem instanceof FeedItem) {
                return (FeedItem) feedItem;
            } else {
                return null;
            }
        }

        public Action.ActionUriType getUriType() {
            return uriType;
        }

        @Nullable
        @Override
        public String getLaunchUri() {
            return launchUri;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        @Nullable
        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }
    }
}
