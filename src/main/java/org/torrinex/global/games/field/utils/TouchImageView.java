package org.torrinex.global.games.field.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap through matrix (a scale, then a translation) and lets the
 * user pan with one finger and pinch-zoom with two, the zoom kept between the min and max scale
 * and the bitmap kept on screen. Taps, double taps and long presses reach onClick, onDoubleClick
 * and onLongClick with the touched point in bitmap pixels; when a pinch ends, onScaleEnd gets the
 * matrix scale. The delegate hears when a pan or a pinch starts.
 */
public class TouchImageView extends ImageView {

    public interface ImageViewDelegate {
        void scrollStarted();

        void scaleStarted();
    }

    protected Matrix matrix = new Matrix();
    private float minScale = 1f;
    private float maxScale = 1f;
    private ImageViewDelegate delegate;
    private boolean scrolling = false;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClick(pixelToBitmapPos(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleClick(pixelToBitmapPos(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongClick(pixelToBitmapPos(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                if (!scrolling) {
                    scrolling = true;
                    if (delegate != null) {
                        delegate.scrollStarted();
                    }
                }
                translate(-distanceX, -distanceY);
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (delegate != null) {
                    delegate.scaleStarted();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                TouchImageView.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                TouchImageView.this.onScaleEnd(getScale());
            }
        });
    }

    public void setDelegate(ImageViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scrolling = false;
        }
        return true;
    }

    /**
     * The bitmap point shown at view pixel (x, y).
     */
    public PointF pixelToBitmapPos(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = new float[]{x, y};
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Replaces the matrix: the bitmap scaled by scale, then moved by (tx, ty).
     */
    public void setScaleAndTranslate(float scale, float tx, float ty) {
        matrix.setScale(scale, scale);
        matrix.postTranslate(tx, ty);
        fixTranslation();
        setImageMatrix(matrix);
    }

    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        fixTranslation();
        setImageMatrix(matrix);
    }

    /**
     * Zooms by factor around the view point (focusX, focusY), the view's centre when either is
     * negative, keeping the scale between the min and max scale.
     */
    protected void onScale(float factor, float focusX, float focusY) {
        float scale = getScale();
        float newScale = Math.min(Math.max(scale * factor, minScale), maxScale);
        if (focusX < 0 || focusY < 0) {
            focusX = getWidth() / 2f;
            focusY = getHeight() / 2f;
        }
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    protected void onClick(PointF pos) {
    }

    protected void onDoubleClick(PointF pos) {
    }

    protected void onLongClick(PointF pos) {
    }

    protected void onScaleEnd(float scale) {
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * A bitmap larger than the view may not leave a gap at its edges; a smaller one stays wholly
     * inside the view.
     */
    private void fixTranslation() {
        if (getDrawable() == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float dx = getFixTranslation(values[Matrix.MTRANS_X], getWidth(), getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = getFixTranslation(values[Matrix.MTRANS_Y], getHeight(), getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
    }

    private static float getFixTranslation(float trans, float viewSize, float contentSize) {
        float min = Math.min(0, viewSize - contentSize);
        float max = Math.max(0, viewSize - contentSize);
        if (trans < min) {
            return min - trans;
        } else if (trans > max) {
            return max - trans;
        }
        return 0;
    }
}
