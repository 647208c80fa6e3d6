/*
 * Loads the image named by the launching intent's data URI, decodes it scaled to screen width and
 * rotated by its EXIF tag, and lets the user tune brightness, contrast, saturation, warmth and hue
 * with GPUImage filters before saving and sharing it. Three bitmap references work together:
 * originalBitmap is the untouched decode, sourceBitmap is the base the next slider filter starts
 * from, and displayBitmap is what is shown and saved. Releasing a slider filters sourceBitmap,
 * switching tabs commits displayBitmap as the new base, and a cancel button rebuilds from
 * originalBitmap with every still-flagged adjustment. Loading, filtering and saving run in
 * AsyncTasks whose results are dropped once the activity is finishing or destroyed.
 */
package com.mibenex.autoblur.adjust;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.bgstudio.ads.AdManager2;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.share.ShareImageActivity;
import com.mibenex.autoblur.utils.ImageSaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class AdjustActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView imageView;
    /**
     * Base for the next single-slider filter; replaced by the loaded image, by displayBitmap on a
     * tab click, and by each ImageFilterTask result.
     */
    private Bitmap sourceBitmap;
    /**
     * Last result shown in imageView; this is the bitmap SaveImageTask writes out.
     */
    private Bitmap displayBitmap;
    /**
     * Unfiltered decoded image, set once in showImage; every cancel button restarts from it.
     */
    private Bitmap originalBitmap;
    /**
     * Progress of whichever slider moved last, shared by all five bars and read later on
     * SingleAdjustTask's background thread.
     */
    private int seekValue = 0;
    private AppCompatSeekBar hueBar, saturationBar, contrastBar, warmthBar, brightnessBar;
    private Uri imageUri;
    private ProgressBar progressBar;
    /**
     * Each flag is "ok" once its slider has left its default; markChangedAdjustments sets them,
     * only that slider's cancel button clears them, and ImageFilterTask reapplies only flagged
     * adjustments.
     */
    private String hueChanged = "", brightnessChanged = "", contrastChanged = "", saturationChanged = "", warmthChanged = "";
    /**
     * Both arrays use the same index order, 0 to 4: brightness, contrast, saturation, warmth, hue.
     */
    private View[] panels = new View[5];
    private View[] tabs = new View[5];
    private ProgressDialog progressDialog;
    /**
     * computeScaledSize fills scaledWidth and scaledHeight, and decodeScaledBitmap reads them, so
     * the first must run before the second; screenWidth is the longest-side limit.
     */
    int scaledWidth, scaledHeight, screenWidth;
    /**
     * Written on LoadImageTask's background thread.
     */
    String imagePath;

    /**
     * Defaults are 25 for four bars and 0 for hue; any other value sets that flag. Flags are never
     * cleared here, so a bar dragged back to 25 stays flagged until its cancel button is pressed.
     */
    private void markChangedAdjustments() {
        if (brightnessBar.getProgress() != 25)
            brightnessChanged = "ok";
        if (contrastBar.getProgress() != 25)
            contrastChanged = "ok";
        if (saturationBar.getProgress() != 25)
            saturationChanged = "ok";
        if (warmthBar.getProgress() != 25)
            warmthChanged = "ok";
        if (hueBar.getProgress() != 0)
            hueChanged = "ok";
    }

    /**
     * Progress values go in as strings in the order brightness, contrast, saturation, warmth, hue;
     * ImageFilterTask parses them back by position, so both orders must match.
     */
    private void runFilterTask(Bitmap bitmap) {
        new ImageFilterTask(bitmap).execute("" + brightnessBar.getProgress(), contrastBar.getProgress() + "", saturationBar.getProgress() + "", warmthBar.getProgress() + "", hueBar.getProgress() + "");
    }

    /**
     * Yes starts SaveImageTask, which saves displayBitmap; No only closes the dialog.
     */
    private void showSaveDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.confirm));
        dialog.setMessage(getString(R.string.save_question));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                new SaveImageTask().execute();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The check lets this run when the dialog was never created or is already hidden.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads only the bounds and fits the longer side to maxsize while keeping the aspect ratio.
     * Example with maxsize 1080: 4000x3000 gives ratio 1.333, so 1080x810; 3000x4000 gives ratio
     * 0.75, so 810x1080; a square image takes the else branch and becomes 1080x1080.
     */
    private void computeScaledSize(String path, float maxsize) {
        int scaledWidth;
        int scaledHeight;

        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        // In bounds mode no pixels are allocated; only outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float ratio = (float) options.outWidth / options.outHeight;
        if (ratio > 1) {
            scaledWidth = (int) maxsize;
            scaledHeight = (int) (maxsize / ratio);

        } else {
            scaledHeight = (int) maxsize;
            scaledWidth = (int) (maxsize * ratio);
        }
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;

    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Mirrored or transposed orientations, and
     * a file whose EXIF cannot be read, give 0.
     */
    private float readExifRotation(String path) {
        float degree = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
            }
        } catch (IOException e) {
            degree = 0;
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * A null cursor falls back to the URI's own path. Otherwise the DATA column of the first row
     * is used, and null is returned when there is no row or no such column; LoadImageTask treats
     * null as an unsupported file.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            path = uri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && idx >= 0) {
                path = cursor.getString(idx);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Panels and tabs must be filled in matching order before showPanel or highlightTab run.
     * screenWidth must be set before LoadImageTask starts, because its background step sizes the
     * decode from it.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        imageView = findViewById(R.id.image);
        panels[0] = findViewById(R.id.lay_brightness);
        panels[1] = findViewById(R.id.lay_contrast);
        panels[2] = findViewById(R.id.lay_sat);
        panels[3] = findViewById(R.id.lay_warmth);
        panels[4] = findViewById(R.id.lay_hue);

        tabs[0] = findViewById(R.id.layBright);
        tabs[1] = findViewById(R.id.layCons);
        tabs[2] = findViewById(R.id.laySatu);
        tabs[3] = findViewById(R.id.layWarmth);
        tabs[4] = findViewById(R.id.layHue);

        brightnessBar = findViewById(R.id.seek_bright);
        warmthBar = findViewById(R.id.seek_warmth);
        contrastBar = findViewById(R.id.seek_contrast);
        saturationBar = findViewById(R.id.seek_sat);
        hueBar = findViewById(R.id.seek_hue);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Loading starts last, once every view it later touches has been found.
        new LoadImageTask().execute();

    }

    /**
     * At this point all three references point to the same bitmap, so the first filter starts from
     * the unmodified image.
     */
    private void showImage() {
        displayBitmap = sourceBitmap;
        originalBitmap = sourceBitmap;
        imageView.setImageBitmap(sourceBitmap);
    }

    /**
     * The activity handles all five bars: onProgressChanged stores the value and
     * onStopTrackingTouch starts the filter.
     */
    private void setListeners() {
        brightnessBar.setOnSeekBarChangeListener(this);
        warmthBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        hueBar.setOnSeekBarChangeListener(this);
    }

    /**
     * The saved path travels as the "IMAGES" extra, and the share screen starts only from the ad
     * callback's onAdClosed.
     */
    private void shareImage(String savedPath) {
        final Intent intent = new Intent(AdjustActivity.this, ShareImageActivity.class);
        intent.putExtra("IMAGES", savedPath);
        AdManager2.getInstance().showAd(AdjustActivity.this, new AdManager2.AdCallback() {
            @Override
            public void onAdClosed() {
                startActivity(intent);
            }

        });

    }

    /**
     * One non-cancelable dialog is created lazily and reused for both loading and saving.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The loop then halves the size while
     * half the width still exceeds the target, doubling inSampleSize each time, and a matrix
     * scales what remains to the exact target and rotates it. Example: a 4000x3000 image with
     * target 1080x810 halves once to 2000x1500 with sample size 2, then stops because 1000 is not
     * above 1080; both scales become 0.54. Returns null when the file cannot be read.
     */
    public Bitmap decodeScaledBitmap(String pathName, float rotation) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(pathName)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            int desiredWidth = scaledWidth;
            int desiredHeight = scaledHeight;

            // Halve the size until it gets close to the target width
            int inSampleSize = 1;
            while (actualWidth / 2 > desiredWidth) {
                actualWidth /= 2;
                actualHeight /= 2;
                inSampleSize *= 2;
            }

            // The scales are taken from the subsampled size, so the matrix finishes the job that
            // inSampleSize only approximates.
            float widthScale = (float) desiredWidth / actualWidth;
            float heightScale = (float) desiredHeight / actualHeight;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            // With inScaled off no density scaling is applied, so the final size comes only from
            // the sample size and the matrix.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap;
            Matrix mtx;
            // A file that can no longer be opened gives null
            while (true) {
                try (FileInputStream in = new FileInputStream(pathName)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    mtx = new Matrix();
                    mtx.postScale(widthScale, heightScale);
                    // Rotation is applied after scaling, so 90 or 270 degrees swaps the output
                    // sides, e.g. 1080x810 becomes 810x1080.
                    mtx.postRotate(rotation);
                    break;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (bitmap != null) {
                // The final true enables filtering, giving smoother pixels when the matrix shrinks
                // the image.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * onPreExecute shows the progress dialog and reads the intent's URI on the UI thread. The
     * background step resolves a file path, accepts only .png, .jpg, .jpeg and .bmp names, and
     * reads rotation, target size and pixels in that order. onPostExecute closes the screen on
     * failure or hands the bitmap to showImage.
     */
    public class LoadImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * True only when the extension check passed, even if decoding then returned null.
         */
        Boolean loaded;
        Float rotation;

        @Override
        protected Void doInBackground(Void... params) {
            if (imageUri == null) {
                try {
                    loaded = false;
                } catch (OutOfMemoryError | NullPointerException e) {
                    loaded = false;
                } catch (Exception e) {
                    loaded = false;
                }
            } else {
                loaded = false;
            }
            imagePath = getPathFromUri(imageUri);
            // Locale.ROOT keeps the lowercase conversion independent of the device language, so
            // the extension test behaves the same everywhere.
            String lowerPath = imagePath != null ? imagePath.toLowerCase(Locale.ROOT) : null;
            if (lowerPath != null && (lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".bmp"))) {
                rotation = readExifRotation(imagePath);
                // The screen width is the longest-side limit for the decoded image.
                computeScaledSize(imagePath, screenWidth);
                sourceBitmap = decodeScaledBitmap(imagePath, rotation);
                loaded = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // isDestroyed exists only from API 17, so the check is gated on the SDK version; a
            // finished or destroyed activity gets no UI updates.
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
                dismissProgress();

                if (!loaded) {
                    Toast.makeText(getApplicationContext(), "Unsupported media file.", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (sourceBitmap == null || sourceBitmap.getHeight() <= 5 || sourceBitmap.getWidth() <= 5) {
                    Toast.makeText(getApplicationContext(), "Image Format not supported .", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showImage();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            // The URI is read here, before the background step that needs it starts.
            imageUri = getIntent().getData();
            super.onPreExecute();
        }


    }

    /**
     * Tab buttons commit displayBitmap as the base, record which sliders moved, and show the
     * matching panel and tab. Cancel buttons reset one slider. If that slider was flagged, they
     * restart from originalBitmap and reapply the other flagged adjustments with their current
     * values.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.adjust_Back: {
                finish();
                return;
            }
            case R.id.adjust_Next: {
                showSaveDialog();
                return;
            }
            case R.id.btn_brightness: {
                // Committing the shown image here makes the next slider build on earlier tabs'
                // results rather than on the older base.
                sourceBitmap = displayBitmap;
                showPanel(R.id.lay_brightness);
                highlightTab(R.id.layBright);
                markChangedAdjustments();
                return;
            }
            case R.id.btn_contrast: {
                sourceBitmap = displayBitmap;
                markChangedAdjustments();
                showPanel(R.id.lay_contrast);
                highlightTab(R.id.layCons);
                return;
            }
            case R.id.btn_satu: {
                sourceBitmap = displayBitmap;
                markChangedAdjustments();
                showPanel(R.id.lay_sat);
                highlightTab(R.id.laySatu);
                return;
            }
            case R.id.btn_warmth: {
                sourceBitmap = displayBitmap;
                markChangedAdjustments();
                showPanel(R.id.lay_warmth);
                highlightTab(R.id.layWarmth);
                return;
            }
            case R.id.btn_hue: {
                sourceBitmap = displayBitmap;
                markChangedAdjustments();
                showPanel(R.id.lay_hue);
                highlightTab(R.id.layHue);
                return;
            }
            case R.id.btn_cancel1: {
                // A setProgress call from code fires onProgressChanged but not
                // onStopTrackingTouch, so it updates seekValue without starting a
                // SingleAdjustTask.
                brightnessBar.setProgress(25);
                if (brightnessChanged.equals("ok")) {
                    displayBitmap = originalBitmap;
                    sourceBitmap = originalBitmap;
                    // The flag is cleared before runFilterTask, so the rebuild leaves this
                    // adjustment out.
                    brightnessChanged = "";
                    runFilterTask(sourceBitmap);
                }
                return;
            }
            case R.id.btn_cancel2: {
                contrastBar.setProgress(25);
                if (contrastChanged.equals("ok")) {
                    displayBitmap = originalBitmap;
                    sourceBitmap = originalBitmap;
                    contrastChanged = "";
                    runFilterTask(sourceBitmap);
                }
                return;
            }
            case R.id.btn_cancel3: {
                saturationBar.setProgress(25);
                if (saturationChanged.equals("ok")) {
                    displayBitmap = originalBitmap;
                    sourceBitmap = originalBitmap;
                    saturationChanged = "";
                    runFilterTask(sourceBitmap);
                }
                return;
            }
            case R.id.btn_cancel4: {
                warmthBar.setProgress(25);
                if (warmthChanged.equals("ok")) {
                    displayBitmap = originalBitmap;
                    sourceBitmap = originalBitmap;
                    warmthChanged = "";
                    runFilterTask(sourceBitmap);
                }
                return;
            }
            case R.id.btn_cancel5: {
                hueBar.setProgress(0);
                if (hueChanged.equals("ok")) {
                    displayBitmap = originalBitmap;
                    sourceBitmap = originalBitmap;
                    hueChanged = "";
                    runFilterTask(sourceBitmap);
                }
                return;
            }
        }
    }

    /**
     * The matching tab gets the selected color and every other tab is made transparent, so exactly
     * one tab stays highlighted.
     */
    public void highlightTab(int id) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].getId() == id)
                tabs[i].setBackgroundColor(getResources().getColor(
                        R.color.colorSelected));
            else
                tabs[i].setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The matching panel slides up only when it is currently hidden, so tapping the active tab
     * again does not replay the animation; all other panels are hidden.
     */
    public void showPanel(int id) {
        for (int i = 0; i < panels.length; i++) {
            if (panels[i].getId() == id) {
                if (panels[i].getVisibility() == View.GONE) {
                    Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
                    panels[i].startAnimation(slideUp);
                    panels[i].setVisibility(View.VISIBLE);

                }
            } else
                panels[i].setVisibility(View.GONE);
        }
    }

    // Reapplies every adjustment that was changed from its default onto the given bitmap
    private class ImageFilterTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Starts as the constructor's bitmap and is replaced after each filter, so the filters
         * chain in a fixed order: brightness, contrast, saturation, warmth, hue.
         */
        Bitmap bitmap = null;

        public ImageFilterTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... string) {
            // The indexes follow the argument order built in runFilterTask.
            int brightInt = Integer.parseInt(string[0]);
            int contrastInt = Integer.parseInt(string[1]);
            int saturationInt = Integer.parseInt(string[2]);
            int warmthInt = Integer.parseInt(string[3]);
            int hueInt = Integer.parseInt(string[4]);

            try {

                // A single GPUImage is reused, and setFilter swaps its filter before each step.
                GPUImage gpuImage = new GPUImage(AdjustActivity.this);
                if (brightnessChanged.equals("ok")) {
                    GPUImageBrightnessFilter filter = new GPUImageBrightnessFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    // FilterApplier receives the raw slider progress; any mapping to the filter's
                    // own parameter happens there.
                    filterApplier.adjust(brightInt);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
                }
                if (contrastChanged.equals("ok")) {
                    GPUImageContrastFilter filter = new GPUImageContrastFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(contrastInt);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);

                }
                if (saturationChanged.equals("ok")) {
                    GPUImageSaturationFilter filter = new GPUImageSaturationFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(saturationInt);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
                }
                if (warmthChanged.equals("ok")) {
                    GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(warmthInt);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
                }
                if (hueChanged.equals("ok")) {
                    GPUImageHueFilter filter = new GPUImageHueFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(hueInt);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
                }
            } catch (OutOfMemoryError memoryError) {
                // Keep the last bitmap that was filtered successfully
            }


            // On out-of-memory, this is the output of the last filter that finished, or the input
            // bitmap if none did.
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap s) {
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // The rebuilt image becomes both the new base and the shown image.
                sourceBitmap = s;
                displayBitmap = s;
                imageView.setImageBitmap(sourceBitmap);
            }
        }

    }

    /**
     * Applies exactly one filter, chosen by name, to sourceBitmap rather than to the shown image,
     * so repeated drags of the same slider replace each other instead of stacking. It uses
     * seekValue as it stands when the background step runs.
     */
    private class SingleAdjustTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(String... string) {

            // The name must be one of the five literals sent from onStopTrackingTouch; any other
            // name leaves the result null.
            String str_Name = string[0];

            GPUImage gpuImage = new GPUImage(AdjustActivity.this);
            Log.e("str_Name", str_Name + " ," + seekValue);

            try {
                if (str_Name.equals("bright")) {
                    GPUImageBrightnessFilter filter = new GPUImageBrightnessFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(seekValue);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                } else if (str_Name.equals("warmth")) {
                    GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(seekValue);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                } else if (str_Name.equals("contrast")) {
                    GPUImageContrastFilter filter = new GPUImageContrastFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(seekValue);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                } else if (str_Name.equals("sat")) {
                    GPUImageSaturationFilter filter = new GPUImageSaturationFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(seekValue);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                } else if (str_Name.equals("hue")) {
                    GPUImageHueFilter filter = new GPUImageHueFilter();
                    gpuImage.setFilter(filter);
                    FilterApplier filterApplier = new FilterApplier(filter);
                    filterApplier.adjust(seekValue);
                    gpuImage.requestRender();
                    bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                }
            } catch (OutOfMemoryError memoryError) {
                // When memory runs out, the unfiltered base is shown instead.
                bitmap = sourceBitmap;
            }


            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(Bitmap s) {
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                Log.e("result", "" + s);
                // Only displayBitmap changes; sourceBitmap stays put until a tab click commits
                // this result.
                displayBitmap = s;

                imageView.setImageBitmap(s);
                // Flags the moved slider so a later cancel rebuild knows to reapply it.
                markChangedAdjustments();
            }
        }
    }


    /**
     * initViews starts the image load before the listeners are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust);
        initViews();
        setListeners();

    }

    /**
     * Closes straight away, with no save prompt.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Deletes the file at the intent URI's path, if one exists, when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (imageUri != null) {
            if (imageUri.getPath() != null) {
                File deletable = new File(imageUri.getPath());
                if (deletable.exists()) {
                    deletable.delete();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * This fires for user drags and for setProgress calls; it only records the value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        seekValue = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * A filter runs once per drag, when the finger lifts, not on every progress step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seek_bright: {
                new SingleAdjustTask().execute("bright");
                break;
            }
            case R.id.seek_contrast: {
                new SingleAdjustTask().execute("contrast");
                break;
            }
            case R.id.seek_sat: {
                new SingleAdjustTask().execute("sat");
                break;
            }
            case R.id.seek_warmth: {
                new SingleAdjustTask().execute("warmth");
                break;
            }
            case R.id.seek_hue: {
                new SingleAdjustTask().execute("hue");
                break;
            }
        }
    }

    /**
     * Saves displayBitmap through ImageSaver on a background thread. A null or empty path closes
     * the progress dialog without starting the share flow.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return ImageSaver.saveBitmap(AdjustActivity.this, displayBitmap);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(String s) {
            if (!isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
                dismissProgress();
                // TextUtils.isEmpty treats null and an empty string alike.
                if (!TextUtils.isEmpty(s)) {
                    shareImage(s);
                }
            }
        }

    }
}
