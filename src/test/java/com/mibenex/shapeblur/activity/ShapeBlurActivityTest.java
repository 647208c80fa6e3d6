/*
 * Runs ShapeBlurActivity on a striped picture with a 90 degree turn and reads the bitmap its
 * ImageView shows. A pixel counts as sharp when it equals the same pixel of a reference made by
 * the same decode and turn. The test drags the sharp shape, switches to the square, grows it with
 * the slider, and saves. It then checks that the file handed to AdjustActivity matches the shown
 * bitmap. shown and ref must both be set before reach is used.
 */
package com.mibenex.shapeblur.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.adjust.AdjustActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ShapeBlurActivityTest {

    private Bitmap shown;
    private Bitmap ref;

    /**
     * Fails the test after 500 rounds of 10 ms, about 5 s, idling the main looper before each new
     * check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // Steps from (x, y) along (dx, dy) while the shown pixel is the picture's own.
    private int reach(int x, int y, int dx, int dy) {
        // Counts steps, starting at 0 on the start pixel, until a pixel differs from the reference
        // or the step would pass the right or bottom edge. Callers here use only 0 or 1 for dx and
        // dy, so left and top edges are never reached.
        int k = 0;
        while (x + k * dx < shown.getWidth() && y + k * dy < shown.getHeight()
                && shown.getPixel(x + k * dx, y + k * dy) == ref.getPixel(x + k * dx, y + k * dy)) {
            k++;
        }
        return k;
    }

    @Test
    public void blursOutsideShapeMovesResizesAndSaves() throws Exception {
        // 200x120 black and white vertical stripes, 2 px wide
        Bitmap stripes = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 120; y++) {
                // x % 4 < 2 makes columns 0 and 1 black and columns 2 and 3 white; x = 5 gives 1,
                // so it is black.
                stripes.setPixel(x, y, x % 4 < 2 ? Color.BLACK : Color.WHITE);
            }
        }
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stripes.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // Quality 100 keeps the stripes crisp. The reference is made from the decoded JPEG, so
            // compression loss is the same on both sides of each comparison.
            stripes.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Bitmap decoded = BitmapFactory.decodeFile(jpg.getPath());
        Matrix turn = new Matrix();
        turn.postRotate(90);
        // The turn makes ref 120 wide and 200 high, the same as the screen must show for ORIENTS
        // 90. Rows now follow the original columns: row 4 is black and row 6 is white.
        ref = Bitmap.createBitmap(decoded, 0, 0, 200, 120, turn, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShapeBlurActivity.class);
        intent.putExtra("IMAGES", jpg.getPath());
        intent.putExtra("ORIENTS", 90);
        ShapeBlurActivity activity = Robolectric.buildActivity(ShapeBlurActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        shown = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // Turned: stripes run across, 120x200; sharp at the centre, blurred far from it
        assertEquals(120, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // (60, 100) is the centre of the 120x200 picture, and r is how far the sharp area reaches
        // to the right from there.
        int r = reach(60, 100, 1, 0);
        assertTrue(r > 10);
        // In the reference, rows 4 and 6 are opposite stripes and differ by more than 150 in red;
        // on screen, near the top edge, blurring brings them within 60.
        assertTrue(Math.abs(Color.red(ref.getPixel(60, 4)) - Color.red(ref.getPixel(60, 6))) > 150);
        assertTrue(Math.abs(Color.red(shown.getPixel(60, 4)) - Color.red(shown.getPixel(60, 6))) < 60);

        // The finger moves the sharp area to (60, 160)
        float[] p = {60, 160};
        // Touch events use view coordinates, so the bitmap point is mapped through the view's
        // image matrix.
        image.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1] - 20, 0));
        // The finger goes down 20 px above the target and moves onto it; afterwards the sharp area
        // must be centred where the finger stopped.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        // The sharp radius must stay within 1 px of r after the move.
        assertEquals(r, reach(60, 160, 1, 0), 1);
        // The old centre is now outside the shape and so is blurred.
        assertNotEquals(ref.getPixel(60, 100), shown.getPixel(60, 100));

        // Square reaches further along the diagonal than circle; the slider grows the shape
        int circle = reach(60, 160, 1, 1);
        activity.findViewById(R.id.btn_square).performClick();
        // Along the diagonal, a circle of radius R reaches about R/√2 steps while a square reaches
        // its full half-side, so the square must go more than 3 steps further.
        assertTrue(reach(60, 160, 1, 1) > circle + 3);
        SeekBar size = activity.findViewById(R.id.seek_size);
        size.setProgress(size.getMax());
        // At the slider's maximum, the shape reaches more than 10 px further down than r did at
        // the start.
        assertTrue(reach(60, 160, 0, 1) > r + 10);

        // Save opens the adjust screen with a file that holds the result
        activity.findViewById(R.id.btn_save).performClick();
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because the lambda can only capture effectively
        // final locals.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AdjustActivity.class.getName(), next[0].getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(next[0].getData().getPath());
        assertEquals(120, saved.getWidth());
        assertEquals(200, saved.getHeight());
        for (int[] q : new int[][]{{60, 160}, {60, 162}, {60, 4}, {10, 10}}) {
            // Red values may differ by up to 24 to allow for loss in the saved file; the points
            // cover the sharp centre, a stripe next to it and two blurred spots.
            assertEquals(Color.red(shown.getPixel(q[0], q[1])), Color.red(saved.getPixel(q[0], q[1])), 24);
        }
    }
}
