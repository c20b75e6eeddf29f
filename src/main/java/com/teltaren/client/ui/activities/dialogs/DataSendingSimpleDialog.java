/*
 * Shows a centered popup with an optional message, keeps the screen awake while it is up, and
 * follows step progress from updateTextMessage local broadcasts. Each broadcast sets the duration,
 * step count and step index, recomputes the percent, and starts a worker thread that advances it
 * every 100 ms up to the end of the current step, posting redraws to the main looper. Unlike
 * DataSendingDialog, broadcasts are processed whatever the background manager reports, and no
 * status text is read. dismiss stops the worker through m_needToClose and releases the screen
 * lock. onDestroyView unregisters the receiver.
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

public class DataSendingSimpleDialog extends BaseDialog
{
    private static final String TAG = DataSendingSimpleDialog.class.getSimpleName();
    
    private int m_percent = 0;
    private int m_duration = 0;
    private int m_steps = 0;
    private int m_index = 0;
    private Thread m_uploadingHandle = null;
    private Boolean m_needToClose = false;
    /**
     * Set with setMessage before the view is created. Null leaves the layout's own message text in
     * place.
     */
    private String mMessage = null;
    private BroadcastReceiver m_receiver = null;
    
    public DataSendingSimpleDialog()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
        
        final View view = inflater.inflate(R.layout.popup_data_sending_simple, container, false);
        
        if (mMessage != null) {
            TextView messageTextView;
            messageTextView = (TextView) view.findViewById(R.id.messageTextView);
            messageTextView.setText(mMessage);
        }
        
        // Registers a receiver each time the view is created. onDestroyView removes it.
        setupControls();
        
        if(getActivity() != null) {
            Components.sharedProject().getWakelockManager().lockScreen(getActivity().getWindow());
        }
        
        return view;
    }
    
    public void setMessage(String message)
    {
        mMessage = message;
    }
    
    @Override
    public void dismiss()
    {
        // Set first so the worker stops even when no fragment manager is attached and the base
        // dismiss is skipped.
        m_needToClose = true;
        
        if (getActivity() != null) {
            Components.sharedProject().getWakelockManager().unlockScreen(getActivity().getWindow());
        }
        
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }
    
    @Override
    public void onDestroyView()
    {
        if (m_receiver != null) {
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_receiver);
            m_receiver = null;
        }
        super.onDestroyView();
    }
    
    /**
     * Cached views read by updatePercentControls. Each is null-checked there, so a null field just
     * skips that part of the redraw.
     */
    TextView m_percentTextView = null;
    LinearLayout m_greenLinearLayout = null;
   
    /**
     * Runs on the main looper. The bar's full width is 220 dp, for example 440 px at density 2.0,
     * scaled by m_percent.
     */
    void updatePercentControls()
    {
        TextView percentTextView = m_percentTextView;
        if (percentTextView != null) {
            percentTextView.setText(String.format(Locale.getDefault(), "%d%%", m_percent));
        }
        
        // Бар
        final int fillViewWidth;
        final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        fillViewWidth = (int) (220.0f * scale);
        if (m_greenLinearLayout != null) {
            final LinearLayout greenLinearLayout = m_greenLinearLayout;
            FrameLayout.LayoutParams greenLinearLayoutParams;
            greenLinearLayoutParams = (FrameLayout.LayoutParams) greenLinearLayout.getLayoutParams();
            greenLinearLayoutParams.width = (int) (fillViewWidth * (((double) m_percent) / 100.0));
            greenLinearLayout.setLayoutParams(greenLinearLayoutParams);
        }
    }
    
    void setupControls()
    {
        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                m_duration = intent.getIntExtra("duration", 0);
                m_steps = intent.getIntExtra("steps", 0);
                m_index = intent.getIntExtra("index", 0);
                
                // Index 3 of 4 steps gives 0.75 and a percent of 75, overwriting whatever value
                // the worker had reached.
                float indexF = m_index;
                indexF /= m_steps;
                m_percent = (int) (indexF * 100.0f);
                
                loadProgressBar();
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
            // While a worker is alive, new broadcasts only change the fields it reads on its next
            // tick.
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

                // There is no upper cut on the increment here. m_duration 5000 adds 2 points per
                // tick, while m_duration 50 adds 200 before the step cap below applies.
                m_percent += (int) (percentPerStep * 100);

                //увеличиваем прогресс бар
                int indexOf = (int) ((m_index + 1) / (float) m_steps * 100);
                // The only cap is the end of the current step. For index 3 of 4 that is 100, and
                // there is no separate clamp to 100.
                if (m_percent > indexOf) {
                    m_percent = indexOf;
                }

                // Posts a redraw every tick until dismiss sets m_needToClose.
                updatePercent();
            }
        });
        m_uploadingHandle.start();
    }
    
    void updatePercent()
    {
        try {
            Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
            // The worker cannot touch views itself, so updatePercentControls is queued on the
            // application's main looper.
            mainHandler.post(this::updatePercentControls);
        } catch (Exception e) {
            AppLog.writeErrorToLog(e);
        }
    }
}
