/*
 * Refreshes the device information in PortingCheckerActivity on every storage state change,
 * ignoring the path and states it is given.
 */
package com.galdador.android.liveupdater;

import android.os.storage.StorageEventListener;

class PortingStorageListener extends StorageEventListener {
    final PortingCheckerActivity activity;
    
    PortingStorageListener(PortingCheckerActivity p) {
        this.activity = p;
    }
    
    
    @Override
    public void onStorageStateChanged(String path, String from, String to) {
        this.activity.updateDeviceInfo();
    }
}
