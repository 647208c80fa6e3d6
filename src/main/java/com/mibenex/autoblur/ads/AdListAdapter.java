/*
 * Builds a RecyclerView list of up to three ad images, choosing which to include from Firebase
 * Remote Config flags and shuffling their order once in the constructor. Each bound row loads its
 * drawable through Glide, and a tap on a row hands that row's package name to the caller's
 * listener. Holders read from the same list the adapter owns, so taps and bound images use one
 * index.
 */
package com.mibenex.autoblur.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibenex.autoblur.R;
import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdListAdapter extends RecyclerView.Adapter<AdListAdapter.AdViewHolder> {
    private List<AdItem> items;
    private AdClickListener listener;

    private boolean showBackground;
    private boolean showRemove;
    private boolean showSketch;

    /**
     * Receives the package name of the tapped ad; if the adapter is given a null listener, taps do
     * nothing.
     */
    interface AdClickListener {
        void onAdClick(String packageName);
    }

    static class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        AdViewHolder(View itemView, AdClickListener listener, List<AdItem> items) {
            super(itemView);

            image = itemView.findViewById(R.id.imgAds);
            // The listener is attached once per holder and resolves the item at tap time from the
            // current adapter position, so a recycled holder reports whichever row it shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAdClick(items.get(getAdapterPosition()).getAppPackage());
                    }
                }
            });
        }
    }

    AdListAdapter(AdClickListener listener) {
        items = new ArrayList<>();

        showBackground = FirebaseRemoteConfig.getInstance().getBoolean("is_background");
        showRemove = FirebaseRemoteConfig.getInstance().getBoolean("is_remove");
        showSketch = FirebaseRemoteConfig.getInstance().getBoolean("is_sketch");

        if (showBackground) {
            items.add(new AdItem(R.drawable.ad_blur, "vn.image.blur.background"));
        }
        if (showRemove) {
            items.add(new AdItem(R.drawable.ad_remove, "vn.remove.photo.content"));
        }
        if (showSketch) {
            items.add(new AdItem(R.drawable.ad_sketch, "vn.photo.sketch"));
        }

        // Randomises the order for each adapter instance; with only is_background and is_sketch
        // true there are two items, shown in either order.
        Collections.shuffle(items);

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AdViewHolder holder, int position) {
        Glide.with(holder.itemView.getContext())
                .load(items.get(position).getDrawableId())
                .into(holder.image);
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_ads, parent, false),
                listener, items
        );
    }
}
