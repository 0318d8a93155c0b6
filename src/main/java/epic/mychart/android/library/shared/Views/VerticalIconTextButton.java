/*
 * A vertical button made of an icon above a label, filled from a ButtonViewModel. The label comes
 * from the model's text, and the icon comes from its drawable resource or, when that is missing,
 * its bitmap. Drawables are tinted with the current theme and started if they are animatable. This
 * view does not read the model's unread style.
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
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

public class VerticalIconTextButton extends LinearLayout {

    private ImageView iconView;
    private TextView textView;

    public VerticalIconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VerticalIconTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View v = inflate(getContext(), R.layout.wp_vertical_icon_text_button, this);

        iconView = v.findViewById(R.id.wp_icon_text_button_image_view);
        textView = v.findViewById(R.id.wp_icon_text_button_text_view);

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // Without a theme, the label keeps the color from its layout.
            textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        // Starts empty until a model or one of the public setters fills it.
        setText(null);
        setImageDrawable(null);
    }

    /**
     * Shows the bitmap as it is, without the theme tint that setImageDrawable applies.
     */
    public void setImageBitmap(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        // The drawable is tinted before it is shown, and animated drawables start at once.
        UiUtil.tintDrawableWithTheme(getContext(), drawable);
        iconView.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setViewModel(ButtonViewModel viewModel) {
        // A null model clears both the label and the icon.
        if (viewModel == null) {
            setText(null);
            setImageDrawable(null);
        } else {
            setText(viewModel.getText(getContext()));
            Drawable icon = viewModel.getDrawable(getContext());
            // A drawable resource takes priority over the bitmap. If neither is set, a null bitmap
            // clears the icon.
            if (icon != null) {
                setImageDrawable(icon);
            } else {
                Bitmap iconBitmap = viewModel.getBitmap();
                setImageBitmap(iconBitmap);
            }
        }
    }

}
