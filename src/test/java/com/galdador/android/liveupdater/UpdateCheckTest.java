/*
 * Drives LiveUpdaterService through whole check passes against a local update server and asserts
 * the outcome of each: the recorded settings and state, the dialog, toast or notification, and the
 * started activity. The inherited helpers set what the server serves and start the service with an
 * action, and the assertions then read the results back. START shows its result as a dialog, while
 * SCHEDULE only acts when a check is due and auto-check is on, and reports through notification
 * 101.
 */
package com.galdador.android.liveupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends Device {
    /**
     * 21 bytes, so the recorded filesize must be "21".
     */
    private static final byte[] PACKAGE = "system update package".getBytes(StandardCharsets.UTF_8);

    @Test
    public void startFindsASystemUpdate() throws Exception {
        serveList(SYSTEM_NODE);
        serveDiagnosticFor(PACKAGE, "1");
        start("START");
        assertEquals(1, state());
        Intent dialog = nextActivity();
        assertEquals(UiDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Option 0 is the dialog that ScreensTest expects to be titled "New update available".
        assertEquals(0, dialog.getIntExtra("alu_dialog_ui_option", -1));
        assertEquals(md5(PACKAGE), setting("md5"));
        assertEquals(String.valueOf(PACKAGE.length), setting("filesize"));
        assertEquals(INSTALL_FILE, setting("install_file"));
        // A system node records client_update 2; the app-node test below expects 1.
        assertEquals("2", setting("client_update"));
        assertNotNull(setting("check_time"));
    }

    @Test
    public void noListMeansNoUpdate() throws Exception {
        // With no list served, the pass ends in the up-to-date dialog and leaves the state at 0.
        start("START");
        assertEquals("Your device is up to date.", dialogMessage());
        assertEquals(0, state());
    }

    @Test
    public void appNodeNewerThanTheAppIsAClientUpdate() throws Exception {
        serveList("APP_1.000.00_APP_1.000.01");
        serveDiagnosticFor(PACKAGE, "1");
        start("START");
        assertEquals(1, state());
        // The only difference from the system case is the recorded client_update value, 1 instead
        // of 2.
        assertEquals("1", setting("client_update"));
    }

    @Test
    public void deviceLeftOutByTheDiagnosticListsGetsNoUpdate() throws Exception {
        String uuidMd5 = md5(UUID.getBytes(StandardCharsets.UTF_8));
        serveList(SYSTEM_NODE);
        // The available list names only a hash other than this device's UUID hash, so the device
        // is not covered and no update is offered.
        serveDiagnostic("<checksum md5=\"00\" filesize=\"1\"/><available><item md5=\"" + md5(new byte[1]) + "\"/></available>");
        start("START");
        assertEquals("Your device is up to date.", dialogMessage());
        assertEquals(0, state());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Listing the device's own UUID hash under unavailable excludes it in the same way.
        serveDiagnostic("<checksum md5=\"00\" filesize=\"1\"/><unavailable><item md5=\"" + uuidMd5 + "\"/></unavailable>");
        start("START");
        assertEquals("Your device is up to date.", dialogMessage());
        assertEquals(0, state());
    }

    @Test
    public void serverAndFileErrorsShowTheirDialogs() throws Exception {
        // The list is malformed XML because Application is never closed, which yields the list
        // error rather than an up-to-date result.
        serve(LIST, "<UpdateList><Application></UpdateList>".getBytes(StandardCharsets.UTF_8));
        start("START");
        assertEquals("The update list could not be read.", dialogMessage());

        serveList(SYSTEM_NODE);
        // A truncated diagnostic yields the separate details error.
        serveDiagnostic("<checksum");
        start("START");
        assertEquals("The update details could not be read.", dialogMessage());

        server.stop();
        start("START");
        // Only the message prefix and the code after the blank line are fixed; the rest of the
        // text is not checked.
        assertTrue(dialogMessage().toString().startsWith("The update server could not be reached. Try again later.\n\n0006:"));
        assertEquals(0, state());
    }

    @Test
    public void startWhileAPassRunsIsBusy() throws Exception {
        // The socket is bound but never accepts a connection, so the first pass blocks on the
        // network while the second start command arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointServerInfo(silent.getLocalPort(), silent.getLocalPort());
            service = Robolectric.buildService(LiveUpdaterService.class).create().get();
            // Two start ids are used, so the second command finds the first pass still running and
            // answers with the busy toast.
            service.onStartCommand(new Intent(ACTION + "START"), 0, 1);
            service.onStartCommand(new Intent(ACTION + "START"), 0, 2);
            assertEquals("An update check is already running.", ShadowToast.getTextOfLatestToast());
        }
        // Closing the socket at the end of the try block releases the blocked pass, and awaitPass
        // waits for it to end before the test finishes.
        awaitPass();
    }

    @Test
    public void dueScheduleFindsAnUpdateQuietly() throws Exception {
        serveList(SYSTEM_NODE);
        serveDiagnosticFor(PACKAGE, "1");
        start("SCHEDULE");
        assertEquals(1, state());
        // A scheduled find posts notification 101 and opens neither an activity nor a dialog.
        assertTrue(notified(101));
        assertNull(nextActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void scheduleBeforeItIsDueAsksNothing() throws Exception {
        serveList(SYSTEM_NODE);
        serveDiagnosticFor(PACKAGE, "1");
        // A check time of now means the schedule is not yet due, so no update is offered or
        // notified even though one is served.
        Settings.System.putLong(resolver, "alu.sys.settings.check_time", System.currentTimeMillis());
        start("SCHEDULE");
        assertEquals(0, state());
        assertFalse(notified(101));
    }

    @Test
    public void autoCheckOffOnlyRecordsTheCheck() throws Exception {
        serveList(SYSTEM_NODE);
        serveDiagnosticFor(PACKAGE, "1");
        Settings.System.putInt(resolver, "alu.sys.settings.auto_check", 0);
        start("SCHEDULE");
        assertEquals(0, state());
        assertFalse(notified(101));
        // Even with auto-check at 0, the pass still records check_time.
        assertNotNull(setting("check_time"));
    }

    @Test
    public void bootAndConnectivityBroadcastsReachTheService() throws Exception {
        start("RESET_SCHEDULE");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcasts reach their receivers only when the main looper is idled, and each
        // receiver starts the service with the broadcast's own action.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(app).getNextStartedService().getAction());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, shadowOf(app).getNextStartedService().getAction());
    }
}
