/*
 * Sends a START command to LiveUpdaterService when a button in a UiDialogActivity dialog is
 * pressed. It then cancels the dialog, which runs any cancel listener set on it.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class StartServiceClickListener implements DialogInterface.OnClickListener{
    final UiDialogActivity activity;
    
    StartServiceClickListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        Intent _intent = new Intent( activity, LiveUpdaterService.class);
        _intent.setAction("com.galdador.android.liveupdater.START");
        activity.startService(_intent);
        dialog.cancel();
    }
}
