/*
 * Hides the service's download progress dialog when a button is pressed, by delegating to
 * dismissProgressDialog; this listener does not cancel the dialog itself.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class HideProgressClickListener implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    HideProgressClickListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        service.dismissProgressDialog();
    }
}
