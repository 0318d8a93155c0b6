package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Customisable Caterpillar View.
 */
public class CaterpillarView extends View
{
    private float cornerRadius;
    private Paint positivePaint;
    private Paint negativePaint;
    private Paint defaultPaint;
    private ArrayList<Integer> defaultIndexes = new ArrayList<>();
    private ArrayList<Integer> positiveIndexes = new ArrayList<>();
    private ArrayList<Integer> negativeIndexes = new ArrayList<>();
    private ArrayList<RectF> positiveRects = new ArrayList<>();
    private ArrayList<RectF> negativeRects = new ArrayList<>();
    private SliderDataProvider dataProvider = null;
    private int itemCount = 0;

    public interface SliderDataProvider
    {
        SliderIndexState getIndexState(int index);

        int getItemCount();
    }

    public enum SliderIndexState
    {
        POSITIVE,
        NEGATIVE,
        DEFAULT
    }

    public CaterpillarView(Context context, AttributeSet attr)
    {
        super(context, attr);
        initialize(context,attr);
    }

    public CaterpillarView(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
        initialize(context,attr);
    }

    /**
     * Initializes the view by getting all the styled attributes, setting the colors and setting the outline view.
     *
     * @param context View context.
     * @param attr View attributes.
     */
    private void initialize(Context context, AttributeSet attr)
    {
        // Colours read from XML fall back to the given RGB defaults when an attribute is missing.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attr, R.styleable.CaterpillarView, 0, 0);
        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try
        {
            setPositiveColor(ta.getColor(R.styleable.CaterpillarView_positive_color, Color.rgb(0, 255, 0)));
            setNegativeColor(ta.getColor(R.styleable.CaterpillarView_negative_color, Color.rgb(127, 0, 127)));
            setDefaultColor(ta.getColor(R.styleable.CaterpillarView_default_color, Color.rgb(217, 217, 217)));
        }
        finally
        {
            ta.recycle();
        }
        // The outline follows the measured size and the current cornerRadius, and clipping to it
        // rounds the view's own edges too.
        setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                outline.setRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
        // Sample data lets the layout editor show a preview without a provider.
        if (isInEditMode())
        {
            setPreviewData();
        }
    }

    // Views

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With no provider, itemCount and every list are zero, so allPositive is true and the
        // whole bar is painted in the positive colour.
        if(allPositive())
        {
            drawBackground(canvas,positivePaint);
        }
        else if(allDefault())
        {
            drawBackground(canvas,defaultPaint);
        }
        else if(hasDefaultItems())
        {
            drawBackground(canvas,defaultPaint);
            drawRoundRects(canvas,positiveRects,positivePaint);
            drawRoundRects(canvas,negativeRects,negativePaint);
        }
        else // mixed content possibility
        {
            drawBackground(canvas,positivePaint);
            drawRoundRects(canvas,negativeRects,negativePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
        {
            // Half the height gives fully rounded pill ends; buildRects skips work while this is
            // still zero, so rects made before the first layout are built here.
            cornerRadius = getMeasuredHeight() / 2f;
            buildRects(positiveIndexes, positiveRects);
            buildRects(negativeIndexes, negativeRects);
        }
    }

    private void drawBackground(Canvas canvas, Paint paint)
    {
        canvas.drawRect(0,0,getMeasuredWidth(),getMeasuredHeight(),paint);
    }

    /**
     * Sets Bar Bounds for rectangles to be processed
     *
     * @param rect Current rectangle to be processed.
     * @param start Item Start Point.
     * @param end Item End Point.
     */
    private void setBarBounds(RectF rect,float start, float end)
    {
        float height = getMeasuredHeight();
        // Each item gets an equal slice of the width. For example, a width of 400 with 8 items
        // gives 50 per item, and a run from 3 to 4 spans 150 to 250.
        float widthPerItem = (float)getMeasuredWidth() / itemCount;
        // The end is inclusive, so one is added to reach the far edge of the last item in the run.
        rect.set(start * widthPerItem, 0, (end + 1) * widthPerItem, height);
    }

    /**
     * Draws round rectangles for the view.
     *
     * @param canvas View canvas.
     * @param rects Array of rectangles.
     * @param paint Draw paint.
     */
    private void drawRoundRects(Canvas canvas, ArrayList<RectF> rects, Paint paint)
    {
        for(RectF r : rects)
        {
            canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Gets rectangle automatically if exists or adds new one depending on if index is greater than rects size.
     *
     * @param rects Array of Rectangles.
     * @param index Current Rectangle index.
     * @return Returns corresponding rectangle.
     */
    private RectF getOrCreateRect(ArrayList<RectF> rects, int index)
    {
        // Rects are reused across rebuilds, and new ones are only allocated when a run index goes
        // past the existing list.
        if(index >= rects.size())
        {
            resizeRects(rects, index+1);
        }
        return rects.get(index);
    }

    /**
     * Sizes rectangle array depending on its current size and the provided target size.
     *
     * @param rects Array of Rectangles.
     * @param targetSize The Intended size of the array.
     */
    private void resizeRects(ArrayList<RectF> rects, int targetSize)
    {
        // The list is grown or trimmed to exactly targetSize, and a target equal to the current
        // size leaves it unchanged.
        if(rects.size() < targetSize)
        {
            int missing = targetSize - rects.size();
            for (int i = 0; i < missing; i++)
            {
                rects.add(new RectF());
            }
        }
        else if(rects.size() > targetSize)
        {
            // Trailing rectangles are the unused ones
            int excess = rects.size() - targetSize;
            for (int i = 0; i < excess; i++)
            {
                rects.remove(rects.size() - 1);
            }
        }
    }

    /**
     * An item count of zero also counts as all positive, so this check comes before allDefault in
     * onDraw.
     */
    private boolean allPositive()
    {
        return itemCount == positiveIndexes.size();
    }

    private boolean allDefault()
    {
        return itemCount == defaultIndexes.size();
    }

    private boolean hasDefaultItems()
    {
        return defaultIndexes.size() != 0;
    }

    // Data

    /**
     * Sets the data provider which can then be used to populate Caterpillar View indexes.
     *
     * @param provider Data Provider to use.
     */
    public void setDataProvider(SliderDataProvider provider)
    {
        dataProvider = provider;
        refreshData();
    }

    /**
     * Provides Caterpillar View content based on data provider. If dataProvider is null, the indexes are only cleared.
     */
    private void refreshData()
    {
        // Counts and lists are cleared before the null check, so a null provider leaves an empty
        // view; its rect lists keep their old contents.
        itemCount = 0;
        defaultIndexes.clear();
        positiveIndexes.clear();
        negativeIndexes.clear();
        if(dataProvider == null)
        {
            return;
        }
        itemCount = dataProvider.getItemCount();
        for(int i = 0; i < itemCount; i++)
        {
            // Any state outside the three cases is dropped, so those items are not part of any
            // list.
            switch(dataProvider.getIndexState(i))
            {
                case DEFAULT:
                    defaultIndexes.add(i);
                    break;
                case POSITIVE:
                    positiveIndexes.add(i);
                    break;
                case NEGATIVE:
                    negativeIndexes.add(i);
                    break;
            }
        }
        buildRects(positiveIndexes,positiveRects);
        buildRects(negativeIndexes,negativeRects);
        this.invalidate();
    }

    /**
     * Sets View preview data.
     */
    private void setPreviewData()
    {
        SliderDataProvider dataProvider = new SliderDataProvider() {
            @Override
            public SliderIndexState getIndexState(int index) {
                switch(index)
                {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                        return SliderIndexState.POSITIVE;
                    case 3:
                    case 4:
                    case 6:
                        return SliderIndexState.NEGATIVE;
                    default:
                        return SliderIndexState.DEFAULT;
                }
            }

            @Override
            public int getItemCount() {
                return 8;
            }
        };
        setDataProvider(dataProvider);
    }

    /**
     * Builds round rectangles based of a list of provided indexes.
     *
     * @param directionIndexes Indexes of either positive or negative values.
     * @param rects Array of Rectangles to use and change.
     */
    private void buildRects(ArrayList<Integer> directionIndexes, ArrayList<RectF> rects)
    {
        int currentRect = 0;
        int firstInRun = 0;
        if(directionIndexes.size() == 0)
        {
            rects.clear();
            return;
        }
        // Before the first layout there is no size to work from, so the old rects are kept until
        // onSizeChanged rebuilds them.
        if(cornerRadius <= 0)
        {
            return;
        }
        Iterator<Integer> screenIter = directionIndexes.iterator();
        int currIndex = screenIter.next();
        int lastIndex;
        firstInRun = currIndex;
        boolean hasMore = true;
        while(hasMore)
        {
            lastIndex = currIndex;
            if(screenIter.hasNext())
            {
                currIndex = screenIter.next();
                // A gap closes the current run at lastIndex and opens a new run at currIndex.
                if(currIndex != lastIndex + 1)
                {
                    setBarBounds(getOrCreateRect(rects, currentRect),firstInRun,lastIndex);
                    firstInRun = currIndex;
                    currentRect++;
                }
            }
            else
            {
                setBarBounds(getOrCreateRect(rects, currentRect),firstInRun,currIndex);
                hasMore = false;
                currentRect++;
            }
        }
        // Leftover rects from an earlier build that had more runs are trimmed off, so none of them
        // get drawn.
        resizeRects(rects, currentRect);
    }

    // Accessors

    public int getDefaultColor()
    {
        return defaultPaint.getColor();
    }

    public int getNegativeColor()
    {
        return negativePaint.getColor();
    }

    public int getPositiveColor()
    {
        return positivePaint.getColor();
    }

    public void setDefaultColor(int color)
    {
        defaultPaint.setColor(color);
        this.invalidate();
    }

    public void setNegativeColor(int color)
    {
        negativePaint.setColor(color);
        this.invalidate();
    }

    public void setPositiveColor(int color)
    {
        positivePaint.setColor(color);
        this.invalidate();
    }
}
