package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.R;

/**
 * Button use to navigate to add another view when clicked on with an animation.
 */
public class QuickLinkButton extends FrameLayout implements View.OnClickListener{

    protected QuickLinkData item;
    protected CoreButton button;
    protected IImageDataSource imageSource;
    protected float progress;

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int expandedSize;
    private int smallSize;
    private int startFrameHeight = 0;

    public QuickLinkButton(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        button = new CoreButton(context);
        button.setType(CoreButton.ButtonType.SHORTCUT);
        button.setPriority(ButtonPriority.SECONDARY);
        button.setOrientation(ButtonOrientation.VERTICAL);
        addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadDimensions(button);
        refresh();
    }

    /**
     * The defaults apply until setEndFrame or setStartFrame replaces them with sizes given by the
     * caller.
     */
    private void loadDimensions(CoreButton button) {
        expandedSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
        smallSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);
    }

    /**
     * Moves the button along the line from start to end by setting margins, shrinks the icon from
     * expandedSize to smallSize, and fades the text out over the first third of progress. For
     * example, at a progress of 0.2 the text alpha is 0.4.
     */
    private void applyProgress(float progress) {
        int width = interpolate(progress, startX, endX);
        int height = interpolate(progress, startY, endY);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

        // The margins are reduced by the button's own padding so that the visible content, not the
        // padded box, lands on the target point.
        int paddingStart = button.getPaddingStart();
        int paddingTop = button.getPaddingTop();
        width -= paddingStart;
        height -= paddingTop;

        if (layoutParams != null) {
            layoutParams.topMargin = height;
            layoutParams.setMarginStart(width);
            setLayoutParams(layoutParams);
        }

        int iconSize = interpolate(progress, expandedSize, smallSize);
        button.setIconSize(iconSize);
        float textProgress = progress * 3;
        if(textProgress > 1) {
            textProgress = 1;
        }
        button.setTextAlpha(1 - textProgress);
    }

    public void bind(QuickLinkData item) {
        // The "more" item is identified by comparing launch URIs with a freshly created more-item.
        if(item.getMenuItem().getLaunchUri().equals(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri())) {
            button.setPriority(ButtonPriority.PRIMARY);
            button.setTone(ButtonTone.CUSTOM);
            button.setIconColorOverride(item.getIconColor());
            button.setToneColorOverride(item.getToneColor());
        }
        this.item = item;
        this.imageSource = item.getMenuItem().getIcon(getContext());
        button.setOnClickListener(this);
        refresh();
    }

    /**
     * Restores the defaults that bind may have changed so the view can be reused. The tone and
     * color overrides are left as they are.
     */
    public void unbind() {
        this.item = null;
        button.setText("");
        button.setPriority(ButtonPriority.SECONDARY);
        this.imageSource = null;
    }

    /**
     * Progress is clamped to the range 0 to 1. For example, 1.4 is applied as 1.
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        if(progress > 1) {
            progress = 1;
        }
        this.progress = progress;
        applyProgress(progress);
    }

    protected int getLayoutId() {
        return R.layout.wp_hmp_quicklink;
    }

    /**
     * @return The bottom Y-coordinate (in pixels) for the button's start animation location.
     */
    public float getStartFrameBottom(){
        return getStartLocationFrameY() + getStartFrameHeight();
    }

    /**
     * @return The current height of the button's start animation frame (in pixels).
     */
    public float getStartFrameHeight(){
        return startFrameHeight;
    }

    /**
     * @return The top Y-coordinate (in pixels) for the button's start animation location.
     */
    public float getStartLocationFrameY(){
        return startY;
    }
    /**
     * Sets the location and starting size of the button frame for function migration animations.
     * The x and y coordinates define the center location for the button's animated options indicator.
     * @param x The x coordinate to place the button's center at.
     * @param y The y coordinate for the button's initial location.
     * @param initialDimension The size of the button's initial square image.
     */
    public void setStartFrame(float x, float y, float initialDimension){
        // Centers the button horizontally on x. For example, with x=100, a width of 80 and a
        // dimension of 40, the result is 100-20=80.
        int adjustedX = (int)x - (int)(button.getWidth() - initialDimension) / 2;

        int newSmallSize = (int)initialDimension;
        int adjustedY = (int)y - newSmallSize / 2;
        // The frame given here becomes the end of the animation and the icon size at progress 1.
        setEndLocation(adjustedX, adjustedY);
        this.smallSize = newSmallSize;
    }

    /**
     * @param x The final x location for the button.
     * @param y The final y location for the button.
     */
    public void setEndLocation(int x, int y) {
        endX = x;
        endY = y;
        refresh();
    }

    /**
     * Sets the small frame location and size for Function migration animations.
     * The x and y coordinates define the center location for the button's animated options indicator.
     * @param x The x coordinate to place the button's center at.
     * @param y The y coordinate for the button's initial location.
     * @param finalDimension Dimension for final image size.
     */
    public void setEndFrame(float x, float y, float finalDimension){
        setStartLocation((int)x, (int)y);
        Resources res = getResources();
        // The expanded icon size is the final dimension minus text padding on both sides.
        expandedSize = (int) finalDimension - res.getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2;
    }

    public void setStartLocation(int x, int y) {
        startX = x;
        startY = y;
        refresh();
    }

    protected void refresh() {

        applyProgress(progress);

        if (item != null && item.getMenuItem() != null) {
            button.setText(item.getMenuItem().getDisplayText().toString());
        }

        if (imageSource != null) {
            button.loadIcon(imageSource, false, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable processImage(BitmapDrawable drawable) {
                    if (item != null && drawable != null) {
                        UiUtil.applyTint(drawable, item.getIconColor());
                    }
                    return drawable;
                }
            });
        }

        //For the "View all menu options" button which acts differently than others, localize and set it's contDesc.
        if (item != null && item.getMenuItem().getLaunchUri().equalsIgnoreCase(HomeMenuItems.createMoreMenuItem(getContext()).getLaunchUri())) {
            button.setContentDescriptionOverride(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options));
        }

        //Determine button's startFrame height.
        if(button.getHeight() > startFrameHeight){
            startFrameHeight = button.getHeight() + (int)button.getTextSize();
        }
    }

    protected static int interpolate(float ratio, int start, int end) {
        // Truncates toward zero. For example, 0.5 between 10 and 15 gives 12.
        return (int) (start + (ratio * (end - start)));
    }

    @Override
    public void onClick(View v) {
        if (listener != null && item != null && item.getMenuItem() != null) {
            listener.onMenuAction(v.getContext(), null, item.getMenuItem());
        }
    }

    private ExploreMoreListener listener;

    public void setFeatureSelectionListener(ExploreMoreListener listener) {
        this.listener = listener;
    }

    public QuickLinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public QuickLinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
