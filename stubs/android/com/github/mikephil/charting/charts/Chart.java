// Stand-in for MPAndroidChart's Chart (library not served): a View that keeps what it is given, draws it plainly
// and highlights a tapped value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    private IMarker mMarker;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight[] mHighlights;
    private final float[] mExtraOffsets = new float[4];
    /** Where each entry was drawn in the last pass, for the marker. */
    protected final Map<Entry, PointF> mDrawnAt = new IdentityHashMap<>();
    /** The area each entry covers in the last pass (a slice, a bar), for a tap inside it. */
    protected final Map<Entry, BiPredicate<Float, Float>> mDrawnArea = new IdentityHashMap<>();
    private final GestureDetector mTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            selectAt(e.getX(), e.getY());
            return true;
        }
    });

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mHighlights = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights;
        invalidate();
    }

    /** Extra space around the drawing, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        invalidate();
    }

    public void setExtraBottomOffset(float offset) {
        mExtraOffsets[3] = offset;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mData != null && mTapDetector.onTouchEvent(event);
    }

    /**
     * As the library does on a tap: the value whose area (a slice, a bar) holds the tap, else the value drawn nearest
     * the tap (within a finger's reach), is highlighted and given to the listener with its highlight; a tap away from
     * every value clears the highlight.
     */
    private void selectAt(float x, float y) {
        Entry tapped = null;
        Highlight highlight = null;
        // Taps farther than 24 dp from every drawn value select nothing here; the library's
        // default reach is 500 dp.
        double nearest = dp(24f);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            DataSet<?> set = mData.getSet(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                PointF p = mDrawnAt.get(e);
                BiPredicate<Float, Float> area = mDrawnArea.get(e);
                double distance = area != null && area.test(x, y) ? 0 : p == null ? Double.MAX_VALUE : Math.hypot(p.x - x, p.y - y);
                if (distance < nearest) {
                    nearest = distance;
                    tapped = e;
                    highlight = new Highlight(highlightX(e, i), s, -1);
                }
            }
        }
        // Tapping the highlighted value again keeps it highlighted here; the library clears the
        // highlight instead.
        mHighlights = tapped == null ? null : new Highlight[]{highlight};
        if (mSelectionListener != null) {
            if (tapped != null) {
                mSelectionListener.onValueSelected(tapped, highlight);
            } else {
                mSelectionListener.onNothingSelected();
            }
        }
        invalidate();
    }

    /** The x a highlight gives the entry at index in its set: its x (a pie's slice: its index, as in the library). */
    protected float highlightX(Entry e, int index) {
        return e.getX();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the data into area (pixels), calling mDrawnAt.put for each entry drawn (and mDrawnArea.put for a slice or bar). */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** Legend rows: one colour and label per data set; a pie lists its slices instead. */
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            colors.add(mData.getSet(i).getColor(0));
            labels.add(mData.getSet(i).getLabel());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawnAt.clear();
        mDrawnArea.clear();
        if (mData == null) {
            return;
        }
        float pad = dp(5f);
        RectF area = new RectF(dp(mExtraOffsets[0]) + pad, dp(mExtraOffsets[1]) + pad,
                getWidth() - dp(mExtraOffsets[2]) - pad, getHeight() - dp(mExtraOffsets[3]) - pad);
        if (mLegend.isEnabled()) {
            area.bottom = drawLegend(canvas, area);
        }
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), area.bottom + pad);
        drawData(canvas, area);
        canvas.restore();
        drawMarkers(canvas);
    }

    /** Draws the legend under the area, row by row, and returns the new bottom of the area. */
    private float drawLegend(Canvas canvas, RectF area) {
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        collectLegend(colors, labels);
        mPaint.setTextSize(dp(10f));
        float box = dp(8f);
        float rowHeight = dp(12f) + dp(mLegend.getYEntrySpace());
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        List<Integer> rowStarts = new ArrayList<>();
        float x = area.right;
        for (int i = 0; i < labels.size(); i++) {
            float w = box + dp(4f) + mPaint.measureText(labels.get(i) == null ? "" : labels.get(i));
            if (vertical || x + w > area.right) {
                rowStarts.add(i);
                x = area.left;
            }
            x += w + dp(mLegend.getXEntrySpace());
        }
        float top = area.bottom - rowStarts.size() * rowHeight - dp(mLegend.getYOffset());
        for (int r = 0; r < rowStarts.size(); r++) {
            float y = top + (r + 1) * rowHeight;
            x = area.left;
            int end = r + 1 < rowStarts.size() ? rowStarts.get(r + 1) : labels.size();
            for (int i = rowStarts.get(r); i < end; i++) {
                String label = labels.get(i) == null ? "" : labels.get(i);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(colors.get(i));
                canvas.drawRect(x, y - box, x + box, y, mPaint);
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x + box + dp(4f), y, mPaint);
                x += box + dp(4f) + mPaint.measureText(label) + dp(mLegend.getXEntrySpace());
            }
        }
        return top - dp(4f);
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarker == null || mHighlights == null) {
            return;
        }
        for (Highlight h : mHighlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mData.getDataSetCount()) {
                continue;
            }
            DataSet<?> set = mData.getSet(h.getDataSetIndex());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                PointF p = mDrawnAt.get(e);
                if (p != null && highlightX(e, i) == h.getX()) {
                    mMarker.refreshContent(e, h);
                    mMarker.draw(canvas, p.x, p.y);
                    break;
                }
            }
        }
    }
}
