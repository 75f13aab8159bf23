/*
 * Shows one of four update dialogs, chosen by the "alu_dialog_ui_option" intent extra: a
 * new-update offer, a mobile-network choice, a download retry, or an install prompt. Dialog text
 * comes from "alu.sys.settings.*" values in Settings.System, the size of the already-downloaded
 * file, and a locale-specific release note parsed from /cache/alu/diagnostic.xml. Button, spinner
 * and cancel actions are handed to listener classes that receive this activity. For a non-client
 * install prompt, the start button begins disabled, setStartButtonEnabled can change it later, and
 * a battery receiver is registered only while the activity is resumed.
 */
package com.galdador.android.liveupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UiDialogActivity extends Activity {

    /**
     * Only one dialog is kept. showUiDialog cancels a showing one before replacing it, and
     * onDestroy dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Kept so onPause and onResume know whether the battery receiver applies.
     */
    private int uiOption = 0;
    /**
     * Mirrors the start button's current enabled state so setStartButtonEnabled can skip redundant
     * updates.
     */
    private boolean startEnabled = false;
    /**
     * Set only by buildInstallDialog and cleared at the start of every showUiDialog, so other
     * dialogs never have their message rewritten.
     */
    private TextView messageView = null;
    private IntentFilter intentFilter;
    /**
     * Loaded in onCreate and used to turn a stored interval into a spinner position.
     */
    int[] remindIntervals;

    private BroadcastReceiver  batteryReceiver = new BatteryStateReceiver(this);

    /**
     * Returns the byte length of the named file in the download directory, or 0 if the file is
     * absent. A length whose int cast comes out negative is reported as 0.
     */
    private int getDownloadedSize(String filename) {
        File file = new File(getDownloadDir(), filename);
        int length = 0;

        if(file.exists()) {
            length = (int) file.length();
            if (length < 0) {
                length = 0;
            }
        }

        return length;
    }

    /**
     * Composes the new-update message: the formatted size, any already-downloaded amount, the
     * download note, and then the release note on its own line if it is non-empty.
     */
    private AlertDialog.Builder buildUpdateDialog() {

        long fileSize = Settings.System.getLong(getContentResolver(),
                                                "alu.sys.settings.filesize", 0);
        String size = Formatter.formatFileSize(this, fileSize);
        String message = null;
        String note = null;
        int downloadedSize = 0;

        if (1 == Settings.System.getInt(getContentResolver(),
                                        "alu.sys.settings.client_update", 0)) {
            message = String.format(getResources().getString(R.string.app_update_dialog_message), size);
            // Removes the literal "(0.00B)" text whenever the formatted message contains it.
            message = message.replace("(0.00B)", "");
            // Client updates are checked against ota.zip and other updates against update.zip. A
            // non-zero size adds a downloaded-amount line below.
            downloadedSize = getDownloadedSize("ota.zip");
        } else {
            message = String.format(getResources().getString(R.string.new_update_dialog_message), size);
            message = message.replace("(0.00B)", "");
            downloadedSize = getDownloadedSize("update.zip");
        }


        if (downloadedSize != 0) {
            message += getResources().getString(R.string.downloaded_message)
                     + Formatter.formatFileSize(this, downloadedSize);
        }

        note = getResources().getString(R.string.download_note);
        message += note;

        note = readReleaseNote();

        if ((note != null) && (! note.equals(""))) {
            message += "\n" + note;
        }

        View v = View.inflate(this, R.layout.remind_later, null);
        TextView tv = (TextView)v.findViewById(R.id.message);
        tv.setText(message);

        Spinner spin = (Spinner)v.findViewById(R.id.remind_spinner);
        int saved = Settings.System.getInt(getContentResolver(),
                                           "alu.sys.settings.remind_interval", 1);

        // Finds the position of the stored interval. For example, with values {1, 4, 24} and a
        // saved value of 4, the loop stops at i = 1.
        int i = 0;
        for (; i < remindIntervals.length; ++i) {
            if (remindIntervals[i] == saved)
                break;
        }
        spin.setSelection(i);
        spin.setOnItemSelectedListener(new RemindIntervalSelectListener(this));

        // Not cancelable, so the back key cannot dismiss it and only the two buttons close it.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.new_update_title)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.download_now, new PreDownloadClickListener(this))
                .setNegativeButton(R.string.remind_later, new ResetScheduleClickListener(this));
    }

    /**
     * Builds the dialog for the given option, replaces any showing dialog, and attaches
     * FinishOnCancelListener to whatever is shown.
     */
    private void showUiDialog(int uiOption) {

        AlertDialog.Builder builder = null;

        this.messageView = null;

        // 0: new update, 1: mobile network choice, 2: download retry, 3: start install
        switch (uiOption) {
            case 0:
                builder = buildUpdateDialog();
                break;

            case 1:
                builder = new AlertDialog.Builder(this)
                          .setTitle(R.string.mobile_select_title)
                          .setMessage(R.string.mobile_select_message)
                          .setCancelable(false)
                          .setPositiveButton(R.string.download_now,
                                             new DownloadClickListener(this))
                          .setNegativeButton(R.string.wifi,
                                             new DownloadWifiClickListener(this));
                break;

            case 2:
                builder = new AlertDialog.Builder(this)
                          .setTitle(R.string.download_retry_title)
                          .setMessage(R.string.download_retry_message)
                          .setCancelable(false)
                          .setPositiveButton(R.string.retry, new StartServiceClickListener(this))
                          .setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
                break;

            case 3:
                builder = buildInstallDialog();
                break;

            default:
                break;
        }


        // Cancels the previous dialog first so two dialogs never stack.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.cancel();
        }

        dialog = builder.create();
        dialog.setOnCancelListener(new FinishOnCancelListener(this));
        dialog.show();

        // On API 21 and above, shrinks both button labels to 13sp. getButton can return null,
        // hence the checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (positiveButton != null) {
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            }
            if (negativeButton != null) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            }
        }
        // A non-client install starts with the warning text and a disabled start button. The flag
        // is reset to match so setStartButtonEnabled(true) will act.
        if ((uiOption == 3) && (! isClientUpdate())) {
            dialog.setMessage(getResources().getString(R.string.start_update_warning));

            Button startButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            startEnabled = false;
            startButton.setEnabled(false);
        }
    }

    /**
     * No-op when no dialog is showing or the state is unchanged. Enabling shows
     * start_update_message and disabling shows start_update_warning, but only in the install
     * dialog's messageView.
     */
    void setStartButtonEnabled(boolean enable) {

        if ((dialog == null) || (! dialog.isShowing()) || (enable == startEnabled))
            return;

        Button startButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        int textRes = enable? R.string.start_update_message
                            : R.string.start_update_warning;

        if (messageView != null) {
            messageView.setText(textRes);
        }

        startEnabled = enable;
        startButton.setEnabled(enable);
    }

    private AlertDialog.Builder buildInstallDialog() {

        // The client flag picks every text. A client update gets the install_app title and message
        // with an OK button; otherwise the start_update title, the warning text and
        // restart_install are used.
        boolean isClient = isClientUpdate();

        View v = View.inflate(this, R.layout.remind_later, null);
        // Kept in a field so setStartButtonEnabled can swap this text later.
        messageView = (TextView)v.findViewById(R.id.message);
        messageView.setText(isClient ? R.string.install_app_message
                                     : R.string.start_update_warning);

        Spinner spin = (Spinner)v.findViewById(R.id.remind_spinner);
        int saved = Settings.System.getInt(getContentResolver(),
                                           "alu.sys.settings.remind_interval", 1);

        int i = 0;
        for (; i < remindIntervals.length; ++i) {
            if (remindIntervals[i] == saved)
                break;
        }
        spin.setSelection(i);
        spin.setOnItemSelectedListener(new RemindIntervalSelectListener(this));

        return new AlertDialog.Builder(this)
                .setTitle(isClient ? R.string.install_app_title
                                   : R.string.start_update_title)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(isClient ? android.R.string.ok
                                            : R.string.restart_install,
                                   new InstallClickListener(this))
                .setNegativeButton(R.string.install_later, new ResetScheduleClickListener(this));
    }

    /**
     * Finds the document's root element, then scans all of its descendants. For each "releasenote"
     * start tag it takes the attribute named after the current locale, falling back to "en_US",
     * and a later tag overwrites an earlier one. For example, with locale fr_FR and only an en_US
     * attribute present, the en_US text is returned. Returns null when the file is missing or a
     * read or parse error occurs.
     */
    private String readReleaseNote() {

        String localeString = getResources().getConfiguration().locale.toString();
        if (localeString == null) {
            localeString = "en_US";
        }

        Log.d("UiDialogActivity", "localeString of release note: " + localeString);

        File file = new File("/cache/alu", "diagnostic.xml");

        if (! file.exists()) {
            Log.w("UiDialogActivity", "No diagnosis file found : " + file);
            return null;
        }

        try {
            FileInputStream  istream = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(istream, null);

                String releaseNote = null;

                int type;
                // Skips any prolog, comments and whitespace until the root element is reached.
                while ((type = parser.next()) != parser.START_TAG &&
                        type != parser.END_DOCUMENT) {
                    // Parse next until start tag is found
                }

                if (type != parser.START_TAG) {
                    Log.e("UiDialogActivity", "No start tag found in control file");
                    return releaseNote;
                }

                // The loop ends at END_DOCUMENT or at the end tag whose depth equals the root's,
                // which is the root's own end.
                final int outerDepth = parser.getDepth();
                while ((type = parser.next()) != parser.END_DOCUMENT &&
                        (type != parser.END_TAG || parser.getDepth() > outerDepth)) {

                    // Text events can have a null name, but the name is only compared for
                    // START_TAG events, which always have one.
                    String name = parser.getName();
                    if (type == parser.START_TAG) {
                        if (name.equals("releasenote")) {
                            // Attributes are looked up with a null namespace, so they must be
                            // plain unprefixed attribute names such as fr_FR.
                            releaseNote = parser.getAttributeValue(null, localeString);
                            if (releaseNote == null) {
                                releaseNote = parser.getAttributeValue(null, "en_US");
                            }
                        }
                    }
                }

                return releaseNote;
            } catch (XmlPullParserException e) {
                Log.e("UiDialogActivity", "Error reading: " + e.toString());
            } catch (IOException e) {
                Log.e("UiDialogActivity", "Error reading: " + e.toString());
            } finally {
                // Runs on success and after a caught parse error. An IOException from close is
                // caught by the outer handler.
                istream.close();
            }
        } catch (IOException e) {
            Log.e("UiDialogActivity", "Error reading: " + e.toString());
        }

        return null;
    }

    /**
     * Appends "/alu" to the chosen root, so update.zip and ota.zip are looked up in <root>/alu.
     */
    private String getDownloadDir() {
        return getDownloadRoot() + "/alu";
    }

    private String getDownloadRoot() {
        // The download_sdcard boolean resource chooses between the external SD directory and the
        // download cache directory.
        return (getResources().getBoolean(R.bool.download_sdcard))
                ? Environment.getExternalSdDirectory().getPath()
                : Environment.getDownloadCacheDirectory().getPath();
    }

    /**
     * The setting is re-read on every call, so a change made while the dialog is open affects the
     * next check. A stored 1 means a client update, and the default 0 means a system update.
     */
    private boolean isClientUpdate() {
        return (1 == Settings.System.getInt(getContentResolver(),
                                            "alu.sys.settings.client_update", 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be loaded before showUiDialog, because both spinner-based dialogs index into it.
        remindIntervals = getResources().getIntArray(R.array.remind_interval_values);

        // Used by onResume to listen for battery-change broadcasts.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // The default of -1, and any value outside 0 to 3, finishes the activity without showing a
        // dialog.
        int option = getIntent().getIntExtra("alu_dialog_ui_option", -1);
        switch (option) {
            case 0:
            case 1:
            case 2:
            case 3:
                uiOption = option;
                showUiDialog(option);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so its window is not leaked when the activity is destroyed while it
        // is showing.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same condition as onResume so that registration and unregistration pair up.
        if ((uiOption == 3) && (! isClientUpdate()))
            unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The battery receiver only matters for the non-client install prompt, so it is registered
        // just for that case while resumed.
        if ((uiOption == 3) && (! isClientUpdate()))
            registerReceiver(batteryReceiver, intentFilter);
    }

}
