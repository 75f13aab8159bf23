package com.galdador.android.liveupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered by the service for connectivity changes; hands each one back to the service, which
 * starts an automatic pass for it.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final LiveUpdaterService service;

    ConnectivityReceiver(LiveUpdaterService service) {
        this.service = service;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(this.service, LiveUpdaterService.class);
        startIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.service.startService(startIntent);
    }
}
