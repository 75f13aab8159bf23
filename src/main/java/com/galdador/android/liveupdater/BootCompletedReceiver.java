package com.galdador.android.liveupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for the boot broadcast; hands it to the service, which starts an
 * automatic pass for it.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, LiveUpdaterService.class);
        startIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        context.startService(startIntent);
    }
}
