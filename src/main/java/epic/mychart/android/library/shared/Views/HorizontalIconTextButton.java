/*
 * A horizontal button with an icon, an unread indicator and a label, filled from a
 * ButtonViewModel. If the model has an unread style, setViewModel shows the indicator in that
 * style and hides the icon. Otherwise it shows the drawable resource, or the bitmap when no
 * drawable resource is set, and hides the indicator. Drawables are tinted with the current theme
 * and started if they are animatable. The button starts empty until a model arrives.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

public class HorizontalIconTextButton extends LinearLayout {

    private ImageView iconView;
    private UnreadIndicatorView unreadIndicator;
    private TextView textView;

    public HorizontalIconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HorizontalIconTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View v = inflate(getContext(), R.layout.wp_horizontal_icon_text_button, this);

        // Turning off clipping lets child views draw outside their own bounds and into the
        // padding.
        setClipChildren(false);
        setClipToPadding(false);

        iconView = v.findViewById(R.id.wp_icon_text_button_image_view);
        unreadIndicator = v.findViewById(R.id.wp_icon_text_button_unread_indicator_view);
        textView = v.findViewById(R.id.wp_icon_text_button_text_view);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // Without a theme, the label keeps the color from its layout.
            textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // Clears the label and icon so the button starts empty until setViewModel is called.
        setText(null);
        setImageDrawable(null);
    }

    private void setImageBitmap(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    private void setImageDrawable(Drawable drawable) {
        // The drawable is tinted before the image view receives it. A null drawable is passed
        // straight through and clears the icon.
        UiUtil.tintDrawableWithTheme(getContext(), drawable);
        iconView.setImageDrawable(drawable);
        // Animated drawables start playing as soon as they are shown.
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    private void setText(String text) {
        textView.setText(text);
    }

    public void setUnread(boolean unread) {
        unreadIndicator.setUnread(unread);
    }

    public void setViewModel(ButtonViewModel viewModel) {
        // A null model clears the label and icon but leaves the visibility of the indicator and
        // icon as it was.
        if (viewModel == null) {
            textView.setText(null);
            setImageDrawable(null);
            return;
        }
        textView.setText(viewModel.getText(getContext()));
        UnreadIndicatorView.UnreadIndicatorStyle unreadStyle = viewModel.getUnreadStyle();
        // Visibility is only ever set to GONE in this method and never back to VISIBLE. If the
        // same button gets an unread-style model and then an icon model, both the icon and the
        // indicator end up hidden.
        if (unreadStyle != null) {
            unreadIndicator.setStyle(unreadStyle);
            iconView.setVisibility(View.GONE);
        } else {
            // A drawable resource takes priority over the bitmap. If neither is set,
            // setImageBitmap(null) clears the icon.
            Drawable icon = viewModel.getDrawable(getContext());
            if (icon != null) {
                setImageDrawable(icon);
            } else {
                Bitmap iconBitmap = viewModel.getBitmap();
                setImageBitmap(iconBitmap);
            }
            unreadIndicator.setVisibility(View.GONE);
        }
    }
}
