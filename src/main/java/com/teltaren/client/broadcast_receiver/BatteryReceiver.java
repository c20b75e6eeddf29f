package com.teltaren.client.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.teltaren.client.main.Components;

public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing or non-positive levels are ignored so the last stored level is kept.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        if (level <= 0)
            return;
        Components.sharedProject().getPreferences().putInt("buttery_level", level);
    }
}
