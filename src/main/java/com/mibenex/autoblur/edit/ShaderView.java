/*
 * Draws a magnified-preview overlay in the top-left or top-right corner: the shared background
 * bitmap, a border circle, a brush outline sized from the caller's radius, and a circular frame
 * bitmap on top. init needs an Activity context because it reads the window's display width, which
 * places the right-hand preview. updateOverlay stores the brush state and requests a redraw.
 * onDraw reads that state together with MainActivity.backgroundBitmap and
 * TouchImageView.touchMode, drawing a crosshair brush for touch modes 2 and 3 and a square or
 * circle outline otherwise.
 */
package com.mibenex.autoblur.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.utils.ImageSaver;

public class ShaderView extends AppCompatImageView {

    private boolean squareShape=false, previewEnabled = false, leftCorner = false;
    private Paint brushPaint = null,  borderPaint=null;
    private float brushRadius;
    private int screenWidth;
    /**
     * bitmapSize is the preview's side (150 dp) and radius is 75 dp, so (radius, radius) is the
     * center of the left-hand preview.
     */
    int bitmapSize, radius;
    Paint crossPaint = new Paint();
    private Bitmap previewBitmap;

    public ShaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        bitmapSize = ImageSaver.dpToPx(context, 150);
        radius =  ImageSaver.dpToPx(context, 75);

        crossPaint.setColor(Color.RED);
        // Both stroke widths are 1.5 times a dp size converted to pixels, so the crosshair is 1.5
        // dp wide and the brush outline 3 dp.
        crossPaint.setStrokeWidth((float) (1.5 * ImageSaver.dpToPx(getContext(), 1)));

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setColor(context.getResources().getColor(R.color.brush_color));
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.MITER);
        brushPaint.setStrokeWidth((float) (1.5 * ImageSaver.dpToPx(getContext(), 2)));

        Bitmap circleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle1);
        // The frame image is scaled once to a bitmapSize square and drawn last in onDraw, so it
        // covers the background and the brush shapes.
        previewBitmap = Bitmap.createScaledBitmap(circleBitmap, bitmapSize,bitmapSize, true);

    }

    /**
     * isLeftCorner picks the corner (true for left, false for right), and isSquareShape picks
     * square or circle. The radius parameter hides the radius field.
     */
    public void updateOverlay(Paint tempBorderPaint, float radius, boolean enabled, boolean isLeftCorner, boolean isSquareShape) {
        previewEnabled = enabled;
        leftCorner = isLeftCorner;
        squareShape = isSquareShape;
        borderPaint = tempBorderPaint;
        // Adds 20 px to the given radius; e.g. a radius of 30 gives a brush outline of radius 50.
        // The radius field keeps the preview's own half-size.
        brushRadius = radius + 20;
        // Requests a redraw so the new overlay state appears right away.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until updateOverlay has enabled the preview with a border paint and the
        // shared background bitmap exists.
        if (!previewEnabled || borderPaint == null || MainActivity.backgroundBitmap == null )
            return;
        if (leftCorner) {
            canvas.drawBitmap(MainActivity.backgroundBitmap, 0, 0, null);
            canvas.drawCircle(radius,radius, radius, borderPaint);

            // Touch modes 2 and 3 draw a circle with a red crosshair across its diameter and
            // ignore squareShape.
            if (TouchImageView.touchMode == 2 || TouchImageView.touchMode == 3) {

                canvas.drawCircle(radius, radius, brushRadius, brushPaint);
                canvas.drawLine(radius - brushRadius, radius, radius + brushRadius, radius, crossPaint);
                canvas.drawLine(radius, radius - brushRadius, radius, radius + brushRadius, crossPaint);

            } else {

                if (squareShape)
                    canvas.drawRect(radius - brushRadius, radius - brushRadius, radius + brushRadius, radius + brushRadius, brushPaint);
                else
                    canvas.drawCircle(radius, radius, brushRadius, brushPaint);
            }

            canvas.drawBitmap(previewBitmap, 0, 0, null);

        } else {


            // The right-hand preview starts bitmapSize from the right screen edge and is centered
            // at screenWidth - radius; e.g. a width of 1080 with radius 225 and bitmapSize 450
            // puts the bitmap at x 630 and the center at 855.
            canvas.drawBitmap(MainActivity.backgroundBitmap, screenWidth - bitmapSize, 0, null);
            canvas.drawCircle((screenWidth - radius), radius, radius, borderPaint);

            if ( TouchImageView.touchMode==2 || TouchImageView.touchMode==3 ) {

                canvas.drawCircle((screenWidth - radius), radius, brushRadius, brushPaint);
                canvas.drawLine((screenWidth - radius) - brushRadius, radius, (screenWidth - radius) + brushRadius, radius, crossPaint);
                canvas.drawLine((screenWidth - radius), radius - brushRadius, (screenWidth - radius), radius + brushRadius, crossPaint);

            }

            else {

                // The square's sides are 2 * brushRadius, so it encloses the circle the other
                // shape choice would draw.
                if (squareShape)
                    canvas.drawRect((screenWidth - radius) - brushRadius, radius - brushRadius, (screenWidth - radius) + brushRadius, radius + brushRadius, brushPaint);
                else
                    canvas.drawCircle((screenWidth - radius), radius, brushRadius, brushPaint);
            }

            canvas.drawBitmap(previewBitmap, screenWidth - bitmapSize, 0, null);
        }

    }

}
