package com.galdador.android.liveupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void manualActivityOpensCheckSettingsDialog() {
        ManualActivity activity = Robolectric.setupActivity(ManualActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update settings", shadowOf(dialog).getTitle());
        CheckBox box = dialog.findViewById(R.id.auto_check);
        assertTrue(box.isChecked());
        assertEquals("Check now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void uiDialogActivityOpensEachOption() {
        String[] titles = {"New update available", "Download over mobile network?", "Download failed", "Install system update"};
        for (int option = 0; option < 4; option++) {
            Intent intent = new Intent().putExtra("alu_dialog_ui_option", option);
            Robolectric.buildActivity(UiDialogActivity.class, intent).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[option], shadowOf(dialog).getTitle());
        }
    }

    @Test
    public void portingCheckerShowsDeviceInfo() {
        PortingCheckerActivity activity = Robolectric.setupActivity(PortingCheckerActivity.class);
        assertEquals("NoSuchMethodError", activity.findPreference("device_sd_state").getSummary());
        assertEquals("NoSuchMethodError", activity.findPreference("device_sd_path").getSummary());
    }
}
