/*
 * Dialog button handler that starts LiveUpdaterService with the DOWNLOAD action and
 * force_3g_network_download set to true. It then cancels the dialog, which also runs any cancel
 * listener attached to it.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final UiDialogActivity activity;
    
    DownloadClickListener(UiDialogActivity ui) {
        this.activity = ui;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startIntent = new Intent(this.activity, LiveUpdaterService.class);
        startIntent.setAction("com.galdador.android.liveupdater.DOWNLOAD");
        startIntent.putExtra("force_3g_network_download", true);
        this.activity.startService(startIntent);
        dialog.cancel();
    }
}
