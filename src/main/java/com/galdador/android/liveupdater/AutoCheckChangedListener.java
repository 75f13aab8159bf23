/*
 * Mirrors a toggle in ManualActivity into a system-wide setting: each check writes 1 and each
 * uncheck writes 0 under the auto_check key, through the activity's content resolver.
 */
package com.galdador.android.liveupdater;

import android.provider.Settings;
import android.widget.CompoundButton;

class AutoCheckChangedListener implements CompoundButton.OnCheckedChangeListener{
    final ManualActivity activity;
    
    AutoCheckChangedListener(ManualActivity activity){
        this.activity = activity;
    }
    
    public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
        if(isChecked){
            // Open auto check.
            Settings.System.putInt(activity.getContentResolver(), "alu.sys.settings.auto_check", 1);
        }
        else{
            // Setting close auto check.
            Settings.System.putInt(activity.getContentResolver(), "alu.sys.settings.auto_check", 0);
        }
    }
}
