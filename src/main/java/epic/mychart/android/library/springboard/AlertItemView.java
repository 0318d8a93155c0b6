/*
 * Builds one dialog row for an alert: inflates the item layout, binds its color bar, two icons and
 * title, and fills them from the alert and the session's patients. The row gets the click listener
 * only when isClickable allows it, and always carries the alert as a tag under TAG_KEY so the
 * listener can tell which alert was tapped.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;

class AlertItemView {
    private View itemView;
    private ImageView colorBar;
    private ImageView icon;
    private ImageView secondaryIcon;
    private TextView titleView;

    /**
     * Tag key under which each row stores its alert; AlertDialogFragment.onClick reads it back.
     */
    static int TAG_KEY = R.id.wp_key_tag_alert;

    AlertItemView(Context context, LayoutInflater inflater, ViewGroup parent, BaseAlert alert, View.OnClickListener clickListener) {
        View v = inflater.inflate(R.layout.wp_spr_main_alert_item_fragment, parent, false);
        // Views must be bound before populate writes into them.
        bindViews(v);
        populate(context, alert);

        // Rows that are not clickable get no listener, so taps on them do nothing.
        if (isClickable(alert)) {
            v.setOnClickListener(clickListener);
        }

        v.setTag(TAG_KEY, alert);
    }

    /**
     * Prefers the alert's bitmap, falls back to its resource id when nonzero, and returns null
     * when it has neither, which makes setIcon hide the icon.
     */
    private Drawable createIconDrawable(Context context, BaseAlert alert) {
        Drawable iconDrawable = null;
        Bitmap iconBitmap = alert.getIcon();
        if (iconBitmap != null) {
            iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
        } else {
            int iconResId = alert.getIconResId();
            if (iconResId != 0) {
                iconDrawable = ColorUtil2.getDrawable(context, iconResId);
            }
        }
        return iconDrawable;
    }

    /**
     * Wraps the alert's icon in an AvatarDrawable drawn with the theme tint color and the window
     * background color; returns null when the alert has no icon.
     */
    private Drawable createAvatarDrawable(Context context, BaseAlert alert) {
        // Look for either the bitmap or the icon to draw on the AvatarDrawable.
        Bitmap iconBitmap = alert.getIcon();
        if (iconBitmap == null) {
            int iconResId = alert.getIconResId();
            if (iconResId != 0) {
                // A resource id is decoded to a bitmap here because the AvatarDrawable is given a
                // bitmap.
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
        }

        Drawable secondaryIconDrawable = null;
        if (iconBitmap != null) {
            int brandedColor = ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
            int whiteIsh = UiUtil.resolveColor(context, android.R.attr.windowBackground);
            AvatarDrawable drawable = new AvatarDrawable(context, brandedColor, whiteIsh);
            drawable.setBitmap(iconBitmap);
            secondaryIconDrawable = drawable;
        }

        return secondaryIconDrawable;
    }

    private void populate(Context context, BaseAlert alert) {
        int titleBarColor = 0;
        Drawable primaryIcon = null;
        Drawable secondaryIcon = null;

        int patientId = alert.getPatientIndex();
        // A non-negative index ties the alert to a patient, whose account color fills the bar.
        if (patientId >= 0) {
            titleBarColor = DensityUtil.getPatientColor(context, SessionStore.getPatientAccountId(patientId));

            // If there are multiple patients, prepare an avatar icon on the patient.
            if (SessionStore.getPatientAccessCount() > 1) {
                primaryIcon = DensityUtil.getPatientAvatar(context, SessionStore.getPatientAccess(patientId));

                // Show the alert's own icon as a secondary icon.
                secondaryIcon = createAvatarDrawable(context, alert);
            } else {
                secondaryIcon = null;
                primaryIcon = createIconDrawable(context, alert);
            }
        } else {
            // If there's no patient id, use the branded color from the theme, and set the icon directly.
            titleBarColor = ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
            primaryIcon = createIconDrawable(context, alert);
        }

        setIcon(primaryIcon);
        setSecondaryIcon(secondaryIcon);
        setColor(titleBarColor);
        titleView.setText(alert.getDisplayString(context));

        // The title's right-to-left alignment is set through gravity only on versions before
        // Lollipop.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                titleView.setGravity(Gravity.RIGHT);
                titleView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }
        }

    }

    private void setColor(int color) {
        // A color of 0 hides the bar, keeping its space in the layout, instead of drawing it.
        if (color != 0) {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            colorBar.setImageDrawable(colorDrawable);
        } else {
            colorBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setIcon(Drawable drawableIcon) {
        if (drawableIcon != null) {
            icon.setImageDrawable(drawableIcon);
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            icon.setVisibility(View.INVISIBLE);
        }
    }

    private void setSecondaryIcon(Drawable drawableIcon) {
        if (drawableIcon != null) {
            secondaryIcon.setImageDrawable(drawableIcon);
            secondaryIcon.setVisibility(View.VISIBLE);
        } else {
            secondaryIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void bindViews(View v) {
        colorBar = (ImageView) v.findViewById(R.id.wp_fragment_main_alert_item_colorbar);
        icon = (ImageView) v.findViewById(R.id.wp_fragment_main_alert_item_icon);
        secondaryIcon = (ImageView) v.findViewById(R.id.wp_fragment_main_alert_item_secondaryicon);
        titleView = (TextView) v.findViewById(R.id.wp_fragment_main_alert_item_title);

        itemView = v;
    }

    private boolean isClickable(BaseAlert alert) {
        AlertType alertType = alert.getAlertType();
        switch (alertType) {
            case TELEMEDICINE:
                // Cross-organization telemedicine alerts are clickable only when telehealth is
                // enabled; other telemedicine alerts always are.
                if (((TelemedicineAlert)alert).isCrossOrganization()) {
                    return TelemedicineUtil.isTelehealthEnabled();
                }
                return true;
            case WEB_ONLY:
                // Clicking on web only alerts launches a web session, so they are only clickable
                // when the web-only alert jump feature is available.
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);
            // Proxy access expiration alerts are never clickable.
            case PROXY_ACCESS_EXPIRATION:
                return false;
            default:
                return true;
        }
    }

    public View getView() {
        return itemView;
    }
}
