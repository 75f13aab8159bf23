/*
 * Opens the system Wi-Fi settings from a service-owned dialog and then cancels it. NEW_TASK is
 * required because the activity is started from a service context rather than from an activity.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class ServiceWifiSettingsClickListener implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    ServiceWifiSettingsClickListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        Intent intentWifi = new Intent();
        intentWifi.setAction(Settings.ACTION_WIFI_SETTINGS);
        intentWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        service.startActivity(intentWifi);
        
        dialog.cancel();
    }
}
