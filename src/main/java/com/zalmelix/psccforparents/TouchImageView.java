package com.zalmelix.psccforparents;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch-zoom (1x to 4x), panning while zoomed and double-tap to toggle 1x / 2x.
 * At 1x the picture is fitted inside the view and centred; it is fitted again whenever the view
 * size or the drawable changes (Glide's placeholder, then the picture).
 */
public class TouchImageView extends AppCompatImageView {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 4f;

    /* Scale that fits the drawable in the view, zoom on top of it, and the picture's top-left */
    public float fFitScale = 1f;
    public float fZoom     = 1f;
    public float fLeft     = 0f;
    public float fTop      = 0f;

    public Matrix               objMatrix;
    public ScaleGestureDetector objScaleDetector;
    public GestureDetector      objGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        objMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);

        objScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(fZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        objGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                fLeft -= distanceX;
                fTop  -= distanceY;
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(fZoom > MIN_SCALE ? MIN_SCALE : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both see every event: moving the fingers' midpoint during a pinch also pans.
        objScaleDetector.onTouchEvent(event);
        objGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Back to 1x with the picture centred inside the view. */
    public void fit() {
        Drawable drawable = getDrawable();
        if (!hasSizedDrawable() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        fFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        fZoom     = MIN_SCALE;
        apply();
    }

    /** Zooms to the given scale (clamped) keeping the point under (fFocusX, fFocusY) in place. */
    public void zoomTo(float fScale, float fFocusX, float fFocusY) {
        float fNewZoom = Math.max(MIN_SCALE, Math.min(MAX_SCALE, fScale));
        float fFactor  = fNewZoom / fZoom;
        fLeft = fFocusX - (fFocusX - fLeft) * fFactor;
        fTop  = fFocusY - (fFocusY - fTop) * fFactor;
        fZoom = fNewZoom;
        apply();
    }

    /** Keeps the picture over the view (centred along a side where it is smaller) and shows it. */
    public void apply() {
        Drawable drawable = getDrawable();
        if (!hasSizedDrawable()) {
            return;
        }
        float fWidth  = drawable.getIntrinsicWidth() * fFitScale * fZoom;
        float fHeight = drawable.getIntrinsicHeight() * fFitScale * fZoom;
        fLeft = clamp(fLeft, getWidth() - fWidth);
        fTop  = clamp(fTop, getHeight() - fHeight);

        objMatrix.setScale(fFitScale * fZoom, fFitScale * fZoom);
        objMatrix.postTranslate(fLeft, fTop);
        setImageMatrix(objMatrix);
    }

    /** False also while the super constructor sets a drawable, before this class's fields exist. */
    public boolean hasSizedDrawable() {
        Drawable drawable = getDrawable();
        return objMatrix != null && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
    }

    /** fSpace is the view size minus the picture size: positive → centre, negative → [fSpace, 0]. */
    public static float clamp(float fOffset, float fSpace) {
        if (fSpace >= 0) {
            return fSpace / 2f;
        }
        return Math.max(fSpace, Math.min(0f, fOffset));
    }
}
