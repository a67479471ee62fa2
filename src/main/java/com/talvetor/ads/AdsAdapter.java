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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AdViewHolder adViewHolder= (AdViewHolder) viewHolder;
        bindAdView(adViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public ImageButton banner;
        public TextView name;
        public TextView description;

        public AdViewHolder(View view) {
            super(view);
            ImageButton banner = (ImageButton) view.findViewById(R.id.banner);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView description = (TextView) view.findViewById(R.id.description);
            this.banner=banner;
            this.name=name;
            this.description=description;
        }

    }

    public AdsAdapter(Context context, List<Ad> ads) {
        this.context = context;
        this.ads = ads;
    }

    public AdViewHolder inflateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ads_card, parent, false);
        AdViewHolder vh = new AdViewHolder(v);
        return vh;
    }

    public void bindAdView(AdViewHolder holder, int position) {
        final Ad ad = ads.get(position);
        Picasso.with(context)
                .load(ad.bannerUrl)
                .into(holder.banner);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = context.getPackageManager().getLaunchIntentForPackage(ad.packageName);
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Not installed: open the app's store page
                    it.setData(Uri.parse("market://details?id=" + ad.packageName));
                    try {
                        context.startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        Log.w("AdsAdapter", "no store app for " + ad.packageName, e);
                    }
                }
            }
        };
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
