/*
 * Draws a horizontally centred row of dots, one for each page of a ViewPager, with a filled dot
 * that slides between positions as the pager scrolls. setViewPager registers the view as a page
 * change listener; onPageScrolled stores the current page and its fractional offset and asks for a
 * redraw; onDraw places the dots from circleRadius and circlePadding. When the view sits directly
 * inside a ViewPager, it links itself on attach and unlinks on detach. Nothing is drawn for one
 * page or fewer, and the layout editor previews five dots.
 */
package com.evlazo.materialwallpaper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.evlazo.materialwallpaper.AppResources;

public class CircularPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private Paint paint;
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;

    private int strokeColor = Color.BLACK;
    private int fillColor = 0xFF808080;
    private int fillColorSelected = Color.BLACK;

    private int strokeWidth;
    private int circleRadius;
    private int circlePadding;

    /**
     * True only when the pager was found as the parent in onAttachedToWindow, so detaching unlinks
     * that pager and leaves alone one that was set from code.
     */
    private boolean attachedToPager;

    public CircularPagerIndicator(Context context) {
        this(context, null);
    }

    public CircularPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes the three sizes stay 0, so no dots are visible until a radius is set.
        if (attrs != null) {
            final float density = context.getResources().getDisplayMetrics().density;

            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.CircularPagerIndicator);

            // Attributes are read by index, so AppResources.Styleable.CircularPagerIndicator must
            // list padding, radius, fill, selected fill, stroke colour and stroke width at 0 to 5.
            strokeColor = styledAttributes.getColor(4, Color.BLACK);
            fillColor = styledAttributes.getColor(2, 0xFF808080);
            fillColorSelected = styledAttributes.getColor(3, Color.BLACK);
            strokeWidth = styledAttributes.getDimensionPixelSize(5, -1);
            circleRadius = styledAttributes.getDimensionPixelSize(1, -1);
            circlePadding = styledAttributes.getDimensionPixelSize(0, -1);

            // -1 marks a missing dimension. The defaults are no outline, a 4 dp radius and a 9 dp
            // gap; at density 3 the radius is 12 px.
            if (strokeWidth < 0) {
                strokeWidth = (int) (0.0f * density);
            }
            if (circleRadius < 0) {
                circleRadius = (int) (4.0f * density);
            }
            if (circlePadding < 0) {
                circlePadding = (int) (9.0f * density);
            }
            styledAttributes.recycle();
        }

        setWillNotDraw(false);
        paint = new Paint();

    }

    public int getCirclePadding() {
        return circlePadding;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillColorSelected() {
        return fillColorSelected;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof ViewPager) {
            setViewPager((ViewPager) parent);
            // Set after setViewPager, which clears the flag.
            attachedToPager = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attachedToPager) {
            setViewPager(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count, x, y;

        final int lLeft = getPaddingLeft();
        final int lRight = getWidth() - getPaddingRight();
        final int lTop = getPaddingTop();
        final int lBottom = getHeight() - getPaddingBottom();

        if (isInEditMode()) {
            count = 5;
        } else if (viewPager == null) {
            return;
        } else if (viewPager.getAdapter() == null) {
            return;
        } else {
            count = viewPager.getAdapter().getCount();
            viewPager.getCurrentItem();
        }
        if (count <= 1) {
            return;
        }

        // Example with radius 4, padding 9, 3 pages and content from 0 to 200: diameter 8, spacing
        // 17 and row width 18 + 24 = 42. The row starts at 100 - 21 = 79, and the centres fall at
        // 83, 100 and 117.
        final int circleDiameter = circleRadius * 2;
        final int circleSpacing = circlePadding + circleDiameter;

        final int finalPadding = (circlePadding * (count - 1));
        final int diameter = circleDiameter * count;
        final int clientWidth = (lLeft + (lRight - lLeft) / 2) - ((finalPadding + diameter) / 2);

        x = clientWidth + circleRadius;
        y = (lTop + (lBottom - lTop) / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);

        for (int i = 0; i < count; i++) {

            paint.setColor(fillColor);
            canvas.drawCircle(x, y, circleRadius, paint);

            x += circleSpacing;
        }

        x = clientWidth + circleRadius;
        // The selected dot is shifted by whole pages plus the scroll fraction. With the numbers
        // above, page 1 at offset 0.5 moves it 25.5 px, to x = 108.5.
        float currentCircleWidth = circleSpacing * (currentPage + pageOffset);

        paint.setColor(fillColorSelected);
        canvas.drawCircle(x + currentCircleWidth, y, circleRadius, paint);
        // Outlines are drawn over every dot, the selected one included, only when strokeWidth is
        // positive. The paint stays in stroke style until the next draw sets it back to fill.
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);

            float x2 = clientWidth + circleRadius;
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(x2, y, circleRadius, paint);
                x2 += circleRadius * 2 + circlePadding;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the height is not exact, the view asks for one diameter plus vertical padding;
        // radius 4 with 2 px top and bottom gives 12. The width from super is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            final int desiredHeight = circleRadius * 2 + getPaddingTop()
                    + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), desiredHeight);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left of the visible area and positionOffset is its fraction
        // from 0 to 1; together they give the selected dot's place.
        this.currentPage = position;
        this.pageOffset = positionOffset;
        postInvalidate();
    }

    @Override
    public void onPageSelected(int position) {
        postInvalidate();
    }

    /**
     * The setters only store values; the change shows at the next redraw.
     */
    public void setCirclePadding(int circlePadding) {
        this.circlePadding = circlePadding;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillColorSelected(int fillColorSelected) {
        this.fillColorSelected = fillColorSelected;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Moves the listener from the old pager to the new one, and null only unlinks. The flag is
     * cleared because a pager set here belongs to the caller, not to the parent lookup.
     */
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        attachedToPager = false;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
    }


}
