/*
 * Starts a device reboot through the service whenever the attached dialog is cancelled, whether by
 * the back key or by a cancel() call.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class RebootOnCancelListener implements DialogInterface.OnCancelListener{
    final LiveUpdaterService service;
    
    RebootOnCancelListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onCancel(DialogInterface dialog) {
        service.rebootDevice();
    }
}
