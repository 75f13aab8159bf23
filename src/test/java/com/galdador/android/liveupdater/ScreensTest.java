/*
 * Exercises the app's screens under Robolectric: the launcher's routing between the manual screen
 * and the other updater, the update settings dialog and its auto-check setting, the check-now and
 * cancel buttons, each UI dialog option, and the device info page. Each test drives an activity
 * through setup and then asserts the started activity or service, the dialog shown, or the values
 * read back from Settings and system properties. The private helpers hold the steps that several
 * tests repeat: routing a launch, opening the settings dialog and reading a setting back.
 */
package com.galdador.android.liveupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String OTHER_UPDATER = "com.FD.updater.manual_checkin.ManualUpdateSetting";

    /**
     * Launches ClientCheckActivity, requires it to finish at once, and returns the class of the
     * activity it handed off to, so each call is one complete routing decision.
     */
    private static String routeFromLauncher() {
        ClientCheckActivity activity = Robolectric.setupActivity(ClientCheckActivity.class);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Writes the global setting that ClientCheckActivity consults only once another updater
     * resolves; the routing test steps it through 0, 1 and 2.
     */
    private static void setRouting(int value) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "key_over_fota_end_time", value);
    }

    @Test
    public void launcherOpensManualActivityWithoutAnotherUpdater() {
        assertEquals(ManualActivity.class.getName(), routeFromLauncher());
    }

    @Test
    public void launcherRoutesByTheSettingWhenAnotherUpdaterIsInstalled() {
        // Registers a resolvable activity for the other updater's main intent, so the package
        // manager reports it as installed; without this, routing ignores the setting.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.FD.updater";
        info.activityInfo.name = OTHER_UPDATER;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).setClassName("com.FD.updater", OTHER_UPDATER), info);
        // Value 0 hands off to the other updater, while 1 and 2 both keep the manual screen.
        setRouting(0);
        assertEquals(OTHER_UPDATER, routeFromLauncher());
        setRouting(1);
        assertEquals(ManualActivity.class.getName(), routeFromLauncher());
        setRouting(2);
        assertEquals(ManualActivity.class.getName(), routeFromLauncher());
    }

    /**
     * ManualActivity opens the "Update settings" dialog during setup; the helper returns it after
     * checking that it is showing with that title.
     */
    private static AlertDialog openCheckSettings() {
        Robolectric.setupActivity(ManualActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update settings", shadowOf(dialog).getTitle());
        return dialog;
    }

    private static int autoCheck() {
        // The default of -1 tells an unwritten setting apart from the 0 or 1 the checkbox writes.
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "alu.sys.settings.auto_check", -1);
    }

    @Test
    public void checkSettingsShowAndWriteTheAutoCheckSetting() {
        CheckBox box = openCheckSettings().findViewById(R.id.auto_check);
        // With nothing stored yet, the box starts checked.
        assertTrue(box.isChecked());
        // Each toggle writes the setting at once, with no confirm button pressed: unchecked gives
        // 0, checked gives 1.
        box.setChecked(false);
        assertEquals(0, autoCheck());
        box.setChecked(true);
        assertEquals(1, autoCheck());

        // Storing 0 directly and reopening shows that the dialog reads its initial state from the
        // setting.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "alu.sys.settings.auto_check", 0);
        box = openCheckSettings().findViewById(R.id.auto_check);
        assertFalse(box.isChecked());
    }

    @Test
    public void checkNowStartsTheServiceAndCancelFinishes() {
        AlertDialog dialog = openCheckSettings();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work, which dismisses the dialog before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.galdador.android.liveupdater.START", started.getAction());
        assertEquals(LiveUpdaterService.class.getName(), started.getComponent().getClassName());

        // A fresh activity is used because the first dialog is already dismissed; cancelling its
        // dialog must finish the activity.
        ManualActivity activity = Robolectric.setupActivity(ManualActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uiDialogActivityOpensEachOption() {
        // Index i holds the expected title for option i, so options 0 to 3 map to these four
        // dialogs in order.
        String[] titles = {"New update available", "Download over mobile network?", "Download failed", "Install system update"};
        for (int option = 0; option < 4; option++) {
            Intent intent = new Intent().putExtra("alu_dialog_ui_option", option);
            Robolectric.buildActivity(UiDialogActivity.class, intent).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[option], shadowOf(dialog).getTitle());
        }
    }

    private static CharSequence summary(PreferenceActivity activity, String key) {
        return activity.findPreference(key).getSummary();
    }

    @Test
    public void deviceInfoShowsPropertiesAndRefreshesOnStorageEvents() {
        // Overrides the properties that the info page reads, so each row's summary can be matched
        // to a known value.
        ShadowSystemProperties.override("ro.product.model", "MODEL");
        ShadowSystemProperties.override("ro.build.sku", "SKU");
        ShadowSystemProperties.override("ro.build.pandora.id", Device.PANDORA_ID);
        ShadowSystemProperties.override("ro.aceruuid", Device.UUID);
        ShadowSystemProperties.override("ro.device.sn", "SN0123456789");
        PortingCheckerActivity activity = Robolectric.setupActivity(PortingCheckerActivity.class);
        assertEquals("MODEL", summary(activity, "device_model_name"));
        assertEquals("SKU", summary(activity, "device_sku_name"));
        assertEquals(Device.PANDORA_ID, summary(activity, "device_os_version"));
        assertEquals(Device.UUID, summary(activity, "device_acer_uuid"));
        assertEquals("SN0123456789", summary(activity, "device_acer_sn"));
        // The expected summary for both SD card rows is the error's name, not a state or path.
        assertEquals("NoSuchMethodError", summary(activity, "device_sd_state"));
        assertEquals("NoSuchMethodError", summary(activity, "device_sd_path"));

        // Changing the serial before firing the storage event proves that the listener re-reads
        // the properties rather than reusing the values from setup.
        ShadowSystemProperties.override("ro.device.sn", "SN9");
        activity.storageListener.onStorageStateChanged("/storage/sdcard1", "unmounted", "mounted");
        assertEquals("SN9", summary(activity, "device_acer_sn"));
    }
}
