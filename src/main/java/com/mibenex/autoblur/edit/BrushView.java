/*
 * Draws a touch-guide overlay on top of an ImageView: by mode it shows a ring, a crosshair or a
 * freehand stroke path, plus a red dot at the raw touch point. Callers set centerX, centerY and
 * the other public fields directly, feed strokes through beginStroke then lineTo, and choose what
 * is drawn with setMode. onDraw reads all of this shared state on each redraw and shifts the
 * shapes up by yOffset so they sit above the touch point.
 */
package com.mibenex.autoblur.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class BrushView extends ImageView {

    /**
     * Mode codes checked in onDraw: 0 draws only a transparent fill, 1 a ring, 2 a crosshair
     * raised by crossOffset, and 3 the stroke path with a crosshair raised by yOffset.
     */
    private int modeRing = 1, modePath = 3, mode = 1, modeIdle = 0, modeCross = 2;
    public float circleRadius, centerX, centerY, strokeWidth, handleSize, yOffset;
    public Path path;
    public final float crossOffset;
    int density, alpha = 200;
    DisplayMetrics metrics;


    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);

        metrics = getResources().getDisplayMetrics();
        // The cast truncates, so a density of 2.625 becomes 2 and every size below is scaled by
        // that whole number; e.g. centerX becomes 332 px and yOffset 200 px.
        density = (int) metrics.density;

        centerX = 166 * density;
        centerY = 200* density;

        handleSize = 33* density;
        path = new Path();
        yOffset = 100* density;
        strokeWidth = 3 * density;
        crossOffset = 66 * density;
        circleRadius = 33 * density;
    }


    // Stroke points are shifted up by yOffset
    public void lineTo(final float x, final float y) {
        // Uses the yOffset in force now, so changing yOffset mid-stroke bends the drawn path.
        path.lineTo(x, y - this.yOffset);
    }

    /**
     * Resets the path so each stroke starts fresh; call it before lineTo, which shifts its points
     * by the same yOffset.
     */
    public void beginStroke(final float x, final float y) {
        path.reset();
        path.moveTo(x, y - this.yOffset);

    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint;


            if (mode != modeIdle ) {



            if (mode == modePath) {
                paint = new Paint();


                paint.setColor(Color.argb(alpha, 255, 255, 0));
                paint.setStrokeWidth(3 * density);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }

            // The red dot stays at the unshifted centerY, so with a positive yOffset it marks the
            // actual touch while the ring or crosshair is drawn above it.
            if (yOffset > 0 || mode == modeCross) {

                // Draw the touch point
                Paint centerPaint = new Paint();
                centerPaint.setColor(Color.argb(255,255, 0,0));
                centerPaint.setAntiAlias(true);

                canvas.drawCircle(centerX, centerY, strokeWidth, centerPaint);
            }
            if (mode == modeRing) {
                paint = new Paint();

                paint.setColor(Color.argb(alpha, 255, 255, 0));
                paint.setAntiAlias(true);
                paint.setStrokeWidth(3 * density);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY - yOffset, circleRadius, paint);

            } else if (mode == modePath) {
                paint = new Paint();

                // Draw the crosshairs
                paint.setColor(Color.argb(alpha, 255,255, 0));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4 * density);
                paint.setAntiAlias(true);
                // This later call replaces the 4 * density width set above, so the crosshair lines
                // are one density unit wide.
                paint.setStrokeWidth(1 * density);

                canvas.drawLine(centerX - handleSize, centerY - yOffset, centerX + handleSize, centerY - yOffset, paint);
                canvas.drawLine(centerX, centerY - handleSize - yOffset, centerX, centerY + handleSize - yOffset, paint);

            } else if (mode == modeCross) {
                paint = new Paint();

                // Draw the crosshairs
                paint.setColor(Color.argb(alpha, 255,255, 0));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4 * density);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1 * density);
                // Unlike path mode, this crosshair is raised by the fixed crossOffset rather than
                // by yOffset.
                canvas.drawLine(centerX - handleSize, centerY - crossOffset, centerX + handleSize, centerY - crossOffset, paint);
                canvas.drawLine(centerX, centerY - handleSize - crossOffset, centerX, centerY + handleSize - crossOffset, paint);

            }

        }
            else {
                canvas.drawColor(Color.TRANSPARENT);
            }


    }


    /**
     * Stores the mode without invalidating, so the change shows on the next redraw; values outside
     * 0 to 3 draw only the red dot, and only when yOffset is positive.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

}
