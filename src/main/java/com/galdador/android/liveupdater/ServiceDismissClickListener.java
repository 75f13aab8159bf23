/*
 * Closes a service-owned dialog by cancelling it, so any cancel listener on that dialog also runs.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class ServiceDismissClickListener implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    ServiceDismissClickListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
