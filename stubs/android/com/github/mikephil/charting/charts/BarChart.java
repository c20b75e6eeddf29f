// Stand-in for MPAndroidChart's BarChart (library not served): draws plain (grouped or stacked) bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mFitBars;
    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightFullBar;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
        invalidate();
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        // This stub stores the flag but never reads it. MPAndroidChart highlights the whole
        // stacked bar when it is set.
        mHighlightFullBar = enabled;
    }

    @Override
    protected float xMargin() {
        return mFitBars ? mData.getBarWidth() / 2f : 0f;
    }

    @Override
    protected void drawEntries(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        float base = Math.max(0f, yMin());
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            DataSet<?> set = mData.getSet(s);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = (BarEntry) set.getEntryForIndex(j);
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float from = base;
                RectF bar = new RectF();
                for (int k = 0; k < vals.length; k++) {
                    if (Float.isNaN(vals[k])) {
                        continue;
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(e.getYVals() != null ? k : j));
                    PointF a = toPixel(e.getX() - half, from);
                    PointF b = toPixel(e.getX() + half, from + vals[k]);
                    RectF part = new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
                    canvas.drawRect(part, mPaint);
                    bar.union(part);
                    from += vals[k];
                }
                PointF top = toPixel(e.getX(), mDrawValueAboveBar ? from : (base + from) / 2f);
                mDrawnAt.put(e, top);
                mDrawnArea.put(e, bar::contains);
                if (set.isDrawValuesEnabled() && !Float.isNaN(e.getY())) {
                    drawValue(canvas, set.getFormattedValue(e.getY()), top, set.getValueTextSize());
                }
            }
        }
    }
}
