/*
 * Draws a circular avatar: a filled disc with either a photo clipped to an inner circle or a
 * single centered letter on top. Content arrives through setBitmap and setText, and size arrives
 * through onBoundsChange, which squares the bounds, derives the inner circle and text size, and
 * recrops the photo. draw only reads the cached circleBitmap, bounds, innerBounds and textHeight
 * that those calls leave behind. Color filters and alpha are pushed onto the four paints when they
 * change, not read at draw time.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DensityUtil;

public class AvatarDrawable extends Drawable {

    /**
     * Source photo as given. circleBitmap below is its crop to the innerBounds size, rebuilt by
     * updateCircleBitmap, and it is the only image draw uses.
     */
    private Bitmap bitmap;
    private Bitmap circleBitmap;
    /**
     * Largest square centered in the drawable's bounds; every circle radius is taken from its
     * height.
     */
    private final RectF bounds = new RectF();

    /**
     * Explicit ring thickness in pixels, where zero means use the computed minimum. It is only
     * read in onBoundsChange, so a new value applies at the next bounds change.
     */
    private int borderWidth;

    /**
     * Square inside bounds, inset by the ring thickness, that holds the photo or the letter.
     */
    private RectF innerBounds;

    private final Paint circlePaint;
    private final Paint ringPaint;
    private final Paint textPaint;
    private final Paint imagePaint;
    /**
     * One-character buffer for the initial; a space means no letter, and draw then shows only the
     * outer disc.
     */
    private char[] text = new char[]{' '};
    private int textHeight;

    private ColorFilter colorFilter = null;
    /**
     * Tint set by setTintFilter; when non-null it replaces colorFilter for the ring and image
     * paints only.
     */
    private ColorFilter overrideColorFilter = null;
    /**
     * Two dp converted to pixels, the thinnest ring used when borderWidth is zero.
     */
    private final float minRingWidth;

    public AvatarDrawable(Context context, int circleFillColor, int ringColor) {
        innerBounds = new RectF();
        circlePaint = new Paint();
        circlePaint.setColor(circleFillColor);
        circlePaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xeeffffff);

        imagePaint = new Paint();
        imagePaint.setFilterBitmap(true);
        // SRC_ATOP keeps the photo's pixels only where the outer disc has already been drawn on
        // the canvas.
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        minRingWidth = DensityUtil.dpToPixels(context, 2f);
    }

    /**
     * Measures the glyph's pixel height so draw can shift the baseline down by half of it, and
     * must rerun whenever the character or the text size changes.
     */
    private void measureText() {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, 1, bounds);
        textHeight = bounds.height();
    }

    public static AvatarDrawable create(Context context, Bitmap bitmap, char character) {
        int grey = ColorUtil2.getColor(context, R.color.wp_LightGrey);
        AvatarDrawable drawable = new AvatarDrawable(context, grey, grey);
        drawable.setBitmap(bitmap);
        drawable.setText(character);
        return drawable;
    }

    public static AvatarDrawable createFromString(Context context, Bitmap bitmap, String s) {
        // Blank or null input falls back to a space, which draw treats as no letter.
        char c = !StringUtils.isBlank(s) ? s.charAt(0) : ' ';
        return create(context, bitmap, c);
    }

    private void updateCircleBitmap() {
        // Crops only once both squares have area. A bitmap set before bounds waits for
        // onBoundsChange, and with empty bounds any earlier crop is kept.
        if (bitmap != null && bounds.width() > 0 && bounds.height() > 0 && innerBounds.width() > 0 && innerBounds.height() > 0) {
            circleBitmap = cropToCircle(bitmap, innerBounds, ringPaint);
        } else if (bitmap == null) {
            circleBitmap = null;
        }
    }

    private static Bitmap cropToCircle(Bitmap bitmap, RectF bounds, Paint ringPaint) {
        int w = (int) bounds.width();
        int h = (int) bounds.height();
        // extractThumbnail center-crops the photo to exactly w by h, so it covers the whole mask
        // square.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, w, h);
        Bitmap scaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        float cx = bounds.height() / 2;
        // This disc is a mask: the SRC_ATOP draw below keeps thumbnail pixels only over it,
        // leaving the corners transparent.
        canvas.drawCircle(cx, cx, cx, ringPaint);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(thumbnail, 0, 0, paint);
        return scaled;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void updateColorFilters() {
        // The outer disc and the letter always take the plain filter, while the tint override
        // affects only the ring and image paints.
        ColorFilter currentFilter = overrideColorFilter == null ? colorFilter : overrideColorFilter;
        ringPaint.setColorFilter(currentFilter);
        imagePaint.setColorFilter(currentFilter);
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public void draw(Canvas canvas) {
        // bw is the outer radius and w the inner radius.
        float bw = bounds.height() / 2;
        float w = innerBounds.height() / 2;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bw, circlePaint);
        if (circleBitmap != null) {
            canvas.drawBitmap(circleBitmap, innerBounds.left, innerBounds.top, imagePaint);
        } else if (text[0] != ' ') {
            canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(), w, circlePaint);
            // Example: with centerY 30 and a glyph 20 px tall, the baseline lands at 40, so the
            // glyph spans roughly 20 to 40 and sits centered.
            canvas.drawText(text, 0, 1, bounds.centerX(), bounds.centerY() + (textHeight / 2f), textPaint);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        updateColorFilters();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied to all four paints so the disc, letter and photo fade together.
        circlePaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        imagePaint.setAlpha(alpha);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateCircleBitmap();
    }

    public void setBorderWidth(Context context, int width) {
        borderWidth = (int) DensityUtil.dpToPixels(context, width);
    }

    public void setTintFilter(ColorFilter colorFilter) {
        this.overrideColorFilter = colorFilter;
        updateColorFilters();
    }

    public void setText(char character) {
        text[0] = character;
        measureText();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Non-square bounds shrink to the centered square of the shorter side. Example:
        // (0,0,100,60) gives l = max(0,20) = 20, t = max(0,-20) = 0, r = min(100,80) = 80, b =
        // min(60,80) = 60, which is a 60 px square.
        if (bounds.width() != bounds.height()) {
            float l = Math.max(bounds.left, (bounds.right + bounds.left - (bounds.bottom - bounds.top)) / 2f);
            float t = Math.max(bounds.top, (bounds.bottom + bounds.top - (bounds.right - bounds.left)) / 2f);
            float r = Math.min(bounds.right, (bounds.right + bounds.left + (bounds.bottom - bounds.top)) / 2f);
            float b = Math.min(bounds.bottom, (bounds.bottom + bounds.top + (bounds.right - bounds.left)) / 2f);
            this.bounds.set(l, t, r, b);
        } else {
            this.bounds.set(bounds);
        }

        float w = this.bounds.height() / 2;
        // Ring thickness is borderWidth if set, else 5% of the radius but no less than
        // minRingWidth. Example: radius 30 and minRingWidth 4 px give max(1.5, 4) = 4, so
        // innerRadius is 26.
        float innerRadius = w - (borderWidth > 0 ? borderWidth : Math.max(w * 0.05f, minRingWidth));
        float t = this.bounds.centerY() - innerRadius;
        float b = this.bounds.centerY() + innerRadius;
        float l = this.bounds.centerX() - innerRadius;
        float r = this.bounds.centerX() + innerRadius;
        innerBounds.set(l, t, r, b);
        // Text size equals the outer radius, so the letter scales with the avatar. measureText
        // must follow because textHeight depends on this size.
        textPaint.setTextSize(w);
        measureText();
        // Recrops the photo to the new innerBounds size.
        updateCircleBitmap();
    }
}
