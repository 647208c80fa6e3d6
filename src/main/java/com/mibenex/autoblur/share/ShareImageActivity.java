/*
 * Glide loads the file into the preview. When share is pressed, ImagePicker wraps the same file in
 * a FileProvider content uri, and a chooser offers it to other apps.
 */
package com.mibenex.autoblur.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.utils.ImagePicker;

import java.io.File;

// Shows a saved picture (extra IMAGES, its path) and shares it
public class ShareImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        final File imageFile = new File(getIntent().getStringExtra("IMAGES"));
        Glide.with(this).load(imageFile).into((ImageView) findViewById(R.id.share_image));
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Other apps get a content uri rather than a file path, so the file must lie under
                // a folder the provider exposes.
                Uri uri = ImagePicker.getInstance().getUri(ShareImageActivity.this, imageFile);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this grant the receiving app could not open the content uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
            }
        });
    }
}
