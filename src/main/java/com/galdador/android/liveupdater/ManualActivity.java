/*
 * Shows a check-settings dialog whose auto-check box mirrors "alu.sys.settings.auto_check" in
 * Settings.System, where the default 1 means checked. Changes to the box, the check-now button and
 * cancelling are each handled by listener classes that are given this activity.
 */
package com.galdador.android.liveupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

public class ManualActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showCheckSettingsDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showCheckSettingsDialog() {

        View v = View.inflate(this, R.layout.manual_check, null);
        CheckBox auto = (CheckBox)v.findViewById(R.id.auto_check);
        // The listener is attached before setChecked below, so the initial state assignment is
        // also delivered to it.
        auto.setOnCheckedChangeListener(new AutoCheckChangedListener(this));

        // Any stored value other than 1 leaves the box unchecked.
        if (Settings.System.getInt(getContentResolver(),
                                   "alu.sys.settings.auto_check", 1) == 1) {
            auto.setChecked(true);
        } else {
            auto.setChecked(false);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.check_settings)
                .setView(v)
                .setPositiveButton(R.string.check_now, new ManualStartClickListener(this))
                .create();
        // Cancelling (for example with the back key) is routed separately from the positive
        // button.
        dialog.setOnCancelListener(new ManualCancelListener(this));
        dialog.show();

    }

}
