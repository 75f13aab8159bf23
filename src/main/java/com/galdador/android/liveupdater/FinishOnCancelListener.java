/*
 * Ends the hosting UiDialogActivity when its dialog is cancelled, so the activity lives only as
 * long as that dialog.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener{
    final UiDialogActivity activity;
    
    FinishOnCancelListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
