/*
 * Adds pull-to-refresh to a list: dragging down from the top moves a progress bar with the finger,
 * and releasing it far enough starts an update through a delegate. onInterceptTouchEvent records
 * where a press starts and whether the list is at its top; the touch listener then moves the bar
 * and, on release, runs a background thread that animates it in steps posted to the main thread. A
 * started update keeps the view locked until stop() or start() is called. setUpdateProgressBar()
 * must be called before start() or stop(), which do not check for null.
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

import com.teltaren.client.OApplication;

public class UpdateListView extends ListView
{
    public interface UpdateListViewDelegate{
        void onStartUpdate();
    }

    int m_startPointY;
    ProgressBar m_updateProgressBar;
    /**
     * True from release until the bar returns or stop()/start() runs; while true, pulls are
     * ignored.
     */
    Boolean m_lock = false;
    /**
     * Progress bar Y in pixels, shared by the touch listener, the animation thread and stop().
     */
    int m_currentPos = 0;
    /**
     * When true, stop() runs right after the delegate is told to start an update.
     */
    Boolean m_needToStop = false;
    Boolean m_canMove = false;
    Boolean m_isMoving = false;
    UpdateListViewDelegate m_delegate = null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (m_lock){
            return super.onInterceptTouchEvent(ev);
        }

        View firstChild = this.getChildAt(0);

        if (firstChild != null) {
            int topPosition = firstChild.getTop();
            int first = UpdateListView.this.getFirstVisiblePosition();
            // Zero when the first child's top equals the first visible position, for example
            // position 0 with its row flush at the top.
            int headerTopPosition = topPosition - first;

            int pY = (int)ev.getY();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (headerTopPosition == 0)
                {
                    m_startPointY = pY;
                    m_canMove = true;
                    m_isMoving = true;
                }
                else{
                    m_canMove = false;
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public UpdateListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The listener always returns false, so the ListView keeps handling the same events.
        setOnTouchListener((v, ev) -> {
            if (m_lock)
                return false;

            if (!m_canMove)
                return false;

            View firstChild = UpdateListView.this.getChildAt(0);

            if (firstChild != null) {
                int topPosition = firstChild.getTop();
                int first = UpdateListView.this.getFirstVisiblePosition();
                int headerTopPosition = topPosition - first;


                if (headerTopPosition == 0 || m_isMoving)
                {
                    int pY = (int)ev.getY();
                    float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
                    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        // The bar sits 50dp above the finger's travel: with density 2, start 100
                        // and pY 400, newY is 400 - 100 - 100 = 200.
                        int newY = pY - m_startPointY - (int)(50 * scale);

                        if (m_updateProgressBar!=null) {
                            m_currentPos = newY;
                            m_updateProgressBar.setY(m_currentPos);
                        }
                    }
                    else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        m_lock = true;
                        m_isMoving = false;

                        if (m_updateProgressBar!=null){
                            Thread thr = new Thread(() -> {

                                // With density 2 the threshold is 200 px: a bar released at 200 or
                                // lower on screen starts an update and stops at 200, while one at
                                // 150 slides back up to -100 and nothing starts.
                                int threeshold = (int)(100 * scale);
                                int speed = (int)(2 * scale);

                                boolean isStarted = false;

                                int finalPos;
                                if (m_currentPos < threeshold){
                                    finalPos = -(int)(50 * scale);
                                }
                                else{
                                    isStarted = true;
                                    finalPos = threeshold;
                                }

                                // Each step moves the bar up by 2dp about once a millisecond; the
                                // posted update reads m_currentPos when it runs on the main
                                // thread.
                                do{
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    m_currentPos -= speed;

                                    Handler handler = new Handler(OApplication.getAppContext().getMainLooper());
                                    handler.post(() -> m_updateProgressBar.setY(m_currentPos));
                                } while(m_currentPos > finalPos);

                                // The delegate is called on the main thread. If an update starts,
                                // m_lock stays true, so the bar stays put until stop() or start()
                                // resets it.
                                if (isStarted){
                                    if (m_delegate != null) {
                                        Handler handlerShop = new Handler(OApplication.getAppContext().getMainLooper());
                                        handlerShop.post(() -> {
                                            m_delegate.onStartUpdate();

                                            if (m_needToStop) {
                                                stop();
                                            }
                                        });
                                    }
                                }
                                else{
                                    // Unlocked only when no update began; a started update is
                                    // unlocked by stop() or start().
                                    m_lock = false;
                                }
                            });

                            thr.start();
                        }
                    }
                }
            }

            return false;
        });
    }

    public void setDelegate(UpdateListViewDelegate delegate) {
        m_delegate = delegate;
    }

    public void stop()
    {
        float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        int hide_point = (int)(-50 * scale);

        // Resets the stored position too, so the next pull starts from the hidden spot.
        m_currentPos = hide_point;
        m_updateProgressBar.setY(hide_point);
        m_lock = false;
    }
    public void start()
    {
        float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;

        int show_point = (int)(100 * scale);

        // Shows the bar 100dp down but leaves m_currentPos as it was.
        m_updateProgressBar.setY(show_point);
        m_lock = false;
    }

    /**
     * Sets the update progress bar
     */
    public void setUpdateProgressBar(ProgressBar updateProgressBar)
    {
        m_updateProgressBar = updateProgressBar;
    }

    private static final String  TAG = UpdateListView.class.getSimpleName();
}
