// Stand-in for MPAndroidChart's PieChart (library not served): draws plain slices, with a hole when asked.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean mDrawEntryLabels = true;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mEntryLabelColor = Color.WHITE;
    private Typeface mEntryLabelTypeface;
    private float mEntryLabelTextSize = 13f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        mEntryLabelTypeface = typeface;
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    @Override
    protected float highlightX(Entry e, int index) {
        return index;
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        PieDataSet set = (PieDataSet) mData.getSet(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            colors.add(set.getColor(i));
            labels.add(set.getEntryForIndex(i).getLabel());
        }
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        PieDataSet set = (PieDataSet) mData.getSet(0);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float v = set.getEntryForIndex(i).getY();
            total += Float.isNaN(v) ? 0f : v;
        }
        if (total <= 0f) {
            return;
        }
        float radius = Math.min(area.width(), area.height()) / 2f;
        float inner = mDrawHole ? radius / 2f : 0f;
        float cx = area.centerX(), cy = area.centerY();
        float mid = (radius + inner) / 2f;
        RectF ring = new RectF(cx - mid, cy - mid, cx + mid, cy + mid);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Float.isNaN(e.getY()) ? 0f : e.getY() / total * 360f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(radius - inner);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(ring, angle, sweep, false, mPaint);
            // Slice space is drawn here as a white line at each slice's start; the library leaves
            // a real gap between slices.
            if (set.getSliceSpace() > 0f && set.getEntryCount() > 1) {
                mPaint.setStrokeWidth(dp(set.getSliceSpace()));
                mPaint.setColor(Color.WHITE);
                double a = Math.toRadians(angle);
                canvas.drawLine(cx + inner * (float) Math.cos(a), cy + inner * (float) Math.sin(a),
                        cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a), mPaint);
            }
            double m = Math.toRadians(angle + sweep / 2f);
            PointF p = new PointF(cx + mid * (float) Math.cos(m), cy + mid * (float) Math.sin(m));
            mDrawnAt.put(e, p);
            float start = angle;
            mDrawnArea.put(e, (x, y) -> {
                double r = Math.hypot(x - cx, y - cy);
                return r >= inner && r <= radius && ((Math.toDegrees(Math.atan2(y - cy, x - cx)) - start) % 360 + 360) % 360 < sweep;
            });
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (set.isDrawValuesEnabled() && sweep > 0f) {
                mPaint.setColor(Color.WHITE);
                mPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(set.getFormattedValue(e.getY()), p.x, p.y, mPaint);
            }
            if (mDrawEntryLabels && e.getLabel() != null && sweep > 0f) {
                mPaint.setColor(mEntryLabelColor);
                mPaint.setTypeface(mEntryLabelTypeface);
                mPaint.setTextSize(dp(mEntryLabelTextSize));
                canvas.drawText(e.getLabel(), p.x, p.y + mPaint.getTextSize(), mPaint);
                mPaint.setTypeface(null);
            }
            mPaint.setTextAlign(Paint.Align.LEFT);
            angle += sweep;
        }
        // Only the hole is drawn here; by default the library also draws a translucent circle
        // around it.
        if (mDrawHole && Color.alpha(mHoleColor) > 0) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, inner, mPaint);
        }
    }
}
