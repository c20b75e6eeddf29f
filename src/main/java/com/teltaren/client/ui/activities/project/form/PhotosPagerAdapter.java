package com.teltaren.client.ui.activities.project.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.teltaren.client.R;
import com.teltaren.client.main.data.PhotoInfo;

import java.util.ArrayList;

/**
 * One full-screen page per photo; the pages of a recognition field (isRecognize) look the same.
 */
public class PhotosPagerAdapter extends PagerAdapter {
    private final Context ctx;
    private final ArrayList<PhotoInfo> photos;

    public PhotosPagerAdapter(Context ctx, ArrayList<PhotoInfo> photos, boolean isRecognize) {
        this.ctx = ctx;
        // The list is kept by reference. Any change to its size must be followed by
        // notifyDataSetChanged, or ViewPager gets out of step with it.
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated unattached and added below, because instantiateItem must add its
        // page to the container itself.
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_photo_page, container, false);
        ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
        Glide.with(ctx).load(photos.get(position).getUri()).into(ivPhoto);
        container.addView(view);
        // The view itself serves as the page key. isViewFromObject relies on this by comparing
        // identity.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // This removes exactly the view that instantiateItem added for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
