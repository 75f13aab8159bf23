/*
 * Receives the package manager's install callback, which arrives on a binder thread. It posts the
 * return code as message 19 to the service handler, so the result is handled on that handler's
 * thread.
 */
package com.galdador.android.liveupdater;

import android.content.pm.IPackageInstallObserver;
import android.os.Message;
import android.util.Log;

class PackageInstallObserver extends IPackageInstallObserver.Stub {
    final LiveUpdaterService service;
    
    PackageInstallObserver(LiveUpdaterService service){
        this.service = service;
    }
    
    public void packageInstalled(String packageName,  int returnCode) {
        Message msg = service.handler.obtainMessage(19);
        Log.d("LiveUpdaterService","PackageInstallObserver");
        msg.arg1 = returnCode;
        service.handler.sendMessage(msg);
    }
}
