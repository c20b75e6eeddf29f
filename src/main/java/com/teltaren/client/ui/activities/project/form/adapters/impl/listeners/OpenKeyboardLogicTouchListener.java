/*
 * Opens the soft keyboard for one EditText when the user taps it, and not when the finger moves
 * vertically as in a scroll. The touch listener remembers the Y position on ACTION_DOWN, compares
 * it on ACTION_UP, and calls openKeyboard only for short movements.
 */
package com.teltaren.client.ui.activities.project.form.adapters.impl.listeners;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltaren.client.OApplication;

public class OpenKeyboardLogicTouchListener implements  View.OnTouchListener{

    /**
     * Y position from the most recent ACTION_DOWN. It is read on the following ACTION_UP.
     */
    int m_oldY = 0;
    EditText m_control;
    public OpenKeyboardLogicTouchListener( EditText control ){
        m_control = control;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("myLogs", "onTouch");
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int minMovingPixels = 10;
            int newY = (int) event.getY();
            // Absolute vertical distance between press and release. For example, down at 100 and
            // up at 106 gives 6, which is under 10, so the keyboard opens. Up at 85 gives 15,
            // which counts as a scroll.
            int delta = m_oldY - newY;
            if (delta < 0) {
                delta = -delta;
            }
            if (delta < minMovingPixels) {
                openKeyboard(m_control);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_oldY = (int) event.getY();
        }
        // Returning true consumes every event, including moves and cancels, so the view's own
        // touch handling never runs.
        return true;
    }


    void openKeyboard(final EditText view) {
        Log.d("myLogs", "openKeyboard");
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                OApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);

        Handler handler = new Handler();
        // Requests focus a second time 500 ms later on the calling thread's looper, after the
        // keyboard has been asked to show.
        handler.postDelayed(view::requestFocus, 500);
    }


}
