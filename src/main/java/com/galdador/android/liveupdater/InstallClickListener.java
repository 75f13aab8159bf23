/*
 * Dialog button handler that starts LiveUpdaterService with the INSTALL action, using the owning
 * UiDialogActivity as context, and then cancels the dialog. The pressed button index is ignored.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class InstallClickListener implements DialogInterface.OnClickListener {
    final UiDialogActivity activity;
    
    InstallClickListener(UiDialogActivity ui) {
        this.activity = ui;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startIntent = new Intent(this.activity, LiveUpdaterService.class);
        startIntent.setAction("com.galdador.android.liveupdater.INSTALL");
        this.activity.startService(startIntent);
        dialog.cancel();
    }
}
