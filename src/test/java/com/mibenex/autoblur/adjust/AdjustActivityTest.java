/*
 * Drives the adjustment screen under Robolectric with an orange-and-blue JPEG written to the cache
 * directory, then reads the shown bitmap after each step. The helpers open the screen with the
 * file's uri, read a pixel a given quarter of the way across the middle row, set a bar and report
 * the drag as ended, click views and answer the newest dialog. Each helper ends by idling the main
 * looper, so posted work has landed before anything is asserted. The tests cover saving through a
 * confirm dialog to the share screen, cancelling one bar, refused inputs, and how FilterApplier
 * maps bar progress to GPUImage filter settings.
 */
package com.mibenex.autoblur.adjust;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mibenex.autoblur.R;
import com.mibenex.autoblur.share.ShareImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

@RunWith(RobolectricTestRunner.class)
public class AdjustActivityTest {
    /**
     * The two colours sit side by side, so after scaling to 80x60 the pixel a quarter across is
     * orange and the one three quarters across is blue.
     */
    private static final int ORANGE = Color.rgb(200, 110, 60), BLUE = Color.rgb(60, 120, 190);
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so filtering has finished by the time
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // With filtering off, the scaled image keeps each half a flat colour. Quality 100
            // keeps JPEG drift small, and the tolerance of 8 in later asserts depends on that.
            Bitmap.createScaledBitmap(row(ORANGE, BLUE), 80, 60, false).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Builds a bitmap one pixel high with one pixel per colour, so its width equals the number of
     * colours.
     */
    private static Bitmap row(int... colours) {
        return Bitmap.createBitmap(colours, colours.length, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * setup() runs create, start and resume; the idle that follows lets the posted image load
     * finish before any pixel is read.
     */
    private ActivityController<AdjustActivity> open(File file) {
        ActivityController<AdjustActivity> controller = Robolectric.buildActivity(AdjustActivity.class,
                new Intent().setData(Uri.fromFile(file))).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * On the 80x60 photo, quarter 1 reads x = 80 * 1 / 4 = 20 and quarter 3 reads x = 60, both on
     * row 30.
     */
    private static int pixel(AdjustActivity activity, int quarter) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() * quarter / 4, shown.getHeight() / 2);
    }

    /**
     * The end of a drag is reported by calling onStopTrackingTouch directly with the bar, as
     * lifting a finger would.
     */
    private static void slide(AdjustActivity activity, int barId, int progress) {
        SeekBar bar = activity.findViewById(barId);
        bar.setProgress(progress);
        activity.onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
    }

    private static void click(AdjustActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The button is one of AlertDialog's BUTTON_POSITIVE or BUTTON_NEGATIVE, pressed on the most
     * recently shown dialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void adjustThenSaveOpensShareScreen() {
        ActivityController<AdjustActivity> controller = open(photo);
        AdjustActivity activity = controller.get();
        int before = pixel(activity, 1);
        // JPEG drift is allowed to move the orange red channel up to 8 away from 200.
        assertEquals(200, Color.red(before), 8);

        // Progress 25 leaves the picture unchanged, as the last test shows, so 40 brightens it and
        // green must rise by more than 40.
        slide(activity, R.id.seek_bright, 40);
        int brighter = pixel(activity, 1);
        assertTrue(Color.green(brighter) > Color.green(before) + 40);
        click(activity, R.id.btn_satu);
        // Saturation 0 drains the colour, so red and blue agree within 1. Green stays raised,
        // which shows the brightness step is kept underneath the new one.
        slide(activity, R.id.seek_sat, 0);
        int grey = pixel(activity, 1);
        assertEquals(Color.red(grey), Color.blue(grey), 1);
        assertTrue(Color.green(grey) > Color.green(before) + 40);

        // Answering No starts nothing; the same button answered Yes starts the share screen with
        // the path of a non-empty saved file.
        click(activity, R.id.adjust_Next);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.adjust_Next);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("IMAGES")).length() > 0);

        // Once the screen is destroyed, the photo it was opened with is gone from the cache.
        controller.pause().stop().destroy();
        assertFalse(photo.exists());
    }

    @Test
    public void cancelPutsItsBarBackAndRedoesTheRest() {
        AdjustActivity activity = open(photo).get();
        // Three quarters across is the blue half, read before any bar moves.
        int before = pixel(activity, 3);
        slide(activity, R.id.seek_bright, 50);
        click(activity, R.id.btn_contrast);
        slide(activity, R.id.seek_contrast, 50);
        // Cancelling brightness puts its bar back to the neutral 25 and reapplies only contrast.
        // Contrast at 50 pushes the blue pixel's low red down and its high blue up, each by more
        // than 20.
        click(activity, R.id.btn_cancel1);
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.seek_bright)).getProgress());
        int contrastOnly = pixel(activity, 3);
        assertTrue(Color.red(contrastOnly) < Color.red(before) - 20);
        assertTrue(Color.blue(contrastOnly) > Color.blue(before) + 20);

        // A cancel on a bar never moved changes nothing, and save writes what is shown.
        click(activity, R.id.btn_satu);
        click(activity, R.id.btn_cancel3);
        assertEquals(contrastOnly, pixel(activity, 3));
        click(activity, R.id.adjust_Next);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The saved file is decoded again so its blue half can be compared with the screen,
        // allowing 8 of JPEG drift.
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("IMAGES"));
        assertEquals(Color.blue(contrastOnly), Color.blue(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2)), 8);
    }

    @Test
    public void unsupportedMediaClosesAndUpperCaseExtensionLoads() throws Exception {
        // An empty file with a .txt name is refused with a toast, and the screen finishes.
        File text = new File(photo.getParent(), "note.txt");
        new FileOutputStream(text).close();
        AdjustActivity activity = open(text).get();
        assertEquals("Unsupported media file.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A provider's uri whose cursor has no file path column is refused the same way.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The content uri points at the same readable photo, so the refusal comes from the uri
        // form and not from the file.
        Uri shared = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.mibenex.autoblur.fileprovider", photo);
        activity = Robolectric.buildActivity(AdjustActivity.class, new Intent().setData(shared)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Renaming to an upper-case name shows that the extension check ignores case.
        File upper = new File(photo.getParent(), "PHOTO.JPG");
        assertTrue(photo.renameTo(upper));
        assertFalse(open(upper).get().isFinishing());
    }

    /**
     * Puts the filter on a GPUImage, lets FilterApplier set its parameter from the progress value,
     * then renders a one-row bitmap of the given colours through it.
     */
    private static Bitmap filtered(GPUImageFilter filter, int progress, int... colours) {
        GPUImage gpuImage = new GPUImage(RuntimeEnvironment.getApplication());
        gpuImage.setFilter(filter);
        new FilterApplier(filter).adjust(progress);
        gpuImage.requestRender();
        return gpuImage.getBitmapWithFilterApplied(row(colours));
    }

    @Test
    public void unchangedProgressKeepsPictureAndBarsMoveColours() {
        GPUImageFilter[] filters = {new GPUImageBrightnessFilter(), new GPUImageContrastFilter(),
                new GPUImageSaturationFilter(), new GPUImageWhiteBalanceFilter(), new GPUImageHueFilter()};
        for (GPUImageFilter filter : filters) {
            // Each filter must give back its input pixel for pixel at its neutral progress, which
            // is 0 for hue and 25 for the others.
            assertTrue(filtered(filter, filter instanceof GPUImageHueFilter ? 0 : 25, ORANGE, BLUE).sameAs(row(ORANGE, BLUE)));
        }

        // Contrast 50 spreads two greys apart: 90 falls below 60 and 170 rises above 200.
        Bitmap spread = filtered(new GPUImageContrastFilter(), 50, Color.rgb(90, 90, 90), Color.rgb(170, 170, 170));
        assertTrue(Color.red(spread.getPixel(0, 0)) < 60 && Color.red(spread.getPixel(1, 0)) > 200);
        // White balance at 50 warms blue, raising red and lowering blue; at 0 it cools orange the
        // other way.
        int warm = filtered(new GPUImageWhiteBalanceFilter(), 50, BLUE).getPixel(0, 0);
        assertTrue(Color.red(warm) > Color.red(BLUE) && Color.blue(warm) < Color.blue(BLUE));
        int cool = filtered(new GPUImageWhiteBalanceFilter(), 0, ORANGE).getPixel(0, 0);
        assertTrue(Color.red(cool) < Color.red(ORANGE) && Color.blue(cool) > Color.blue(ORANGE));
        // Hue 120 turns orange until red is no longer its largest channel.
        int turned = filtered(new GPUImageHueFilter(), 120, ORANGE).getPixel(0, 0);
        assertTrue(Color.red(turned) < Math.max(Color.green(turned), Color.blue(turned)));
    }
}
