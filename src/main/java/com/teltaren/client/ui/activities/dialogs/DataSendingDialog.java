/*
 * Shows a centered popup with a percentage label, a green bar and a status label that follow
 * multi-step progress reported by local broadcasts. Each updateTextMessage broadcast, when the
 * background manager is active, sets the status and step fields and recomputes the percent from
 * index over steps. It then refreshes the view and starts a worker thread that nudges the percent
 * forward every 100 ms, up to the end of the current step. The worker and the main-thread updates
 * share m_percent and the cached label and bar views. dismiss sets m_needToClose to stop the
 * worker and releases the screen lock taken when the view was created.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

import java.util.Locale;

public class DataSendingDialog extends BaseDialog
{
    private static final String TAG = DataSendingDialog.class.getSimpleName();
    
    /**
     * Whole-number progress that drives both the label text and the bar width. It is written by
     * the receiver and by the worker thread.
     */
    private int m_percent = 0;
    /**
     * The worker adds 10000 / m_duration points per 100 ms tick. A value of 5000 gives 2 points
     * per tick, which would cover 0 to 100 in 50 ticks if nothing capped it.
     */
    private int m_duration = 0;
    /**
     * Step count and current step index from the broadcast. The percent starts at index/steps, and
     * the worker may not pass (index+1)/steps.
     */
    private int m_steps = 0;
    private int m_index = 0;
    private String m_status = null;
    /**
     * Worker started by loadProgressBar. Only one runs at a time, because a call made while it is
     * alive returns at once.
     */
    private Thread m_uploadingHandle = null;
    /**
     * Stop flag for the worker loop. dismiss sets it to true, and loadProgressBar resets it to
     * false before starting a new worker.
     */
    private Boolean m_needToClose = false;
    private BroadcastReceiver m_receiver = null;
    
    public DataSendingDialog()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("myLogs", "DataSendingDialog_onCreateView");
        
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
        
        final View view = inflater.inflate(R.layout.popup_data_sending, container, false);
        
        // updateControls fills the label and bar from the current fields and caches those views
        // for later worker updates. setupControls then registers the receiver for the rest of the
        // view's life.
        updateControls(view);
        setupControls();
        
        if(getActivity() != null) {
            Components.sharedProject().getWakelockManager().lockScreen(getActivity().getWindow());
        }
        
        return view;
    }
    
    @Override
    public void dismiss()
    {
        if (getActivity() != null) {
            Components.sharedProject().getWakelockManager().unlockScreen(getActivity().getWindow());
        }
        
        // Setting the flag ends the worker loop at its next check, at most one 100 ms sleep later.
        m_needToClose = true;
        // The base dismiss is called only while a fragment manager is attached. Without one, this
        // call just releases the lock and stops the worker.
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }
    
    @Override
    public void onDestroyView()
    {
        // Pairs with the registration in setupControls, which runs on every onCreateView.
        if (m_receiver != null) {
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_receiver);
            m_receiver = null;
        }
        super.onDestroyView();
    }
    
    // Заполнение контролов всем, чем надо для начальной инициализации
    TextView m_percentTextView = null;
    LinearLayout m_greenLinearLayout = null;
    
    /**
     * A null view, such as getView returning null once the view is gone, makes the call do
     * nothing. Otherwise the label and bar are cached so updatePercentControls can redraw without
     * a view reference.
     */
    void updateControls(View view)
    {
        if (view != null) {
            
            // Проценты
            final TextView percentTextView;
            percentTextView = (TextView) view.findViewById(R.id.textView17);
            percentTextView.setText(String.format(Locale.getDefault(), "%d%%", m_percent));
            m_percentTextView = percentTextView;
            
            // Бар
            final int fillViewWidth;
            final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
            // The full bar is 220 dp in pixels. For example, density 2.0 gives 440 px, and 40
            // percent sets the green width to 176 px.
            fillViewWidth = (int) (220.0f * scale);
            final LinearLayout greenLinearLayout;
            greenLinearLayout = (LinearLayout) view.findViewById(R.id.greenLineLayout);
            FrameLayout.LayoutParams greenLinearLayoutParams;
            greenLinearLayoutParams = (FrameLayout.LayoutParams) greenLinearLayout.getLayoutParams();
            greenLinearLayoutParams.width = (int) (fillViewWidth * (((double) m_percent) / 100.0));
            greenLinearLayout.setLayoutParams(greenLinearLayoutParams);
            m_greenLinearLayout = greenLinearLayout;
            
            // Лейбл
            if (m_status != null) {
                TextView statusTextView;
                statusTextView = (TextView) view.findViewById(R.id.statusTextView);
                statusTextView.setText(m_status);
            }
        }
    }
    
    /**
     * Relies on updateControls having cached both views first. It runs on the main looper through
     * updatePercent.
     */
    void updatePercentControls()
    {
        TextView percentTextView = m_percentTextView;
        percentTextView.setText(String.format(Locale.getDefault(), "%d%%", m_percent));
    
        // Бар
        final int fillViewWidth;
        final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        fillViewWidth = (int) (220.0f * scale);
        final LinearLayout greenLinearLayout = m_greenLinearLayout;
        FrameLayout.LayoutParams greenLinearLayoutParams;
        greenLinearLayoutParams = (FrameLayout.LayoutParams) greenLinearLayout.getLayoutParams();
        greenLinearLayoutParams.width = (int) (fillViewWidth * (((double) m_percent) / 100.0));
        greenLinearLayout.setLayoutParams(greenLinearLayoutParams);
    }
    
    // Прослушивание, чтобы установить строковые значения
    void setupControls()
    {
        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (Components.sharedProject().getBackgroundManager().getActive()) {
                    m_status = intent.getStringExtra("status");
                    m_duration = intent.getIntExtra("duration", 0);
                    m_steps = intent.getIntExtra("steps", 0);
                    m_index = intent.getIntExtra("index", 0);
                    
                    // Float division gives the completed share. Index 2 of 5 steps yields 0.4 and
                    // a percent of 40, which replaces any value the worker had reached.
                    float indexF = m_index;
                    indexF /= m_steps;
                    m_percent = (int) (indexF * 100.0f);
                    
                    // Находим окошко запихиваем туда данные
                    final View v;
                    v = getView();
                    updateControls(v);
                    
                    // Запускаем процесс
                    loadProgressBar();
                }
            }
        };
        IntentFilter intentFilter;
        intentFilter = new IntentFilter("updateTextMessage");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(OApplication.getAppContext());
        lbm.registerReceiver(m_receiver, intentFilter);
    }
    
    void loadProgressBar()
    {
        // Вот это прокрутка процентов
        if (m_uploadingHandle != null && m_uploadingHandle.isAlive()) {
            // A worker that is already alive keeps running and reads the new duration, index and
            // steps on its next tick.
            return;
        }
        
        m_needToClose = false;
        m_uploadingHandle = new Thread(() -> {
            while (!m_needToClose) {
                double percentPerStep;
                percentPerStep = 100;
                percentPerStep /= m_duration;
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // Each tick adds 10000 / m_duration points, cut to at most 100. With m_duration
                // 5000 that is 2 points.
                m_percent += (int) Math.min(percentPerStep * 100, 100);

                //увеличиваем прогресс бар
                int indexOf = (int) ((m_index + 1) / (float) m_steps * 100);
                // Caps the percent at the end of the current step. Index 2 of 5 caps at 60, so
                // from 40 the bar creeps up 2 points per tick and stops at 60 until the next
                // broadcast.
                if (m_percent > indexOf) {
                    m_percent = indexOf;
                }
                // Keeps the label and bar within 100 when the step cap itself is above 100, for
                // example when the index equals the step count.
                if (m_percent > 100) {
                    m_percent = 100;
                }
                
                // The loop keeps posting a redraw every tick, even after the cap is reached, until
                // m_needToClose is set.
                updatePercent();
            }
        });
        m_uploadingHandle.start();
    }
    
    void updatePercent()
    {
        try {
            // A Handler on the application's main looper lets the worker thread schedule view
            // changes, which must run on the UI thread.
            Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
            mainHandler.post(this::updatePercentControls);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        }
    }
}
