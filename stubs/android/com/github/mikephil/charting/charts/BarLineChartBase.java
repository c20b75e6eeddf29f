// Stand-in for MPAndroidChart's BarLineChartBase (library not served): axes, zoom and the value-to-pixel mapping.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis mAxisLeft = new YAxis();
    /**
     * This stub never draws the right axis. MPAndroidChart draws it when it is enabled, which is
     * the default.
     */
    private final YAxis mAxisRight = new YAxis();
    private float mScaleX = 1f, mScaleY = 1f, mMinScaleX = 1f, mMinScaleY = 1f;
    private boolean mScaleXEnabled = true, mScaleYEnabled = true;
    // the value ranges and pixel area of the current drawing pass
    private float mXMin, mXRange, mYMin, mYRange;
    private RectF mArea;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        mMinScaleX = scaleX;
        mMinScaleY = scaleY;
        zoom(1f, 1f, 0f, 0f);
    }

    public void setScaleXEnabled(boolean enabled) {
        // This stub has no touch zoom, so these flags are never read. MPAndroidChart uses them to
        // limit pinch and double-tap zoom.
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Multiplies the current zoom; the content grows from the chart's origin (x, y are not used). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // MPAndroidChart zooms around the point (x, y), while this stub always grows the content
        // from the origin.
        mScaleX = Math.max(mMinScaleX, mScaleX * scaleX);
        mScaleY = Math.max(mMinScaleY, mScaleY * scaleY);
        invalidate();
    }

    public void fitScreen() {
        mScaleX = 1f;
        mScaleY = 1f;
        invalidate();
    }

    /** True when x runs upwards and y to the right. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Half the width an entry takes along x, added to the data's x range. */
    protected float xMargin() {
        return 0f;
    }

    /** Pixel of the value (x, y). */
    protected PointF toPixel(float x, float y) {
        float fx = (x - mXMin) / mXRange;
        float fy = (y - mYMin) / mYRange;
        if (isHorizontal()) {
            return new PointF(mArea.left + fy * mArea.width() * mScaleX, mArea.bottom - fx * mArea.height() * mScaleY);
        }
        return new PointF(mArea.left + fx * mArea.width() * mScaleX, mArea.bottom - fy * mArea.height() * mScaleY);
    }

    protected float yMin() {
        return mYMin;
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        float[] x = mXAxis.range(mData.getXMin() - xMargin(), mData.getXMax() + xMargin());
        float[] y = mAxisLeft.range(Math.min(0f, mData.getYMin()), mData.getYMax() * 1.1f);
        mXMin = x[0];
        mXRange = x[1] - x[0];
        mYMin = y[0];
        mYRange = y[1] - y[0];
        mPaint.setTextSize(dp(10f));
        float textHeight = dp(12f);
        float labelWidth = Math.max(mPaint.measureText(mAxisLeft.getFormattedLabel(y[1])), dp(20f));
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        // room for the labels: category names take a quarter of the width (horizontal) or a fifth of
        // the height when rotated
        if (isHorizontal()) {
            mArea = new RectF(area.left + area.width() / 4f, area.top, area.right, area.bottom - textHeight);
        } else {
            mArea = new RectF(area.left + (mAxisLeft.isEnabled() ? labelWidth + dp(4f) : 0f), area.top,
                    area.right, area.bottom - textHeight - (angle == 0 ? 0f : area.height() / 5f));
        }
        mPaint.setStrokeWidth(1f);
        drawYAxis(canvas);
        drawXAxis(canvas, angle);
        canvas.save();
        canvas.clipRect(mArea.left, area.top, area.right, mArea.bottom);
        drawEntries(canvas);
        canvas.restore();
    }

    private void drawXAxis(Canvas canvas, double angle) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        float step = Math.max(mXAxis.getGranularity(), mXRange / Math.max(mXAxis.getLabelCount(), 1));
        if (mXAxis.isGranularityEnabled()) {
            step = Math.max(mXAxis.getGranularity(), (float) Math.ceil(step / mXAxis.getGranularity()) * mXAxis.getGranularity());
        }
        float shift = mXAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
        for (float v = (float) Math.ceil(mXMin); v <= mXMin + mXRange; v += step) {
            PointF p = toPixel(v + shift, mYMin);
            mPaint.setColor(0xFFDDDDDD);
            if (mXAxis.isDrawGridLinesEnabled()) {
                if (isHorizontal()) {
                    canvas.drawLine(mArea.left, p.y, mArea.right, p.y, mPaint);
                } else {
                    canvas.drawLine(p.x, mArea.top, p.x, mArea.bottom, mPaint);
                }
            }
            String label = mXAxis.getFormattedLabel(v);
            mPaint.setColor(mXAxis.getTextColor());
            canvas.save();
            if (isHorizontal()) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, mArea.left - dp(4f), p.y + dp(4f), mPaint);
            } else {
                mPaint.setTextAlign(angle == 0 ? Paint.Align.CENTER : Paint.Align.RIGHT);
                canvas.rotate((float) Math.toDegrees(angle), p.x, mArea.bottom + dp(12f));
                canvas.drawText(label, p.x, mArea.bottom + dp(12f), mPaint);
            }
            canvas.restore();
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            mPaint.setColor(0xFF888888);
            if (isHorizontal()) {
                canvas.drawLine(mArea.left, mArea.top, mArea.left, mArea.bottom, mPaint);
            } else {
                canvas.drawLine(mArea.left, mArea.bottom, mArea.right, mArea.bottom, mPaint);
            }
            mPaint.setStrokeWidth(1f);
        }
    }

    private void drawYAxis(Canvas canvas) {
        if (!mAxisLeft.isEnabled()) {
            return;
        }
        // a round step: 1, 2, .. 10 times a power of ten
        float raw = mYRange / Math.max(mAxisLeft.getLabelCount() - 1, 1);
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        float step = Math.max((float) Math.ceil(raw / magnitude) * magnitude, mAxisLeft.isGranularityEnabled() ? mAxisLeft.getGranularity() : 0f);
        for (float v = (float) Math.ceil(mYMin / step) * step; v <= mYMin + mYRange + step / 1000f; v += step) {
            PointF p = toPixel(mXMin, v);
            mPaint.setColor(0xFFDDDDDD);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                if (isHorizontal()) {
                    canvas.drawLine(p.x, mArea.top, p.x, mArea.bottom, mPaint);
                } else {
                    canvas.drawLine(mArea.left, p.y, mArea.right, p.y, mPaint);
                }
            }
            mPaint.setColor(mAxisLeft.getTextColor());
            String label = mAxisLeft.getFormattedLabel(v);
            if (isHorizontal()) {
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, p.x, mArea.bottom + dp(12f), mPaint);
            } else {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, mArea.left - dp(4f), p.y + dp(4f), mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setStrokeWidth(dp(mAxisLeft.getAxisLineWidth()));
            mPaint.setColor(0xFF888888);
            if (isHorizontal()) {
                canvas.drawLine(mArea.left, mArea.bottom, mArea.right, mArea.bottom, mPaint);
            } else {
                canvas.drawLine(mArea.left, mArea.top, mArea.left, mArea.bottom, mPaint);
            }
            mPaint.setStrokeWidth(1f);
        }
    }

    /** Draws the entries with toPixel, recording each in mDrawnAt. */
    protected abstract void drawEntries(Canvas canvas);

    /** Draws a value label at p when the set draws values. */
    protected void drawValue(Canvas canvas, String text, PointF p, float textSizeDp) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF000000);
        mPaint.setTextSize(dp(textSizeDp));
        mPaint.setTextAlign(isHorizontal() ? Paint.Align.LEFT : Paint.Align.CENTER);
        canvas.drawText(text, p.x + (isHorizontal() ? dp(3f) : 0f), p.y - (isHorizontal() ? -dp(4f) : dp(3f)), mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }
}
