/*
 * Paints the home header backdrop. The view is clipped to an oval that spills past both sides and
 * above the top, then filled with the organization's branded header background color. Once the
 * brand header image arrives through the loader callback, the image is drawn cropped to the header
 * height, followed by a gradient that fades it into that color. Both constructors call initialize,
 * which creates every field onDraw uses.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;

public class HeaderBackgroundView extends View implements View.OnTouchListener {

    //region members

    private Rect sourceRect;
    /**
     * These bounds, the path and the paint are created once in initialize and refilled on each
     * onDraw.
     */
    private RectF imageBounds;
    private int backgroundColor;
    /**
     * Null until the brand header loader succeeds; while it is null, onDraw skips both the image
     * and the gradient.
     */
    private Bitmap headerImage;
    private RectF ovalBounds;
    private Path clipPath;
    private Paint paint;
    private int[] gradientColors;
    //endregion

    //region initialization
    public HeaderBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HeaderBackgroundView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize(){
        // The chain dereferences the organization context and organization without checks, so both
        // must exist when this view is constructed.
        ContextProvider.getInstance()
                .createOrganizationContext()
                .getOrganization()
                .getBrandHeader(getContext(),
                                new IImageLoaderListener() {
                                    @Override
                                    public void onImageLoaded(BitmapDrawable image, IImageDataSource imageDataSource) {
                                        // invalidate schedules an onDraw so the image appears as
                                        // soon as it loads.
                                        headerImage = image.getBitmap();
                                        invalidate();
                                    }

                                    @Override
                                    public void onImageLoadFailed(IImageDataSource imageDataSource) {
                                        // Without an image only the background color is drawn
                                    }
                                });

        IPETheme theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
        ovalBounds = new RectF();
        imageBounds = new RectF();
        sourceRect = new Rect();
        clipPath = new Path();
        setOnTouchListener(this);

        // initialize the gradient of the header image
        int fadeColor = backgroundColor;
        gradientColors = new int[2];
        // Same RGB as the background at alpha 0, so the gradient fades from transparent to
        // opaque color.
        gradientColors[0] = Color.argb(0, Color.red(fadeColor), Color.green(fadeColor), Color.blue(fadeColor));
        gradientColors[1] = backgroundColor;
        paint = new Paint();
        paint.setDither(true);
    }
    //endregion

    //region override
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float overflowWidth = HomePageLayoutUtil.getHeaderImageOverflowWidth(getContext());
        float overflowHeight = HomePageLayoutUtil.getHeaderHeight(getContext())/2;
        // Example: width 1000, overflow 40, header height 400 gives an oval from (-40,-200) to
        // (1040, view height), so the visible region curves inward at the bottom corners.
        ovalBounds.left = -overflowWidth;
        ovalBounds.top = -overflowHeight;
        ovalBounds.right = this.getWidth() + overflowWidth;
        ovalBounds.bottom = this.getHeight();

        clipPath.reset();
        clipPath.addOval(ovalBounds, Path.Direction.CW);
        clipPath.close();
        // Everything drawn after this, including the color fill, the image and the gradient, is
        // limited to the oval.
        canvas.clipPath(clipPath);
        canvas.drawColor(backgroundColor);

        if(headerImage != null){
            imageBounds.set(0, 0, this.getWidth(), HomePageLayoutUtil.getHeaderHeight(getContext()));
            float imageAspectRatio = (float)headerImage.getWidth() / (float)headerImage.getHeight();
            float viewAspectRatio = imageBounds.width() / imageBounds.height();

            // View wider than image: keep full image width and take the bottom rows. Example:
            // image 1000x500 (ratio 2), view ratio 3 gives desiredHeight 500*2/3=333, so the
            // source rows run from 167 to 500.
            if(viewAspectRatio > imageAspectRatio){
                sourceRect.left = 0;
                sourceRect.right = headerImage.getWidth();
                int desiredHeight = (int)(headerImage.getHeight() * (imageAspectRatio / viewAspectRatio));
                sourceRect.top = headerImage.getHeight() - desiredHeight;
                sourceRect.bottom = headerImage.getHeight();
            }else{
                // View narrower than image: crop equally from both sides. Example: image 1000x500
                // (ratio 2), view ratio 1.5 gives desiredWidth 750 and widthDiff 250, so the
                // source columns run from 125 to 875.
                int desiredWidth = (int)(headerImage.getWidth() * (viewAspectRatio / imageAspectRatio));
                int widthDiff = headerImage.getWidth() - desiredWidth;
                sourceRect.left = widthDiff / 2;
                sourceRect.right = headerImage.getWidth() - widthDiff / 2;
                sourceRect.top = 0;
                sourceRect.bottom = headerImage.getHeight();
            }

            // The destination spans the header height, not the view height, so any extra view
            // height below it shows only the fill color and the gradient.
            canvas.drawBitmap(headerImage, sourceRect, imageBounds, null);

            // Rebuilt on each draw because it depends on the current height. It runs from the
            // transparent color at the top to solid background color at the bottom, fading the
            // image into the fill.
            Shader headerImageGradient = new LinearGradient(0, 0, 0, this.getHeight(), gradientColors, new float[]{0.0f,1.0f}, Shader.TileMode.CLAMP);
            paint.setShader(headerImageGradient);
            canvas.drawRect(0,0,this.getWidth(), this.getHeight(), paint);
        }
    }
    //endregion

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes all touch events on the header
        return true;
    }
}
