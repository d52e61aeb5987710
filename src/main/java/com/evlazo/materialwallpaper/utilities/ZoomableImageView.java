/*
 * Image view for a bitmap that starts scaled to fit and centred, and can be pinch-zoomed between
 * minZoom and maxZoom and dragged while zoomed. onMeasure computes the fit scale, the letterbox
 * offsets and the content size. The touch listener and ScaleListener then edit one shared Matrix,
 * clamping its translation so the picture does not move past its edges. touchMode links them: 0 is
 * idle, 1 a one-finger drag and 2 a second finger or scale gesture. setImageBitmap has to run
 * before measuring, because the fit scale divides by the bitmap size.
 */
package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    Matrix matrix = new Matrix();
    int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF startTouch = new PointF();
	ScaleGestureDetector scaleDetector;
	float minZoom = 1f;
	float maxZoom = 4f;
	/**
	 * Zoom relative to the fitted size from onMeasure, where 1 means the image exactly fits;
	 * ScaleListener keeps it between minZoom and maxZoom.
	 */
	float zoom = 1f;
	float viewWidth;
	float viewHeight;
	float offsetX;
	float offsetY;
	float contentWidth;
	float contentHeight;
	/**
	 * Largest allowed leftward and upward translation; the matrix translation is kept between
	 * -maxOffset and 0 on each axis.
	 */
	float maxOffsetX;
	float maxOffsetY;
	float bitmapWidth;
	float bitmapHeight;

	/**
	 * Scratch buffer for reading the matrix's 9 values, reused on every event.
	 */
	float[] matrixValues;
	Context context;

	/**
	 * Takes effect at the next scale gesture; a current zoom above the new maximum is only pulled
	 * down by that gesture.
	 */
	public void setMaxZoom(float max){
        maxZoom = max;
    }


	public ZoomableImageView(Context context, AttributeSet attrs) {       
		super(context, attrs);
        // Clickable so that a tap detected in ACTION_UP can be delivered through performClick.
        super.setClickable(true);
		this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		// The MATRIX scale type makes the view draw with the matrix set here instead of its own
		// fitting.
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {		
				// The scale detector sees every event first, so it may set touchMode to 2 and
				// change zoom before the drag logic below runs.
				scaleDetector.onTouchEvent(event);
				// Current translation, read before this event's move is applied and used to clamp
				// the drag.
				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				PointF point = new PointF(event.getX(), event.getY());

				switch (event.getActionMasked()) {
	                case MotionEvent.ACTION_DOWN:
	                    lastTouch.set(event.getX(), event.getY());
	                	startTouch.set(lastTouch);
	                	touchMode = 1;
	                    break;
	                case MotionEvent.ACTION_POINTER_DOWN:
	                    lastTouch.set(event.getX(), event.getY());
	                	startTouch.set(lastTouch);
	                	touchMode = 2;
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // A single finger pans only when zoomed in past minZoom; at minimum zoom,
	                    // one-finger moves change nothing.
	                    if (touchMode == 2 || (touchMode == 1 && zoom > minZoom)) {
		                	float deltaX = point.x - lastTouch.x;
	                		float deltaY = point.y - lastTouch.y;
		                	float scaleWidth = Math.round(contentWidth * zoom);
	                		float scaleHeight = Math.round(contentHeight * zoom);
	                		// If the zoomed image is narrower than the view, horizontal movement
	                		// is dropped and only vertical translation is clamped; the next branch
	                		// does the same for height, and otherwise both axes are clamped.
	                		// Example: y = -100 and deltaY = 150 give y + deltaY = 50 > 0, so
	                		// deltaY becomes 100 and the top edge stops exactly at 0.
	                		if(scaleWidth < viewWidth){
	                			deltaX = 0;
	                			if(y + deltaY > 0)
	                				deltaY = -y;
	                			else if(y + deltaY < -maxOffsetY)
	                				deltaY = -(y + maxOffsetY);
	                		} else if(scaleHeight < viewHeight){
	                			deltaY = 0;
	                			if(x + deltaX > 0)
	                				deltaX = -x;
	                			else if(x + deltaX < -maxOffsetX)
	                				deltaX = -(x + maxOffsetX);
	                		} else {
	                			if(x + deltaX > 0)
	                				deltaX = -x;
	                			else if(x + deltaX < -maxOffsetX)
	                				deltaX = -(x + maxOffsetX);
	    		            	if(y + deltaY > 0)
	    		            		deltaY = -y;
	    		            	else if(y + deltaY < -maxOffsetY)
	    		            		deltaY = -(y + maxOffsetY);
	                		}
		                    matrix.postTranslate(deltaX, deltaY);
		                    // lastTouch advances only when a move is applied, so each delta is
		                    // measured from the last handled point.
		                    lastTouch.set(point.x, point.y);
	                    }
	                    break;
	                case MotionEvent.ACTION_UP:
	                	touchMode = 0;
	                	// A release less than 3 pixels from the start point on both axes counts as
	                	// a tap and triggers the click listener.
	                	int xDiff = (int) Math.abs(point.x - startTouch.x);
	                    int yDiff = (int) Math.abs(point.y - startTouch.y);
	                    if (xDiff < 3 && yDiff < 3) {
	                        performClick();
	                    }
	                    break;
	                case MotionEvent.ACTION_POINTER_UP:
	                    // Lifting any one of several fingers stops panning until a new ACTION_DOWN
	                    // or ACTION_POINTER_DOWN.
	                    touchMode = 0;
                        break;
	            }
				// Reapplied after every event, whether or not the matrix changed.
				setImageMatrix(matrix);
				invalidate();
				return true;
			}

		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every measure resets to the fitted state, discarding any zoom and pan.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 1080x1920 view and a 1000x1000 bitmap give min = 1.08, so the image is drawn
        // 1080 pixels square, with offsetX = 0 and offsetY = (1920 - 1080) / 2 = 420.
        float min = Math.min (viewWidth / bitmapWidth, viewHeight / bitmapHeight);

        matrix.setScale(min, min);

        setImageMatrix(matrix);
        zoom = 1f;

        offsetY = viewHeight - min * bitmapHeight;
        offsetX = viewWidth - min * bitmapWidth;

        offsetY /= 2;
        offsetX /= 2;

        matrix.postTranslate(offsetX, offsetY);
        // On-screen size of the fitted image, 1080 by 1080 in the example above.
        contentWidth = viewWidth - offsetX * 2;
        contentHeight = viewHeight - offsetY * 2;
        // With zoom reset to 1 these come out at or below 0; in the example, maxOffsetX = 0 and
        // maxOffsetY = 1920 - 1920 - 840 = -840. At zoom 2 the same formula gives maxOffsetX =
        // 1080 and maxOffsetY = 3840 - 1920 - 1680 = 240.
        maxOffsetX = viewWidth * zoom - viewWidth - offsetX * 2 * zoom;
        maxOffsetY = viewHeight * zoom - viewHeight - offsetY * 2 * zoom;
        setImageMatrix(matrix);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
        // Kept for onMeasure's fit scale; a drawable set by other means leaves these values
        // unchanged.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
	}

	private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Starting a pinch switches to mode 2, so the drag code pans even at minimum zoom.
			touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = zoom;
			zoom *= mScaleFactor;
			float px, py, sf;
			// sf is the factor actually applied after clamping. Example: zoom 3.5 and a gesture
			// factor of 1.5 give 5.25, which is clamped to 4, so sf = 4 / 3.5, about 1.14.
			if (zoom > maxZoom) {
				zoom = maxZoom;
				sf = maxZoom / origScale;
			} else if (zoom < minZoom) {
				zoom = minZoom;
				sf = minZoom / origScale;
			} else {
				sf = mScaleFactor;
			}

			// Pan limits follow the new zoom before the matrix is corrected below.
			maxOffsetX = viewWidth * zoom - viewWidth - offsetX * 2 * zoom;
			maxOffsetY = viewHeight * zoom - viewHeight - offsetY * 2 * zoom;

			// Zoom to fit
			if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight) {
				// While the zoomed image still fits the view on at least one axis, scaling is
				// centred on the view rather than on the fingers, so the image stays centred on
				// that axis.
				px = viewWidth / 2;
				py = viewHeight / 2;
				matrix.postScale(sf, sf, px, py);

				// Only shrinking can leave the image past its limits, so the translation is pulled
				// back inside -maxOffset to 0 on the axis that still overflows.
				if (sf < 1f) {
					matrix.getValues(matrixValues);
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];

					if (Math.round(contentWidth * zoom) < viewWidth) {
						if (y < -maxOffsetY) {
							y = y + maxOffsetY;
							matrix.postTranslate(0, -y);
						} else if (y > 0)
							matrix.postTranslate(0, -y);
					} else {
						if (x < -maxOffsetX) {
							x = x + maxOffsetX;
							matrix.postTranslate(-x, 0);
						} else if (x > 0)
							matrix.postTranslate(-x, 0);
					}
				}
			} else {
				// Once the image overflows both axes, scaling is anchored at the gesture focus, so
				// the point between the fingers stays in place.
				px = detector.getFocusX();
				py = detector.getFocusY();
				matrix.postScale(sf, sf, px, py);
				
				matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                
                // When shrinking, both axes are pulled back inside their limits so no gap opens at
                // an edge.
                if(sf < 1f) {
        			if(x < -maxOffsetX){
        				x = x + maxOffsetX;
                        matrix.postTranslate(-x, 0);
        			} else if (x > 0)
		            	matrix.postTranslate(-x, 0);
                	
        			if(y < -maxOffsetY) {
			            y = y + maxOffsetY;
			            matrix.postTranslate(0, -y);
        			} else if(y > 0)
		            	matrix.postTranslate(0, -y);
            			
                }
			}
			return true;
		}
	}
}
