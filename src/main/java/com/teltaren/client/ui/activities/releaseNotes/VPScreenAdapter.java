/*
 * Feeds a ViewPager with one full-page image per drawable resource id in the list. Each page
 * inflates the release-notes item layout, and Glide loads the drawable for that position into it.
 * The container owns the page views, and the page view itself serves as the page key.
 */
package com.teltaren.client.ui.activities.releaseNotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.teltaren.client.R;

import java.util.ArrayList;

public class VPScreenAdapter extends PagerAdapter {
    Context ctx;
    /**
     * Holds the caller's list reference, so the page count follows later changes to that list.
     */
    ArrayList<Integer> list;

    public VPScreenAdapter(Context ctx, ArrayList<Integer> list) {
        this.ctx = ctx;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(ctx).inflate(R.layout.release_notes_item, container, false);

        ImageView Screen = view.findViewById(R.id.ivScreen);

        Glide.with(ctx).load(ContextCompat.getDrawable(ctx, list.get(position))).into(Screen);

        // The page is inserted at child index 0; the pager tracks pages through the returned key,
        // not through child order.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check works because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
