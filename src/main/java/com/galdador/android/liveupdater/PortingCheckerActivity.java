/*
 * Preference screen, built from porting_api_info, that shows device system properties and the
 * external SD card's state, path and size. onResume refreshes every summary through
 * updateDeviceInfo. The StorageManager listener is created with this activity, registered in
 * onCreate and unregistered in onDestroy. Property lookups default to an empty string, so a
 * missing property shows a blank summary.
 */
package com.galdador.android.liveupdater;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Formatter;

public class PortingCheckerActivity extends PreferenceActivity {

    private StorageManager storageManager = null;
    
    /**
     * Built during field initialization, before onCreate runs, so the listener already exists when
     * it is registered there.
     */
    StorageEventListener storageListener = new PortingStorageListener(this);

    private String formatSize(long memory) {
        return Formatter.formatFileSize(this, memory);
    }

    /**
     * Rewrites every summary from the current values and can be called repeatedly. Each key looked
     * up here must exist in porting_api_info, or setSummary is called on null.
     */
    public void updateDeviceInfo()
    {
        String model = SystemProperties.get("ro.product.model", "");
        Preference modelPref = findPreference("device_model_name");
        modelPref.setSummary(model);

        String sku = SystemProperties.get("ro.build.sku", "");
        Preference skuPref = findPreference("device_sku_name");
        skuPref.setSummary(sku);

        String version = SystemProperties.get("ro.build.pandora.id", "");
        Preference versionPref = findPreference("device_os_version");
        versionPref.setSummary(version);

        String acer_uuid = SystemProperties.get("ro.aceruuid", "");
        Preference acer_uuidPref = findPreference("device_acer_uuid");
        acer_uuidPref.setSummary(acer_uuid);

        String acer_sn = SystemProperties.get("ro.device.sn", "");
        Preference device_sn_Pref = findPreference("device_acer_sn");
        device_sn_Pref.setSummary(acer_sn);

        // This initial value stays as the summary when the platform lacks
        // Environment.getExternalSdState, because the resulting NoSuchMethodError is caught at
        // runtime.
        String sdState = "NoSuchMethodError";
        try {
        	sdState = Environment.getExternalSdState();
		} catch (NoSuchMethodError e) {
			// ignore exception
		}
        Preference sdStatePref = findPreference("device_sd_state");
        sdStatePref.setSummary(sdState);

        String sdPath;
		try {
			sdPath = Environment.getExternalSdDirectory().getPath();
			// Sizes are appended only when the card is mounted; otherwise the summary is the bare
			// path.
			if (Environment.MEDIA_MOUNTED.equals(sdState)) {
				StatFs stat = new StatFs(sdPath);
				long blockSize = stat.getBlockSize();
				// The product is computed in long, so 1,000,000 blocks of 4096 bytes gives
				// 4,096,000,000 without overflowing int.
				long total = (long) stat.getBlockCount() * blockSize;
				long avail = (long) stat.getAvailableBlocks() * blockSize;
				sdPath += ("\nTotal: " + formatSize(total) + "\nFree: " + formatSize(avail));
			}
		} catch (NoSuchMethodError e) {
			// When the directory method is missing, the path summary shows the error name instead.
			sdPath = "NoSuchMethodError";
		}
        Preference sdPathPref = findPreference("device_sd_path");
        sdPathPref.setSummary(sdPath);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.porting_api_info);

        // Ensures the listener is registered only once per instance.
        if (storageManager == null) {
            storageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
            storageManager.registerListener(storageListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ((storageManager != null) && (storageListener != null)) {
            storageManager.unregisterListener(storageListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateDeviceInfo();
    }
}
