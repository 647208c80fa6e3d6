/*
 * Shows a grid of saved images from the "Auto Blur" directory under the public Pictures folder and
 * lets the user open or delete each one. onCreate sets up the grid and banner, then loads files on
 * a worker thread behind a blocking progress dialog whose dismissal refreshes the grid. Three
 * parallel lists hold each image's path, content URI and thumbnail at the same index, and both
 * click handlers look items up by grid position. Deleting on Android 11 and later may first go
 * through a system write-access request, whose result reopens the delete dialog for the remembered
 * position.
 */
package com.mibenex.autoblur.collection;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bgstudio.ads.AdManager;
import com.bgstudio.ads.AdManager2;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.utils.ImagePicker;
import com.mibenex.autoblur.share.ShareImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends AppCompatActivity {
    /**
     * Paths, URIs and thumbnails share indexes: entry i of each describes the same file, so a
     * removal must hit all three at one position.
     */
    private List<String> imagePaths = new ArrayList<String>();
    private List<Uri> imageUris = new ArrayList<Uri>();
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    private GridView gridView;
    private ImageView backButton, noImageView;
    private CollectionAdapter adapter;
    /**
     * Grid position whose deletion waits on the system write-access prompt; read back in
     * onActivityResult.
     */
    private int pendingPosition;

    /**
     * Cached in each grid cell's tag so recycled cells skip findViewById.
     */
    class CollectionItemHolder {
        ImageView thumbnail, deleteButton;
    }

    private class CollectionAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) CollectionActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CollectionAdapter() {

        }

        @Override
        public int getCount() {
            // The count follows the thumbnail list, which the loader and the delete handler change
            // in step with the path list.
            return thumbnails.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click handlers index the activity's lists directly
            // instead of using this object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CollectionItemHolder holder;

            // Inflates a new cell only when the grid has none to recycle; otherwise it reuses the
            // holder stored in the cell's tag.
            if (view == null) {
                holder = new CollectionItemHolder();
                view = inflater.inflate(R.layout.grid_item_collection, null);

                holder.thumbnail = view.findViewById(R.id.image);
                holder.deleteButton = view.findViewById(R.id.imgDelete);

                view.setTag(holder);
            } else {
                holder = (CollectionItemHolder) view.getTag();
            }

            holder.thumbnail.setId(position);

            Log.e("position =", position + "");

            if (getCount() == 0) {
                noImageView.setVisibility(View.VISIBLE);
                Log.e("VISIBLE att ", position + "");
            } else {
                noImageView.setVisibility(View.GONE);
                Log.e("INVISIBLE att ", position + "");
            }

            // Handlers are reassigned on every bind because a recycled cell must act on its
            // current position, not the one it was created for.
            holder.thumbnail.setImageBitmap(thumbnails.get(position));
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Shows an ad first; the share screen opens only from the ad's close callback,
                    // carrying the file path under the IMAGES extra.
                    AdManager2.getInstance().showAd(CollectionActivity.this, new AdManager2.AdCallback() {
                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent(CollectionActivity.this, ShareImageActivity.class);
                            intent.putExtra("IMAGES", imagePaths.get(position));
                            startActivity(intent);
                        }
                    });
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // On Android 11 and later the app checks whether it holds write permission on
                    // this MediaStore URI before offering deletion.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        int permissionCheck = checkUriPermission(
                                imageUris.get(position),
                                Binder.getCallingPid(), Binder.getCallingUid(),
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // Builds a system consent request covering every URI in imageUris,
                            // remembers the tapped position, and launches it with request code
                            // 1001, which onActivityResult picks up.
                            PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), imageUris);
                            try {
                                pendingPosition = position;
                                startIntentSenderForResult(pi.getIntentSender(), 1001, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                            }
                        } else {
                            showDeleteDialog(position);
                        }
                    } else {
                        // Before Android 11 the confirm dialog opens directly and removes the file
                        // through the file system.
                        showDeleteDialog(position);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Rebuilds the path and thumbnail lists from files ending in .png, .jpg, .jpeg or .bmp; if the
     * folder is missing or not a directory, nothing is cleared or added.
     */
    private void loadImages() {

        File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Auto Blur");
        if (imagesFolder.isDirectory()) {
            File[] listFiles = imagesFolder.listFiles();
            imagePaths.clear();
            thumbnails.clear();

            // Walks the array from its end, so the grid shows files in the reverse of the order
            // listFiles returned them.
            for (int i = listFiles.length - 1; i >= 0; i--) {
                String imagePath = listFiles[i].getAbsolutePath();
                if (!TextUtils.isEmpty(imagePath) && (imagePath.endsWith(".png") || imagePath.endsWith(".jpg")
                        || imagePath.endsWith(".jpeg") || imagePath.endsWith(".bmp"))) {
                    imagePaths.add(imagePath);
                    imageUris.add(ImagePicker.getInstance().getUri(this, listFiles[i]));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The decoder rounds this down to the power of two 4, so a 4000x3000 photo
                    // becomes a 1000x750 thumbnail, keeping memory per cell small.
                    options.inSampleSize = 5;
                    Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
                    thumbnails.add(bm);
                }
            }
        }
    }

    /**
     * Runs loadImages on a new thread while a non-cancelable spinner blocks the screen; dismissing
     * the spinner is the signal that loading finished.
     */
    private void loadImagesWithProgress() {
        final ProgressDialog progressDialog = ProgressDialog.show(CollectionActivity.this, "",
                getString(R.string.please_wait), true);
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadImages();
                    // Keeps the spinner up one extra second after loading; an exception from
                    // either step is printed and the dialog is still dismissed below.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }).start();

        // Refreshes the grid and shows the empty-state image when nothing was loaded.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                adapter.notifyDataSetChanged();
                if (thumbnails.size() == 0) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        noImageView = findViewById(R.id.imgNoImage);
        gridView = findViewById(R.id.gridView);
        backButton = findViewById(R.id.imgBack);
        adapter = new CollectionAdapter();
        gridView.setAdapter(adapter);
        loadImagesWithProgress();

        // The banner is shown here and paused, resumed and destroyed in step with the lifecycle
        // callbacks below.
        AdManager.getInstance().showBanner(this);

        // Su kien cho nut back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destroys the banner before the superclass tears the activity down.
        AdManager.getInstance().destroyBanner();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AdManager.getInstance().pauseBanner();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdManager.getInstance().resumeBanner();
    }

    /**
     * Asks the user to confirm deletion at position; on yes it deletes through the content
     * resolver on Android 11 and later, or through File.delete before that, and updates the lists
     * and grid only if that step does not throw (Android 11+) or returns true (older).
     */
    private void showDeleteDialog(int position) {
        final AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();
        dialogBuilder.setTitle(getResources().getString(R.string.confirm));
        dialogBuilder.setMessage(getResources().getString(R.string.delete_question));

        dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                // A SecurityException here leaves all lists and the grid
                                // unchanged.
                                getContentResolver().delete(imageUris.get(position), null, null);
                                imagePaths.remove(position);
                                thumbnails.remove(position);
                                imageUris.remove(position);
                                adapter.notifyDataSetChanged();
                                if (thumbnails.size() == 0) {
                                    noImageView.setVisibility(View.VISIBLE);
                                }
                            } catch (SecurityException ex) {
                            }
                        } else {
                            if (!TextUtils.isEmpty(imagePaths.get(position))) {
                                File file = new File(imagePaths.get(position));
                                if (file.delete()) {
                                    imagePaths.remove(position);
                                    thumbnails.remove(position);
                                    imageUris.remove(position);
                                    adapter.notifyDataSetChanged();
                                    if (thumbnails.size() == 0) {
                                        noImageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                });

        dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Skips showing when the activity is finishing or destroyed, since a dialog cannot attach
        // to a window that is going away; isDestroyed needs API 17.
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        dialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Write access was granted, ask again for the pending deletion
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            // A canceled consent prompt falls through here, leaving the image in place with no
            // dialog.
            showDeleteDialog(pendingPosition);
        }
    }
}
