/*
 * Handles a dialog button that starts a download, opens the Wi-Fi settings, and then cancels the
 * dialog.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class DownloadWifiClickListener implements DialogInterface.OnClickListener{
    final UiDialogActivity activity;
    
    DownloadWifiClickListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        Intent _intent = new Intent( activity, LiveUpdaterService.class);
        _intent.setAction("com.galdador.android.liveupdater.DOWNLOAD");
        // The DOWNLOAD command reaches the service before the settings screen opens, so the
        // download is requested whatever the user then does in settings.
        activity.startService(_intent);
               
        Intent intentWifi = new Intent();
        intentWifi.setAction(Settings.ACTION_WIFI_SETTINGS);
        // The system Wi-Fi settings screen opens in its own task.
        intentWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        activity.startActivity(intentWifi);
        
        dialog.cancel();
    }
}
