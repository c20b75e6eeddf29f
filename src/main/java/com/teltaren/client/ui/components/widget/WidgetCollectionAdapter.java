/*
 * Supplies ViewPager2 with one DemoWidget fragment per widget in the host activity's wlist. Item
 * ids come from each widget's fragment update id rather than from its position. When a widget's
 * update id changes and the adapter is notified, FragmentStateAdapter treats it as a new item and
 * calls createFragment again.
 */
package com.teltaren.client.ui.components.widget;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.util.Models;

public class WidgetCollectionAdapter extends FragmentStateAdapter {

    ProjectAnalyticsActivityNew activity;

    public WidgetCollectionAdapter(FragmentActivity fm) {
        super(fm);
        // The host must be a ProjectAnalyticsActivityNew; any other activity makes this cast throw
        // ClassCastException.
        activity = (ProjectAnalyticsActivityNew) fm;
    }

    @Override
    public Fragment createFragment(int position) {
        Log.d("myLogs","createFragment_"+position);

        DemoWidget fragment = new DemoWidget();

        fragment.widget = activity.wlist.getList().get(position);
        Log.d("myLogs","createFragment_"+fragment.widget);

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // getItemId and containsItem must agree on the id, because FragmentStateAdapter keeps a
        // saved fragment only while containsItem returns true for its id.
        return activity.wlist.getList().get(position).getFragmentUpdateId();
    }

    @Override
    public boolean containsItem(long itemId) {
        for ( Models.Widget w : activity.wlist.getList()) {
            if(w.getFragmentUpdateId() == itemId) return true;
        }
        return false;
    }

    /**
     * Matches on the widget's getId, not its fragment update id, and returns the widget's index,
     * or -1 when none matches.
     */
    public int getPositionByItemId(long itemId) {
        int i = 0;
        for ( Models.Widget w : activity.wlist.getList()) {
            if(w.getId() == itemId) return i;
            i++;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return activity.wlist.getList().size();
    }

}
