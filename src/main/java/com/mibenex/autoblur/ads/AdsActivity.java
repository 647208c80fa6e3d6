/*
 * Lists entries through AdListAdapter and opens the store page of the package the adapter reports
 * as clicked. The activity itself is the adapter's click listener, so every click comes back to
 * onAdClick.
 */
package com.mibenex.autoblur.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibenex.autoblur.R;

public class AdsActivity extends AppCompatActivity implements AdListAdapter.AdClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);
        RecyclerView recyclerView = findViewById(R.id.rvAds);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AdListAdapter(this));
    }

    @Override
    public void onAdClick(String packageName) {
        // The market scheme is tried first, then the web store page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Reached only when no installed app handles the market scheme; the same package name
            // goes into the query of the web page address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
