package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * This View is used to display a person with a colored ring.
 */

public class PersonImageView extends View {

    /**
     * With a 100 px tall view, this gives a 7 px ring, or 3.5 px when the view is not square.
     */
    private static float strokeRatio = 0.07f;//The ratio between the ring thickness and the view height
    private Path clipPath; //The path used to clip for the bitmap and draw the ring
    private RectF bounds; //The rect used to define the bounds of the drawn bitmap
    private Rect sourceRect; //The rect used to define the region of the source bitmap
    private Paint paint; //The paint used for drawing the ring

    private Bitmap photo; //The person's photo
    private int color; //the color of the drawn ring
    public PersonImageView(Context context) {
        super(context);
        initObjects();
    }

    public PersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initObjects();
    }

    public PersonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initObjects();
    }

    private void initObjects() {
        bounds = new RectF();
        clipPath = new Path();
        sourceRect = new Rect();
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Loads the photo and color for the IPEPerson.
     * @param person    The person to display
     * @param personWidth not used
     */
    public void setPerson(IPEPerson person, int personWidth) {
        photo = person.getPhoto(getContext());
        color = person.getColor(getContext());
        this.invalidate();
    }

    /**
     * Loads the photo and a specified color for the IPEPerson.
     * @param person    The person to display
     * @param personWidth not used
     * @param ringColor The color of the ring
     */
    public void setPersonWithColor(IPEPerson person, int personWidth, int ringColor) {
        photo = person.getPhoto(getContext());
        color = ringColor;
        this.invalidate();
    }

    /**
     * Responsible for drawing the circular photo and colored ring.
     * @param canvas    The canvas to draw onto.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.left = 0;
        bounds.right = getWidth();
        bounds.top = 0;
        bounds.bottom = getHeight();

        //Clip the circular photo
        clipPath.reset();
        // The corner radius is half the width, so a square view clips to a circle and a wider view
        // clips to a pill shape.
        clipPath.addRoundRect(bounds, bounds.width() / 2, bounds.width() / 2, Path.Direction.CW);
        clipPath.close();
        canvas.clipPath(clipPath);

        if(photo != null) {
            //Scale and center the photo
            float ratio = (float) getWidth()/getHeight();
            int scaledPhotoWidth = (int) (photo.getWidth()*ratio);
            int buffer = (photo.getWidth() - scaledPhotoWidth)/2;
            sourceRect.left = buffer;
            sourceRect.top = 0;
            sourceRect.right = photo.getWidth() - buffer;
            sourceRect.bottom = photo.getHeight();
            // The bitmap is drawn inside the clip path, so the corners outside the circle are not
            // drawn.
            canvas.drawBitmap(photo,sourceRect,bounds,null); //Draw the photo

            //Draw the ring
            paint.setColor(this.color);
            if (getWidth() != getHeight()) //a view that is not square gets a thinner ring
            {
                paint.setStrokeWidth(getHeight() * strokeRatio / 2);
            }
            else
            {
                paint.setStrokeWidth(getHeight() * strokeRatio);
            }
            // The stroke is centered on the clip path, so only its inner half shows inside the
            // clip.
            canvas.drawPath(clipPath, paint);
        }
    }
}
