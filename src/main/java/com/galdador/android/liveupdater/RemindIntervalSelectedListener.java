package com.galdador.android.liveupdater;

import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

class RemindIntervalSelectedListener implements AdapterView.OnItemSelectedListener{
    final UiDialogActivity activity;
    
    RemindIntervalSelectedListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Positions 0 to 5 index remindIntervals; any other position leaves the system-wide
        // setting untouched.
        if(position >= 0 && position < 6){
            int interval = activity.remindIntervals[position];
            
            Settings.System.putInt(activity.getContentResolver(), "alu.sys.settings.remind_interval", interval);
        }
    }

    public void onNothingSelected(AdapterView parent) {
    }
}
