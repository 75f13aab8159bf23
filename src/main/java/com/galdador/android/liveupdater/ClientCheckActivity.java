/*
 * Reads the "key_over_fota_end_time" setting, then launches one of two manual-update screens and
 * finishes at once, so it never shows a UI of its own. On API levels below 17 the setting comes
 * from Settings.Secure, and otherwise from Settings.Global, defaulting to 1 in both cases. It
 * combines that value with whether the external updater's screen resolves on this device to pick
 * the target component.
 */
package com.galdador.android.liveupdater;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

public class ClientCheckActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The default of 1 makes a missing setting behave the same as a stored 1.
        int alu = 1;
        // Settings.Global only exists from API 17, so older platforms read the same key from
        // Settings.Secure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alu = Settings.Secure
                    .getInt(getContentResolver(), "key_over_fota_end_time", 1);
        } else {
            alu = Settings.Global
                    .getInt(getContentResolver(), "key_over_fota_end_time", 1);
        }
        // The external screen is only considered when it resolves and the value is not 2. A value
        // of 2, or no external screen, falls through to the local ManualActivity.
        if (isManualUpdaterInstalled() && alu != 2) {

            if (alu == 0) {
                intent.setClassName("com.FD.updater",
                        "com.FD.updater.manual_checkin.ManualUpdateSetting");
            } else if (alu == 1) {
                // Compares the current Unix time in seconds against a fixed cutoff. After the
                // cutoff the local screen is used; at or before it, the external screen is used.
                if (System.currentTimeMillis() / 1000 > 1393632000)
                    intent.setClassName("com.galdador.android.liveupdater",
                            "com.galdador.android.liveupdater.ManualActivity");
                else
                    intent.setClassName("com.FD.updater",
                            "com.FD.updater.manual_checkin.ManualUpdateSetting");
            }

        } else
            intent.setClassName("com.galdador.android.liveupdater",
                    "com.galdador.android.liveupdater.ManualActivity");

        try {
            startActivity(intent);
        }
        catch (Exception e) {
            Log.e("ClientCheckActivity", "Unable to start activity " + intent.toString());
        }

        // Runs whether or not the launch succeeded, so this activity only ever acts as a router.
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when at least one activity matches the explicit component, meaning the external
     * updater package is installed with that screen.
     */
    private boolean isManualUpdaterInstalled() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.FD.updater", "com.FD.updater.manual_checkin.ManualUpdateSetting");
        List<ResolveInfo> list  = getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

}
