/*
 * A tilt indicator for the camera screen that rotates, moves and recolours itself to show whether
 * the device is held level, and switches the photo button of the hosting PhotoMakeActivity2 on or
 * off to match. The accelerometer and magnetometer feed the shared arrays through listener, and
 * each accelerometer event recomputes orientation into valuesResult. After startDrawLine, a Timer
 * posts refreshLine to the UI thread every 200 ms, and refreshLine reads those arrays. The caller
 * sets rotation to a Surface.ROTATION_* constant to pick between the portrait and landscape rules.
 * The view's context must be a PhotoMakeActivity2, because both startDrawLine and refreshLine cast
 * it.
 */
package com.teltaren.client.ui.activities.project.form.cameraLine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.activities.project.form.PhotoMakeActivity2;

import java.util.Timer;
import java.util.TimerTask;

public class HorizontalLine extends View {

    public enum PositionStatus {
        positionGood,
        positionWarning,
        positionBad
    }

    public Timer timer;
    /**
     * Screen tilt in whole degrees, computed from accelerometer x and y in refreshLine;
     * prevDegrees holds the value from the tick before, for smoothing.
     */
    int degrees = 0;
    int prevDegrees = 0;
    /**
     * Surface.ROTATION_* value set by the caller; 90 and 270 select the landscape rules in
     * checkDegreeStatus and refreshLine.
     */
    public int rotation = 0;


    public HorizontalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("myLogs", "HorizontalLine_construct");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes this view's listener from both sensors so no more readings arrive once the view
        // leaves the window.
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(listener);
    }
    public void startDrawLine() {
        Paint paint = new Paint();
        paint.setColor(Color.argb(204, 76, 176, 80));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorAccel != null) {
            // SENSOR_DELAY_NORMAL is enough here because the line is redrawn only every 200 ms.
            sensorManager.registerListener(listener, sensorAccel, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            AppLog.writeToLog("myLogs", "Отсутствует_датчик_Sensor.TYPE_ACCELEROMETER");
        }
        if (sensorMagnet != null) {
            sensorManager.registerListener(listener, sensorMagnet, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            AppLog.writeToLog("myLogs", "Отсутствует_датчик_SensorManager.SENSOR_DELAY_NORMAL");
        }
        timer = new Timer();

        Activity activity = (Activity) getContext();
        // Timer callbacks run on a background thread, and views may only be changed on the UI
        // thread, so each tick hands refreshLine to runOnUiThread; the first run has no delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLine();
                    }


                });

            }
        }, 0, 200);

    }

    /**
     * Landscape compares degrees with +90 or -90 and roll (valuesResult[2]); portrait compares
     * degrees with 0 and pitch (valuesResult[1]). Good needs the angle within 5° and the absolute
     * radian value between 1.309 and 1.83 (about 75° to 105°). Warning widens these to 15° and
     * 0.96 to 2.18 (about 55° to 125°). Anything else is bad. Example in portrait: degrees 3 with
     * pitch -1.5 gives good; degrees 10 with pitch -1.5 fails the 5° test, passes the 15° test,
     * and gives warning.
     */
    PositionStatus checkDegreeStatus() {
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int degree = (rotation == Surface.ROTATION_90) ? 90 : -90;
            Log.d("myLogs", "VVVЯЯ_" + degrees + "__" + degree + "__" + valuesResult[2]);
            if (Math.abs(degrees - degree) < 5 || degrees > 355) {
                if (Math.abs(valuesResult[2]) > 1.309 && Math.abs(valuesResult[2]) < 1.83)
                    return PositionStatus.positionGood;
            }
            if (Math.abs(degrees - degree) < 15 || degrees > 345) {
                if (Math.abs(valuesResult[2]) > 0.96 && Math.abs(valuesResult[2]) < 2.18)
                    return PositionStatus.positionWarning;
            }
            return PositionStatus.positionBad;
        } else {
            if (Math.abs(degrees) < 5 || degrees > 355) {
                if (Math.abs(valuesResult[1]) > 1.309 && Math.abs(valuesResult[1]) < 1.83)
                    return PositionStatus.positionGood;
            }
            if (Math.abs(degrees) < 15 || degrees > 345) {
                if (Math.abs(valuesResult[1]) > 0.96 && Math.abs(valuesResult[1]) < 2.18)
                    return PositionStatus.positionWarning;
            }
            return PositionStatus.positionBad;
        }
    }
    void refreshLine() {
        // atan2(x, y) times 57.3, about the number of degrees in a radian, gives the tilt about
        // the screen axis: held upright, x is 0 and y is 9.8, so the result is 0°; with x equal to
        // y it is 45°.
        degrees = Math.round((float) Math.atan2(valuesAccel[0], valuesAccel[1]) * 57.3f);
        PositionStatus positionStatus = checkDegreeStatus();
        // Green for good, red for bad, orange for warning, all at alpha 204 of 255 (80% opaque).
        int lineColor = (positionStatus == PositionStatus.positionGood) ? Color.argb(204, 76, 176, 80)
                : ((positionStatus == PositionStatus.positionBad) ? Color.argb(204, 230, 64, 64)
                : Color.argb(204, 233, 150, 53));
        // The photo button is left alone while the progress bar shows. Bad disables it only if
        // isDoNotControlCamera is false, and good or warning always enables it.
        if(((PhotoMakeActivity2)getContext()).progressBar.getVisibility()!=View.VISIBLE){
            if (positionStatus == PositionStatus.positionBad) {
                if(!((PhotoMakeActivity2) getContext()).isDoNotControlCamera) {
                    ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setEnabled(false);
                    ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setClickable(false);
                    ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo_make_gray2));
                }
            } else {
                ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setEnabled(true);
                ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setClickable(true);
                ((PhotoMakeActivity2) getContext()).makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.photo_make_bt));
            }
        }
        setBackgroundColor(lineColor);
        // Averaging with the last reading damps jitter; a previous value of 4 and a current value
        // of 8 give 6°.
        setRotation((degrees + prevDegrees) / 2f);
        prevDegrees = degrees;
        // The offset is 200 px per radian of difference from 1.57 (π/2). In portrait, pitch -1.47
        // gives 200 × 0.10 = 20 px, and the sign of accelerometer z sets the direction. An upright
        // device, with pitch near -1.57, gives about 0 px.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            if (rotation == Surface.ROTATION_90)
                setTranslationX((-200 * (float) (1.57 + valuesResult[2])));
            else
                setTranslationX((200 * (float) (1.57 - valuesResult[2])));
        } else {
            if (valuesAccel[2] > 0)
                setTranslationY((200 * (float) (1.57 + valuesResult[1])));
            else
                setTranslationY((-200 * (float) (1.57 + valuesResult[1])));
        }
    }

    Sensor sensorAccel;
    Sensor sensorMagnet;
    /**
     * Latest raw readings; valuesResult holds azimuth, pitch and roll in radians, as filled by
     * calculateAccMagOrientation.
     */
    float[] valuesAccel = new float[3];
    float[] valuesMagnet = new float[3];
    float[] valuesResult = new float[3];

    SensorEventListener listener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Only accelerometer events trigger a recompute; magnetometer readings are
                    // just stored and take effect on the next accelerometer event.
                    System.arraycopy(event.values, 0, valuesAccel, 0, 3);
                    calculateAccMagOrientation();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, valuesMagnet, 0, 3);
                    break;
            }
        }
    };

    /**
     * 3×3 rotation matrix in row-major order, filled by getRotationMatrix or rebuilt in the
     * fallback path.
     */
    float[] r = new float[9];

    public void calculateAccMagOrientation() {
        // getRotationMatrix returns false when the readings give no usable matrix, for example in
        // free fall or with too weak a magnetic field; getOrientation then writes azimuth, pitch
        // and roll.
        if (SensorManager.getRotationMatrix(r, null, valuesAccel, valuesMagnet)) {
            SensorManager.getOrientation(r, valuesResult);
        } else {
            // No usable rotation matrix: estimate pitch and roll from gravity alone
            double valueX, valueY, valueZ;
            valueX = valuesAccel[0] / 9.81f;
            valueY = valuesAccel[1] / 9.81f;
            valueZ = valuesAccel[2] / 9.81f;
            // Dividing by 9.81 cancels out in these ratios, so only the direction of gravity
            // matters. Held upright, y is 9.81 and x and z are 0, which makes pitch -atan(∞),
            // about -1.571, the same value getOrientation gives.
            float pitch = (float) -Math.atan(valueY / Math.sqrt(valueX * valueX + valueZ * valueZ));
            float roll = (float) -Math.atan(valueX / Math.sqrt(valueY * valueY + valueZ * valueZ));
            // Gravity gives no heading, so azimuth is set to 0.
            valuesResult[0] = 0;
            valuesResult[1] = pitch;
            valuesResult[2] = roll;
            r = getRotationMatrixFromOrientation(valuesResult);
        }
    }

    /**
     * Builds separate rotations from pitch (o[1], about x), roll (o[2], about y) and azimuth
     * (o[0], about z), then returns Z·(X·Y) as a row-major 3×3 array.
     */
    public static float[] getRotationMatrixFromOrientation(float[] o) {
        float[] xM = new float[9];
        float[] yM = new float[9];
        float[] zM = new float[9];
        float sinX = (float) Math.sin(o[1]);
        float cosX = (float) Math.cos(o[1]);
        float sinY = (float) Math.sin(o[2]);
        float cosY = (float) Math.cos(o[2]);
        float sinZ = (float) Math.sin(o[0]);
        float cosZ = (float) Math.cos(o[0]);
        xM[0] = 1.0f;
        xM[1] = 0.0f;
        xM[2] = 0.0f;
        xM[3] = 0.0f;
        xM[4] = cosX;
        xM[5] = sinX;
        xM[6] = 0.0f;
        xM[7] = -sinX;
        xM[8] = cosX;
        yM[0] = cosY;
        yM[1] = 0.0f;
        yM[2] = sinY;
        yM[3] = 0.0f;
        yM[4] = 1.0f;
        yM[5] = 0.0f;
        yM[6] = -sinY;
        yM[7] = 0.0f;
        yM[8] = cosY;
        zM[0] = cosZ;
        zM[1] = sinZ;
        zM[2] = 0.0f;
        zM[3] = -sinZ;
        zM[4] = cosZ;
        zM[5] = 0.0f;
        zM[6] = 0.0f;
        zM[7] = 0.0f;
        zM[8] = 1.0f;
        float[] resultMatrix = matrixMultiplication(xM, yM);
        resultMatrix = matrixMultiplication(zM, resultMatrix);
        return resultMatrix;
    }

    /**
     * Row-major 3×3 product A·B; the last row lists the same products with the factors swapped.
     */
    public static float[] matrixMultiplication(float[] A, float[] B) {
        float[] result = new float[9];
        result[0] = (A[0] * B[0]) + (A[1] * B[3]) + (A[2] * B[6]);
        result[1] = (A[0] * B[1]) + (A[1] * B[4]) + (A[2] * B[7]);
        result[2] = (A[0] * B[2]) + (A[1] * B[5]) + (A[2] * B[8]);
        result[3] = (A[3] * B[0]) + (A[4] * B[3]) + (A[5] * B[6]);
        result[4] = (A[3] * B[1]) + (A[4] * B[4]) + (A[5] * B[7]);
        result[5] = (A[3] * B[2]) + (A[4] * B[5]) + (A[5] * B[8]);
        result[6] = (B[0] * A[6]) + (B[3] * A[7]) + (B[6] * A[8]);
        result[7] = (B[1] * A[6]) + (B[4] * A[7]) + (B[7] * A[8]);
        result[8] = (A[6] * B[2]) + (A[7] * B[5]) + (A[8] * B[8]);
        return result;
    }
}
