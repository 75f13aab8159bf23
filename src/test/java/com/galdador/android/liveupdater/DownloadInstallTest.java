/*
 * Drives the service through download and install against the local server. A manual check finds a
 * package; each user choice is replayed by opening UiDialogActivity with the intent the service
 * started, clicking a button and forwarding the service intent the dialog sends back. Results are
 * read from latest_state, the files under /cache, dialogs and notifications. The tests expect
 * state 1 once an update is found, 2 while the mobile-data choice waits, 4 once downloaded, 6
 * after install starts, and 0 after a checksum failure, a cancel or a reported result.
 */
package com.galdador.android.liveupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest extends Device {
    /**
     * Where a system package is stored; the recovery command refers to it as CACHE:alu/update.zip.
     */
    private static final File UPDATE_ZIP = new File("/cache/alu/update.zip");

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The i / 251 term shifts the 256-byte cycle of i * 31, so bytes written at a wrong
            // offset rarely match; for i = 251 the value 7782 is stored as 102.
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }

    /** A manual check that finds the package on the server: state 1, and the option 0 intent. */
    private Intent findUpdate(String node, byte[] pack, String wifiOnly) throws Exception {
        // The node name decides the kind of update: SYSTEM_NODE gives a system package, an APP_
        // name an app update.
        serveList(node);
        serveDiagnosticFor(pack, wifiOnly);
        serve(PACKAGE_DIR + "Fixpack-B.zip", pack);
        // The check runs in the foreground of the test, and the service field is set from here on.
        start("START");
        assertEquals(1, state());
        // The check opened UiDialogActivity; the returned intent is the new-update offer, opened
        // later with openDialog.
        return nextActivity();
    }

    private AlertDialog expectDialogOption(int option) {
        Intent intent = nextActivity();
        // -1 when the extra is missing, so an intent without an option fails here too.
        assertEquals(option, intent.getIntExtra("alu_dialog_ui_option", -1));
        return openDialog(intent);
    }

    private String text(int id, Object... args) {
        // With arguments the string is used as a format, as the app does for sizes.
        return args.length == 0 ? app.getString(id) : app.getString(id, args);
    }

    private static String messageText(AlertDialog dialog) {
        // Reads the R.id.message view of the dialog's layout, where the size, downloaded amount
        // and release note appear.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private String size(long bytes) {
        // Formatter gives sizes in the same form the app shows, for the current locale.
        return Formatter.formatFileSize(app, bytes);
    }

    /** Downloads a system update from the new-update dialog on Wi-Fi, up to state 4. */
    private AlertDialog downloadSystemUpdate(byte[] pack) throws Exception {
        // The package is Wi-Fi only ("1") and Wi-Fi is active, so the click downloads without the
        // mobile choice.
        AlertDialog offer = openDialog(findUpdate(SYSTEM_NODE, pack, "1"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // forward delivers the dialog's service intent and waits for the download pass to end.
        forward();
        assertEquals(4, state());
        assertArrayEquals(pack, Files.readAllBytes(UPDATE_ZIP.toPath()));
        // Option 3 is the install dialog that follows a finished download.
        return expectDialogOption(3);
    }

    @Test
    public void newUpdateDialogResumesTheDownloadAndOpensTheInstallDialog() throws Exception {
        byte[] pack = bytes(300000);
        Intent offer = findUpdate(SYSTEM_NODE, pack, "1");
        UPDATE_ZIP.getParentFile().mkdirs();
        // Leaves the first 100000 of 300000 bytes as if an earlier download had stopped; the offer
        // reports that amount and the pass resumes to the full file.
        Files.write(UPDATE_ZIP.toPath(), Arrays.copyOf(pack, 100000));

        AlertDialog dialog = openDialog(offer);
        String message = messageText(dialog);
        assertTrue(message, message.startsWith(text(R.string.new_update_dialog_message, size(pack.length))));
        assertTrue(message, message.contains(text(R.string.downloaded_message) + size(100000)));
        assertTrue(message, message.endsWith("\nFixes the radio."));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(4, state());
        assertArrayEquals(pack, Files.readAllBytes(UPDATE_ZIP.toPath()));
        ProgressDialog progress = null;
        // Keeps the last shown ProgressDialog with a maximum of 100, the one tracking the download
        // percentage.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && ((ProgressDialog) shown).getMax() == 100) {
                progress = (ProgressDialog) shown;
            }
        }
        assertEquals(100, progress.getProgress());
        // Notification 102 belongs to a running download, as the cancel test shows, and is gone
        // once it completes.
        assertFalse(notified(102));
        AlertDialog install = expectDialogOption(3);
        assertEquals(text(R.string.start_update_title), shadowOf(install).getTitle());
    }

    @Test
    public void releaseNoteFollowsTheLocaleWithEnglishAsFallback() throws Exception {
        File diagnostic = new File("/cache/alu/diagnostic.xml");
        diagnostic.getParentFile().mkdirs();
        // Written straight into /cache/alu so the dialog reads release notes without a server
        // pass.
        Files.write(diagnostic.toPath(), "<d><releasenote en_US=\"Radio fix.\" fr_FR=\"Radio corrigee.\"/></d>".getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        AlertDialog dialog = openDialog(new Intent().putExtra("alu_dialog_ui_option", 0));
        assertTrue(messageText(dialog).endsWith("\nRadio corrigee."));
        // de-rDE has no entry in the file, so the en_US note is shown.
        RuntimeEnvironment.setQualifiers("de-rDE");
        dialog = openDialog(new Intent().putExtra("alu_dialog_ui_option", 0));
        assertTrue(messageText(dialog).endsWith("\nRadio fix."));
    }

    @Test
    public void remindSpinnersAndRemindLaterStoreTheSchedule() throws Exception {
        AlertDialog dialog = openDialog(new Intent().putExtra("alu_dialog_ui_option", 0));
        ((Spinner) dialog.findViewById(R.id.remind_spinner)).setSelection(3);
        // Idling lets the spinner's selection listener run; position 3 stores an interval of "24".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24", setting("remind_interval"));
        // The negative button is the remind-later choice; the intent it sends records remind_time,
        // which must be no earlier than before.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        long before = System.currentTimeMillis();
        forward();
        assertTrue(Settings.System.getLong(resolver, "alu.sys.settings.remind_time", 0) >= before);

        // The install dialog (option 3) carries the same spinner; position 5 stores "168".
        dialog = openDialog(new Intent().putExtra("alu_dialog_ui_option", 3));
        ((Spinner) dialog.findViewById(R.id.remind_spinner)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("168", setting("remind_interval"));
    }

    @Test
    public void wifiOnlyUpdateOnMobileWaitsForWifi() throws Exception {
        AlertDialog offer = openDialog(findUpdate(SYSTEM_NODE, bytes(1000), "1"));
        // Switched to mobile after the check but before the click, so the download pass sees
        // mobile data for a Wi-Fi-only package.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        click(offer, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(text(R.string.wifi_select_message), dialogMessage());
        assertEquals(1, state());
        // The pass waits: state stays 1 and notification 101 is posted.
        assertTrue(notified(101));
    }

    @Test
    public void mobileChoiceDownloadsNowOrWaitsForWifi() throws Exception {
        byte[] pack = bytes(1000);
        // wifiOnly "0" allows mobile data, yet the user is asked first: state 2 and option 1.
        AlertDialog offer = openDialog(findUpdate(SYSTEM_NODE, pack, "0"));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        click(offer, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(2, state());
        AlertDialog choice = expectDialogOption(1);
        // Declining opens Wi-Fi settings; the forwarded intent returns to state 1 with
        // notification 101.
        click(choice, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        forward();
        assertEquals(1, state());
        assertTrue(notified(101));

        // PREDOWNLOAD repeats the download step, which asks again; accepting downloads over mobile
        // data.
        start("PREDOWNLOAD");
        choice = expectDialogOption(1);
        click(choice, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(4, state());
        assertArrayEquals(pack, Files.readAllBytes(UPDATE_ZIP.toPath()));
    }

    @Test
    public void downloadFailuresEndTheirWay() throws Exception {
        byte[] pack = bytes(1000);
        findUpdate(SYSTEM_NODE, pack, "1");
        // Zeros of the same length pass the size but not the checksum: the error dialog, state 0
        // and no file left behind.
        serve(PACKAGE_DIR + "Fixpack-B.zip", new byte[pack.length]);
        start("PREDOWNLOAD");
        assertEquals(text(R.string.md5_error_message), dialogMessage());
        assertEquals(0, state());
        assertFalse(UPDATE_ZIP.exists());

        serve(PACKAGE_DIR + "Fixpack-B.zip", pack);
        // The checksum failure left state 0, so a new check restores state 1 before the space
        // test.
        start("START");
        // Only 2560 blocks free on /cache; the message asks for the package plus 52428800 bytes,
        // 52429800 for this 1000-byte pack.
        ShadowStatFs.registerStats("/cache", 1 << 20, 2560, 2560);
        start("PREDOWNLOAD");
        assertEquals(text(R.string.not_enoughspace_cache, size(pack.length + 52428800L)), dialogMessage());
        // Lack of space keeps state 1, so the update stays offered.
        assertEquals(1, state());
    }

    @Test
    public void downloadCanBeHiddenShownAgainAndCancelled() throws Exception {
        byte[] pack = bytes(400000);
        findUpdate(SYSTEM_NODE, pack, "1");
        // The latches pace a separate server on the loopback address: 40000 bytes first (10% of
        // 400000), then to 120000 (30%), then the rest.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack, 0, 40000);
                out.flush();
                first.await();
                out.write(pack, 40000, 80000);
                out.flush();
                second.await();
                out.write(pack, 120000, pack.length - 120000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        slow.start();
        try {
            pointServerInfo(server.getPort(), slow.getAddress().getPort());
            // Sent without waiting, since the download thread blocks on the latches.
            send(new Intent(ACTION + "PREDOWNLOAD"));
            awaitProgress(10);
            // The positive button hides the progress dialog while the download goes on; the
            // service drops its reference.
            click(service.progressDialog, AlertDialog.BUTTON_POSITIVE);
            assertNull(service.progressDialog);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification downloading = shadowOf(nm).getNotification(102);
            // Tapping notification 102 re-sends its saved intent, which shows the progress dialog
            // again.
            send(shadowOf(downloading.contentIntent).getSavedIntent());
            first.countDown();
            awaitProgress(30);

            // The negative button cancels; the dialog asks startService, and send delivers that
            // intent.
            click(service.progressDialog, AlertDialog.BUTTON_NEGATIVE);
            send(shadowOf(app).getNextStartedService());
            // Releasing the rest lets the download thread end so awaitPass can join it; the cancel
            // leaves state 0 and no file.
            second.countDown();
            awaitPass();
            assertEquals(0, state());
            assertFalse(UPDATE_ZIP.exists());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            slow.stop(0);
        }
    }

    private void awaitProgress(int percent) throws InterruptedException {
        // Polls for up to 20 s, idling the main looper on each round so progress the download
        // thread posts reaches the dialog.
        long end = System.currentTimeMillis() + 20000;
        while (service.progressDialog == null || !service.progressDialog.isShowing()
                || service.progressDialog.getProgress() < percent) {
            assertTrue("no progress " + percent, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void systemInstallWaitsForTheBatteryThenRebootsToRecovery() throws Exception {
        AlertDialog install = downloadSystemUpdate(bytes(1000));
        assertEquals(text(R.string.start_update_warning), shadowOf(install).getMessage());
        // The install button stays disabled until a battery broadcast qualifies.
        assertFalse(install.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Each row is level, status and whether the button must be enabled: discharging needs 40
        // and charging 20, as 39/40 and 19/20 show.
        int[][] levels = {{39, BatteryManager.BATTERY_STATUS_DISCHARGING, 0}, {40, BatteryManager.BATTERY_STATUS_DISCHARGING, 1},
                {19, BatteryManager.BATTERY_STATUS_CHARGING, 0}, {20, BatteryManager.BATTERY_STATUS_CHARGING, 1}};
        for (int[] level : levels) {
            // EXTRA_SCALE of 100 makes each level a percentage.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level[0])
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, level[1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("battery " + level[0], level[2] == 1, install.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        }

        click(install, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(6, state());
        assertEquals(PANDORA_ID, setting("original_os"));
        assertEquals("--update_package=CACHE:alu/update.zip",
                new String(Files.readAllBytes(new File("/cache/recovery/command").toPath()), StandardCharsets.UTF_8));
        // Each folder and file must be readable but not writable by others.
        for (String path : new String[] {"/cache/alu", "/cache/alu/update.zip", "/cache/recovery", "/cache/recovery/command"}) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(new File(path).toPath());
            assertTrue(path + " " + permissions, permissions.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(path + " " + permissions, permissions.contains(PosixFilePermission.OTHERS_WRITE));
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Exactly one reboot, with the reason "recovery".
        assertEquals(Arrays.asList("recovery"), shadowOf(pm).getRebootReasons());
    }

    @Test
    public void appUpdateUnzipsTheApkAndInstallsIt() throws Exception {
        byte[] apk = bytes(5000);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("LiveUpdater.apk"));
            out.write(apk);
        }
        // An APP_ node marks an app update, stored as client_update "1".
        Intent offerIntent = findUpdate("APP_1.000.00_APP_1.000.01", zip.toByteArray(), "1");
        assertEquals("1", setting("client_update"));
        // A 100-byte start of ota.zip, so the offer reports a partial download of 100 bytes.
        Files.write(new File("/cache/alu/ota.zip").toPath(), Arrays.copyOf(zip.toByteArray(), 100));
        AlertDialog offer = openDialog(offerIntent);
        assertTrue(messageText(offer).startsWith(text(R.string.app_update_dialog_message, size(zip.size()))));
        assertTrue(messageText(offer).contains(text(R.string.downloaded_message) + size(100)));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        forward();
        assertEquals(4, state());
        // The apk is unpacked to /cache/alu/ota.apk, and no copy stays on external storage.
        assertArrayEquals(apk, Files.readAllBytes(new File("/cache/alu/ota.apk").toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ota.apk").exists());

        AlertDialog install = expectDialogOption(3);
        assertEquals(text(R.string.install_app_title), shadowOf(install).getTitle());
        assertEquals(text(R.string.install_app_message), messageText(install));
        assertEquals(app.getString(android.R.string.ok), install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The install call ends in a NoSuchMethodError naming installPackage that no thread
        // catches; a default handler records it and is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
        try {
            click(install, AlertDialog.BUTTON_POSITIVE);
            forward();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // original_os holds the version before the update, 1.000.00, as in the node name.
        assertEquals("1.000.00", setting("original_os"));
        assertTrue(failure.get() instanceof NoSuchMethodError);
        assertTrue(failure.get().getMessage().contains("installPackage"));

        // Drives PackageInstallObserver directly: code -1 shows the failure message, code 1 the
        // success message with state 6.
        new PackageInstallObserver(service).packageInstalled(app.getPackageName(), -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.install_fail_message), dialogMessage());
        new PackageInstallObserver(service).packageInstalled(app.getPackageName(), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.install_ok_message), dialogMessage());
        assertEquals(6, state());
        // OK on the success dialog reboots the device.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertTrue(shadowOf(pm).getTimesRebooted() >= 1);
    }

    @Test
    public void resultAfterRebootIsShownAndReported() throws Exception {
        Settings.System.putInt(resolver, "alu.sys.settings.client_update", 2);
        Settings.System.putString(resolver, "alu.sys.settings.update_version", SYSTEM_NODE);
        Settings.System.putInt(resolver, "alu.sys.settings.download_time", 42);
        Settings.System.putString(resolver, "alu.sys.settings.original_os", "X_WW_MODEL_RV01RC00_Y_Z");
        // Settings and state 6 stand for a device rebooting after an install.
        setState(6);
        // original_os differs from PANDORA_ID, so the boot pass reports success with Result=10 and
        // resets state to 0.
        start(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(text(R.string.update_ok_message), dialogMessage());
        assertEquals(0, state());
        // The last request the server saw carries the report as its query.
        String query = server.requests.get(server.requests.size() - 1).getQuery();
        assertTrue(query, query.contains("&Result=10&Update=" + SYSTEM_NODE + "&Downloadtime=42"));

        // original_os equals the running build, so the same boot pass reports failure.
        Settings.System.putString(resolver, "alu.sys.settings.original_os", PANDORA_ID);
        setState(6);
        start(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(text(R.string.update_fail_message), dialogMessage());
        assertEquals(0, state());
    }

    @Test
    public void failedDownloadNotificationOffersARetry() throws Exception {
        // RESET_SCHEDULE creates the service so its methods can be called directly.
        start("RESET_SCHEDULE");
        service.showDownloadFailNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of notification 104 opens the retry dialog, whose positive button
        // asks for START.
        Intent retry = shadowOf(shadowOf(nm).getNotification(104).contentIntent).getSavedIntent();
        AlertDialog dialog = openDialog(retry);
        assertEquals(text(R.string.download_retry_title), shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ACTION + "START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void serverLostDuringTheDownloadIsRetriedThenGivenUp() throws Exception {
        findUpdate(SYSTEM_NODE, bytes(1000), "1");
        int gone;
        try (ServerSocket free = new ServerSocket(0)) {
            // The socket closes before use, so nothing listens on the port the files URL now
            // names.
            gone = free.getLocalPort();
        }
        pointServerInfo(server.getPort(), gone);
        start("PREDOWNLOAD");
        // After its retries the download gives up with the network message and state stays 1.
        assertEquals(text(R.string.network_issue_message), dialogMessage());
        assertEquals(1, state());
    }
}
