package com.galdador.android.liveupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The service reads the build's properties once, when its class loads, so each case here runs in
 * a sandbox of its own (a distinct instrumentedPackages value gives one).
 */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    private static void start(String action) {
        Robolectric.buildService(LiveUpdaterService.class, new Intent(action)).create().startCommand(0, 1);
    }

    @Test
    @Config(instrumentedPackages = "gate.nodebug")
    public void startOnANonUserBuildWithoutDebugOnlyToasts() {
        ShadowSystemProperties.override("ro.build.pandora.id", Device.PANDORA_ID);
        start("com.galdador.android.liveupdater.START");
        assertEquals("System updates are not supported on this build.", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "alu.sys.settings.check_time"));
    }
}
