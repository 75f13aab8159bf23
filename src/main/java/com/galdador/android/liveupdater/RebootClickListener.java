/*
 * Asks the service to reboot the device when a dialog button is pressed; the cancel that follows
 * runs only if rebootDevice returns.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class RebootClickListener implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    RebootClickListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        service.rebootDevice();
        
        dialog.cancel();
    }
}
