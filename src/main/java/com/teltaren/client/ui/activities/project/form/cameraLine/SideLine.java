package com.teltaren.client.ui.activities.project.form.cameraLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.teltaren.client.R;

public class SideLine extends View {
    Paint paintSideLine;
    Sensor sensorAccel;
    Sensor sensorMagnet;
    /**
     * Surface.ROTATION_* value set by the caller; onDraw reads it to choose the line direction.
     */
    public int rotation = 0;

    public SideLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintSideLine = new Paint();
        paintSideLine.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        paintSideLine.setStrokeWidth(5);
        paintSideLine.setStyle(Paint.Style.FILL);

    }
    /**
     * Must be called to start updates.
     */
    public void startDrawLine() {

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(listener, sensorAccel, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(listener, sensorMagnet, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(listener);
        super.onDetachedFromWindow();
    }

    float[] valuesAccel = new float[3];
    float[] valuesMagnet = new float[3];
    SensorEventListener listener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, valuesAccel, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, valuesMagnet, 0, 3);
                    break;
            }
            // Requests a redraw after every reading from either sensor.
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Landscape uses a 150 px inset from the top and bottom; portrait uses a 50 px inset from
        // the sides, with both lines spanning the full view.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            canvas.drawLine(0, 150, getWidth(), 150, paintSideLine);
            canvas.drawLine(0, getHeight() - 150, getWidth(), getHeight() - 150, paintSideLine);
        } else {
            canvas.drawLine(50, 0, 50, getHeight(), paintSideLine);
            canvas.drawLine(getWidth() - 50, 0, getWidth() - 50, getHeight(), paintSideLine);
        }
    }
}
