/*
 * Dialog button handler that starts LiveUpdaterService with the RESET_SCHEDULE action, using the
 * owning UiDialogActivity as context, and then cancels the dialog. Which button was pressed is not
 * checked.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class ResetScheduleClickListener implements DialogInterface.OnClickListener {
    final UiDialogActivity activity;
    
    ResetScheduleClickListener(UiDialogActivity ui) {
        this.activity = ui;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startIntent = new Intent(this.activity, LiveUpdaterService.class);
        startIntent.setAction("com.galdador.android.liveupdater.RESET_SCHEDULE");
        this.activity.startService(startIntent);
        dialog.cancel();
    }
}
