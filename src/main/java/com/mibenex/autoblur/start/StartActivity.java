/*
 * Acts as the home screen, routing to two blur editors, a collection screen and a more-apps
 * screen. A drawer offers share, rate, privacy policy and feedback mail. Choosing Portrait or
 * Shape records mode and shows a camera/gallery dialog, and ImagePicker checks permissions and
 * launches the source. The image comes back through onActivityResult, which resolves a path and
 * rotation angle and passes them to openEditor, where mode selects the editor. Permission grants
 * come back through onRequestPermissionsResult, which resumes the waiting action.
 */
package com.mibenex.autoblur.start;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bgstudio.ads.AdManager;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.ads.AdsActivity;
import com.mibenex.autoblur.collection.CollectionActivity;
import com.mibenex.autoblur.utils.ImagePicker;
import com.mibenex.autoblur.utils.NetworkUtil;
import com.mibenex.autoblur.utils.RatingPrompt;
import com.mibenex.autoblur.edit.MainActivity;
import com.mibenex.shapeblur.activity.ShapeBlurActivity;
import com.google.android.material.navigation.NavigationView;

public class StartActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Log tag, used when no browser can open the privacy policy.
     */
    public static final String TAG = StartActivity.class.getSimpleName();

    // 1 = portrait blur editor, otherwise shape blur editor
    private int mode;

    // views
    private DrawerLayout drawerLayout;
    private ImageView homeImage;
    /**
     * Assigned in bindViews; setClickListeners dereferences all of them, so bindViews must run
     * first.
     */
    private LinearLayout portraitButton, shapeButton, collectionButton, moreButton;
    /**
     * getView looks up icons in startOptions by position, the same array the adapter lists, so the
     * two are built together.
     */
    private ListAdapter optionAdapter;
    private StartOption[] startOptions;

    /**
     * Resumes the action that waited for permission. The 104 branch opens the camera and needs at
     * least two results with both of the first two granted. The 105 branch starts the gallery
     * picker and the 102 branch opens the collection. A denial, an empty result array such as a
     * cancelled request, or any other code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if ((requestCode == 104) && (grantResults.length > 1)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            ImagePicker.getInstance().openCamera(this);
        } else if ((requestCode == 105)
                && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Intent galleryIntent = ImagePicker.getInstance().getPickImageIntent();
            ImagePicker.getInstance().startGalleryPicker(this, galleryIntent);
        } else if ((requestCode == 102)
                && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Intent intent = new Intent(this, CollectionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Code 100 uses the path ImagePicker kept for the camera shot; code 101 reads the returned
     * URI. Other codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                String imagePath = ImagePicker.getInstance().getCameraImagePath();
                int angle = ImagePicker.getInstance().getOrientationFromPath(imagePath);
                openEditor(imagePath, angle);
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData.getData() != null) {
                    Uri uri;
                    // Both branches read the same URI. Only from KitKat on is the grant made
                    // persistent, so the URI stays readable later.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        uri = resultData.getData();
                    } else {
                        uri = resultData.getData();
                        if (uri != null) {
                            // Keeps only the read and write bits the picker actually set; a result
                            // flagged read-only persists read only. A SecurityException for a URI
                            // that cannot be persisted is printed, and the image still opens.
                            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            try {
                                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String path = ImagePicker.getInstance().getPathFromUri(this, uri);
                    int orientation = ImagePicker.getInstance().getOrientationFromUri(this, uri);
                    // The URI's orientation wins unless it is 0, in which case the file's own is
                    // read. For example, URI 0 and file 90 gives 90, while URI 270 gives 270
                    // without reading the file.
                    openEditor(path, (orientation == 0 ? ImagePicker.getInstance().getOrientationFromPath(path) : orientation));
                }
            }
        }
    }

    // for exit
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; only the exit dialog's
        // Yes button finishes it.
        showExitDialog();
    }

    /**
     * Collection opens here only if its permission check passes; otherwise the 102 branch of
     * onRequestPermissionsResult opens it after a grant. More opens AdsActivity with no check.
     */
    @Override
    public void onClick(View v) {
        // mode is set before the source dialog because openEditor reads it only when the result
        // arrives. It is kept in instance state, so it outlives a recreation meanwhile.
        switch (v.getId()) {
            case R.id.imgHome:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.llPortrait:
                mode = 1;
                showImageSourceDialog();
                break;
            case R.id.llShape:
                mode = 2;
                showImageSourceDialog();
                break;
            case R.id.llCollection:
                if (ImagePicker.getInstance().checkCollectionPermission(this)) {
                    Intent intent = new Intent(this, CollectionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llMore:
                Intent intent = new Intent(this, AdsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
        }
        // bindViews must precede setClickListeners, and the option adapter must exist before any
        // tap can show the source dialog.
        initDrawer();
        bindViews();
        initOptionAdapter();
        setClickListeners();
        // AdManager is initialised on every creation, including after a recreation.
        AdManager.getInstance().init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putInt("mode", mode);
    }

    // func to open editor
    public void openEditor(String path, int angle) {
        // mode 1 opens MainActivity; any other value opens ShapeBlurActivity, including the
        // default 0 when no button was tapped yet. Both editors get the path under IMAGES and the
        // angle under ORIENTS.
        Intent intent;
        if (mode == 1) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, ShapeBlurActivity.class);
        }
        intent.putExtra("IMAGES", path);
        intent.putExtra("ORIENTS", angle);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item path reaches closeDrawers and returns true, marking the item handled; an
        // unknown ID just closes the drawer.
        switch (item.getItemId()) {
            case R.id.nav_share_app:
                shareApp();
                break;
            case R.id.nav_rate:
                showRatingDialog(getString(R.string.please_set_rating));
                break;
            case R.id.nav_other:
                Intent intent = new Intent(this, AdsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_policy:
                // With no browser, startActivity throws ActivityNotFoundException; it is logged
                // and the drawer still closes.
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://privacy-policy.example/"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no browser");
                }
                break;
            case R.id.nav_contact:
                sendFeedbackEmail();
                break;
        }
        drawerLayout.closeDrawers();
        return true;
    }

    // bind views
    private void bindViews() {
        homeImage = findViewById(R.id.imgHome);
        portraitButton = findViewById(R.id.llPortrait);
        shapeButton = findViewById(R.id.llShape);
        collectionButton = findViewById(R.id.llCollection);
        moreButton = findViewById(R.id.llMore);
    }

    // generate list for start option dialog
    private void initOptionAdapter() {
        // Array order fixes the dialog indices: 0 is camera and 1 is gallery, which the source
        // dialog's click handler relies on.
        startOptions = new StartOption[]{
                new StartOption(getString(R.string.tv_camera), R.drawable.ic_photo_camera_black_24dp),
                new StartOption(getString(R.string.tv_gallery), R.drawable.ic_photo_black_24dp)
        };

        // ArrayAdapter fills text1 from each item's toString, which is its label; getView then
        // adds the icon.
        optionAdapter = new ArrayAdapter<StartOption>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, startOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                final TextView tv = v.findViewById(android.R.id.text1);
                // The icon sits at the start of the text at its intrinsic size. It is reset on
                // every call, so recycled rows show the right icon.
                tv.setCompoundDrawablesWithIntrinsicBounds(startOptions[position].iconRes, 0, 0, 0);

                // Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, cast to 10 px,
                // and density 1.5 gives 8.0, so 8 px.
                tv.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));

                return v;
            }
        };
    }

    // drawer init
    private void initDrawer() {
        drawerLayout = findViewById(R.id.my_drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    // set click listeners
    private void setClickListeners() {
        homeImage.setOnClickListener(this);
        portraitButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    // exit dialog
    private void showExitDialog() {
        AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setTitle(getResources().getString(R.string.exit));
        exitDialog.setIcon(R.mipmap.ic_launcher);
        exitDialog.setMessage(getResources().getString(R.string.exit_confirm));
        exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        // Shows only while the activity is alive: not finishing and, from API 17 where isDestroyed
        // exists, not destroyed. Below API 17 only the finishing check applies.
        if (!isFinishing()) {
            if ((((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && !isDestroyed())
                    || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1))) {
                exitDialog.show();
            }
        }
    }

    private void openImagePicker() {
        // gallery intent
        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat on, ACTION_OPEN_DOCUMENT goes through ImagePicker only once
        // checkGalleryPermission passes; otherwise the 105 permission branch starts the picker
        // after a grant. Older versions get an ACTION_GET_CONTENT chooser started directly under
        // 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickPhoto.setAction(Intent.ACTION_OPEN_DOCUMENT);
            if (ImagePicker.getInstance().checkGalleryPermission(this)) {
                ImagePicker.getInstance().startGalleryPicker(this, pickPhoto);
            }
        } else {
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.select_image)), 101);
        }
    }

    private void showImageSourceDialog() {
        AlertDialog.Builder sourceDialog = new AlertDialog.Builder(this);
        sourceDialog.setTitle(getResources().getString(R.string.pick_image));
        sourceDialog.setAdapter(optionAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in startOptions: 0 opens the camera and anything
                        // else the gallery. The camera opens now only if permission is already
                        // held; otherwise the 104 branch opens it after both grants.
                        if (which == 0) { // camera intent
                            if (ImagePicker.getInstance().checkCameraPermission(StartActivity.this)) {
                                ImagePicker.getInstance().openCamera(StartActivity.this);
                            }
                        } else { // gallery intent
                            openImagePicker();
                        }
                    }
                });
        // Uses the same liveness guard as the exit dialog.
        if (!isFinishing()) {
            if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                    !isDestroyed()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                sourceDialog.show();
            }
        }
    }

    private void sendFeedbackEmail() {
        // Without a network, the user gets only a toast. The body is formatted with the Android
        // release and a fixed version string. A mailto URI with ACTION_SENDTO limits handlers to
        // mail apps, and if there are none the failure is only logged.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_message), Toast.LENGTH_SHORT).show();
        } else {
            // email settings
            String recipient = getString(R.string.email_address);
            String subject = getString(R.string.email_subject);
            String message = getString(R.string.email_content, Build.VERSION.RELEASE, "2.2.0");
            Uri uri = Uri.parse("mailto:" + recipient);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, message);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.d("error", "cannot send email");
            }
        }
    }

    /**
     * share app intent
     */
    private void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nav_menu_share_app));
        // The package name is appended straight after the share message text, with no separator
        // added here.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message) + getPackageName());
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
    }

    // rating dialog
    private void showRatingDialog(String msg) {
        AlertDialog ratingDlg = new AlertDialog.Builder(this).create();
        ratingDlg.setTitle(getString(R.string.rate_us));
        LayoutInflater inflater = getLayoutInflater();
        View rateView = inflater.inflate(R.layout.dialog_set_rating, null);
        final RatingBar ratingBar = rateView.findViewById(R.id.ratingBar);

        ratingDlg.setView(rateView);
        ratingDlg.setMessage(msg);
        ratingDlg.setIcon(R.mipmap.ic_launcher);
        ratingDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.rate_us), new DialogInterface.OnClickListener() {

            @SuppressWarnings("unused")
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                // A zero rating opens a new dialog asking the user to select a rating instead of
                // accepting. Any nonzero rating thanks the user and calls RatingPrompt.show. Only
                // 4 or more also opens the store, so 3 does not and 4 or 5 does.
                if (ratingBar.getRating() == 0) {
                    showRatingDialog(getString(R.string.please_select_rating));
                } else {
                    if (ratingBar.getRating() >= 4)
                        openPlayStore();
                    dialog.dismiss();
                    Toast.makeText(StartActivity.this, getResources().getString(R.string.thank_toast), Toast.LENGTH_SHORT).show();
                    RatingPrompt.show(StartActivity.this);
                }
            }
        });
        ratingDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no_rate), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            // Uses the same liveness guard as the exit dialog.
            if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                    !isDestroyed()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ratingDlg.show();
            }
        }
    }

    // open play store
    private void openPlayStore() {
        try {
            // Tries the store app's market scheme first; if no app handles it, the web page for
            // the same package opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
