/*
 * Enables or disables the start button of a UiDialogActivity from battery-changed broadcasts. The
 * button stays enabled at 40% or more, is enabled from 20% to 39% only while charging, and is
 * disabled below 20%.
 */
package com.galdador.android.liveupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryStateReceiver extends BroadcastReceiver {
    final UiDialogActivity activity;
    
    BatteryStateReceiver(UiDialogActivity ui) {
        this.activity = ui;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(android.content.Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            boolean charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, - 1) == BatteryManager.BATTERY_STATUS_CHARGING;
            // Integer division scales the level, so level 150 of scale 500 gives 30 and needs
            // charging to enable. A missing level defaults to 0, which disables the button.
            int percent = (level * 100) / scale;
            if (percent < 40) {
                if (percent >= 20 && charging) {
                    this.activity.setStartButtonEnabled(true);
                } else {
                    this.activity.setStartButtonEnabled(false);
                }
            } else {
                this.activity.setStartButtonEnabled(true);
            }
        }
    }
}
