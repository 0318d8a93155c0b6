/*
 * Manages two banners in one inflated layout: a loading banner for organizations still loading,
 * and a main banner for load errors or updates from other organizations. setupBanner wires the two
 * buttons, hides both banners, applies default styling and marks the view initialized; button taps
 * do nothing until it runs. setRefreshInfo stores a CommunityDataRefreshInfo and either shows a
 * generic default banner or decides each banner separately, loading banner first. Once the user
 * dismisses the loading banner, it stays hidden across later updates until hideBanners or
 * setupBanner clears the dismissed flag. Colors come from the current theme, and styling is
 * skipped when there is none.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Implements a common view that is used to advertise to the user the fact that a community data source has either changed or is currently loading.
 */
public class CommunityDataSourceRefreshView extends FrameLayout {
    private LinearLayout bannerMain;
    private LinearLayout loadingBanner;
    private ImageView refreshIcon;
    private ImageView loadingIcon;
    private TextView refreshTitle;
    private TextView refreshBody;
    private TextView loadingTitle;
    private ActionButton refreshButton;
    private ActionButton loadingButton;
    /**
     * Set to true only by setupBanner and never reset here.
     */
    private boolean initialized;

    private CommunityDataRefreshInfo refreshInfo;

    private IOnRefreshBannerTappedDelegate delegate;

    /**
     * Set by the loading banner's button and cleared by hideBanners and setupBanner; while true,
     * showLoadingBanner keeps that banner hidden.
     */
    private boolean dismissed = false;

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors inflate, so the child view references are ready once construction
        // finishes.
        inflateViews();
    }

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    private void inflateViews() {
        // Inflating with no parent means the layout root's own layout attributes are not applied;
        // addView gives it this container's default params.
        LinearLayout inflatedView = (LinearLayout) inflate(getContext(), R.layout.wp_community_datasource_refresh, null);
        addView(inflatedView);

        bannerMain = (LinearLayout) inflatedView.findViewById(R.id.wp_h2g_main_banner);
        loadingBanner = (LinearLayout) inflatedView.findViewById(R.id.wp_h2g_loading_banner);
        refreshIcon = (ImageView) inflatedView.findViewById(R.id.wp_h2g_refresh_icon);
        loadingIcon = (ImageView) inflatedView.findViewById(R.id.wp_h2g_loading_icon);
        refreshTitle = (TextView) inflatedView.findViewById(R.id.wp_h2g_refresh_banner_title);
        refreshBody = (TextView) inflatedView.findViewById(R.id.wp_h2g_refresh_banner_text);
        loadingTitle = (TextView) inflatedView.findViewById(R.id.wp_h2g_loading_banner_title);
        refreshButton = (ActionButton) inflatedView.findViewById(R.id.wp_h2g_refresh_action_button);
        loadingButton = (ActionButton) inflatedView.findViewById(R.id.wp_h2g_loading_action_button);
    }

    private void onRefreshBannerTapped(View v) {
        // With no delegate the tap is dropped.
        if(delegate == null) {
            return;
        }
        delegate.onBannerTapped();
    }

    private void onLoadingBannerDismissed(View v) {
        dismissed = true;
        loadingBanner.setVisibility(View.GONE);
    }

    // shows the loading banner at the top or makes sure it is hidden
    private void showLoadingBanner() {
        // isLoadingVisible also has to pass. For example, loadingCount 2 with errorCount 1 and no
        // org names hides the loading banner, leaving the main banner to report.
        if(dismissed || refreshInfo == null || refreshInfo.getLoadingCount() <= 0 || !refreshInfo.isLoadingVisible()) {
            loadingBanner.setVisibility(GONE);
            return;
        }

        loadingBanner.setVisibility(VISIBLE);
        int loadingCount = refreshInfo.getLoadingCount();
        // Without org names the title is generic. One loading org shows its name, and for example
        // a count of 3 uses the plural string with "3".
        if(!refreshInfo.hasOrgNames()) {
            loadingTitle.setText(getContext().getString(R.string.wp_community_update_banner_loading_title_no_org_names));
        } else if(loadingCount == 1) {
            loadingTitle.setText(getContext().getString(R.string.wp_community_update_banner_loading_title, refreshInfo.getLoadingOrgName()));
        } else {
            loadingTitle.setText(getContext().getString(R.string.wp_community_update_banner_loading_title_plural, String.valueOf(loadingCount)));
        }
        // Every status other than ERROR also restyles the main banner as informational. Because
        // setRefreshInfo calls showRefreshBanner afterwards, the main banner's own style is what
        // remains.
        setBannerStyle(CommunityDataRefreshStatus.LOADING);
    }

    private void showRefreshBanner() {
        // The main banner is hidden when there are neither errors nor other organizations to
        // report.
        if(refreshInfo == null || (refreshInfo.getErrorCount() <= 0 && refreshInfo.getOtherOrgCount() <= 0)) {
            bannerMain.setVisibility(GONE);
            return;
        }

        CommunityDataRefreshStatus status = null;
        Context context = getContext();
        bannerMain.setVisibility(VISIBLE);
        int errorCount = refreshInfo.getErrorCount();
        int otherOrgCount = refreshInfo.getOtherOrgCount();

        // For example, errors 2 and others 1 give the plural error title with "2" and a body
        // naming the other org. Errors 1 and others 0 name the failing org with the generic error
        // body. Errors 0 and others 3 use NORMAL style with the plural title "3".
        if(errorCount > 0 && otherOrgCount > 0) {
            status = CommunityDataRefreshStatus.ERROR;
            if(errorCount == 1) {
                refreshTitle.setText(context.getString(R.string.wp_community_update_banner_error_title, refreshInfo.getErrorOrgName()));
            } else {
                refreshTitle.setText(getContext().getString(R.string.wp_community_update_banner_error_title_plural, String.valueOf(errorCount)));
            }

            if(otherOrgCount == 1) {
                refreshBody.setText(context.getString(R.string.wp_community_update_banner_error_body_other_orgs, refreshInfo.getOtherOrgName()));
            } else {
                refreshBody.setText(context.getString(R.string.wp_community_update_banner_error_body_other_orgs_plural, String.valueOf(otherOrgCount)));
            }
        } else if(errorCount > 0) {
            status = CommunityDataRefreshStatus.ERROR;
            if(errorCount == 1) {
                refreshTitle.setText(context.getString(R.string.wp_community_update_banner_error_title, refreshInfo.getErrorOrgName()));
            } else {
                refreshTitle.setText(getContext().getString(R.string.wp_community_update_banner_error_title_plural, String.valueOf(errorCount)));
            }
            refreshBody.setText(context.getString(R.string.wp_community_update_banner_error_body));
        } else {
            status = CommunityDataRefreshStatus.NORMAL;
            if(otherOrgCount == 1) {
                refreshTitle.setText(context.getString(R.string.wp_community_update_banner_standard_title, refreshInfo.getOtherOrgName()));
            } else {
                refreshTitle.setText(context.getString(R.string.wp_community_update_banner_standard_title_plural, String.valueOf(otherOrgCount)));
            }
            refreshBody.setText(context.getString(R.string.wp_community_update_banner_standard_body));
        }

        setBannerStyle(status);
    }

    /**
     * Always restyles both banners; status affects only the main banner. ERROR sets a warning
     * background, black title and an untinted yield icon. Any other status sets the informational
     * background, an action-colored title and a tinted information icon.
     */
    private void setBannerStyle(CommunityDataRefreshStatus status) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme == null) {
            return;
        }
        Context context = getContext();
        int informationalColor = theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
        int warningColor = theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
        int actionColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);

        loadingBanner.setBackgroundColor(informationalColor);
        loadingTitle.setTextColor(actionColor);
        Drawable loadingDrawable = loadingIcon.getDrawable();
        UiUtil.applyTint(loadingDrawable, actionColor);

        if(status == CommunityDataRefreshStatus.ERROR) {
            bannerMain.setBackgroundColor(warningColor);
            refreshTitle.setTextColor(getResources().getColor(R.color.wp_Black));
            Drawable drawable = getResources().getDrawable(R.drawable.yield_yellow);
            refreshIcon.setImageDrawable(drawable);
        } else {
            bannerMain.setBackgroundColor(informationalColor);
            refreshTitle.setTextColor(actionColor);
            Drawable drawable = getResources().getDrawable(R.drawable.wp_information_circle_outline);
            refreshIcon.setImageDrawable(drawable);
            Drawable refreshDrawable = refreshIcon.getDrawable();
            UiUtil.applyTint(refreshDrawable, actionColor);
        }

        loadingButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
        refreshButton.setStyle(ActionButton.ButtonStyle.TERTIARY);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Clearing dismissed lets the next update show the loading banner again.
     */
    public void hideBanners() {
        bannerMain.setVisibility(GONE);
        loadingBanner.setVisibility(GONE);
        dismissed = false;
    }

    /**
     * Shows only the main banner with the no-org-names text in NORMAL style. It does not change
     * dismissed.
     */
    public void showDefaultBanner() {
        bannerMain.setVisibility(VISIBLE);
        loadingBanner.setVisibility(GONE);

        Context context = getContext();
        refreshTitle.setText(context.getString(R.string.wp_community_update_banner_standard_title_no_org_names));
        refreshBody.setText(context.getString(R.string.wp_community_update_banner_standard_body));
        setBannerStyle(CommunityDataRefreshStatus.NORMAL);
    }

    public void setRefreshInfo(CommunityDataRefreshInfo refreshInfo) {
        this.refreshInfo = refreshInfo;
        // refreshInfo must be non-null, since it is dereferenced here. The default banner appears
        // only when all three counts are zero and there are no org names. With zero counts but
        // hasOrgNames true, both show methods hide their banners instead.
        if(refreshInfo.getLoadingCount() == 0 && refreshInfo.getErrorCount() == 0 && refreshInfo.getOtherOrgCount() == 0 && !refreshInfo.hasOrgNames()) {
            showDefaultBanner();
        } else {
            showLoadingBanner();
            showRefreshBanner();
        }
    }

    /**
     * Sets up the view according to the supplied {@link IOnRefreshBannerTappedDelegate}
     * @param delegate A delegate that handles data source refresh banner tap events
     */
    public void setupBanner(IOnRefreshBannerTappedDelegate delegate) {
        this.delegate = delegate;

        final CommunityDataSourceRefreshView view = this;
        bannerMain.setVisibility(GONE);
        loadingBanner.setVisibility(GONE);
        dismissed = false;

        // The main banner's button forwards to the delegate, while the loading banner's button
        // only dismisses that banner.
        refreshButton.setOnClickListener(v -> view.onRefreshBannerTapped(v));

        loadingButton.setOnClickListener(v -> view.onLoadingBannerDismissed(v));

        setBannerStyle(CommunityDataRefreshStatus.NORMAL);

        initialized = true;
    }

    /**
     * setBannerStyle treats only ERROR differently; NORMAL and LOADING are styled alike.
     */
    public enum CommunityDataRefreshStatus {
        NORMAL,
        LOADING,
        ERROR
    }

    /**
     * Immutable snapshot of refresh counts and names. It can travel in a Parcel, provided
     * writeToParcel and the Parcel constructor keep the same field order.
     */
    public static class CommunityDataRefreshInfo implements Parcelable {
        private final int otherOrgCount;
        private final String otherOrgName;
        private final int errorCount;
        private final String errorOrgName;
        private final int loadingCount;
        private final String loadingOrgName;
        private final boolean hasOrgNames;

        public CommunityDataRefreshInfo(int otherOrgCount, String otherOrgName, int errorCount, String errorOrgName, int loadingCount, String loadingOrgName, boolean hasOrgNames) {
            this.otherOrgCount = otherOrgCount;
            this.otherOrgName = otherOrgName;
            this.errorCount = errorCount;
            this.errorOrgName = errorOrgName;
            this.loadingCount = loadingCount;
            this.loadingOrgName = loadingOrgName;
            this.hasOrgNames = hasOrgNames;
        }

        public boolean hasOrgNames() {
            return hasOrgNames;
        }

        public int getErrorCount() {
            return errorCount;
        }

        public String getErrorOrgName() {
            return errorOrgName;
        }

        public int getLoadingCount() {
            return loadingCount;
        }

        public String getLoadingOrgName() {
            return loadingOrgName;
        }

        public CommunityDataRefreshStatus getStatus() {
            // Errors outrank loading; for example errorCount 1 with loadingCount 2 gives ERROR.
            if(errorCount > 0) {
                return CommunityDataRefreshStatus.ERROR;
            } else if(loadingCount > 0) {
                return CommunityDataRefreshStatus.LOADING;
            } else {
                return CommunityDataRefreshStatus.NORMAL;
            }
        }

        public int getOtherOrgCount() {
            return otherOrgCount;
        }

        public String getOtherOrgName() {
            return otherOrgName;
        }

        public boolean isLoadingVisible() {
            // True when org names are known, or when there are no errors or other orgs to report.
            // For example, hasOrgNames false with otherOrgCount 1 gives false.
            return hasOrgNames || (otherOrgCount <= 0 && errorCount <= 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(otherOrgCount);
            dest.writeString(otherOrgName);
            dest.writeInt(errorCount);
            dest.writeString(errorOrgName);
            dest.writeInt(loadingCount);
            dest.writeString(loadingOrgName);
            // Written as a one-element array because the Parcel constructor reads it back with
            // readBooleanArray into an array of length 1, and the two lengths must match.
            dest.writeBooleanArray(new boolean[] { hasOrgNames });
        }

        public static final Creator<CommunityDataRefreshInfo> CREATOR = new Creator<CommunityDataRefreshInfo>() {
            @Override
            public CommunityDataRefreshInfo createFromParcel(Parcel source) {
                return new CommunityDataRefreshInfo(source);
            }

            @Override
            public CommunityDataRefreshInfo[] newArray(int size) {
                return new CommunityDataRefreshInfo[size];
            }
        };

        /**
         * Reads fields in exactly the order writeToParcel wrote them; changing either method alone
         * corrupts every later field.
         */
        public CommunityDataRefreshInfo(Parcel source) {
            otherOrgCount = source.readInt();
            otherOrgName = source.readString();
            errorCount = source.readInt();
            errorOrgName = source.readString();
            loadingCount = source.readInt();
            loadingOrgName = source.readString();
            boolean[] flags = new boolean[1];
            source.readBooleanArray(flags);
            hasOrgNames = flags[0];
        }
    }

    /**
     * Delegate to react to tap events on data source refresh banners.
     */
    public interface IOnRefreshBannerTappedDelegate {
        /**
         * Called when the main banner's button is tapped, and only if a delegate was supplied to
         * setupBanner.
         */
        void onBannerTapped();
    }
}
