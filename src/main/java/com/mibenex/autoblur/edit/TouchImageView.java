/*
 * Touch events update one Matrix that is pushed to the view after each move, so the drawable's
 * position and zoom live only in that matrix. reset fits the drawable once the view has a size,
 * and getCurrentZoom and getTransForm read the scale and translation back out. The values set
 * through the setters are used only by trackTouch, which builds a shader over the bitmap and hands
 * it to the ShaderView.
 */
package com.mibenex.autoblur.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that keeps its picture under a scale and translate matrix: one finger drags it, two
 * fingers zoom it. It also drives the ShaderView magnifier while a finger draws.
 */
public class TouchImageView extends AppCompatImageView {

    // Touch states: 0 none, 1 drag, 2 zoom.
    public static int touchMode = 0;

    /**
     * Only uniform scales and translations are ever applied, so MSCALE_X alone gives the zoom.
     */
    private Matrix matrix = new Matrix();
    private PointF last = new PointF();
    /**
     * The finger spacing at the last pinch step; each move scales by the ratio of the new spacing
     * to this one.
     */
    private float lastDistance;
    private boolean pan;
    private Bitmap bitmap;
    private float radius;
    private int offset;
    private ShaderView shaderView;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                // touchMode is static, so every instance shares one value.
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                // Fingers closer than 10 pixels do not start a zoom, which also keeps the later
                // division by lastDistance away from tiny values; the drag mode stays.
                if (lastDistance > 10f) {
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Translates by the movement since the previous event, so the picture follows
                    // the finger.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                } else if (touchMode == 2 && event.getPointerCount() > 1) {
                    float distance = distance(event);
                    float factor = distance / lastDistance;
                    // Scales about the midpoint between the two fingers: a spacing that grows from
                    // 200 to 220 gives a factor of 1.1.
                    matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    lastDistance = distance;
                }
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; the finger left down does not drag again
                // until a new ACTION_DOWN.
                touchMode = 0;
                break;
        }
        return true;
    }

    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    // Fits the picture in the view, centred.
    public void reset() {
        Drawable drawable = getDrawable();
        // Without a drawable, or before layout when the view size is 0, nothing is done.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // A 2000x1000 drawable in a 1000x800 view gets scale 0.5, shows as 1000x500, and is
        // shifted down by 150 to centre it.
        float scale = Math.min(getWidth() / width, getHeight() / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        setImageMatrix(matrix);
    }

    public float getCurrentZoom() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public PointF getTransForm() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    public void setPan(boolean pan) {
        this.pan = pan;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setShaderView(ShaderView shaderView) {
        this.shaderView = shaderView;
    }

    /**
     * While a finger is down and no pan mode is on, shows the picture around bitmap pixel (x, y)
     * at the current zoom in the magnifier. It takes the top-left corner unless the brush point,
     * offset above the finger, is on the left near the top; then the top-right one.
     */
    public void trackTouch(int x, int y, float rawX, float rawY, boolean down) {
        if (shaderView == null || bitmap == null) {
            return;
        }
        if (!down || pan) {
            shaderView.updateOverlay(null, 0, false, false, false);
            return;
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // With a 1080-pixel screen, a finger at (300, 400), offset 100 and bitmapSize 200, neither
        // test holds. So left is false, and the magnifier is centred at 1080 minus its radius.
        boolean left = rawX > screenWidth / 2f || rawY - offset > 2 * shaderView.bitmapSize;
        float centerX = left ? shaderView.radius : screenWidth - shaderView.radius;
        float zoom = getCurrentZoom();
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setScale(zoom, zoom);
        // Places bitmap pixel (x, y) at the magnifier centre: with zoom 2, x 100 and centre 150,
        // the shift is -50, and 100 * 2 - 50 = 150.
        shaderMatrix.postTranslate(centerX - x * zoom, shaderView.radius - y * zoom);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        Paint paint = new Paint();
        paint.setShader(shader);
        shaderView.updateOverlay(paint, radius / 2, true, left, false);
    }
}
