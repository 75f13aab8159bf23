/*
 * Saves the reminder interval picked in a UiDialogActivity spinner as the remind_interval system
 * setting. UpdateStateRunnable reads that setting in hours when throttling reminders.
 */
package com.galdador.android.liveupdater;

import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

class RemindIntervalSelectListener implements AdapterView.OnItemSelectedListener {
    final UiDialogActivity activity;
    
    RemindIntervalSelectListener(UiDialogActivity ui) {
        this.activity = ui;
    }
    
    
    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // Positions outside 0 to 5 are ignored, and clearing the selection writes nothing.
        if (position >= 0 && position < 6) {
            int interval = this.activity.remindIntervals[position];
            Settings.System.putInt(this.activity.getContentResolver(), "alu.sys.settings.remind_interval", interval);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
