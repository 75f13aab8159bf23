package com.galdador.android.liveupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The service reads the build's properties once, when its class loads, so each case here runs in
 * a sandbox of its own (a distinct instrumentedPackages value gives one) and sets them before it
 * starts the service.
 */
@RunWith(RobolectricTestRunner.class)
public class GateTest extends Device {

    /** With the property set so, START only toasts and no check runs. */
    private void assertStartOnlyToastsWith(String property, String value) throws Exception {
        ShadowSystemProperties.override(property, value);
        serveList(SYSTEM_NODE);
        start("START");
        assertEquals("System updates are not supported on this build.", ShadowToast.getTextOfLatestToast());
        assertNull(setting("check_time"));
    }

    @Test
    @Config(instrumentedPackages = "gate.nodebug")
    public void startOnANonUserBuildWithoutDebugOnlyToasts() throws Exception {
        assertStartOnlyToastsWith("persist.sys.alu.debug", "");
    }

    @Test
    @Config(instrumentedPackages = "gate.unknownid")
    public void startWithAPandoraIdOfUnknownFormOnlyToasts() throws Exception {
        assertStartOnlyToastsWith("ro.build.pandora.id", "X_WW_MODEL_V1.02_Y_Z");
    }

    @Test
    @Config(instrumentedPackages = "gate.nouuid")
    public void startWithoutAUuidShowsError0014() throws Exception {
        ShadowSystemProperties.override("ro.aceruuid", "000000000000000000000000000");
        serveList(SYSTEM_NODE);
        start("START");
        assertTrue(dialogMessage().toString().endsWith("\n\n0014"));
    }

    @Test
    @Config(instrumentedPackages = "gate.userbuild")
    public void aUserBuildWithoutDebugIgnoresServerinfoOnSharedStorage() throws Exception {
        ShadowBuild.setType("user");
        ShadowSystemProperties.override("persist.sys.alu.debug", "");
        service = Robolectric.buildService(LiveUpdaterService.class).create().get();
        assertTrue(service.buildBackupUrl(INSTALL_FILE).startsWith("http://downloads.example/"));
    }
}
