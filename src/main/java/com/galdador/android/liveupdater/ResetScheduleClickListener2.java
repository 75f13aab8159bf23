package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class ResetScheduleClickListener2 implements DialogInterface.OnClickListener{
    final UiDialogActivity activity;
    
    ResetScheduleClickListener2(UiDialogActivity activity){
        this.activity = activity;
    }
    
    /**
     * Sends RESET_SCHEDULE to the service; the dialog is cancelled only after the request is sent.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent( activity, LiveUpdaterService.class);
        intent.setAction("com.galdador.android.liveupdater.RESET_SCHEDULE");
        activity.startService(intent);
        
        dialog.cancel();
    }
}
