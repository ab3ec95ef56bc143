package com.zalmelix.psccforparents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView drawn inside a circle with a circular border on top (3dp, #bbbbbb unless
 * setBorderColor changes it). Loading and scaling work as in any ImageView.
 */
public class CircularImageView extends AppCompatImageView {
    public final Path  pClip   = new Path();
    public final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        pBorder.setStyle(Paint.Style.STROKE);
        pBorder.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        pBorder.setColor(Color.parseColor("#bbbbbb"));
    }

    public void setBorderColor(int color) {
        pBorder.setColor(color);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float fCenterX = getWidth() / 2f;
        float fCenterY = getHeight() / 2f;
        float fRadius  = Math.min(getWidth(), getHeight()) / 2f;

        pClip.reset();
        pClip.addCircle(fCenterX, fCenterY, fRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(pClip);
        super.onDraw(canvas);
        canvas.restore();

        // The stroke is centred on its path, so it is pulled in by half its width to stay whole.
        canvas.drawCircle(fCenterX, fCenterY, fRadius - pBorder.getStrokeWidth() / 2f, pBorder);
    }
}
