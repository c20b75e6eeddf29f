// Stand-in for MPAndroidChart's BarData (library not served): bar data sets, bar width and grouping.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (mBarWidth + barSpace) + groupSpace;
    }

    /** Places the i-th bars of all sets side by side, group after group, starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // This also runs with one set, where the library throws.
        int maxCount = 0;
        for (int i = 0; i < mDataSets.size(); i++) {
            maxCount = Math.max(maxCount, getSet(i).getEntryCount());
        }
        float interval = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < maxCount; i++) {
            float x = fromX + groupSpace / 2f;
            for (int s = 0; s < mDataSets.size(); s++) {
                x += barSpace / 2f + mBarWidth / 2f;
                DataSet<?> set = getSet(s);
                if (i < set.getEntryCount()) {
                    set.getEntryForIndex(i).setX(x);
                }
                x += mBarWidth / 2f + barSpace / 2f;
            }
            fromX += interval;
        }
        notifyDataChanged();
    }
}
