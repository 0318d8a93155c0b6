/*
 * Holds a button's label and one icon source. The text is a LocalizedText that is resolved against
 * a Context only when asked for. The icon is given as a drawable resource id, a Bitmap, or an
 * unread-indicator style. Each non-empty constructor sets the text and exactly one of these, and
 * leaves the others null so the button views can choose which one to show.
 */
package epic.mychart.android.library.shared.ViewModels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;

import epic.mychart.android.library.customobjects.LocalizedText;

public class ButtonViewModel {

    private LocalizedText textSource;
    private Integer drawableId = null;
    private Bitmap bitmap = null;
    /**
     * When this is set, HorizontalIconTextButton shows an unread indicator and hides its icon.
     */
    private UnreadIndicatorView.UnreadIndicatorStyle unreadStyle = null;

    public ButtonViewModel() {}

    public ButtonViewModel(LocalizedText text, Integer drawableId) {
        setTextSource(text);
        setDrawableId(drawableId);
    }

    public ButtonViewModel(LocalizedText text, Bitmap bitmap) {
        setTextSource(text);
        setBitmap(bitmap);
    }

    public ButtonViewModel(LocalizedText text, UnreadIndicatorView.UnreadIndicatorStyle style) {
        setTextSource(text);
        unreadStyle = style;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Drawable getDrawable(Context ctx) {
        // A null id gives null, and the button views then fall back to getBitmap.
        return drawableId == null ? null : ctx.getDrawable(drawableId);
    }

    public String getText(Context ctx) {
        // A missing text source gives a null label, which clears the button text.
        return textSource == null ? null : textSource.getString(ctx);
    }

    public UnreadIndicatorView.UnreadIndicatorStyle getUnreadStyle() {
        return unreadStyle;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setDrawableId(Integer drawableId) {
        this.drawableId = drawableId;
    }

    public void setTextSource(LocalizedText textSource) {
        this.textSource = textSource;
    }
}
