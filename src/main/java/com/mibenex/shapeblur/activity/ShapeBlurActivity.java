/*
 * Builds a picture that is sharp inside a shape and blurred outside it, from a file passed in the
 * IMAGES extra. LoadImageTask decodes, rotates and blurs the picture off the main thread, then
 * creates the result bitmap, its canvas and the shape paint; until then resultCanvas is null and
 * drawShape does nothing. The seek bar, shape buttons and touches only change the radius, shape or
 * centre, then call drawShape, which redraws the whole result. SaveImageTask writes the result to
 * the cache and opens AdjustActivity with that file.
 */
package com.mibenex.shapeblur.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bgstudio.ads.AdManager2;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.adjust.AdjustActivity;
import com.mibenex.autoblur.d.BlurFilters;
import com.mibenex.autoblur.utils.ImageSaver;

import java.io.File;
import java.util.UUID;

/**
 * Shows the picture blurred everywhere except inside one circle or square that follows the finger.
 */
public class ShapeBlurActivity extends AppCompatActivity {

    private ImageView imageView;
    private SeekBar sizeSeekBar;
    private Bitmap originalBitmap;
    /**
     * A radius-10 gaussian copy of originalBitmap at the same size, so it can be drawn at the
     * origin under the shape.
     */
    private Bitmap blurredBitmap;
    private Bitmap resultBitmap;
    /**
     * Draws into resultBitmap, the bitmap the image view shows.
     */
    private Canvas resultCanvas;
    private Paint shapePaint;
    private boolean squareShape = false;
    /**
     * The shape centre, in bitmap pixels rather than view pixels.
     */
    private float centerX;
    private float centerY;
    /**
     * In bitmap pixels; it is half the side when the shape is a square.
     */
    private float radius;

    /**
     * Draws the blurred copy, then the sharp picture inside the shape. The shader sits at the
     * bitmap origin, so pixels inside the shape are the picture's own.
     */
    private void drawShape() {
        if (resultCanvas == null) {
            return;
        }

        // Painting the full blurred copy first erases the previous shape, so only the current one
        // stays sharp.
        resultCanvas.drawBitmap(blurredBitmap, 0, 0, null);
        if (squareShape) {
            resultCanvas.drawRect(centerX - radius, centerY - radius, centerX + radius, centerY + radius, shapePaint);
        } else {
            resultCanvas.drawCircle(centerX, centerY, radius, shapePaint);
        }
        // The bitmap was changed in place, so the view must be told to redraw.
        imageView.invalidate();
    }

    // Progress 0..100 maps the radius from 1/22 to half of the shorter side.
    private void updateRadius() {
        if (originalBitmap != null) {
            // On a 1080x720 picture, progress 30 gives 720 * 40 / 220 = 130.9 pixels; progress 0
            // gives 32.7 and progress 100 gives 360.
            radius = Math.min(originalBitmap.getWidth(), originalBitmap.getHeight()) * (sizeSeekBar.getProgress() + 10) / 220f;
            drawShape();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shape_blur);
        imageView = findViewById(R.id.image);
        sizeSeekBar = findViewById(R.id.seek_size);
        sizeSeekBar.setMax(100);
        // Set before the listener is attached, so no callback runs for this initial value.
        sizeSeekBar.setProgress(30);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRadius();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.btn_circle).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                squareShape = false;
                drawShape();
            }
        });
        findViewById(R.id.btn_square).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                squareShape = true;
                drawShape();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (resultBitmap != null) {
                    new SaveImageTask().execute();
                }
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {

            // The touch point is mapped back through the image matrix to bitmap coordinates.
            public boolean onTouch(View view, MotionEvent event) {
                // Pointer down and up actions carry a pointer index in getAction and so never
                // match; moves match with any number of fingers.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    Matrix inverse = new Matrix();
                    // Inverting the view's image matrix turns view coordinates into bitmap
                    // coordinates, whatever scale and offset the view uses.
                    imageView.getImageMatrix().invert(inverse);
                    float[] point = {event.getX(), event.getY()};
                    inverse.mapPoints(point);
                    centerX = point[0];
                    centerY = point[1];
                    drawShape();
                }
                // Consuming every event keeps the move events coming after the down.
                return true;
            }
        });
        new LoadImageTask().execute();
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String imagePath;
        private int orientation;
        private Point screenSize = new Point();

        protected Bitmap doInBackground(Void... params) {
            if (TextUtils.isEmpty(imagePath)) {
                return null;
            }
            // Decoded no larger than the screen, so the blur and the result bitmap stay
            // screen-sized.
            Bitmap bitmap = BlurFilters.decodeSampled(imagePath, screenSize.x, screenSize.y);
            if (bitmap == null) {
                return null;
            }
            Matrix mat = new Matrix();
            mat.postRotate(orientation);
            // Rotating by the ORIENTS degrees through createBitmap yields a new bitmap, with width
            // and height swapped for 90 and 270.
            originalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            blurredBitmap = BlurFilters.gaussianBlur(originalBitmap, 10);
            return originalBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            if (!isFinishing()) {
                // isDestroyed exists only from API 17, so older versions rely on isFinishing
                // alone.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    if (result != null) {
                        // The same size as the rotated picture, so bitmap coordinates match across
                        // all three bitmaps.
                        resultBitmap = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
                        resultCanvas = new Canvas(resultBitmap);
                        shapePaint = new Paint();
                        shapePaint.setAntiAlias(true);
                        shapePaint.setShader(new BitmapShader(result, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                        centerX = result.getWidth() / 2f;
                        centerY = result.getHeight() / 2f;
                        imageView.setImageBitmap(resultBitmap);
                        // updateRadius also draws the first frame.
                        updateRadius();
                    }
                }
            }
        }

        protected void onPreExecute() {
            // The path and rotation are read on the main thread before doInBackground reads them.
            if (getIntent().getExtras() != null) {
                imagePath = getIntent().getExtras().getString("IMAGES");
                orientation = getIntent().getExtras().getInt("ORIENTS", 0);
            }
            // screenSize is filled here on the main thread and used as the decode limits in
            // doInBackground.
            getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
    }

    private class SaveImageTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... params) {
            // A random UUID name gives each save its own cache file, written at JPEG quality 100.
            return ImageSaver.saveBitmap(ShapeBlurActivity.this, UUID.randomUUID().toString(), 100, resultBitmap);
        }

        protected void onPostExecute(String path) {
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    // An empty path means the write failed, and nothing opens then.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            final Intent intent = new Intent(ShapeBlurActivity.this, AdjustActivity.class);
                            // The file uri goes to AdjustActivity as the intent data.
                            intent.setData(Uri.fromFile(file));

                            // The adjust screen opens only from the ad callback.
                            AdManager2.getInstance().showAd(ShapeBlurActivity.this, new AdManager2.AdCallback() {
                                @Override
                                public void onAdClosed() {
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
