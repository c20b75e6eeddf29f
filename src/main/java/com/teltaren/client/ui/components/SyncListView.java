/*
 * Lets the user pull a pane down over the top of the list to see the last sync date, then slides
 * the pane back up when the finger lifts. The constructor's touch listener tracks the drag,
 * positions the pane and starts a background thread that moves it up in steps, posting each step
 * to the main thread. m_lock, m_isMoving and m_currentPos are shared between the listener, that
 * thread and start()/stop(). setPane() must be called before any drag has an effect.
 */
package com.teltaren.client.ui.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncListView extends ListView {

    /**
     * Raw Y of the touch at the first MOVE of a drag; later MOVE positions are measured from it.
     */
    int m_startPointY;
    ProgressBar m_updateProgressBar;
    View m_pane = null;
    /**
     * Set on release while the pane slides back and cleared by the animation thread, start() or
     * stop(); while it is set, every touch is ignored.
     */
    Boolean m_lock = false;
    /**
     * Pane Y in pixels, written by drags and the animation thread and read by the updates posted
     * to the main thread.
     */
    int m_currentPos = 0;
    /**
     * Stays false until setPane(), so the listener does nothing without a pane.
     */
    Boolean m_canMove = false;
    Boolean m_isMoving = false;
    /**
     * Preference key for this list's last sync date; when null, only "sync_date" is read.
     */
    String m_key = null;

    private static final String TAG = SyncListView.class.getSimpleName();

    public SyncListView(Context context) {
        super(context);
    }

    public SyncListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The listener always returns false, so the ListView still gets every event and scrolls
        // normally alongside the pull.
        setOnTouchListener((v, ev) -> {
            if (m_lock){
                return false;
            }

            if (!m_canMove){
                return false;
            }

            View firstChild = SyncListView.this.getChildAt(0);

            if (firstChild != null) {
                float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;

                int topPosition = firstChild.getTop();
                int first = SyncListView.this.getFirstVisiblePosition();
                // Zero when the first child's top equals the first visible position, for example
                // position 0 shown with its row flush at the top; only then can a drag begin, and
                // an ongoing drag continues past it.
                int headerTopPosition = topPosition - first;

                // The pane rests 100dp above its pulled-out position: with density 2 this is 200
                // px.
                int baseYOffset = (int)(100 * scale);

                if (headerTopPosition == 0 || m_isMoving)
                {
                    int pY = (int)ev.getY();
                    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        if (m_isMoving){
                            // With density 2, start 50 and pY 150, newY is 150 - 50 - 200 = -100;
                            // at pY 300 it would be 50.
                            int newY = pY - m_startPointY - baseYOffset;

                            if (m_pane != null) {
                                // Clamped to 0, so the pane can be pulled down to its natural spot
                                // but no further.
                                m_currentPos = Math.min(newY, 0);

                                setupDate();

                                m_pane.setVisibility(VISIBLE);
                                m_pane.setY(m_currentPos);
                            }
                        }
                        else {
                            // The first MOVE only records the start point; the pane moves from the
                            // next MOVE on.
                            m_isMoving = true;
                            m_startPointY = pY;
                        }
                    }
                    else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        m_lock = true;
                        m_isMoving = false;

                        if (m_pane != null) {
                            // Slides the pane up by 2dp per step, about one step per millisecond,
                            // until it passes -100dp.
                            Thread thr = new Thread(() -> {

                                int speed = (int)(2 * scale);

                                int finalPos = -baseYOffset;

                                do {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    m_currentPos -= speed;

                                    // Views may only be touched on the main thread, so each step
                                    // is posted there; the posted code reads m_currentPos when it
                                    // runs, not when it was posted.
                                    Handler handler = new Handler(OApplication.getAppContext().getMainLooper());

                                    handler.post(() -> {
                                        m_pane.setY(m_currentPos);
                                        if (m_currentPos <= finalPos) {
                                            m_pane.setVisibility(INVISIBLE);
                                        }
                                    });
                                } while (m_currentPos >= finalPos);

                                // Snaps the stored position to exactly -100dp, since the loop
                                // stops below it, then lets touches through again.
                                m_currentPos = finalPos;
                                m_lock = false;
                            });

                            thr.start();
                        }
                    }
                }
            }

            return false;
        });
    }

    public void setPane(View pane) {
        m_pane = pane;
        m_canMove = true;
    }

    /**
     * Sets the update progress bar
     */
    public void setUpdateProgressBar(ProgressBar updateProgressBar)
    {
        m_updateProgressBar = updateProgressBar;
    }

    public void stop()
    {
        float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Moves the progress bar to -50dp, out of view above the list.
        int hide_point = (int)(-50 * scale);

        if (m_updateProgressBar!=null)
            m_updateProgressBar.setY(hide_point);

        m_lock = false;
    }

    public void setKey(String key){
        m_key = key;
    }

    public void start()
    {
        float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;

        int show_point = (int)(100 * scale);

        if (m_updateProgressBar!=null)
            m_updateProgressBar.setY(show_point);

        m_lock = false;
    }

    /**
     * Fills the pane's last-sync text: the keyed date if present, else the "sync_date" date, else
     * a fixed placeholder text. Needs m_pane to be set.
     */
    void setupDate(){
        Date date = null;
        if (m_key != null){
            date = Components.sharedProject().getPreferences().getDate(m_key);
            if (date == null){
                date =  Components.sharedProject().getPreferences().getDate("sync_date");
            }
        }
        else{
            date =  Components.sharedProject().getPreferences().getDate("sync_date");
        }
        if (date != null){
            Log.d("myLogs", "CXV");

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            String sDate = sdf.format(date);

            TextView tvLastSyncDate =  m_pane.findViewById(R.id.lastSyncTextView);
            tvLastSyncDate.setText(sDate);
        }
        else{
            TextView tvLastSyncDate =  m_pane.findViewById(R.id.lastSyncTextView);
            tvLastSyncDate.setText("Не проводилась");
        }
    }
}
