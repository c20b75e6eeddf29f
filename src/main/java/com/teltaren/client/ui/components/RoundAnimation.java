/*
 * Spins an ImageView from a background loop that posts a rotation matrix to the main thread every
 * 50 ms until stop() is called. The first frame shows the progress drawable and hides the button.
 */
package com.teltaren.client.ui.components;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;

public class RoundAnimation {
	/**
	 * Rotation in degrees, advanced by 10 each tick and wrapped from 360 back to 10.
	 */
	int m_angle = 0;
	Boolean m_first = true;
	Boolean m_running = false;

	public void stop() {
		m_running = false;
	}
	
	public void start(final ImageView mIv, final ImageButton mIb) {
		Resources r = OApplication.getAppContext().getResources();
		final float density = r.getDisplayMetrics().density;
        m_running = true;
        m_first = true;
		Thread t = new Thread(() -> {
			do {
				Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
				mainHandler.post(() -> {
					// Checked on the main thread, so frames still queued after stop() do nothing.
					if( m_running ) {
						// Pivot is half of 32 dp in pixels; density 2 gives 32.
						int deg1 = (int) (32 * density / 2);
						try {
							if( m_first ) {
								mIv.setVisibility(View.VISIBLE);
								mIv.setImageResource(R.drawable.update_inprogress);
								mIb.setVisibility(View.INVISIBLE);
								mIv.setScaleType(ImageView.ScaleType.MATRIX);
								m_first = false;
							}
							Matrix m = new Matrix();
							m.postRotate(m_angle, deg1, deg1);
							mIv.setImageMatrix(m);
						} catch(Exception e) {
							AppLog.writeErrorToLog(e);
							Log.e(TAG, e.getMessage(), e);
						}
					}
				});
				try {Thread.sleep(50);} catch (InterruptedException e) {Log.e(TAG, e.getMessage(), e);}
				m_angle += 10;
				if( m_angle == 360 ) m_angle = 10;
			} while( m_running );
		});
		t.start();
	}

	private static final String TAG = RoundAnimation.class.getSimpleName();
}
