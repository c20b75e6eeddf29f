/*
 * Shows a borderless, centered popup with an optional header and message, keeps the screen awake
 * through the project's wakelock manager, and rewrites the message with status text that arrives
 * as local broadcasts. Callers set the header and message with the setters before the view is
 * created, because onCreateView reads them only once. While the view exists, a receiver for the
 * updateTextMessage action is registered. Broadcasts are acted on only when the background manager
 * reports active, and each text update is posted to the main looper before it touches the view.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;

public class DataReceivingDialog extends DialogFragment
{
    /**
     * Read only in onCreateView. Null hides the message view rather than showing empty text, until
     * a status broadcast makes it visible again.
     */
    private String m_message = null;
    private String m_header = null;
    /**
     * Non-null only between onCreateView and onDestroyView. onDestroyView uses it to unregister
     * and then clears it, so a second call does nothing.
     */
    BroadcastReceiver m_receiver = null;
    
    public DataReceivingDialog()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                // requestFeature must run before the dialog's content is added, which is why the
                // window setup comes before inflation.
                dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialogWindow.setGravity(Gravity.CENTER);
            }
        }
        
        if (getActivity() != null) {
            Components.sharedProject().getWakelockManager().lockScreen(getActivity().getWindow());
        }
        
        final View v = inflater.inflate(R.layout.popup_data_receiving, container);
        
        final TextView messageTextView = (TextView) v.findViewById(R.id.messageTextView);
        if (m_message != null) {
            messageTextView.setText(m_message);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
        
        final TextView headerTextView = (TextView) v.findViewById(R.id.headerTextView);
        // Same rule as the message: a null header removes the header view from the layout.
        if (m_header != null) {
            headerTextView.setText(m_header);
        } else {
            headerTextView.setVisibility(View.GONE);
        }
        
        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts that arrive while the background manager is not active are dropped,
                // so the message keeps its last text.
                if (Components.sharedProject().getBackgroundManager().getActive()) {
                    final String statusString;
                    statusString = intent.getStringExtra("status");
                    try {
                        // The text change is queued on the main looper and runs after onReceive
                        // returns. Making the view visible undoes the GONE set at creation when no
                        // message was given.
                        Handler mainHandler = new Handler(OApplication.getAppContext().getMainLooper());
                        mainHandler.post(() -> {
                            final TextView messageTextView;
                            messageTextView = (TextView) v.findViewById(R.id.messageTextView);
                            messageTextView.setText(statusString);
                            messageTextView.setVisibility(View.VISIBLE);
                        });
                    } catch (Exception e) {
                        AppLog.writeErrorToLog(e);
                    }
                }
            }
        };
        // Every call to onCreateView registers a new receiver on the same action; onDestroyView
        // unregisters it.
        IntentFilter intentFilter;
        intentFilter = new IntentFilter("updateTextMessage");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(OApplication.getAppContext());
        lbm.registerReceiver(m_receiver, intentFilter);
        
        return v;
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
    
    public void setMessage(String message)
    {
        m_message = message;
    }
    
    public void setHeader(String header)
    {
        m_header = header;
    }
}
