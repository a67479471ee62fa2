/*
 * Shows a list of Ad entries as cards in a RecyclerView. onCreateViewHolder inflates the ads_card
 * layout into an AdViewHolder, and onBindViewHolder fills that holder from the list position.
 * Binding loads the banner image with Picasso and wires clicks on the banner and the name. A click
 * opens the advertised app if it is installed, and otherwise its store page. The adapter keeps the
 * caller's list by reference and reads its size on every getItemCount call.
 */
package com.talvetor.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvetor.facecollage.R;

import java.util.List;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} that can display a {@link com.talvetor.ads.Ad}
 */
public class AdsAdapter extends RecyclerView.Adapter {
    private List<Ad> ads;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders.
        bindAdView((AdViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public ImageButton banner;
        public TextView name;
        public TextView description;

        public AdViewHolder(View view) {
            super(view);
            // Views are looked up once per holder; the casts fail if ads_card gives these ids to
            // other widget types.
            banner = (ImageButton) view.findViewById(R.id.banner);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
        }

    }

    public AdsAdapter(Context context, List<Ad> ads) {
        this.context = context;
        this.ads = ads;
    }

    public AdViewHolder inflateViewHolder(ViewGroup parent,
                                                 int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ads_card, parent, false);
        return new AdViewHolder(v);
    }

    public void bindAdView(AdViewHolder holder, int position) {
        final Ad ad = ads.get(position);
        Picasso.with(context)
                .load(ad.bannerUrl)
                .into(holder.banner);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(ad.packageName);
                if (launchIntent != null) {
                    // NEW_TASK is needed because the stored context need not be an Activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } else {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Not installed: open the app's store page
                    storeIntent.setData(Uri.parse("market://details?id=" + ad.packageName));
                    try {
                        context.startActivity(storeIntent);
                    } catch (ActivityNotFoundException e) {
                        // If no app handles market URIs, the exception is only logged and the
                        // click does nothing.
                        Log.w("AdsAdapter", "no store app for " + ad.packageName, e);
                    }
                }
            }
        };
        // Banner and name share one listener; the description is not clickable.
        holder.banner.setOnClickListener(listener);
        holder.name.setOnClickListener(listener);

        holder.name.setText(ad.name);
        holder.description.setText(ad.description);

        Log.d("AdsAdapter","onBindViewHolder " + ad);
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }
}
