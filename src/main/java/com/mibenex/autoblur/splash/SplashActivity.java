/*
 * Shows a splash progress bar that fills over a few seconds on a worker thread. It then returns to
 * the UI thread and shows an interstitial if one is ready, otherwise an app-open ad; when that ad
 * closes, it opens the start screen and finishes. Meanwhile, onCreate starts a remote config
 * fetch. It also moves jpg and png files from an "Auto Blur" folder at the external storage root
 * into Pictures/Auto Blur, and notifies the media scanner of both the old and the new path.
 */
package com.mibenex.autoblur.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bgstudio.ads.AdManager2;
import com.bgstudio.ads.AppOpenManager;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.start.StartActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    /**
     * Settings and XML defaults are applied asynchronously, then a fetch runs. Values are
     * activated only after a successful fetch, so until then reads see the defaults or earlier
     * activated values.
     */
    private void initRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setDeveloperModeEnabled(false);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        long cacheExpiration = 3600; // 1 hour in seconds
        // With developer mode set to false above, this normally keeps the 3600 s expiry; it drops
        // to 0 only if the reported settings say developer mode is on.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops and a late result is then not activated here.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initRemoteConfig();
        progressBar = findViewById(R.id.progress);
        // The sleeps run off the UI thread so the splash keeps drawing. The ad step moves back
        // with runOnUiThread because showing an ad and starting an activity are UI work.
        // Navigation happens only inside the ad callbacks.
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                animateProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AdManager2.getInstance().isInterstitialReady()) {
                            AdManager2.getInstance().showInterstitial(SplashActivity.this, new AdManager2.AdCallback() {
                                @Override
                                public void onAdClosed() {
                                    openStartScreen();
                                    finish();
                                }
                            });
                        } else {
                            AdManager2.getInstance().getAppOpenManager().showAdIfAvailable(new AppOpenManager.Callback() {
                                @Override
                                public void onAdClosed() {
                                    openStartScreen();
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        });
        timer.start();

        // This runs on the main thread right after the timer starts, so the file moves overlap the
        // progress wait.
        moveImagesToPictures();
    }

    /**
     * Makes 11 steps (0, 10, ..., 100), each after a 400 ms sleep, so about 4.4 s pass before the
     * ad step. An interrupt skips only that step's progress update, and the loop continues.
     */
    private void animateProgress() {
        for (int i = 0; i <= 100; i = i + 10) {
            try {
                Thread.sleep(400);
                progressBar.setProgress(i);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void openStartScreen() {
        Intent i = new Intent(this, StartActivity.class);
        startActivity(i);
    }


    private void moveImagesToPictures() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Auto Blur");
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // listFiles returns null for a non-directory or an I/O error. The empty array then
            // makes the loop do nothing.
            if (files == null) {
                files = new File[0];
            }
            // The rename needs the target folder, which a new install doesn't have yet.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Auto Blur").mkdirs();
            for (File file : files) {
                // The file name is the last "/" segment and the extension is the text after its
                // last dot. For example, "a.b.jpg" splits to [a, b, jpg] and matches. The check is
                // case-sensitive, so "x.JPG" stays put.
                List<String> pathSegments = Arrays.asList(file.getAbsolutePath().split("/"));
                List<String> nameParts = Arrays.asList(pathSegments.get(pathSegments.size() - 1).split("\\."));
                if (nameParts.get(nameParts.size() - 1).equals("jpg") ||
                        nameParts.get(nameParts.size() - 1).equals("png")) {
                    String newPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator +
                            "Auto Blur" + File.separator + pathSegments.get(pathSegments.size() - 1);
                    File newFile = new File(newPath);
                    // renameTo reports failure by returning false rather than throwing. Such a
                    // file stays where it is and gets no scan broadcast.
                    boolean success = file.renameTo(newFile);
                    if (success) {
                        // Scanning the old path lets the gallery drop the stale entry, and
                        // scanning the new path indexes the moved file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                    }
                }
            }
        }
    }
}
