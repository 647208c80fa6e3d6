/*
 * Runs a photo editing screen that keeps a masked cut-out of an image in workBitmap and shows it
 * over a blurred background held in a second view. LoadImageTask decodes the image and builds a
 * mask. MaskApplyTask then cuts the masked pixels into workBitmap and sets the blurred background,
 * and BlurApplyTask feathers the cut-out's edges. Touch input is mapped from screen to bitmap
 * coordinates and, depending on toolMode, erases or repaints brush strokes, clears colour regions
 * by tap, or keeps only a traced area. Each edit becomes one entry in four parallel history lists,
 * and undo, redo and mode switches rebuild workBitmap by replaying those entries over
 * originalBitmap. Saving merges the background under the cut-out, writes a file and opens the
 * adjust screen.
 */
package com.mibenex.autoblur.edit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.bgstudio.ads.AdManager;
import com.bgstudio.ads.AdManager2;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.adjust.AdjustActivity;
import com.mibenex.autoblur.d.BlurFilters;
import com.mibenex.autoblur.d.FilterSupport;
import com.mibenex.autoblur.utils.ImageSaver;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {

    /**
     * Reloaded from a drawable on every setupCanvasViews call and recycled in onDestroy; being
     * static, it is one bitmap shared by every instance of this activity.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Set in initScreenSize to the integer density times 66 and subtracted from touch Y by the tap
     * tools (flood and pixel), whereas brush strokes subtract offsetY instead.
     */
    private float topOffset;
    private TextView zoomLabel;
    private ShaderView shaderView;
    private AppCompatSeekBar softSeekBar;
    /**
     * Stroke width in bitmap pixels for the stroke in progress, fixed at touch-down as brushRadius
     * divided by zoom, so at radius 70 and zoom 2 a stroke is 35 bitmap pixels wide; each saved
     * action keeps its own copy in strokeWidths.
     */
    private int brushWidth;

    /**
     * Computed once from smallBitmap by FilterSupport.buildMask and reused on later loads,
     * including after a reset, because LoadImageTask only builds it while it is null.
     */
    private int[] maskColors;
    /**
     * The editable cut-out that drawCanvas draws into; every tool, replay and preview writes here,
     * and it is replaced wholesale by setWorkingBitmap.
     */
    private Bitmap workBitmap;
    private LinearLayout blurContainer;
    private MaskApplyTask maskTask;
    private TouchImageView blurImageView;
    private int orientation;
    private AppCompatSeekBar blurSeekBar;
    /**
     * Snapshot of the unfeathered cut-out taken right after masking; releasing the soft slider at
     * 0 reinstalls it as the working bitmap.
     */
    private Bitmap savedBitmap;
    private TextView blurSizeLabel;
    private ProgressDialog progressDialog;
    private BrushView brushView;
    private Bitmap simpleBlurBitmap;
    private Bitmap lineBlurBitmap;
    private Bitmap glassBlurBitmap;
    private Bitmap boxBlurBitmap;
    private Bitmap pixelBlurBitmap;
    /**
     * Bound to workBitmap in setWorkingBitmap and rebound each time workBitmap is replaced, so it
     * must not be cached elsewhere.
     */
    private Canvas drawCanvas;
    private int density;
    private TouchImageView drawingImageView;
    private Path currentPath;
    private TextView eraseButton;
    private ImageView gaussianPreview;
    private ImageView motionPreview;
    private ImageView linePreview;
    private ImageView boxPreview;
    private ImageView pixelPreview;
    private ImageButton fitButton;
    private LinearLayout blurTypeLayout;
    private int screenHeight;
    private int screenWidth;
    /**
     * When true, runFloodFillWithDialog first undoes the last pixel-clear action through
     * commitLastRestore before filling; onFloodTap sets it false.
     */
    private boolean restorePending;
    /**
     * Reports whether the last tap tool changed any pixels; floodFill clears it for a transparent
     * start pixel, and only a true value leads to an action being saved.
     */
    private boolean hasFilledRegion;
    /**
     * Set once any point of the current stroke maps strictly inside the bitmap; strokes that stay
     * entirely outside are not saved.
     */
    private boolean hasDrawnInside;
    /**
     * Baseline that redrawHistory replays actions onto; commitOldestAction paints the oldest
     * action into it permanently when the history is full.
     */
    private Bitmap originalBitmap;
    private Point screenSize;
    private AppCompatSeekBar offsetSeekBar = null;
    /**
     * Image decoded so its longer side is 513 pixels, used only to build and apply the mask.
     */
    private Bitmap smallBitmap = null;
    /**
     * The blurred background currently shown in blurImageView; saving draws workBitmap over it.
     */
    private Bitmap tempBitmap;
    private String imagePath;
    /**
     * pathHistory, pointHistory, actionTypes and strokeWidths are parallel: index i in each
     * describes the same action, so every add or remove must touch all four. The redo lists mirror
     * them in the same way.
     */
    private ArrayList<Path> pathHistory = new ArrayList<>();
    private Vector<Integer> redoStrokeWidths = new Vector<>();
    private Vector<Integer> redoActionTypes = new Vector<>();
    private ArrayList<Path> redoPaths = new ArrayList<>();
    private ArrayList<Vector<Point>> redoPoints = new ArrayList<>();
    private TextView restoreButton;
    private ImageButton redoButton;
    private ImageButton resetButton;
    private ImageButton shareButton;
    /**
     * The decoded photo at up to 70% of the screen size; it is the same size as workBitmap, so
     * restore strokes and commitLastRestore copy pixels from the same coordinates, and every blur
     * variant is computed from it.
     */
    private Bitmap blurSource = null;
    /**
     * Chooses the mask filter radius for strokes and replays: 10 when true, 1 otherwise.
     */
    private boolean softBlur = false;
    /**
     * Pixels changed by the current flood or pixel tap, later stored in pointHistory so the change
     * can be replayed as action type 6.
     */
    private Vector<Point> currentPoints;
    private ArrayList<Vector<Point>> pointHistory = new ArrayList<>();
    private AppCompatSeekBar thresholdSeekBar = null;
    private AppCompatSeekBar widthSeekBar = null;
    private boolean firstLoad = true;
    private View[] blurTypeViews = new View[5];
    /**
     * 1 Gaussian, 2 radial, 3 motion, 4 box and 5 pixelate, matching the cases of BlurStrengthTask
     * and the assignments in onClick.
     */
    private int currentBlurType = 1;
    /**
     * Last strength chosen per blur type, keyed by currentBlurType; each starts at 5 in initState.
     */
    private SparseIntArray blurProgress = new SparseIntArray();

    /**
     * Brush diameter in screen pixels: the width slider sets it to 20 plus its progress, giving 20
     * to 170, and the brush circle is drawn with half of it as radius.
     */
    private float brushRadius = 70;
    /**
     * Values the code tests: 1 erase stroke, 2 restore stroke, 3 pixel tap, 4 flood tap, 7 traced
     * path mask.
     */
    private int toolMode = 1;
    /**
     * After this many move events the stroke is committed to drawing, and a second finger no
     * longer turns it into a pan.
     */
    private int maxMoves = 20;
    private int touchState = 0;
    /**
     * Distance in screen pixels the brush sits above the finger; the offset slider sets it between
     * 0 and 350, and stroke coordinates subtract it from touch Y.
     */
    private int offsetY = 250;
    /**
     * Per-channel colour tolerance used by colorsMatch.
     */
    private int threshold = 50;
    /**
     * Number of actions kept replayable; saveState commits the oldest once this many are stored.
     */
    private int maxHistory = 10;
    private Vector<Integer> strokeWidths = new Vector<>();
    private float lastX = 0;
    private float lastY = 0;
    private Vector<Integer> actionTypes = new Vector<>();
    private boolean panMode = false;
    private LinearLayout thresholdLayout;
    private LinearLayout widthContainer;
    private int moveCount;
    private boolean movedEnough;
    /**
     * Bitmap coordinates of the last accepted tap, read by the delayed fill in
     * runFloodFillWithDialog.
     */
    private int touchXValue;
    private int touchYValue;
    private ImageButton undoButton;

    /**
     * Records the current path and point set as a new action. With the history full, the oldest
     * action is first painted into originalBitmap and then removed from all four lists, so the
     * history never exceeds maxHistory and replays stay bounded. commitOldestAction must run
     * before the removals because it reads index 0.
     */
    private void saveState() {

        if (pathHistory.size() >= maxHistory) {
            commitOldestAction();
            pointHistory.remove(0);
            pathHistory.remove(0);
            actionTypes.remove(0);
            strokeWidths.remove(0);
        }

        // Action types: 1 erase stroke, 2 restore stroke, 6 cleared pixel region, 7 path mask
        if (toolMode == 1) {
            actionTypes.add(1);
        } else if (toolMode == 2) {
            actionTypes.add(2);
        } else if (toolMode == 4 || toolMode == 3) {
            actionTypes.add(6);
        } else if (toolMode == 7) {
            actionTypes.add(7);
        }
        strokeWidths.add(brushWidth);

        pathHistory.add(currentPath);
        // The saved Path object now belongs to the history, so a fresh one is needed or the next
        // stroke's moveTo and lineTo would alter the recorded action.
        currentPath = new Path();
        pointHistory.add(currentPoints);
        currentPoints = new Vector<>();

        if (pathHistory.size() > 0) {
            undoButton.setEnabled(true);
            redoButton.setEnabled(false);
        }
    }

    /**
     * Maps the tap to bitmap coordinates as (screen minus translation) divided by zoom, with
     * topOffset removed from Y first. With topOffset 198, translation (50, 100) and zoom 2, a tap
     * at (300, 500) lands on pixel (125, 101). Taps outside the bitmap do nothing.
     */
    private void onFloodTap(float touchX, float touchY) {
        hasFilledRegion = false;
        float zoom = getZoom();
        float topOffsetAdjusted = touchY - topOffset;
        PointF imageOffset = getImageOffset();
        double bitmapX = touchX - imageOffset.x;
        double scale = zoom;
        int bitmapXInt = (int) (float) (bitmapX / scale);
        double bitmapY = topOffsetAdjusted - imageOffset.y;
        int bitmapYInt = (int) (float) (bitmapY / scale);

        if (bitmapXInt >= 0 && bitmapXInt < workBitmap.getWidth() && bitmapYInt >= 0 && bitmapYInt < workBitmap.getHeight()) {
            hasFilledRegion = true;
            touchXValue = bitmapXInt;
            touchYValue = bitmapYInt;
            restorePending = false;
            runFloodFillWithDialog();
        }
    }

    /**
     * The progress dialog is shown and touches are blocked before the fill is posted 100 ms later,
     * because the fill itself runs on the main thread; the second 100 ms post then restores the
     * controls after it.
     */
    private void runFloodFillWithDialog() {
        thresholdLayout.setVisibility(View.GONE);
        showProgress(getString(R.string.please_wait));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        thresholdSeekBar.setEnabled(false);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                if (restorePending) {
                    commitLastRestore();
                }

                // Fills from the tapped pixel's colour with transparent, so the region around the
                // tap is erased and its points collected in currentPoints.
                floodFill(workBitmap, new Point(touchXValue, touchYValue), workBitmap.getPixel(touchXValue, touchYValue), 0);
                if (hasFilledRegion) {
                    // A fill is a new action, so saving it also drops any redo entries.
                    saveState();
                    clearRedoHistory();
                    undoButton.setEnabled(true);
                    redoButton.setEnabled(false);
                }

                (new Handler()).postDelayed(new HideProgressRunnable(), 100L);
            }

            class HideProgressRunnable implements Runnable {

                public void run() {
                    dismissProgress();
                    // The threshold panel returns only in flood mode, the mode this fill was
                    // started from.
                    if (toolMode == 4) {
                        thresholdLayout.setVisibility(View.VISIBLE);
                    }

                    thresholdSeekBar.setEnabled(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        }, 100L);
    }

    /**
     * Used at finger-up in traced-path mode to keep only the workBitmap pixels inside the traced
     * path. The canvas is cleared, the path is filled with the default fill paint as an alpha
     * mask, and the copy is drawn with SRC_IN so only pixels under that mask survive.
     */
    private void applyBlurStroke() {
        Bitmap copy = workBitmap.copy(workBitmap.getConfig(), true);
        new Canvas(copy).drawBitmap(workBitmap, 0, 0, null);
        // Clearing first matters: SRC_IN keeps source pixels only where the destination has alpha,
        // so any leftover pixels would widen the mask.
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        if (softBlur) {
            paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        }

        paint.setAntiAlias(true);
        drawCanvas.drawPath(currentPath, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawCanvas.drawBitmap(copy, 0, 0, paint);
        drawingImageView.invalidate();
    }

    /**
     * Unlike the flood tool, this clears every pixel in the whole bitmap whose colour matches the
     * tapped one, connected or not. A tap on a transparent pixel does nothing, and an action is
     * saved only if at least one pixel was collected.
     */
    private void onPixelTap(float touchX, float touchY) {
        hasFilledRegion = false;
        float zoom = getZoom();
        float topOffsetAdjusted = touchY - topOffset;
        PointF imageOffset = getImageOffset();
        double bitmapX = touchX - imageOffset.x;
        double scale = zoom;
        int bitmapXInt = (int) (float) (bitmapX / scale);
        double bitmapY = topOffsetAdjusted - imageOffset.y;
        int bitmapYInt = (int) (float) (bitmapY / scale);

        if (bitmapXInt >= 0 && bitmapXInt < workBitmap.getWidth() && bitmapYInt >= 0 && bitmapYInt < workBitmap.getHeight()) {
            if (workBitmap.getPixel(bitmapXInt, bitmapYInt) != Color.TRANSPARENT) {
                touchXValue = bitmapXInt;
                touchYValue = bitmapYInt;
                replaceMatchingPixels(workBitmap, workBitmap.getPixel(bitmapXInt, bitmapYInt), Color.TRANSPARENT);
                if (currentPoints.size() != 0) {
                    hasFilledRegion = true;
                    if (redoPaths.size() > 0) {
                        clearRedoHistory();
                    }
                    saveState();
                }
            }
        }
    }

    /**
     * All four tool labels are reset to the normal colour, then 1 marks erase, 2 restore, 5 zoom
     * and 8 the size label; any other value leaves none selected.
     */
    private void highlightTool(int tool) {
        eraseButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        restoreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        zoomLabel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        blurSizeLabel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        if (tool == 1) {
            eraseButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelected));
        } else if (tool == 2) {
            restoreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelected));
        } else if (tool == 5) {
            zoomLabel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelected));
        } else if (tool == 8) {
            blurSizeLabel.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelected));
        }
    }

    private void initState() {
        currentPath = new Path();
        currentPoints = new Vector<>();
        // Each blur type starts at strength 5, the same initial progress onCreate gives the
        // strength slider.
        blurProgress.put(1, 5);
        blurProgress.put(2, 5);
        blurProgress.put(3, 5);
        blurProgress.put(4, 5);
        blurProgress.put(5, 5);
    }

    /**
     * Switches to pan with the brush hidden. Leaving restore mode needs a replay without the green
     * preview, or, with no history, a plain copy of originalBitmap.
     */
    private void enterSizeMode() {
        widthContainer.setVisibility(View.GONE);
        drawingImageView.setPan(true);
        blurImageView.setPan(false);
        panMode = true;
        highlightTool(8);
        brushView.setMode(0);
        brushView.invalidate();

        if (toolMode == 2) {
            toolMode = 1;
            if (pathHistory.size() > 0) {
                redrawHistory(false);
            } else {
                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawCanvas.drawBitmap(originalBitmap, 0, 0, null);
                drawingImageView.invalidate();
            }
        }

        showToolbar();
    }

    /**
     * Scanline fill driven by a queue. Replacing with 0 is also what marks pixels as visited:
     * colorsMatch rejects 0, so filled pixels and queued duplicates are skipped when polled. If a
     * row matches at x 3 to 6 and the seed is x 5, the left scan fills 5, 4 and 3 and the right
     * scan starts at 6 and fills 6.
     */
    private void floodFill(Bitmap bitmap, Point startPoint, int targetColor, int replacementColor) {
        // A transparent start pixel means nothing to erase, so the tap is reported as no change.
        if (targetColor == 0) {
            hasFilledRegion = false;
            return;
        }

        // Scanline fill: each dequeued point is filled leftwards and rightwards,
        // queueing matching neighbours above and below.
        Queue<Point> queue = new LinkedList<>();
        Point currentPoint = null;
        queue.add(startPoint);

        while (queue.size() > 0) {
            currentPoint = queue.poll();
            if (!colorsMatch(bitmap.getPixel(currentPoint.x, currentPoint.y), targetColor)) {
                continue;
            }

            // The right scan begins one column past the seed because the left scan already covers
            // the seed itself.
            Point rightPoint = new Point(currentPoint.x + 1, currentPoint.y);

            while (currentPoint.x > 0 && colorsMatch(bitmap.getPixel(currentPoint.x, currentPoint.y), targetColor)) {
                bitmap.setPixel(currentPoint.x, currentPoint.y, replacementColor);
                // Each filled pixel is recorded so the fill can be replayed as a type-6 action.
                currentPoints.add(new Point(currentPoint.x, currentPoint.y));
                if (currentPoint.y > 0 && colorsMatch(bitmap.getPixel(currentPoint.x, currentPoint.y - 1), targetColor)) {
                    queue.add(new Point(currentPoint.x, currentPoint.y - 1));
                }

                if (currentPoint.y < bitmap.getHeight() - 1 && colorsMatch(bitmap.getPixel(currentPoint.x, currentPoint.y + 1), targetColor)) {
                    queue.add(new Point(currentPoint.x, currentPoint.y + 1));
                }
                currentPoint.x--;
            }

            while (rightPoint.x < bitmap.getWidth() - 1 && colorsMatch(bitmap.getPixel(rightPoint.x, rightPoint.y), targetColor)) {
                bitmap.setPixel(rightPoint.x, rightPoint.y, replacementColor);
                currentPoints.add(new Point(rightPoint.x, rightPoint.y));
                if (rightPoint.y > 0 && colorsMatch(bitmap.getPixel(rightPoint.x, rightPoint.y - 1), targetColor)) {
                    queue.add(new Point(rightPoint.x, rightPoint.y - 1));
                }
                if (rightPoint.y < bitmap.getHeight() - 1 && colorsMatch(bitmap.getPixel(rightPoint.x, rightPoint.y + 1), targetColor)) {
                    queue.add(new Point(rightPoint.x, rightPoint.y + 1));
                }
                rightPoint.x++;
            }
        }
    }

    /**
     * Transparent pixels never match. Otherwise colours match when equal or when red, green and
     * blue each differ by at most threshold; alpha is not compared. With threshold 50, target
     * (200, 100, 50) matches (240, 60, 90) but not (255, 100, 50), whose red differs by 55.
     */
    private boolean colorsMatch(int color, int target) {
        boolean matches = false;
        if (color != 0 && target != 0) {
            if (color == target) {
                matches = true;
            } else {
                int redDiff = Math.abs(Color.red(color) - Color.red(target));
                int greenDiff = Math.abs(Color.green(color) - Color.green(target));
                int blueDiff = Math.abs(Color.blue(color) - Color.blue(target));
                matches = redDiff <= threshold && greenDiff <= threshold && blueDiff <= threshold;
            }
        }

        return matches;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Draws the whole current path again on every move event. Erase uses a transparent colour in
     * SRC mode so the stroke writes transparent pixels, and restore paints through a blurSource
     * shader so the stroke copies photo pixels from the same coordinates.
     */
    private void drawStrokePreview() {
        Paint paint = new Paint();
        if (softBlur) {
            paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        }

        if (toolMode == 1) {
            paint.setStrokeWidth(brushWidth);
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else if (toolMode == 2) {
            paint.setStrokeWidth(brushWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            BitmapShader shader = new BitmapShader(blurSource, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setColor(Color.WHITE);
            paint.setShader(shader);
        }

        drawCanvas.drawPath(currentPath, paint);
        drawingImageView.invalidate();
    }

    /**
     * Leaving restore mode replays the history first so the green preview pixels are removed from
     * workBitmap.
     */
    private void enterEraseMode() {
        hideToolbar();

        if (toolMode == 2) {
            toolMode = 1;
            if (pathHistory.size() > 0) {
                redrawHistory(false);
            } else {
                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawCanvas.drawBitmap(originalBitmap, 0, 0, null);
                drawingImageView.invalidate();
            }
        }

        drawingImageView.setPan(false);
        blurImageView.setPan(false);
        panMode = false;
        toolMode = 1;
        highlightTool(1);
        brushView.setMode(1);
        brushView.invalidate();
    }

    /**
     * Fitting is skipped while a finger is down so the views are not reset mid-gesture.
     */
    private void resetZoom() {
        if (touchState == 0) {
            drawingImageView.reset();
            blurImageView.reset();
        }
    }

    /**
     * Every screen-to-bitmap conversion here uses the drawing view's translation and zoom;
     * blurImageView is kept in step by receiving the same touch events.
     */
    private PointF getImageOffset() {
        return drawingImageView.getTransForm();
    }

    private float getZoom() {
        return drawingImageView.getCurrentZoom();
    }

    private void bindViews() {
        widthContainer = findViewById(R.id.widthcontainer);
        thresholdLayout = findViewById(R.id.llThreshold);
        blurContainer = findViewById(R.id.blurcontainer);
        drawingImageView = findViewById(R.id.drawingImageView);
        blurImageView = findViewById(R.id.blurImageView);
        brushView = findViewById(R.id.brushContainingView);
        fitButton = findViewById(R.id.fitBtn);
        resetButton = findViewById(R.id.resetBtn);
        shareButton = findViewById(R.id.shareBtn);
        undoButton = findViewById(R.id.undoBtn);
        redoButton = findViewById(R.id.redoBtn);
        eraseButton = findViewById(R.id.eraseBtn);
        restoreButton = findViewById(R.id.restoreBtn);
        blurSizeLabel = findViewById(R.id.blursize);
        zoomLabel = findViewById(R.id.zoomBtn);
        offsetSeekBar = findViewById(R.id.offsetSeekBar);
        widthSeekBar = findViewById(R.id.widthSeekBar);
        thresholdSeekBar = findViewById(R.id.thresholdSeekBar);
        blurSeekBar = findViewById(R.id.blurSeekBar);
        softSeekBar = findViewById(R.id.softSeekBar);
        gaussianPreview = findViewById(R.id.imgGaussian);
        motionPreview = findViewById(R.id.imgMotion);
        linePreview = findViewById(R.id.imgLine);
        boxPreview = findViewById(R.id.imgBox);
        pixelPreview = findViewById(R.id.imgPixel);
        blurTypeLayout = findViewById(R.id.llBlurType);
        blurTypeViews[0] = findViewById(R.id.imag_blur_line);
        blurTypeViews[1] = findViewById(R.id.imag_blur_simple);
        blurTypeViews[2] = findViewById(R.id.imag_blur_glassrine);
        blurTypeViews[3] = findViewById(R.id.imag_blur_box);
        blurTypeViews[4] = findViewById(R.id.imag_blur_pixl);
    }

    /**
     * Runs on every setWorkingBitmap so the drawing view always holds the current workBitmap along
     * with the present brush radius and offset.
     */
    private void setupCanvasViews() {
        shaderView = findViewById(R.id.shaderView);
        drawingImageView.setShaderView(shaderView);
        drawingImageView.setBitmap(workBitmap);
        drawingImageView.setRadius(brushRadius);
        drawingImageView.setOffset(offsetY);

        backgroundBitmap = ImageSaver.loadDrawableBitmap(this, R.drawable.tbg);
    }

    /**
     * Counts move events up to maxMoves and extends the path in bitmap coordinates, with offsetY
     * removed from Y because the brush sits above the finger. With offsetY 250, translation (0,
     * 100) and zoom 1, a touch at (400, 900) adds the point (400, 550).
     */
    private void continueStroke(TouchImageView view, Bitmap bitmap, float touchX, float touchY) {
        if (moveCount < maxMoves) {
            moveCount++;
            if (moveCount == maxMoves) {
                movedEnough = true;
            }
        }

        float zoom = getZoom();
        float adjustedY = touchY - offsetY;
        PointF imageOffset = getImageOffset();
        double delta = touchX - imageOffset.x;
        double scale = zoom;
        int bitmapX = (int) (float) (delta / scale);
        delta = adjustedY - imageOffset.y;
        int bitmapY = (int) (float) (delta / scale);
        if (!hasDrawnInside && bitmapX > 0 && bitmapX < bitmap.getWidth() && bitmapY > 0 && bitmapY < bitmap.getHeight()) {
            hasDrawnInside = true;
        }

        currentPath.lineTo(bitmapX, bitmapY);
    }

    /**
     * Starting a stroke invalidates redo. The width is fixed here as brushRadius over zoom so the
     * stroke matches the on-screen brush at the current zoom: a radius of 70 at zoom 2.5 gives 28
     * bitmap pixels.
     */
    private void beginStroke(TouchImageView view, Bitmap bitmap, float touchX, float touchY) {
        float zoom = getZoom();
        float adjustedY = touchY - offsetY;

        if (redoPaths.size() > 0) {
            clearRedoHistory();
        }

        PointF imageOffset = getImageOffset();
        double delta = touchX - imageOffset.x;
        double scale = zoom;
        touchX = (float) delta / (float) scale;
        delta = adjustedY - imageOffset.y;
        touchY = (float) delta / (float) scale;

        currentPath.moveTo((int) touchX, (int) touchY);
        brushWidth = (int) (brushRadius / zoom);
    }

    /**
     * Draws overlay over base at the origin into a new bitmap the size of base; returns null when
     * either input is null.
     */
    public static Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
        if (base != null && overlay != null) {
            Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
            Canvas canvas = new Canvas(result);
            Matrix matrix = new Matrix();
            canvas.drawBitmap(base, matrix, null);
            canvas.drawBitmap(overlay, 0.0F, 0.0F, null);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Starts masking in the background and switches to flood mode with panning. Setting toolMode
     * to 4 before the replay matters, because redrawHistory draws the green preview only while
     * toolMode is 2.
     */
    private void startMaskTask() {
        maskTask = new MaskApplyTask();
        maskTask.execute(4);
        brushView.setMode(0);

        if (toolMode != 4) {
            hasFilledRegion = false;
        }

        if (toolMode == 2) {
            toolMode = 4;
            redrawHistory(false);
        }

        toolMode = 4;
        drawingImageView.setPan(true);
        blurImageView.setPan(false);
        panMode = true;
        brushView.invalidate();
    }

    /**
     * Feathers the cut-out's edges. The blurred alpha of bitmap yields two masks; the working
     * image is clipped by the enlarged mask, then that result by the shrunk mask, and SRC_IN
     * multiplies alpha at each step. On OutOfMemoryError it returns null and BlurApplyTask leaves
     * the bitmap unchanged.
     */
    private Bitmap createBlurredComposite(Bitmap bitmap, int radius) {
        try {
            Bitmap inner = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Bitmap scaledWork = Bitmap.createScaledBitmap(workBitmap, bitmap.getWidth(), bitmap.getHeight(), false);
            Bitmap[] masks = this.createBlurPair(bitmap, radius);
            Canvas canvas = new Canvas();
            canvas.setBitmap(inner);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(masks[1], 0.0F, 0.0F, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(scaledWork, 0.0F, 0.0F, paint);
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas();
            canvas.setBitmap(result);
            paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(masks[0], 0.0F, 0.0F, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(inner, 0.0F, 0.0F, paint);
            masks[0].recycle();
            masks[1].recycle();
            return result;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On entering restore mode, workBitmap is redrawn as the photo under a translucent green tint
     * with the current cut-out on top, so erased areas show tinted and kept areas show normally.
     * The snapshot is needed because drawing the photo overwrites workBitmap. These pixels are
     * display only; a replay removes them.
     */
    private void enterRestoreMode() {
        hideToolbar();
        if (toolMode != 2) {
            if (workBitmap == null) {
                return;
            }

            Bitmap snapshot = workBitmap.copy(workBitmap.getConfig(), false);
            int overlayColor = Color.argb(150, 0, 255, 20);
            drawCanvas.drawBitmap(blurSource, 0.0F, 0.0F, null);
            drawCanvas.drawColor(overlayColor);
            drawCanvas.drawBitmap(snapshot, 0.0F, 0.0F, null);
        }

        drawingImageView.setPan(false);
        blurImageView.setPan(false);
        panMode = false;
        toolMode = 2;
        highlightTool(2);
        brushView.setMode(1);
        brushView.invalidate();
    }


    /**
     * Full scan of the bitmap with a colorsMatch call per pixel on the main thread; already
     * transparent pixels never match, so they are not recorded again.
     */
    private void replaceMatchingPixels(Bitmap bitmap, int targetColor, int replacementColor) {
        for (int x = 0; x < bitmap.getWidth(); ++x) {
            for (int y = 0; y < bitmap.getHeight(); ++y) {
                if (colorsMatch(bitmap.getPixel(x, y), targetColor)) {
                    bitmap.setPixel(x, y, replacementColor);
                    currentPoints.add(new Point(x, y));
                }
            }
        }

        drawingImageView.invalidate();
    }

    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.warning_message));
        builder.setNegativeButton(getString(R.string.no),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.yes),

                new DialogInterface.OnClickListener() {

                    // Reloads the image from scratch with an empty history; firstLoad is cleared
                    // so the finished masking does not switch the tool to erase.
                    public void onClick(DialogInterface dialog, int which) {
                        firstLoad = false;
                        clearHistory();
                        new LoadImageTask().execute();
                    }
                });
        if (!isFinishing()) {
            // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
            // alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                builder.show();
            }
        }
    }

    /**
     * Both stacks must be emptied together, since entries replayed over a new bitmap would refer
     * to pixels that no longer exist.
     */
    private void clearHistory() {
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        pointHistory.clear();
        redoPoints.clear();
        pathHistory.clear();
        strokeWidths.clear();
        actionTypes.clear();
        redoPaths.clear();
        redoStrokeWidths.clear();
        redoActionTypes.clear();
    }

    private void clearRedoHistory() {
        redoButton.setEnabled(false);
        redoPoints.clear();
        redoPaths.clear();
        redoStrokeWidths.clear();
        redoActionTypes.clear();
    }

    /**
     * In restore mode the history is replayed with skipOverlay so the green preview pixels are not
     * saved into the output.
     */
    private void shareImage() {
        if (touchState == 0) {
            if (toolMode == 2) {
                redrawHistory(true);
            }

            new SaveImageTask().execute();
        }
    }

    /**
     * originalBitmap becomes a mutable ARGB_8888 copy of the input, and workBitmap starts as a
     * transparent bitmap of the same size with the copy drawn on it. History is cleared because
     * old actions refer to the previous pixels, so every feathering or re-masking also wipes undo.
     */
    private void setWorkingBitmap(Bitmap bitmap) {
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        workBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(workBitmap);
        drawCanvas.drawBitmap(originalBitmap, 0.0F, 0.0F, null);
        drawingImageView.setImageBitmap(workBitmap);
        clearHistory();
        setupCanvasViews();
        blurImageView.setVisibility(View.VISIBLE);
        drawingImageView.setVisibility(View.VISIBLE);
    }

    private void bindClickListeners() {
        fitButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        resetZoom();
                    }
                });
        resetButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        showResetDialog();
                    }
                });
        undoButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        undo();
                    }
                });
        redoButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        redo();
                    }
                });
        shareButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        shareImage();
                    }
                });
        eraseButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        enterEraseMode();
                    }
                });
        restoreButton.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        enterRestoreMode();
                    }
                });
        blurSizeLabel.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        enterSizeMode();
                    }
                });
        zoomLabel.setOnClickListener(

                new View.OnClickListener() {

                    public void onClick(View view) {
                        enterZoomMode();
                    }
                });
    }

    /**
     * Density is truncated to an integer before use, so 2.75 becomes 2 and topOffset becomes 132.
     * The screen size later bounds the decode size of blurSource.
     */
    private void initScreenSize() {
        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        density = (int) getResources().getDisplayMetrics().density;
        topOffset = density * 66;
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }

    /**
     * Slide animations run only when a panel actually changes visibility, so repeated calls do not
     * replay them.
     */
    private void showToolbar() {
        thresholdLayout.setVisibility(View.VISIBLE);

        if (widthContainer.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            widthContainer.startAnimation(slideDown);
            widthContainer.setVisibility(View.GONE);
        }

        if (blurTypeLayout.getVisibility() == View.GONE) {
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            blurTypeLayout.startAnimation(slideUp);
            blurTypeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One non-cancelable dialog is created on first use and reused; each call only replaces its
     * message.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideToolbar() {
        thresholdLayout.setVisibility(View.GONE);
        if (widthContainer.getVisibility() == View.GONE) {
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            widthContainer.startAnimation(slideUp);
            widthContainer.setVisibility(View.VISIBLE);
        }

        if (blurTypeLayout.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            blurTypeLayout.startAnimation(slideDown);
            blurTypeLayout.setVisibility(View.GONE);
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.warning_message));
        builder.setNegativeButton(getString(R.string.no),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.yes),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A running mask task is cancelled before finishing so its result is not
                        // delivered to a closing screen.
                        if (maskTask != null) {
                            maskTask.cancel(true);
                        }

                        finish();
                    }
                });
        if (!isFinishing()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                builder.show();
            }
        }
    }

    /**
     * Hides every panel and switches to pan; toolMode is left as it was, so the next tool button
     * decides whether a replay is needed.
     */
    private void enterZoomMode() {
        thresholdLayout.setVisibility(View.GONE);
        blurContainer.setVisibility(View.GONE);
        widthContainer.setVisibility(View.GONE);

        blurTypeLayout.setVisibility(View.GONE);
        drawingImageView.setPan(true);
        blurImageView.setPan(false);
        panMode = true;
        highlightTool(5);
        brushView.setMode(0);
        brushView.invalidate();
    }

    /**
     * Rebuilds workBitmap by clearing it, drawing originalBitmap and replaying each recorded
     * action in order with the current softBlur setting. Type 1 clears along the stroke, 2
     * repaints photo pixels, 6 clears recorded points and 7 keeps only pixels inside the path.
     * Afterwards the green preview is added back in restore mode unless skipOverlay is set, and
     * the view is invalidated only in that case.
     */
    public void redrawHistory(boolean skipOverlay) {
        int highlightColor = Color.argb(150, 0, 255, 20);
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawCanvas.drawBitmap(originalBitmap, 0.0F, 0.0F, null);
        int index = 0;

        while (true) {
            int count = pathHistory.size();


            if (index >= count) {

                if (!skipOverlay) {

                    if (toolMode == 2) {


                        // The snapshot holds the replayed cut-out so it can be drawn back over the
                        // tinted photo.
                        Bitmap snapshot = workBitmap.copy(workBitmap.getConfig(), false);
                        drawCanvas.drawBitmap(blurSource, 0.0F, 0.0F, null);
                        drawCanvas.drawColor(highlightColor);
                        drawCanvas.drawBitmap(snapshot, 0.0F, 0.0F, null);
                    }

                    drawingImageView.invalidate();
                    return;
                }
                return;
            }

            int strokeWidth = strokeWidths.get(index);
            int actionType = actionTypes.get(index);
            Paint paint = new Paint();
            if (softBlur) {
                paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            } else {
                paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
            }

            Path path;
            if (actionType == 1) {
                path = pathHistory.get(index);
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setStrokeWidth(strokeWidth);
                drawCanvas.drawPath(path, paint);
            } else if (actionType == 2) {
                BitmapShader shader = new BitmapShader(blurSource, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                paint.setStrokeWidth(strokeWidth);
                path = pathHistory.get(index);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                paint.setShader(shader);
                drawCanvas.drawPath(path, paint);
            } else if (actionType == 6) {
                Vector<Point> points = pointHistory.get(index);
                int pointIndex = 0;

                while (true) {
                    if (pointIndex >= points.size()) {
                        break;
                    }

                    Point point = points.get(pointIndex);
                    workBitmap.setPixel(point.x, point.y, Color.TRANSPARENT);
                    ++pointIndex;
                }
            } else if (actionType == 7) {
                // Same masking as applyBlurStroke, but with a plain paint, so the replayed edge
                // can be sharper than the one drawn live.
                Bitmap copy = workBitmap.copy(workBitmap.getConfig(), true);
                new Canvas(copy).drawBitmap(workBitmap, 0, 0, null);
                Canvas maskCanvas = new Canvas(workBitmap);
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint = new Paint();
                path = pathHistory.get(index);
                maskCanvas.drawPath(path, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                maskCanvas.drawBitmap(copy, 0.0F, 0.0F, paint);
            }

            ++index;
        }
    }

    /**
     * Paints only the action at index 0 into originalBitmap, using the same drawing rules as
     * redrawHistory, so its effect survives removal from history; the loop runs exactly once.
     * Actions committed this way can no longer be undone.
     */
    public void commitOldestAction() {
        Canvas canvas = new Canvas(originalBitmap);

        for (int index = 0; index < 1; ++index) {
            int strokeWidth = strokeWidths.get(index);
            int actionType = actionTypes.get(index);
            Paint paint = new Paint();

            if (softBlur) {
                paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            } else {
                paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
            }

            Path path;
            if (actionType == 1) {
                path = pathHistory.get(index);
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setStrokeWidth(strokeWidth);
                canvas.drawPath(path, paint);
            } else if (actionType == 2) {
                BitmapShader shader = new BitmapShader(blurSource, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                paint.setStrokeWidth(strokeWidth);
                path = pathHistory.get(index);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.WHITE);
                paint.setShader(shader);
                canvas.drawPath(path, paint);
            } else if (actionType == 6) {
                Vector<Point> points = pointHistory.get(index);
                int pointIndex = 0;

                while (true) {
                    if (pointIndex >= points.size()) {
                        break;
                    }

                    Point point = points.get(pointIndex);
                    originalBitmap.setPixel(point.x, point.y, Color.TRANSPARENT);
                    ++pointIndex;
                }
            } else if (actionType == 7) {
                Bitmap copy = originalBitmap.copy(originalBitmap.getConfig(), true);
                new Canvas(copy).drawBitmap(originalBitmap, 0, 0, null);
                canvas = new Canvas(originalBitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint = new Paint();
                paint.setAntiAlias(true);
                path = pathHistory.get(index);
                canvas.drawPath(path, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(copy, 0.0F, 0.0F, paint);
            }
        }

    }

    /**
     * extractAlpha gives an alpha-only copy, and drawing it through a BlurMaskFilter softens its
     * edge into a feathered mask. radius must be positive for the mask filter and smaller than
     * half the bitmap's sides for the shrunk mask; callers pass 4 or the soft slider's progress
     * from 1 to 8.
     */
    public Bitmap[] createBlurPair(Bitmap bitmap, int radius) {
        Bitmap[] pair = new Bitmap[2];
        Bitmap blurred = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Bitmap alpha = bitmap.extractAlpha();
        Canvas canvas = new Canvas();
        canvas.setBitmap(blurred);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(alpha, 0.0F, 0.0F, paint);
        pair[0] = erodeBitmap(blurred, radius);
        pair[1] = dilateBitmap(blurred, radius);
        return pair;
    }

    /**
     * Scales the mask down by 2 times radius in each direction and centres it, leaving a
     * transparent border radius pixels wide: a 500 by 400 mask with radius 4 becomes 492 by 392
     * drawn at (4, 4).
     */
    public Bitmap erodeBitmap(Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - radius * 2, bitmap.getHeight() - radius * 2, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        float offset = radius;
        canvas.drawBitmap(scaled, offset, offset, null);
        return result;
    }

    /**
     * Scales the mask up by 2 times radius and draws it at minus radius so it stays centred,
     * cropping the overflow: a 500 by 400 mask with radius 4 becomes 508 by 408 drawn at (-4, -4).
     */
    public Bitmap dilateBitmap(Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() + radius * 2, bitmap.getHeight() + radius * 2, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        float offset = -radius;
        canvas.drawBitmap(scaled, offset, offset, null);
        return result;
    }

    /**
     * Moves the newest redo entry back to the end of the history in all four lists, then rebuilds
     * workBitmap by a full replay; it is ignored while a finger is down.
     */
    public void redo() {
        if (touchState != 0) {
            return;
        }

        hasFilledRegion = false;
        int size = redoPaths.size();
        if (size == 0) {
            return;
        }

        if (size == 1) {
            redoButton.setEnabled(false);
        }

        --size;
        pointHistory.add(redoPoints.remove(size));
        pathHistory.add(redoPaths.remove(size));
        actionTypes.add(redoActionTypes.remove(size));
        strokeWidths.add(redoStrokeWidths.remove(size));
        if (!undoButton.isEnabled()) {
            undoButton.setEnabled(true);
        }

        redrawHistory(false);
    }

    public void selectBlurType(int selectedId) {
        int index = 0;

        while (true) {
            if (index >= blurTypeViews.length) {
                return;
            }

            if (blurTypeViews[index].getId() == selectedId) {
                blurTypeViews[index].setBackgroundColor(ContextCompat.getColor(this, R.color.colorSelected));
            } else {
                blurTypeViews[index].setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }

            ++index;
        }
    }

    /**
     * Undo needs no inverse drawing: the newest entry moves to the redo lists and workBitmap is
     * rebuilt from originalBitmap by replaying what remains.
     */
    public void undo() {
        if (touchState != 0) {
            return;
        }

        hasFilledRegion = false;
        int size = pathHistory.size();
        if (size == 0) {
            return;
        }

        if (size == 1) {
            undoButton.setEnabled(false);
        }

        --size;
        redoPoints.add(pointHistory.remove(size));
        redoPaths.add(pathHistory.remove(size));
        redoActionTypes.add(actionTypes.remove(size));
        redoStrokeWidths.add(strokeWidths.remove(size));
        if (!redoButton.isEnabled()) {
            redoButton.setEnabled(true);
        }

        redrawHistory(false);
    }

    /**
     * The exit dialog appears only after the ad closes, and super is not called, so back never
     * finishes the activity directly; only the dialog's yes does.
     */
    public void onBackPressed() {

        AdManager2.getInstance().showAd(this, new AdManager2.AdCallback() {
            @Override
            public void onAdClosed() {
                showExitDialog();
            }
        });

    }

    /**
     * Shows the chosen blur variant as the background, then moves the strength slider to the value
     * last used for that type.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imag_blur_box:
                blurImageView.setImageBitmap(boxBlurBitmap);
                selectBlurType(R.id.imag_blur_box);
                currentBlurType = 4;
                break;
            case R.id.imag_blur_glassrine:
                blurImageView.setImageBitmap(glassBlurBitmap);
                selectBlurType(R.id.imag_blur_glassrine);
                currentBlurType = 3;
                break;
            case R.id.imag_blur_line:
                blurImageView.setImageBitmap(lineBlurBitmap);
                selectBlurType(R.id.imag_blur_line);
                currentBlurType = 2;
                break;
            case R.id.imag_blur_pixl:
                blurImageView.setImageBitmap(pixelBlurBitmap);
                selectBlurType(R.id.imag_blur_pixl);
                currentBlurType = 5;
                break;
            case R.id.imag_blur_simple:
                blurImageView.setImageBitmap(simpleBlurBitmap);
                selectBlurType(R.id.imag_blur_simple);
                currentBlurType = 1;
        }

        // Save writes tempBitmap under the cut-out, so it follows the chosen type.
        tempBitmap = ((BitmapDrawable) blurImageView.getDrawable()).getBitmap();
        resetZoom();
        thresholdSeekBar.setProgress(blurProgress.get(currentBlurType));
    }

    /**
     * Order matters: the screen size must be known before LoadImageTask decodes blurSource and
     * before the brush is centred.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initState();
        bindViews();
        initScreenSize();
        bindClickListeners();
        new LoadImageTask().execute();
        setBrushPosition(screenSize.x / 2, screenSize.y / 2);
        drawingImageView.setOnTouchListener(new CanvasTouchListener());
        blurImageView.setOnTouchListener(new CanvasTouchListener());
        widthSeekBar.setMax(150);
        // Progress is radius minus 20, so the default radius 70 starts the slider at 50.
        widthSeekBar.setProgress((int) (brushRadius - 20));
        widthSeekBar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        brushRadius = 20 + seekBar.getProgress();
                        updateBrushRadius();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        offsetSeekBar.setMax(350);
        offsetSeekBar.setProgress(offsetY);
        offsetSeekBar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        offsetY = seekBar.getProgress();
                        updateBrushOffset();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // Despite its name, this slider sets the strength of the selected blur type, applied when
        // the finger is lifted.
        thresholdSeekBar.setMax(10);
        thresholdSeekBar.setProgress(5);
        thresholdSeekBar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        new BlurStrengthTask().execute(seekBar.getProgress());
                    }
                });
        blurSeekBar.setMax(15);
        blurSeekBar.setProgress(7);
        blurSeekBar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        softSeekBar.setProgress(4);
        softSeekBar.setMax(8);
        softSeekBar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Progress 0 brings back the unfeathered cut-out. Any other value feathers the
                    // current workBitmap with that radius, including feathering applied earlier,
                    // and clears the edit history through setWorkingBitmap.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (seekBar.getProgress() == 0) {
                            if (savedBitmap != null) {
                                resetZoom();
                                setWorkingBitmap(savedBitmap);
                            }

                            return;
                        }

                        if (workBitmap == null) {
                            return;
                        }
                        new BlurApplyTask().execute(seekBar.getProgress());
                    }
                });
    }


    /**
     * Bitmaps are recycled and nulled so the null checks in the background tasks skip work for a
     * destroyed screen.
     */
    protected void onDestroy() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }

        if (smallBitmap != null) {
            smallBitmap.recycle();
            smallBitmap = null;
        }

        if (blurSource != null) {
            blurSource.recycle();
            blurSource = null;
        }

        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
        }

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }

        dismissProgress();
        AdManager.getInstance().destroy();
        super.onDestroy();
    }

    protected void onPause() {
        AdManager.getInstance().pause();

        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        AdManager.getInstance().resume();
    }

    /**
     * Called only when restorePending is set, and needs a non-empty history. If the newest action
     * is a pixel clear, its recorded points get their photo pixels back in workBitmap and the
     * action is removed from all four lists without going to redo.
     */
    public void commitLastRestore() {
        int last = pathHistory.size() - 1;
        if (actionTypes.get(last) != 6) {
            return;
        }

        Vector<Point> points = pointHistory.get(last);

        for (int i = 0; i < points.size(); ++i) {
            Point point = points.get(i);
            workBitmap.setPixel(point.x, point.y, blurSource.getPixel(point.x, point.y));
        }

        pointHistory.remove(last);
        pathHistory.remove(last);
        actionTypes.remove(last);
        strokeWidths.remove(last);
    }

    /**
     * Storing the offset together with the centre lets updateBrushOffset move the circle by the
     * change in offset alone.
     */
    public void setBrushPosition(float x, float y) {
        brushView.yOffset = offsetY;
        brushView.centerX = x;
        brushView.centerY = y;
        brushView.circleRadius = brushRadius / 2;
        brushView.invalidate();
    }

    public void updateBrushOffset() {
        // Shifts the circle by the change in offset: moving from 250 to 300 moves it 50 pixels
        // further down.
        brushView.centerY += offsetY - brushView.yOffset;
        brushView.yOffset = offsetY;
        brushView.invalidate();
        drawingImageView.setOffset(offsetY);
    }

    public void updateBrushRadius() {
        brushView.circleRadius = brushRadius / 2;
        brushView.invalidate();
        drawingImageView.setRadius(brushRadius);
    }

    /**
     * Builds the five blur variants from blurSource at their default strengths and loads them into
     * the type thumbnails, marking the Gaussian one as selected.
     */
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {


        protected Void doInBackground(Void... params) {
            if (blurSource != null) {
                simpleBlurBitmap = BlurFilters.gaussianBlur(blurSource, 7);
                lineBlurBitmap = BlurFilters.radialBlur(blurSource, blurSource.getWidth() / 2, blurSource.getHeight() / 2, 0.01F);
                glassBlurBitmap = BlurFilters.motionBlur(MainActivity.this, blurSource, 50);
                boxBlurBitmap = BlurFilters.boxBlur(MainActivity.this, blurSource, 100);
                pixelBlurBitmap = BlurFilters.pixelate(MainActivity.this, blurSource, 5);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    Glide.with(MainActivity.this).load(simpleBlurBitmap).into(gaussianPreview);
                    Glide.with(MainActivity.this).load(lineBlurBitmap).into(motionPreview);
                    Glide.with(MainActivity.this).load(glassBlurBitmap).into(linePreview);
                    Glide.with(MainActivity.this).load(boxBlurBitmap).into(boxPreview);
                    Glide.with(MainActivity.this).load(pixelBlurBitmap).into(pixelPreview);
                    selectBlurType(R.id.imag_blur_simple);
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Blurs the current workBitmap with radius 7 into tempBitmap for the background, then copies
     * blurSource and makes transparent every pixel the scaled mask leaves at 0. The result becomes
     * the working cut-out, and a first feathering pass of radius 4 follows.
     */
    private class MaskApplyTask extends AsyncTask<Integer, Void, Bitmap> {

        protected Bitmap doInBackground(Integer... values) {
            if (blurSource != null) {
                try {
                    tempBitmap = BlurFilters.gaussianBlur(workBitmap, 7);
                    // Checked again because onDestroy may have recycled and nulled blurSource
                    // while the blur ran.
                    if (blurSource == null) {
                        return null;
                    } else {
                        Bitmap masked = blurSource.copy(Bitmap.Config.ARGB_8888, true);
                        Bitmap mask = BlurFilters.applyMask(maskColors, smallBitmap);
                        if (mask != null) {
                            // Scaling without filtering keeps the mask hard-edged; for a 513-pixel
                            // mask and a 1008-pixel-tall photo, each mask pixel covers about two
                            // photo pixels.
                            mask = Bitmap.createScaledBitmap(mask, masked.getWidth(), masked.getHeight(), false);
                            int width = masked.getWidth();
                            int height = masked.getHeight();

                            for (int x = 0; x < width; ++x) {
                                for (int y = 0; y < height; ++y) {
                                    if (mask.getPixel(x, y) != 0) {
                                        masked.setPixel(x, y, masked.getPixel(x, y));
                                    } else {
                                        masked.setPixel(x, y, Color.TRANSPARENT);
                                    }
                                }
                            }

                            return masked;
                        } else {
                            return null;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    dismissProgress();
                    if (result != null) {
                        try {
                            blurImageView.setImageBitmap(tempBitmap);
                            setWorkingBitmap(result);
                            // Kept as the unfeathered version that the soft slider's 0 position
                            // returns to.
                            savedBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            if (firstLoad) {
                                enterEraseMode();
                                firstLoad = false;
                            }
                            resetZoom();
                            new BlurApplyTask().execute(4);
                        } catch (OutOfMemoryError e) {
                            Log.d("TAG", "onPostExecute: OOM");
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "Oops, something error please try again!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.apply_blurry));
        }
    }

    private class BlurApplyTask extends AsyncTask<Integer, Void, Bitmap> {

        protected Bitmap doInBackground(Integer... values) {
            // values[0] is the feather radius passed on to createBlurredComposite.
            return workBitmap != null ? createBlurredComposite(workBitmap, values[0]) : null;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    dismissProgress();
                    if (result != null) {
                        resetZoom();
                        setWorkingBitmap(result);
                    }
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.please_wait));
        }
    }

    /**
     * touchState is 1 while drawing, 5 while panning and 0 when idle. Undo, redo, share and fit
     * run only at 0.
     */
    class CanvasTouchListener implements View.OnTouchListener {

        /**
         * Every event is mapped to bitmap coordinates with offsetY removed and reported to the
         * drawing view. A second finger before maxMoves, or pan mode, turns the gesture into pan
         * and zoom for both views and discards any stroke in progress. Otherwise down starts a
         * stroke, move extends it, and up commits the stroke or runs the tap tool.
         */
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            float zoom = getZoom();
            PointF imageOffset = getImageOffset();

            double delta = event.getX() - imageOffset.x;
            double scale = zoom;
            int x = (int) (float) (delta / scale);

            delta = event.getY() - offsetY - imageOffset.y;
            int y = (int) (float) (delta / scale);


            drawingImageView.trackTouch(x, y, event.getRawX(), event.getRawY(), true);

            if (panMode || event.getPointerCount() != 1 && !movedEnough) {
                if (moveCount > 0) {
                    // Erase and restore previews were drawn into workBitmap, so a replay removes
                    // them; the traced-path tool drew only on the brush overlay, so resetting that
                    // path is enough.
                    if (toolMode != 1 && toolMode != 2) {
                        if (toolMode == 7) {
                            brushView.path.reset();
                            brushView.invalidate();
                        }
                    } else {
                        redrawHistory(false);
                        currentPath.reset();
                    }

                    moveCount = 0;
                }

                drawingImageView.onTouchEvent(event);
                blurImageView.onTouchEvent(event);
                touchState = 5;
            } else if (action == MotionEvent.ACTION_DOWN) {
                hasDrawnInside = false;
                drawingImageView.onTouchEvent(event);
                blurImageView.onTouchEvent(event);
                touchState = 1;
                moveCount = 0;
                movedEnough = false;
                if (toolMode == 1 || toolMode == 2 || toolMode == 7) {
                    beginStroke((TouchImageView) view, workBitmap, event.getX(), event.getY());
                }

                if (toolMode == 7) {
                    brushView.beginStroke(event.getX(), event.getY());
                }

                setBrushPosition(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_MOVE) {
                // After a pan the state is 5, so moves are ignored until the next down.
                if (touchState == 1) {
                    lastX = event.getX();
                    lastY = event.getY();
                    if (toolMode == 7) {
                        brushView.lineTo(event.getX(), event.getY());
                    }

                    setBrushPosition(lastX, lastY);
                    if (toolMode == 1 || toolMode == 2 || toolMode == 7) {
                        continueStroke((TouchImageView) view, workBitmap, lastX, lastY);
                        if (toolMode != 7) {
                            drawStrokePreview();
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                if (touchState == 1) {
                    if (toolMode == 4) {
                        // Flood fills from a finger-up always use a per-channel tolerance of 25.
                        threshold = 25;
                        thresholdSeekBar.setProgress(threshold);
                        onFloodTap(event.getX(), event.getY());
                    } else if (toolMode == 3) {
                        onPixelTap(event.getX(), event.getY());
                    } else if ((toolMode == 1 || toolMode == 2 || toolMode == 7) && moveCount > 0) {
                        if (toolMode == 7) {
                            brushView.path.reset();
                            brushView.invalidate();
                            if (hasDrawnInside) {
                                applyBlurStroke();
                            }
                        }

                        if (hasDrawnInside) {
                            saveState();
                        }
                    }
                }

                movedEnough = false;
                moveCount = 0;
                touchState = 0;
            }

            // Runs for every finger-up, including pans, so the state always returns to idle.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                touchState = 0;
                drawingImageView.invalidate();
                drawingImageView.trackTouch(x, y, event.getRawX(), event.getRawY(), false);
            }

            return true;
        }
    }

    /**
     * Stores the slider value for the current type and rebuilds that variant from blurSource. At
     * the default 5 each case gives the same setting ThumbnailLoadTask uses: Gaussian radius 2
     * plus 5 is 7, radial 5/500 is 0.01, motion 50, box 100 and pixel size 5.
     */
    private class BlurStrengthTask extends AsyncTask<Integer, Void, Void> {

        protected Void doInBackground(Integer... values) {
            blurProgress.put(currentBlurType, values[0]);
            if (blurSource == null) {
                return null;
            } else {
                try {
                    switch (currentBlurType) {
                        case 1:
                            if (values[0] > 0) {
                                // Any strength above 0 is offset by 2, so slider 1 gives radius 3
                                // while 0 passes 0 through.
                                tempBitmap = BlurFilters.gaussianBlur(blurSource, 2 + values[0]);
                            } else {
                                tempBitmap = BlurFilters.gaussianBlur(blurSource, values[0]);
                            }

                            simpleBlurBitmap = tempBitmap;
                            break;
                        case 2:
                            tempBitmap = BlurFilters.radialBlur(blurSource, blurSource.getWidth() / 2, blurSource.getHeight() / 2, values[0] / 500.0F);
                            lineBlurBitmap = tempBitmap;
                            break;
                        case 3:
                            tempBitmap = BlurFilters.motionBlur(MainActivity.this, blurSource, values[0] * 10);
                            glassBlurBitmap = tempBitmap;
                            break;
                        case 4:
                            tempBitmap = BlurFilters.boxBlur(MainActivity.this, blurSource, values[0] * 20);
                            boxBlurBitmap = tempBitmap;
                            break;
                        case 5:
                            tempBitmap = BlurFilters.pixelate(MainActivity.this, blurSource, values[0]);
                            pixelBlurBitmap = tempBitmap;
                            break;
                    }
                } catch (OutOfMemoryError e) {
                }

                return null;
            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    dismissProgress();
                    if (tempBitmap != null) {
                        resetZoom();
                        blurImageView.setImageBitmap(tempBitmap);
                    } else {
                        Log.d("error", "onPostExecute: bitmap blurred null");
                    }
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.please_wait));
        }
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Decodes the image so its longer side is exactly 513 pixels: a 400 by 300 decode scales
         * by 1.2825 to 513 by 385. Both bitmaps are rotated by the orientation extra, and the
         * photo is decoded at up to 70% of the screen size. With no image path it returns whatever
         * blurSource already holds.
         */
        protected Bitmap doInBackground(Void... params) {
            if (!TextUtils.isEmpty(imagePath)) {
                smallBitmap = BlurFilters.decodeSampled(imagePath, 513, 513);
                if (smallBitmap == null) {
                    return null;
                }

                int width = smallBitmap.getWidth();
                int height = smallBitmap.getHeight();
                float scale = 513f / Math.max(smallBitmap.getWidth(), smallBitmap.getHeight());
                int scaledWidth = Math.round(width * scale);
                int scaledHeight = Math.round(height * scale);
                smallBitmap = BlurFilters.scaleTo(smallBitmap, scaledWidth, scaledHeight);
                Matrix mat = new Matrix();
                mat.postRotate(orientation);
                smallBitmap = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(), smallBitmap.getHeight(), mat, true);
                blurSource = BlurFilters.decodeSampled(imagePath, screenWidth * 70 / 100, screenHeight * 70 / 100);
                if (blurSource == null) {
                    return null;
                }

                blurSource = Bitmap.createBitmap(blurSource, 0, 0, blurSource.getWidth(), blurSource.getHeight(), mat, true);
                if (!FilterSupport.isSupported()) {
                    // If the filter support cannot be prepared, null is returned and nothing is
                    // loaded.
                    if (!FilterSupport.prepare(getBaseContext())) {
                        return null;
                    }
                }

                if (smallBitmap == null) {
                    Log.e("PotraitBlur", "Null Bitmap");
                    return null;
                }

                if (maskColors == null) {
                    maskColors = FilterSupport.buildMask(smallBitmap);
                }
            }

            return blurSource;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    dismissProgress();
                    if (result != null) {
                        setWorkingBitmap(result);
                        blurImageView.setImageBitmap(result);
                        // With the default serial executor, masking finishes before the thumbnails
                        // are built.
                        startMaskTask();
                        new ThumbnailLoadTask().execute();
                    }
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.please_wait));
            // Extras are read here on the main thread before doInBackground reads imagePath and
            // orientation.
            if (getIntent().getExtras() != null) {
                imagePath = getIntent().getExtras().getString("IMAGES");
                orientation = getIntent().getExtras().getInt("ORIENTS", 0);
            }
        }
    }

    private class SaveImageTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... params) {
            // Draws the cut-out over the current background and writes the result at quality 100
            // under a random UUID name.
            return ImageSaver.saveBitmap(MainActivity.this, UUID.randomUUID().toString(), 100, MainActivity.mergeBitmaps(tempBitmap, workBitmap));
        }

        protected void onPostExecute(String path) {
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    dismissProgress();
                    if (!TextUtils.isEmpty(path)) {

                        File file = new File(path);
                        // The adjust screen opens with the saved file's Uri, and only after the ad
                        // closes.
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            Intent intent = new Intent(MainActivity.this, AdjustActivity.class);
                            intent.setData(uri);

                            AdManager2.getInstance().showAd(MainActivity.this, new AdManager2.AdCallback() {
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

        protected void onPreExecute() {
            showProgress(getString(R.string.please_wait));
        }
    }
}
