/*
 * Sets up a simulated device for the service tests. Before each test it fixes system properties,
 * starts a local UpdateServer over a temporary folder, points serverinfo.txt at it, empties the
 * cache folders, registers free space and reports a connected Wi-Fi network. Tests publish files
 * with serve, serveList and serveDiagnostic, drive the service with start, send and forward, and
 * read results back through state, setting, dialogMessage, notified and nextActivity. The service
 * is built on the first send and kept in a field, so later sends in one test reach the same
 * instance, whose downloadThread awaitPass joins.
 */
package com.galdador.android.liveupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import updateserver.UpdateServer;

/**
 * The device the service runs on, with the update server stand-in on 127.0.0.1 behind
 * serverinfo.txt. The service reads the build's properties once per sandbox, when its class loads,
 * so every test in one sandbox sets the same ones.
 */
abstract class Device {
    /**
     * DownloadInstallTest expects this build id to be copied into the original_os setting before a
     * system install.
     */
    static final String PANDORA_ID = "X_WW_MODEL_RV01RC01_Y_Z";
    /**
     * serveDiagnosticFor lists the MD5 of this value under available, which is what makes the
     * diagnostic offer the package to this device.
     */
    static final String UUID = "ABCDEF0123456789ABCDEF01234";
    /**
     * The InstallFile attribute on every node that serveList writes; the files for it are served
     * under PACKAGE_DIR.
     */
    static final String INSTALL_FILE = "Application\\OTA\\WW_RV01RC02_000001\\update";
    /**
     * Node name of a system update; it is also the Update value expected in the result report
     * after reboot.
     */
    static final String SYSTEM_NODE = "WW_RV01RC01_WW_RV01RC02";
    static final String PACKAGE_DIR = "files/application/ota/ww_rv01rc02_000001/";
    /**
     * Server-relative path of the update list; it carries the MODEL and SKU values set in
     * setUpDevice.
     */
    static final String LIST = "info/en/MODEL_SKU/MODEL_SKU_WW_en.xml";
    /**
     * Prefix that start adds to a short action name, so "START" becomes this prefix followed by
     * START.
     */
    static final String ACTION = "com.galdador.android.liveupdater.";

    /**
     * Each test gets a fresh directory for the server to serve from, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File root;
    UpdateServer server;
    Application app;
    ContentResolver resolver;
    /**
     * Null until the first send, then reused by every later send in the same test.
     */
    LiveUpdaterService service;

    @Before
    public void setUpDevice() throws IOException {
        // GateTest clears this debug property to show that START then only toasts.
        ShadowSystemProperties.override("persist.sys.alu.debug", "true");
        ShadowSystemProperties.override("ro.product.model", "MODEL");
        ShadowSystemProperties.override("ro.build.sku", "SKU");
        ShadowSystemProperties.override("ro.device.sn", "SN0123456789");
        ShadowSystemProperties.override("ro.build.pandora.id", PANDORA_ID);
        ShadowSystemProperties.override("ro.aceruuid", UUID);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        root = folder.newFolder("server");
        // Port 0 lets the server bind any free port, read back with getPort.
        server = new UpdateServer(root, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lists and files come from the same server by default; tests that need a slow or absent
        // file server repoint only the second port.
        pointServerInfo(server.getPort(), server.getPort());
        // These absolute paths live on the host file system and outlive a test, so files an
        // earlier test left there are removed first.
        for (String dir : new String[] {"/cache/alu", "/cache/recovery"}) {
            deleteTree(new File(dir));
        }
        new File("/cache").mkdirs();
        // Every storage root gets 1 << 20 total and 1 << 19 free and available blocks, room enough
        // for the packages these tests download.
        for (String path : new String[] {"/cache", "/data", Environment.getExternalStorageDirectory().getPath()}) {
            ShadowStatFs.registerStats(path, 1 << 20, 1 << 19, 1 << 19);
        }
        // Wi-Fi by default, so a Wi-Fi-only package may download without first asking the user.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Writes serverinfo.txt: update lists from one port, files from another. */
    static void pointServerInfo(int infoPort, int filesPort) throws IOException {
        // Kept on shared storage; GateTest shows that a user build without the debug property
        // ignores this file.
        File serverInfo = new File(Environment.getExternalStorageDirectory(), "alu/serverinfo.txt");
        serverInfo.getParentFile().mkdirs();
        String info = "http://127.0.0.1:" + infoPort + "/info\n";
        String files = "http://127.0.0.1:" + filesPort + "/files/\n";
        Files.write(serverInfo.toPath(), (info + files).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDownDevice() {
        // Stopped after each test so its port and threads do not carry into the next one.
        server.stop();
    }

    /**
     * Deletes children before their directory, since File.delete fails on a non-empty directory;
     * listFiles returns null for a plain file or a missing path, which ends the recursion and
     * makes a missing tree a no-op.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given ConnectivityManager type;
        // tests switch to TYPE_MOBILE to reach the Wi-Fi choices.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void serve(String path, byte[] bytes) throws IOException {
        // The path is relative to the server root, as LIST and PACKAGE_DIR are; missing parent
        // folders are created.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** An update list with one OTA node for each name, all for INSTALL_FILE. */
    void serveList(String... nodeNames) throws IOException {
        // For example serveList("A") serves <UpdateList><Application><Node Name="A" Class="OTA"
        // InstallFile="..."/></Application></UpdateList>.
        StringBuilder xml = new StringBuilder("<UpdateList><Application>");
        for (String name : nodeNames) {
            xml.append("<Node Name=\"").append(name).append("\" Class=\"OTA\" InstallFile=\"")
               .append(INSTALL_FILE).append("\"/>");
        }
        serve(LIST, xml.append("</Application></UpdateList>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The diagnostic zip for INSTALL_FILE, its diagnostic.xml holding the given elements. */
    void serveDiagnostic(String elements) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The try block closes the zip stream, which writes the central directory before
        // toByteArray reads the bytes.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("diagnostic.xml"));
            out.write(("<diagnostic>" + elements + "</diagnostic>").getBytes(StandardCharsets.UTF_8));
        }
        serve(PACKAGE_DIR + "Fixpack-D.zip", zip.toByteArray());
    }

    /** A diagnostic offering the package to this device, with its checksum and size. */
    void serveDiagnosticFor(byte[] pack, String wifiOnly) throws IOException {
        // md5 and filesize describe the package the server holds; wifiOnly is "1" or "0" as the
        // tests pass it.
        serveDiagnostic("<checksum md5=\"" + md5(pack) + "\" filesize=\"" + pack.length + "\"/>"
                + "<network wifionly=\"" + wifiOnly + "\"/><releasenote en_US=\"Fixes the radio.\"/>"
                + "<available><item md5=\"" + md5(UUID.getBytes(StandardCharsets.UTF_8)) + "\"/></available>");
    }

    static String md5(byte[] bytes) {
        try {
            // Signum 1 reads the digest as unsigned, and %032x restores the leading zeros
            // BigInteger drops, always giving 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            // MD5 is always present on the JVM, so the checked exception is only rethrown as an
            // error.
            throw new AssertionError(e);
        }
    }

    /** Creates the service once, sends it the action and waits for the pass it starts. */
    LiveUpdaterService start(String action) throws Exception {
        // An action containing a dot, such as Intent.ACTION_BOOT_COMPLETED, is used as is; a short
        // name gets ACTION in front.
        return start(new Intent(action.contains(".") ? action : ACTION + action));
    }

    LiveUpdaterService start(Intent intent) throws Exception {
        send(intent);
        awaitPass();
        return service;
    }

    /** Delivers an intent to the service, as Android does, without waiting for a pass. */
    void send(Intent intent) {
        if (service == null) {
            // buildService(...).create() runs onCreate once, so receivers the service registers
            // there exist before the first command.
            service = Robolectric.buildService(LiveUpdaterService.class).create().get();
        }
        // Called directly rather than through startService, so the command runs at once on the
        // test thread.
        service.onStartCommand(intent, 0, 1);
    }

    /** Delivers what an activity or dialog last asked startService for, and waits for the pass. */
    LiveUpdaterService forward() throws Exception {
        // Idling first runs what a click posted, so its startService request is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so each request is forwarded once.
        return start(shadowOf(app).getNextStartedService());
    }

    /** Opens UiDialogActivity as the intent asks and returns its dialog. */
    AlertDialog openDialog(Intent intent) {
        // setup drives the activity through create, start and resume, so its dialog is showing
        // when read.
        Robolectric.buildActivity(UiDialogActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the handlers the click posted, such as the startService request read by
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void awaitPass() throws Exception {
        // downloadThread is private, so reflection reads it.
        Field field = LiveUpdaterService.class.getDeclaredField("downloadThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        // Null when the pass started no download thread; then there is nothing to join.
        if (thread != null) {
            thread.join(300000); // a download retries for up to 150 s
        }
        // Idled after the join so dialogs and notifications the thread posted to the main looper
        // exist before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int state() {
        // 0 when the setting has never been written.
        return Settings.Global.getInt(resolver, "persist.sys.alu.latest_state", 0);
    }

    void setState(int state) {
        Settings.Global.putInt(resolver, "persist.sys.alu.latest_state", state);
    }

    String setting(String name) {
        // Settings live under the alu.sys.settings. prefix; null when never written.
        return Settings.System.getString(resolver, "alu.sys.settings." + name);
    }

    CharSequence dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one has been closed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
    }

    boolean notified(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id) != null;
    }

    Intent nextActivity() {
        // Removes the returned intent from the recorded starts, so two calls give successive
        // activities.
        return shadowOf(app).getNextStartedActivity();
    }
}
