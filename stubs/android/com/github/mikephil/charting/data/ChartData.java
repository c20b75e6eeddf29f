// Stand-in for MPAndroidChart's ChartData (library not served): the data sets of a chart and their bounds.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> mDataSets;
    protected float mXMin, mXMax, mYMin, mYMax;

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /**
     * An index out of range throws here; the library returns null.
     */
    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** The data set at index as the class every set here is. */
    public DataSet<?> getSet(int index) {
        return (DataSet<?>) mDataSets.get(index);
    }

    /** Recomputes the bounds after the entries changed. */
    public void notifyDataChanged() {
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        for (int i = 0; i < mDataSets.size(); i++) {
            DataSet<?> set = getSet(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (Float.isNaN(e.getY())) {
                    continue;
                }
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
            }
        }
        if (mXMin > mXMax) {
            mXMin = mXMax = mYMin = mYMax = 0f;
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (int i = 0; i < mDataSets.size(); i++) {
            getSet(i).setValueFormatter(formatter);
        }
    }

    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < mDataSets.size(); i++) {
            getSet(i).setDrawValues(enabled);
        }
    }

    public void setValueTextSize(float size) {
        for (int i = 0; i < mDataSets.size(); i++) {
            getSet(i).setValueTextSize(size);
        }
    }
}
