/*
 * Shows an appointment's barcode section: a header and chevron that collapse or expand a holder
 * containing a barcode image and labels, all driven by an ArrivalViewModel. setViewModel wires the
 * header and chevron taps to a shared toggle, then subscribes to the model's title, bitmap,
 * arrival item text and showArrivalPrompt flag. The holder's current visibility is the only
 * expansion state: toggling reads it back, and setExpanded writes it along with the chevron's
 * rotation and accessibility description. Square bitmaps are drawn as fixed-size 2D codes; others
 * are stretched to the image view's laid-out width as 1D codes.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ArrivalViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * This Class represents the barcode section of barcode and arrival functionality.
 */
public class BarcodeView extends FrameLayout implements DetailViewModelBinder {
    private ImageView barcodeImage;
    private TextView keyLabel;
    private TextView detailLabel;
    private ImageView chevronIcon;
    private TextView headerLabel;
    private LinearLayout barcodeHolder;

    @Keep
    public BarcodeView(Context context) {
        super(context);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The following method initializes the view by retrieving all necessary references.
     */
    private void initViews() {
        View root = FrameLayout.inflate(getContext(), R.layout.wp_barcode_view, this);
        FrameLayout rootView = (FrameLayout) root.findViewById(R.id.wp_barcode_root_view);
        detailLabel = (TextView) root.findViewById(R.id.wp_barcode_detail_label);
        barcodeImage = (ImageView) root.findViewById(R.id.wp_barcode_image_view);
        keyLabel = (TextView) root.findViewById(R.id.wp_barcode_key_label);
        headerLabel = (TextView) root.findViewById(R.id.wp_barcode_header_label);
        chevronIcon = (ImageView) root.findViewById(R.id.wp_chevron_icon);
        barcodeHolder = (LinearLayout) root.findViewById(R.id.wp_barcode_holder);
    }

    /**
     * Hides the barcode holder when the first argument is true and shows it otherwise,
     * updating the chevron and optionally announcing the new state.
     */
    private void setExpanded(boolean shouldExpand, boolean shouldAnnounce) {
        // Rotation and content description are set together with the visibility, so the chevron's
        // direction and its spoken label stay consistent with the holder.
        if (shouldExpand) {
            barcodeHolder.setVisibility(GONE);
            chevronIcon.setRotation(0);
            String chevronCollapsedContentDescription =
                getResources()
                    .getString(R.string.wp_appointment_barcode_section_collapsed_ax);
            chevronIcon.setContentDescription(chevronCollapsedContentDescription);
            // Only taps pass true here; model updates pass false, so data-driven changes are not
            // spoken aloud.
            if (shouldAnnounce) announceForAccessibility(chevronCollapsedContentDescription);
        } else {
            barcodeHolder.setVisibility(VISIBLE);
            chevronIcon.setRotation(180);
            String chevronExpandedContentDescription =
                getResources()
                    .getString(R.string.wp_appointment_barcode_section_expanded_ax);
            chevronIcon.setContentDescription(chevronExpandedContentDescription);
            if (shouldAnnounce) announceForAccessibility(chevronExpandedContentDescription);
        }
    }

    /**
     * Runs on each binding. setOnClickListener replaces earlier listeners, so repeated binds leave
     * one handler per control. The chevron tint is reapplied from the current theme only when one
     * exists.
     */
    private void setupClickListeners() {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            chevronIcon.setColorFilter(tintColor);
        }

        headerLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });

        chevronIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });
    }

    /**
     * The following method retrieves the current visibility of the
     * barcodeHolder view and subsequently toggles the expansion and visibility
     * based on the current visibility.
     */
    private void toggleExpanded() {
        // A visible holder is passed as true, which hides it. For example, a tap while the holder
        // is VISIBLE yields GONE with the chevron at 0, and the next tap restores VISIBLE with the
        // chevron at 180.
        boolean isCollapsed = barcodeHolder.getVisibility() == VISIBLE;
        setExpanded(isCollapsed, true);
    }
    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        if (!(viewModel instanceof ArrivalViewModel)) {
            return;
        }
        // Listeners are wired only after the model type is confirmed, so a non-arrival model
        // leaves the header and chevron untouched.
        setupClickListeners();
        final ArrivalViewModel arrivalViewModel = (ArrivalViewModel) viewModel;
        PEBindingManager.release(this);
        arrivalViewModel.barcodeTitle.subscribeAndNotify(this, new IPEChangeEventListener<BarcodeView, LocalizedText>() {
            @Override
            public void onChange(BarcodeView owner, LocalizedText oldValue, LocalizedText newValue) {
                // A null title resolves to a null string and is still passed on, replacing any
                // earlier detail text.
                TextUtil.setText(owner.detailLabel, newValue == null ? null : newValue.getString(owner.getContext()));
            }
        });

        arrivalViewModel.qrCode.subscribeAndNotify(this, new IPEChangeEventListener<BarcodeView, Bitmap>() {
            @Override
            public void onChange(BarcodeView owner, Bitmap oldValue, Bitmap newValue) {
                // A missing bitmap hides only the image; the labels and the holder's expansion
                // stay as they are.
                if(newValue == null) {
                    owner.barcodeImage.setVisibility(GONE);
                } else {
                    owner.barcodeImage.setVisibility(VISIBLE);
                    // Equal height and width is the test for a 2D code. The dimension is rounded
                    // to the nearest pixel by adding 0.5 before truncating, so 120.6 becomes 121
                    // and 120.4 becomes 120. The bitmap is then scaled to that square without
                    // filtering.
                    if(newValue.getHeight() == newValue.getWidth()) { // Barcode is 2D, set scaling and image.
                        int desiredImgSide = (int)(getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
                        owner.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newValue, desiredImgSide, desiredImgSide, false));
                    } else {  // Barcode is 1D, set scaling and image.
                        // For a 1D code the target width is unknown until layout, so the view is
                        // set to fill its parent and the scaling waits for a global layout pass.
                        owner.barcodeImage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        owner.barcodeImage.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                            int desiredImgWidth = owner.barcodeImage.getWidth();
                            // Passes that report a zero width are skipped and the listener stays
                            // registered, so scaling happens on the first pass that yields a real
                            // width.
                            if (desiredImgWidth <= 0) {
                                return;
                            }
                            // Removing the listener before scaling keeps later layout passes from
                            // rescaling and resetting the bitmap.
                            owner.barcodeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The height comes from a fixed dimension, rounded like the 2D side,
                            // while the width follows the view. For example, a 900-pixel-wide view
                            // and a 90.5-pixel dimension give a 900 by 91 bitmap.
                            int desiredImgHeight = (int)(getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);
                            owner.barcodeImage.setImageBitmap(Bitmap.createScaledBitmap(newValue, desiredImgWidth, desiredImgHeight, false));
                            }
                        });
                    }
                }
            }
        });

        arrivalViewModel.arrivalItem.subscribeAndNotify(this, new IPEChangeEventListener<BarcodeView, LocalizedText>() {
            @Override
            public void onChange(BarcodeView owner, LocalizedText oldValue, LocalizedText newValue) {
                TextUtil.setText(owner.keyLabel, newValue == null ? null : newValue.getString(owner.getContext()));
            }
        });
        arrivalViewModel.showArrivalPrompt.subscribeAndNotify(this, new IPEChangeEventListener<BarcodeView, Boolean>() {
            @Override
            public void onChange(BarcodeView owner, Boolean oldValue, Boolean newValue) {
                // The prompt flag drives the section: true hides the holder and false shows it,
                // with no accessibility announcement.
                setExpanded(newValue, false);
            }
        });
    }
}
