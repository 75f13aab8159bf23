/*
 * Turns a dialog button press into a CANCEL command for LiveUpdaterService. The command is sent as
 * an explicit intent, so the service receives it through its start-command path rather than
 * through a direct method call.
 */
package com.galdador.android.liveupdater;

import android.content.DialogInterface;
import android.content.Intent;

class CancelDownloadClickListener implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    CancelDownloadClickListener(LiveUpdaterService service){
        this.service = service;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent( service, LiveUpdaterService.class);
        intent.setAction("com.galdador.android.liveupdater.CANCEL");
        service.startService(intent);
    }
}
