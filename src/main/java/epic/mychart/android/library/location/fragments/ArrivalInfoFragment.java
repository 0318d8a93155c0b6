package epic.mychart.android.library.location.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Shared screen for the arrival workflow: a header image circle, title, description and up to
 * three buttons, filled in by subclasses through configureViews.
 */
public abstract class ArrivalInfoFragment extends Fragment
{
    private View imageContainerView;
    private View circleView;
    private View contentContainerView;

    private TextView titleTextView;
    private TextView descriptionTextView;

    private CoreButton positiveButton;
    private CoreButton negativeButton;
    private CoreButton neutralButton;

    private ImageView imageView;
    private ImageView overlayImageView;
    IComponentHost componentHost;

    /**
     * Creates the necessary arguments to pass into the fragment.
     *
     * @param userContext The user context for this fragment.
     * @return An instance of the argument bundle.
     */
    static Bundle createArguments(@NonNull UserContext userContext)
    {
        Bundle arguments = new Bundle();
        // The "userContext" key must match the one read back in getUserContext.
        arguments.putParcelable("userContext", userContext);
        return arguments;
    }

    /** {@inheritDoc}*/
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wp_apt_arrival_info_fragment, container, false);

        imageContainerView = rootView.findViewById(R.id.wp_image_container_view);
        circleView = rootView.findViewById(R.id.wp_circle_view);
        contentContainerView = rootView.findViewById(R.id.wp_content_container_view);

        titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        descriptionTextView = rootView.findViewById(R.id.wp_description_text_view);

        positiveButton = rootView.findViewById(R.id.wp_positive_button);
        negativeButton = rootView.findViewById(R.id.wp_negative_button);
        neutralButton = rootView.findViewById(R.id.wp_neutral_button);

        imageView = rootView.findViewById(R.id.wp_image_view);
        overlayImageView = rootView.findViewById(R.id.wp_overlay_image);

        // Order matters: views must be bound before configureViews sets their content, and the
        // theme is applied afterwards so it overrides colors from the layout.
        setupActionBar();
        configureViews();
        applyTheme(rootView);
        // The circle is kept at 10% opacity as a faint backdrop behind the images.
        circleView.setAlpha(0.1f);

        return rootView;
    }

    /**
     * Configures all the views and content to be displayed in this fragment. Subclasses should
     * call setContent(), setTopImageResource(), setOverlayImageResource(), and setButtonListeners()
     * appropriately depending on configuration.
     */
    abstract void configureViews();

    /**
     * Sets custom contents of the views belonging to this activity.
     *
     * @param titleText       Main title.
     * @param descriptionText Description of this activity, usually an explanation of what will
     *                        happen to the Check-In wants to be done.
     * @param positiveButton  The primary button (e.g. Check-In). Pass {@code null} to hide the
     *                        button.
     * @param negativeButton  The secondary button (e.g. Don't ask me again) Pass {@code null} to
     *                        hide the button.
     * @param neutralButton   The tertiary button (e.g. Cancel). Pass {@code null} to hide the
     *                        button.
     */
    void setContent(String titleText, String descriptionText, String positiveButton, String negativeButton, String neutralButton){
        titleTextView.setText(titleText);
        descriptionTextView.setText(descriptionText);

        // Blank or null text hides a button entirely instead of showing an empty one.
        if (StringUtils.isBlank(positiveButton)){
            this.positiveButton.setVisibility(View.GONE);
        }
        else {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setText(positiveButton);
        }

        if (StringUtils.isBlank(negativeButton)){
            this.negativeButton.setVisibility(View.GONE);
        }
        else {
            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeButton.setText(negativeButton);
        }

        if (StringUtils.isBlank(neutralButton)){
            this.neutralButton.setVisibility(View.GONE);
        }
        else {
            this.neutralButton.setVisibility(View.VISIBLE);
            this.neutralButton.setText(neutralButton);
        }

        // Focus goes to the title so accessibility services start reading from the top.
        titleTextView.requestFocus();
    }

    /**
     * Sets the drawable resource ID to display in the large circle above the text content.
     *
     * @param resourceId The resource ID of the drawable.
     */
    void setTopImageResource(int resourceId)
    {
        imageView.setImageResource(resourceId);
    }

    /**
     * Sets the drawable resource ID to display in the smaller image in the circle above the text
     * content.
     *
     * @param resourceId The resource ID of the drawable.
     */
    void setOverlayImageResource(int resourceId)
    {
        overlayImageView.setImageResource(resourceId);
    }

    /**
     * Animates the current overlay image to be replaced with a different one.
     *
     * @param imageCurrentlyDisplayed The current overlay image's resource ID.
     * @param imageToDisplay          The resource ID of the desired overlay image.
     */
    void animateOverlayImage(int imageCurrentlyDisplayed, final int imageToDisplay)
    {
        // Specify visual to animate off
        overlayImageView.setImageResource(imageCurrentlyDisplayed);

        // Set animation
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.7f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        // Scale previous item out and animate the new one in
        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                overlayImageView.setImageResource(imageToDisplay);
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.7f);
                scaleAnimation1.setDuration(500);
                scaleAnimation1.setInterpolator(new BounceInterpolator());
                overlayImageView.setAnimation(scaleAnimation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Start animation
        overlayImageView.setAnimation(scaleAnimation);
    }

    /**
     * Sets the on click listeners for the positive, negative, and neutral buttons in this activity
     * respectively.
     *
     * @param listener1 The first button's click listener.
     * @param listener2 The second button's click listener.
     * @param listener3 The third button's click listener.
     */
    void setButtonListeners(View.OnClickListener listener1, View.OnClickListener listener2, View.OnClickListener listener3){
        // A null listener leaves that button without a click handler, which is how subclasses opt
        // out of a button.
        positiveButton.setOnClickListener(listener1);
        negativeButton.setOnClickListener(listener2);
        neutralButton.setOnClickListener(listener3);
    }

    /**
     * Gets the UserContext object to use.
     *
     * @return The UserContext object to use.
     */
    UserContext getUserContext()
    {
        // Returns null when arguments are missing, so callers that dereference it need the
        // arguments built by createArguments.
        if (getArguments() == null || !getArguments().containsKey("userContext")) {
            return null;
        }
        return getArguments().getParcelable("userContext");
    }

    /** {@inheritDoc}*/
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
            // Hosts that implement IComponentHost are notified of a visibility change as soon as
            // the fragment attaches.
            componentHost.onVisibilityChanged(false);
        }
    }

    /**
     * Called from onCreateView, applies the theme to the component.
     *
     * @param view - The root view for the fragment, so children can be found from it.
     */
    private void applyTheme(View view) {
        if (getUserContext() != null && getUserContext().getOrganization() != null){
            IPETheme theme = getUserContext().getOrganization().getTheme();

            // Without a theme the layout's default colors are kept.
            if (theme == null) {
                return;
            }

            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            imageContainerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
            contentContainerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            titleTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    private void setupActionBar() {
        if (!(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // This assumes a user context with an organization; unlike applyTheme it does not check
        // for null.
        getUserContext().getOrganization().getBrandLogo(getContext(), new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source)
            {
                // The logo loads asynchronously and the fragment may be detached by then, so a
                // missing context ends the callback early.
                if (getContext() == null) {
                    return;
                }
                final ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(drawable);
                actionBar.setCustomView(imageView);

                // -1 is the default meaning no announcement; subclasses override
                // getAnnouncementResId to supply one.
                if (getAnnouncementResId() != -1) {
                    // Run a delayed accessibility announcement using the logo image.
                    imageView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            imageView.announceForAccessibility(getResources().getString(getAnnouncementResId()));
                        }
                    });
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource source) { }
        }, false);
    }

    /**
     * Gets the resource ID for the text that should be announced once the brand logo has loaded.
     *
     * @return The resource ID.
     */
    public int getAnnouncementResId() {
        return -1;
    }
}
