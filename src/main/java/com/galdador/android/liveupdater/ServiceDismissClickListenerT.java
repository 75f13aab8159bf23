package com.galdador.android.liveupdater;

import android.content.DialogInterface;

class ServiceDismissClickListenerT implements DialogInterface.OnClickListener{
    final LiveUpdaterService service;
    
    ServiceDismissClickListenerT(LiveUpdaterService service){
        this.service = service;
    }
    
    /**
     * Cancels rather than dismisses, so any cancel listener on this dialog runs.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
