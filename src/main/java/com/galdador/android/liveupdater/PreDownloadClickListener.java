/*
 * Sends a PREDOWNLOAD command to LiveUpdaterService when a dialog button is pressed, then cancels
 * the dialog, which in turn runs any cancel listener the dialog carries.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class PreDownloadClickListener implements DialogInterface.OnClickListener{
    final UiDialogActivity activity;
    
    PreDownloadClickListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent( activity, LiveUpdaterService.class);
        intent.setAction("com.galdador.android.liveupdater.PREDOWNLOAD");
        activity.startService(intent);
        
        dialog.cancel();
    }

}
