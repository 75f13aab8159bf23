/*
 * Closes the dialog it is attached to by cancelling it, which also runs any cancel listener set on
 * that dialog.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{
    final UiDialogActivity activity;
    
    DismissClickListener(UiDialogActivity activity){
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
