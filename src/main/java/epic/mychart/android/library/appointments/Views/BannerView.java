/*
 * Binds a card-style banner to a BannerViewModel by subscribing one listener per observable
 * property, so the header, content text, icon, colors and an optional action button follow the
 * model as it changes. Both setViewModel overloads end up in the same binding path, which accepts
 * only a BannerViewModel and ignores anything else. Existing bindings for this view are released
 * before each new set of subscriptions is made. The action button, when shown, calls
 * refreshContent on the model, the only path from this view back to the model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BannerViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Represents the simple UI element for displaying a banner within a list of appointments.
 */
public class BannerView extends ConstraintLayout implements ViewModelBindable, DetailViewModelBinder {
    private CardView cardView;
    private TextView headerView;
    private TextView contentLabel;
    private ImageView iconView;
    private Button actionButton;

    @Keep
    public BannerView(Context context) {
        super(context);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes the view by grabbing references to the views within.
     */
    private void initViews() {
        // Inflating into this view attaches the banner layout as children of the ConstraintLayout,
        // which is why the lookups below search this view directly.
        ViewGroup.inflate(getContext(), R.layout.wp_banner_view, this);
        cardView = (CardView) this.findViewById(R.id.wp_banner_card_view);
        headerView = (TextView) findViewById(R.id.wp_banner_header);
        contentLabel = (TextView) this.findViewById(R.id.wp_banner_content_label);
        iconView = (ImageView) this.findViewById(R.id.wp_banner_icon);
        actionButton = (Button)this.findViewById(R.id.wp_banner_action_button);
    }

    /**
     * Set the view model.
     * @param viewModel Needs to be of BannerViewModel type.
     */
    @Override
    public void setViewModel(final ViewModelBinder viewModel) {
        //needs to be banner view model
        if (!(viewModel instanceof BannerViewModel)) {
            return;
        }

        final BannerViewModel bannerViewModel = (BannerViewModel) viewModel;

        // Called before the subscriptions below, so it cannot affect the ones this call adds; each
        // listener then receives this view as its owner argument.
        PEBindingManager.release(this);
        //top text view
        bannerViewModel.leftIcon.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, LocalizedText>() {
            @Override
            public void onChange(BannerView owner, LocalizedText oldValue, LocalizedText newValue) {
                // The leftIcon value carries the header text. A null value resolves to a null
                // string rather than being skipped, so it still reaches TextUtil.setText and
                // replaces the previous header.
                String localizedText = null;
                if (newValue != null) {
                    LocalizedText localizedTextObj = newValue;
                    localizedText = localizedTextObj.getString(owner.getContext());
                }
                TextUtil.setText(owner.headerView, localizedText);
            }
        });
        //bottom text view.
        bannerViewModel.rightIcon.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, LocalizedText>() {
            @Override
            public void onChange(BannerView owner, LocalizedText oldValue, LocalizedText newValue) {
                // The rightIcon value supplies the content label's text, with the same null
                // handling as the header.
                String localizedText = null;
                if (newValue != null) {
                    localizedText = newValue.getString(owner.getContext());
                }
                TextUtil.setText(owner.contentLabel, localizedText);
            }
        });

        //banner button visibility
        bannerViewModel.visibility.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Boolean>() {
            @Override
            public void onChange(BannerView owner, Boolean oldValue, Boolean newValue) {
                // A null Boolean counts as false, so the button is GONE unless the value is
                // exactly true. For example, null or false gives GONE, while true gives VISIBLE
                // plus a refresh listener.
                boolean viewHideRequired = newValue != null && newValue;
                if(!viewHideRequired) {
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    // The listener is reattached on each true notification, replacing the previous
                    // one. It captures bannerViewModel from this call, so taps go to the model
                    // bound at that time.
                    actionButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bannerViewModel.refreshContent();
                        }
                    });
                }
            }
        });

        //banner button text
        bannerViewModel.trailingIcon.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, LocalizedText>() {
            @Override
            public void onChange(BannerView owner, LocalizedText oldValue, LocalizedText newValue) {
                // Null text leaves the button's current label in place instead of clearing it,
                // unlike the two labels above.
                if(newValue != null) {
                    String localizedText = newValue.getString(owner.getContext());
                    actionButton.setText(localizedText);
                }
            }
        });

        //optional banner button background color.
        bannerViewModel.topPaddingObservable.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                // The integer is applied as a color value, not a size; null leaves the previous
                // background unchanged.
                if(newValue != null) {
                    Integer bannerButtonBackgroundColor = newValue;
                    actionButton.setBackgroundColor(bannerButtonBackgroundColor);
                }
            }
        });

        //optional banner button text color.
        bannerViewModel.bottomPaddingObservable.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                if(newValue != null) {
                    // Unboxing happens only after the null check, so a null value leaves the text
                    // color as it was.
                    int bannerButtonTextColor = newValue;
                    actionButton.setTextColor(bannerButtonTextColor);
                }
            }
        });

        //icon image.
        bannerViewModel.iconResId.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                // The integer is treated as a drawable resource id and replaces the icon image.
                if (newValue != null) {
                    iconView.setImageResource(newValue);
                }
            }
        });

        //icon tint color.
        bannerViewModel.accentColor.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    // setColorFilter with a plain color tints the icon using the default SRC_ATOP
                    // mode, so the drawable's shape is kept but recolored.
                    iconView.setColorFilter(newValue);
                }
            }
        });

        //background color.
        bannerViewModel.backgroundColor.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    // The color is applied to the card child rather than to this layout, so any
                    // area of this view outside the card keeps its own background.
                    cardView.setBackgroundColor(newValue);
                }
            }
        });
        //text color.
        bannerViewModel.textColor.subscribeAndNotify(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChange(BannerView owner, Integer oldValue, Integer newValue) {
                if (newValue != null) {
                    // Only the header label takes this color; the content label and button keep
                    // their own colors.
                    headerView.setTextColor(newValue);
                }
            }
        });
    }

    /**
     * List-item entry point. The explicit cast back to ViewModelBinder makes the call resolve to
     * the other overload instead of calling this method again.
     */
    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        if (!(viewModel instanceof BannerViewModel)) {
            return;
        }
        BannerViewModel bannerViewModel = (BannerViewModel)viewModel;
        setViewModel((ViewModelBinder)bannerViewModel);
    }
}
