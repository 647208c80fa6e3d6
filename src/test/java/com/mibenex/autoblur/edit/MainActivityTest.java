/*
 * Exercises the blur editor on a 200x100 JPEG holding a red disc, opened with orientation 90, so
 * the working layers are 100x200. drawingImageView holds the cut-out subject, transparent
 * elsewhere, and blurImageView holds the blurred background. The helpers build MotionEvents with
 * any number of pointers, turn bitmap coordinates into finger positions through zoom, translation
 * and the offset bar, and press seek bars at a fraction of their track. The tests cover blur
 * types, erase and restore strokes, undo and redo, saving into AdjustActivity, per-type strength,
 * a history of ten steps, pinch zoom, fit, and colorsMatch.
 */
package com.mibenex.autoblur.edit;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.adjust.AdjustActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The previews are listed in the same order as the blur type buttons in the first test, so
     * index i pairs a button with its preview.
     */
    private static final int[] PREVIEWS = {R.id.imgGaussian, R.id.imgMotion, R.id.imgLine, R.id.imgBox, R.id.imgPixel};
    private MainActivity activity;

    // A red disc on blue at (150, 50) of 200x100, turned 90 degrees: at (49, 150) of 100x200.
    private void open() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(picture).drawCircle(150, 50, 35, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "disc.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The picture is passed as a file path in IMAGES, with a rotation of 90 in ORIENTS.
        Intent intent = new Intent().putExtra("IMAGES", file.getPath()).putExtra("ORIENTS", 90);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Glide fills the previews on its own threads.
        for (int id : PREVIEWS) {
            // Each preview is polled up to 200 times at 20 ms until its drawable appears.
            for (int i = 0; i < 200 && ((ImageView) activity.findViewById(id)).getDrawable() == null; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    private Bitmap layer(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Reads the cut-out layer, where 0 means a fully transparent pixel.
     */
    private int work(int x, int y) {
        return layer(R.id.drawingImageView).getPixel(x, y);
    }

    private int progress(int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and the pointers get ids 0 to n-1 in that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
    }

    // A stroke along bitmap row y: the finger is at translation + p * zoom, offset lower.
    private void stroke(float y, float x0, float x1) {
        TouchImageView view = activity.findViewById(R.id.drawingImageView);
        float zoom = view.getCurrentZoom();
        PointF t = view.getTransForm();
        // With zoom 2, translation y 10 and offset 0, row 150 maps to a finger y of 10 + 300 =
        // 310.
        float fingerY = t.y + y * zoom + progress(R.id.offsetSeekBar);
        touch(view, MotionEvent.ACTION_DOWN, t.x + x0 * zoom, fingerY);
        // Moves every 5 bitmap pixels, so a stroke from 10 to 90 passes 10, 15, up to 90.
        for (float x = x0; x <= x1; x += 5) {
            touch(view, MotionEvent.ACTION_MOVE, t.x + x * zoom, fingerY);
        }
        touch(view, MotionEvent.ACTION_UP, t.x + x1 * zoom, fingerY);
    }

    // Presses a slider at a fraction of its track and lets go.
    private void slide(int id, float fraction) {
        View bar = activity.findViewById(id);
        // A fraction of 0 presses the left end of the track and 1 the right end, with padding
        // excluded.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    private void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Compares all four bytes, alpha included, and each must be within 39 of the expected value.
     */
    private static boolean near(int color, int expected) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((color >>> shift & 255) - (expected >>> shift & 255)) >= 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void cutsOutBlursErasesRestoresAndSaves() throws Exception {
        open();
        Bitmap ground = layer(R.id.blurImageView);
        // The disc's centre at (150, 50) ends up at (49, 150) after turning. (5, 5) and (49, 50)
        // lie outside the disc and are transparent. At (49, 188), just past the disc's edge at
        // 185, the blurred background has picked up red.
        assertTrue(near(work(49, 150), Color.RED));
        assertEquals(0, work(5, 5));
        assertEquals(0, work(49, 50));
        assertTrue(near(ground.getPixel(5, 5), Color.BLUE));
        assertTrue(Color.red(ground.getPixel(49, 188)) > 30);

        int[] types = {R.id.imag_blur_simple, R.id.imag_blur_line, R.id.imag_blur_glassrine, R.id.imag_blur_box, R.id.imag_blur_pixl};
        Bitmap[] grounds = new Bitmap[5];
        // Each blur type button must give a background unlike every type tried before it.
        for (int i = 0; i < types.length; i++) {
            assertTrue(((ImageView) activity.findViewById(PREVIEWS[i])).getDrawable() != null);
            click(types[i]);
            grounds[i] = layer(R.id.blurImageView);
            for (int j = 0; j < i; j++) {
                assertFalse(grounds[i].sameAs(grounds[j]));
            }
        }

        // Width 0 and offset 0 make the stroke land on one bitmap row exactly.
        slide(R.id.widthSeekBar, 0);
        slide(R.id.offsetSeekBar, 0);
        // The first stroke erases row 150 and leaves row 125 of the disc red. Undo brings the row
        // back and redo erases it again.
        stroke(150, 10, 90);
        assertEquals(0, work(49, 150));
        assertTrue(near(work(49, 125), Color.RED));
        click(R.id.undoBtn);
        assertTrue(near(work(49, 150), Color.RED));
        click(R.id.redoBtn);
        assertEquals(0, work(49, 150));
        // Restore mode paints row 150 back. Switching to erase afterwards changes nothing already
        // drawn.
        click(R.id.restoreBtn);
        stroke(150, 10, 90);
        click(R.id.eraseBtn);
        assertTrue(near(work(49, 150), Color.RED));

        // Sharing saves the merged layers and starts AdjustActivity with the file's uri. JPEG may
        // change up to 299 of the 20000 pixels.
        click(R.id.shareBtn);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdjustActivity.class.getName(), next.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(next.getData().getPath());
        Bitmap merged = MainActivity.mergeBitmaps(layer(R.id.blurImageView), layer(R.id.drawingImageView));
        // JPEG shifts colours only along the sharp edges.
        int misses = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 200; y++) {
                misses += near(saved.getPixel(x, y), merged.getPixel(x, y)) ? 0 : 1;
            }
        }
        assertTrue(misses < 300);

        // A confirmed reset empties the history, so undo is disabled. A confirmed back press
        // finishes the screen.
        click(R.id.resetBtn);
        answerYes();
        assertFalse(activity.findViewById(R.id.undoBtn).isEnabled());
        activity.onBackPressed();
        answerYes();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slidersSetStrengthPerTypeAndSoftEdge() throws Exception {
        open();
        slide(R.id.widthSeekBar, 0);
        slide(R.id.offsetSeekBar, 0);
        stroke(150, 10, 90);
        // With box blur at strength 0, red no longer reaches (49, 188). Each type keeps its own
        // strength: simple shows 5 again and box shows 0.
        click(R.id.blursize);
        click(R.id.imag_blur_box);
        slide(R.id.thresholdSeekBar, 0);
        assertTrue(Color.red(layer(R.id.blurImageView).getPixel(49, 188)) < 30);
        click(R.id.imag_blur_simple);
        assertEquals(5, progress(R.id.thresholdSeekBar));
        click(R.id.imag_blur_box);
        assertEquals(0, progress(R.id.thresholdSeekBar));

        // The edge starts softened at 4; 0 brings back the first cut-out, without the stroke.
        Bitmap soft = layer(R.id.drawingImageView);
        // Near the disc's edge at row 182 the alpha is below 200 because of the starting softness.
        assertTrue(Color.alpha(work(49, 182)) < 200);
        slide(R.id.softSeekBar, 1);
        assertFalse(soft.sameAs(layer(R.id.drawingImageView)));
        slide(R.id.softSeekBar, 0);
        assertTrue(near(work(49, 182), Color.RED));
        assertTrue(near(work(49, 150), Color.RED));
    }

    @Test
    public void historyKeepsTenStepsAndBakesInTheOldest() throws Exception {
        open();
        slide(R.id.widthSeekBar, 0);
        slide(R.id.offsetSeekBar, 0);
        // One stroke on row 125 is followed by ten on row 170, eleven steps in all. Ten undos
        // restore row 170, and then undo is disabled. Row 125 stays erased, because the oldest
        // step was made part of the picture.
        stroke(125, 10, 90);
        for (int i = 0; i < 10; i++) {
            stroke(170, 10, 90);
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(activity.findViewById(R.id.undoBtn).isEnabled());
            click(R.id.undoBtn);
        }
        assertFalse(activity.findViewById(R.id.undoBtn).isEnabled());
        assertTrue(near(work(49, 170), Color.RED));
        assertEquals(0, work(49, 125));
    }

    @Test
    public void touchMapsThroughZoomTranslationAndOffset() throws Exception {
        open();
        TouchImageView view = activity.findViewById(R.id.drawingImageView);
        float zoom = view.getCurrentZoom();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Two fingers that start 40 apart and spread to 80 apart double the zoom, and the
        // background view follows the same zoom.
        click(R.id.zoomBtn);
        touch(view, MotionEvent.ACTION_DOWN, x - 20, y);
        // POINTER_DOWN with index 1 shifted into the action marks the second finger going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, x - 20, y, x + 20, y);
        touch(view, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, x - 40, y, x + 40, y);
        touch(view, MotionEvent.ACTION_UP, x - 40, y);
        assertEquals(2 * zoom, view.getCurrentZoom(), 0.01);
        assertEquals(view.getCurrentZoom(), ((TouchImageView) activity.findViewById(R.id.blurImageView)).getCurrentZoom(), 0);

        click(R.id.eraseBtn);
        slide(R.id.widthSeekBar, 0);
        // The offset bar at a tenth of its track is taken into account by stroke. Erasing x 40 to
        // 58 on row 150 clears x 49, and rows 140 and 160 keep full alpha even when zoomed in.
        slide(R.id.offsetSeekBar, 0.1f);
        stroke(150, 40, 58);
        assertTrue(Color.alpha(work(49, 150)) < 5);
        assertEquals(255, Color.alpha(work(49, 140)));
        assertEquals(255, Color.alpha(work(49, 160)));
        click(R.id.fitBtn);
        // Fit sets the zoom to the smaller of view width over 100 and view height over 200.
        assertEquals(Math.min(view.getWidth() / 100f, view.getHeight() / 200f), view.getCurrentZoom(), 0.001);
    }

    @Test
    public void colorsMatchWhenEachChannelIsWithinTheThreshold() throws Exception {
        // The private colorsMatch is reached by reflection on an activity that was built but not
        // set up.
        Method match = MainActivity.class.getDeclaredMethod("colorsMatch", int.class, int.class);
        match.setAccessible(true);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class).get();
        int grey = Color.rgb(100, 100, 100);
        // Channel differences of 50 still match and 51 do not. Two zero colours do not match, so
        // equal values alone are not enough.
        assertTrue((Boolean) match.invoke(editor, grey, Color.rgb(150, 50, 100)));
        assertFalse((Boolean) match.invoke(editor, grey, Color.rgb(100, 100, 151)));
        assertFalse((Boolean) match.invoke(editor, 0, 0));
    }
}
