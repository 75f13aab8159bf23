/*
 * Runs one pass of the LiveUpdaterService update state machine, starting from the saved client
 * state. States 1 and 4 handle reminders and due checks, state 2 checks the network type before
 * moving to 3, and state 3 runs the download. State 5 verifies, then installs or reboots, and
 * state 6 calls checkClientUpdateResult and moves to 7. States 0, 6 and 7 then reach the server
 * check, which parses three file lists and picks the first package whose diagnostic passes.
 * Progress reaches the UI through numbered handler messages, and autoCheck chooses between
 * notifications and interactive feedback.
 */
package com.galdador.android.liveupdater;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

class UpdateStateRunnable implements Runnable {
    /**
     * Service whose resolver, handler, wake lock, flags and type file lists this pass uses; every
     * state change goes through its setClientState.
     */
    final LiveUpdaterService service;

    UpdateStateRunnable(LiveUpdaterService service) {
        this.service = service;
    }


    /**
     * Every path ends the pass. State changes are persisted through setClientState, so the next pass
     * resumes from the new state.
     */
    @Override
    public void run() {
        boolean displayNotification = false;
        // Read once for the dispatch. Later steps call getLatestState again because setClientState
        // may change the state during the pass, as case 6 does when it moves to 7.
        int clientState = this.service.getLatestState();
        Log.d("LiveUpdaterService", "mDoUpdateProcessing clientState: " + clientState);
        // States 0, 6 and 7 leave this block and go on to the update check below it
        download:
        {
            // A plain break (case 2 after moving to 3, and case 3) falls through to the download
            // code below the switch. break download skips that code and goes to the server check,
            // and return ends the pass.
            switch (clientState) {
                case 0:
                case 7:
                    break download;
                case 1:
                    // With autoCheck, a due check on a network type other than 0 or 3 runs
                    // prepareInstall again. Result 3 clears the pending download and records the
                    // check time, 0 clears it without recording, 1 records the time and keeps
                    // reminding, and any other result just keeps reminding. State 1 never reaches
                    // the download code from here.
                    if (this.service.autoCheck) {
                        if (this.service.isCheckDue() && this.service.allowMultiUser) {
                            int networkType = this.service.getNetworkType(this.service);
                            if (networkType != 0 && 3 != networkType) {
                                int result = this.service.prepareInstall();
                                if (result == 3) {
                                    this.service.setClientState(0);
                                    this.service.cancelNotification(101);
                                    this.service.recordCheckTime();
                                } else if (result == 1) {
                                    this.service.recordCheckTime();
                                    displayNotification = true;
                                } else if (result == 0) {
                                    this.service.setClientState(0);
                                    this.service.cancelNotification(101);
                                } else {
                                    displayNotification = true;
                                }
                            } else {
                                displayNotification = true;
                            }
                        } else {
                            displayNotification = true;
                        }

                        if (displayNotification) {
                            // Reminders are limited to one per remind_interval hours after
                            // remind_time. Example: with interval 2 and remind_time T, the
                            // reminder shows only once the clock reaches T + 7,200,000 ms. With
                            // the defaults 1 and 0 it shows at once.
                            long lastDisplayTime = Settings.System.getLong(this.service.resolver, "alu.sys.settings.remind_time", 0L);
                            int interval = Settings.System.getInt(this.service.resolver, "alu.sys.settings.remind_interval", 1);
                            if (System.currentTimeMillis() >= ((interval * 60 * 60 * 1000) + lastDisplayTime)) {
                                this.service.showDownloadReminder();
                                return;
                            }
                        }
                        // Whether or not the reminder was due, the pass ends here with no further
                        // state change.
                        return;
                    }
                    // A manual run in state 1 neither checks nor downloads; it only sends message
                    // 0 to the handler.
                    this.service.handler.sendEmptyMessage(0);
                    return;
                case 2:
                    // Without allowMultiUser nothing happens and the state stays 2. Automatic runs
                    // never download from here; they drop back to state 1 and show the download
                    // reminder.
                    if (this.service.allowMultiUser) {
                        if (this.service.autoCheck) {
                            this.service.setClientState(1);
                            this.service.showDownloadReminder();
                            return;
                        }
                        // Network types 0 and 3 block the download with message 5 or 6 and drop
                        // back to state 1 with a reminder. The type is fetched again for each
                        // comparison rather than stored.
                        if (this.service.getNetworkType(this.service) == 0) {
                            this.service.handler.sendEmptyMessage(5);
                            this.service.setClientState(1);
                            this.service.showDownloadReminder();
                            return;
                        }
                        if (3 == this.service.getNetworkType(this.service)) {
                            this.service.handler.sendEmptyMessage(6);
                            this.service.setClientState(1);
                            this.service.showDownloadReminder();
                            return;
                        }
                        // Download type 1 means Wi-Fi only
                        int downloadType = Settings.System.getInt(this.service.resolver, "alu.sys.settings.download_type", 1);
                        // With download type 1, network type 2 is refused with message 10 and
                        // state 1. With any other download type, network type 2 sends message 1
                        // and returns with the state still 2, so the next pass checks again.
                        if (downloadType == 1) {
                            if (2 == this.service.getNetworkType(this.service)) {
                                this.service.handler.sendEmptyMessage(10);
                                this.service.setClientState(1);
                                this.service.showDownloadReminder();
                                return;
                            }
                        } else if (2 == this.service.getNetworkType(this.service)) {
                            this.service.handler.sendEmptyMessage(1);
                            return;
                        }
                        // All network checks passed. State 3 is saved before breaking out, so any
                        // later pass that reads state 3 goes straight to the download.
                        this.service.setClientState(3);
                        break;
                    }
                    return;
                case 3:
                    // State 3 skips every network check and goes directly to the download code.
                    break;
                case 4:
                    // Mirrors state 1 for a downloaded package: the same due-check and
                    // prepareInstall outcomes, but it cancels notification 103 and uses the
                    // update-ready notification. A manual run sends message 3 instead.
                    if (this.service.autoCheck) {
                        if (this.service.isCheckDue() && this.service.allowMultiUser) {
                            int networkType = this.service.getNetworkType(this.service);
                            if (networkType != 0 && 3 != networkType) {
                                int result = this.service.prepareInstall();
                                if (result == 3) {
                                    this.service.setClientState(0);
                                    this.service.cancelNotification(103);
                                    this.service.recordCheckTime();
                                } else if (result == 1) {
                                    this.service.recordCheckTime();
                                    displayNotification = true;
                                } else if (result == 0) {
                                    this.service.setClientState(0);
                                    this.service.cancelNotification(103);
                                } else {
                                    displayNotification = true;
                                }
                            } else {
                                displayNotification = true;
                            }
                        } else {
                            displayNotification = true;
                        }

                        if (displayNotification) {
                            long lastDisplayTime = Settings.System.getLong(this.service.resolver, "alu.sys.settings.remind_time", 0L);
                            int interval = Settings.System.getInt(this.service.resolver, "alu.sys.settings.remind_interval", 1);
                            // Same hourly limit as state 1, sharing remind_time and
                            // remind_interval with the download reminder.
                            if (System.currentTimeMillis() >= ((interval * 60 * 60 * 1000) + lastDisplayTime)) {
                                this.service.showUpdateReadyNotification();
                                return;
                            }
                        }
                        return;
                    }
                    this.service.handler.sendEmptyMessage(3);
                    return;
                case 5:
                    if (this.service.allowMultiUser) {
                        // Automatic runs never install; they step back to state 4 and show the
                        // update-ready notification.
                        if (this.service.autoCheck) {
                            this.service.setClientState(4);
                            this.service.showUpdateReadyNotification();
                            return;
                        }
                        // Flag to indicate if installation is for client update
                        boolean update = false;
                        // client_update is written by the server check: 1 for a type1 package, and
                        // 2 or 3 for the other lists. Only type1 packages take the installOtaApk
                        // path.
                        if (1 == Settings.System.getInt(this.service.resolver, "alu.sys.settings.client_update", 0)) {
                            update = true;
                        }

                        if (update) {
                            this.service.cancelNotification(103);
                            String versionName;
                            try {
                                // The app's own version name is saved as original_os. Unless it
                                // equals pandoraId, the next status-3 check cannot stop early at
                                // the unchanged-list comparison.
                                versionName = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                                Log.e("LiveUpdaterService", "Can not get the app version name", nameNotFoundException);
                                versionName = null;
                            }

                            // If the version name cannot be read, nothing is installed and the
                            // state stays 5, so the next pass tries again.
                            if (versionName != null) {
                                Settings.System.putString(this.service.resolver, "alu.sys.settings.original_os", versionName);
                                this.service.installOtaApk();
                            }
                            return;
                        }
                        // Messages 12 and 13 bracket the verification, and 13 is sent on both the
                        // failure and the success path.
                        this.service.handler.sendEmptyMessage(12);
                        boolean isSuccess = this.service.verifyUpdatePackage();
                        // A package that fails verification is dropped with state 0 and message
                        // 21.
                        if (!isSuccess) {
                            this.service.handler.sendEmptyMessage(13);
                            this.service.cancelNotification(103);
                            this.service.setClientState(0);
                            this.service.handler.sendEmptyMessage(21);
                            return;
                        }
                        this.service.handler.sendEmptyMessage(13);
                        this.service.cancelNotification(103);
                        // Update the state as verify update package succeed
                        this.service.setClientState(6);
                        // State 6 is saved before the reboot, so the pass after restart calls
                        // checkClientUpdateResult. Setting original_os to pandoraId lets a later
                        // status-3 check with an unchanged list stop early.
                        Settings.System.putString(this.service.resolver, "alu.sys.settings.original_os", LiveUpdaterService.pandoraId);
                        try {
                            // A one-second pause comes before the reboot. An interrupt only cuts
                            // the pause short and is logged; the reboot still runs.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.d("LiveUpdaterService", "Thread sleep interruptedException: " + e);
                        }
                        this.service.rebootToRecovery();
                    }
                    return;
                case 6:
                    // The state then becomes 7 and the pass goes on to the server check. There,
                    // state 7 is reset to 0 for any list status other than 2 or 4.
                    this.service.checkClientUpdateResult();
                    this.service.setClientState(7);
                    break download;
                default:
                    // Any other state value ends the pass with no action.
                    return;
            }

            // Process download action
            if (this.service.allowMultiUser) {
                // Automatic runs never download; they return to state 1, show the reminder and
                // cancel notification 102.
                if (this.service.autoCheck) {
                    this.service.setClientState(1);
                    this.service.showDownloadReminder();
                    this.service.cancelNotification(102);
                    return;
                }
                this.service.cancelNotification(101);
                this.service.handler.sendEmptyMessage(12);
                // prepareInstall results 0, 3 and 4 end further down with message 13 and state 0.
                // Result 2 returns to state 1, and any other value goes on to the download.
                int result = this.service.prepareInstall();
                if (result != 3 && result != 4 && result != 0) {
                    if (result == 2) {
                        this.service.handler.sendEmptyMessage(13);
                        this.service.setClientState(1);
                        return;
                    }
                    this.service.handler.sendEmptyMessage(13);
                    this.service.handler.sendEmptyMessage(17);

                    // Download type 1 means Wi-Fi only
                    int downloadType = Settings.System.getInt(this.service.resolver, "alu.sys.settings.download_type", 1);
                    // The network is checked again here because case 3 enters without any check.
                    // Download type 1 refuses network type 2 with message 10, and other download
                    // types refuse network type 0 with message 5; both go back to state 1.
                    if (downloadType == 1) {
                        if (2 == this.service.getNetworkType(this.service)) {
                            this.service.handler.sendEmptyMessage(10);
                            this.service.setClientState(1);
                            this.service.handler.sendEmptyMessage(13);
                            return;
                        }
                    } else if (this.service.getNetworkType(this.service) == 0) {
                        this.service.handler.sendEmptyMessage(5);
                        this.service.setClientState(1);
                        this.service.handler.sendEmptyMessage(13);
                        return;
                    }

                    // Flag to indicate if installation is for client update
                    boolean update = false;
                    // client_update 1 selects the ota.zip download, checked by verifyOtaPackage.
                    // Values 2 and 3, or a missing setting, use update.zip and
                    // verifyUpdatePackage.
                    if (1 == Settings.System.getInt(this.service.resolver, "alu.sys.settings.client_update", 0)) {
                        update = true;
                    }
                    // install_file is the package name stored by the server check. When it is null
                    // or empty, the error path below shows the failure notification and resets to
                    // state 0.
                    String filename = Settings.System.getString(this.service.resolver, "alu.sys.settings.install_file");
                    if (filename != null && !"".equals(filename)) {
                        // Start time used for the elapsed seconds passed to updateDownloadTime.
                        long timeOfStartDownload = System.currentTimeMillis();
                        // Every return in the branch below releases the wake lock, including the
                        // success path at its end.
                        this.service.wakeLock.acquire();
                        if (update) {
                            // downloadWithResume result 2 is retried up to 30 more times, five
                            // seconds apart: at most 31 attempts and about 150 seconds of waiting.
                            // An interrupted wait is treated as result 3.
                            int downloadResult = this.service.downloadWithResume(this.service.buildBackupUrl(filename), "ota.zip");
                            int count = 0;
                            while (downloadResult == 2 && count < 30) {
                                Log.d("LiveUpdaterService", "Network issue, retry to download: " + count);
                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (Exception e) {
                                    Log.d("LiveUpdaterService", "Retry sleep was interrupted");
                                    downloadResult = 3;
                                    break;
                                }
                                downloadResult = this.service.downloadWithResume(this.service.buildBackupUrl(filename), "ota.zip");
                                count++;
                            }
                            // Results 0 and 3 end in state 0. Result 2, still there after the
                            // retries, ends in state 1 with the elapsed time recorded and message
                            // 7. Result 4 ends in state 1 with a reminder. Any other result
                            // records the time and verifies the package.
                            if (downloadResult == 0) {
                                this.service.cancelNotification(102);
                                this.service.setClientState(0);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 2) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(1);
                                // The millisecond difference is cast to int before dividing, so
                                // 12,500 ms gives 12 seconds.
                                int useTime = (int) (System.currentTimeMillis() - timeOfStartDownload) / 1000;
                                this.service.updateDownloadTime(useTime);
                                this.service.handler.sendEmptyMessage(7);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 3) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(0);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 4) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(1);
                                this.service.showDownloadReminder();
                                this.service.wakeLock.release();
                                return;
                            } else {
                                int useTime = (int) (System.currentTimeMillis() - timeOfStartDownload) / 1000;
                                this.service.updateDownloadTime(useTime);
                                // A package that fails verification gives message 21 and state 0.
                                if (!this.service.verifyOtaPackage()) {
                                    this.service.cancelNotification(102);
                                    this.service.handler.sendEmptyMessage(21);
                                    this.service.setClientState(0);
                                    this.service.handler.sendEmptyMessage(13);
                                    this.service.wakeLock.release();
                                    return;
                                }
                            }
                        } else {
                            // Same retry loop and result handling as the branch above; only the
                            // file name and the verification call differ.
                            int downloadResult = this.service.downloadWithResume(this.service.buildBackupUrl(filename), "update.zip");
                            int count = 0;
                            while (downloadResult == 2 && count < 30) {
                                Log.d("LiveUpdaterService", "Network issue, retry to download: " + count);
                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (Exception e) {
                                    Log.d("LiveUpdaterService", "Retry sleep was interrupted");
                                    downloadResult = 3;
                                    break;
                                }
                                downloadResult = this.service.downloadWithResume(this.service.buildBackupUrl(filename), "update.zip");
                                count++;
                            }
                            if (downloadResult == 0) {
                                this.service.cancelNotification(102);
                                this.service.setClientState(0);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 2) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(1);
                                int useTime = (int) (System.currentTimeMillis() - timeOfStartDownload) / 1000;
                                this.service.updateDownloadTime(useTime);
                                this.service.handler.sendEmptyMessage(7);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 3) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(0);
                                this.service.wakeLock.release();
                                return;
                            } else if (downloadResult == 4) {
                                this.service.cancelNotification(102);
                                this.service.handler.sendEmptyMessage(13);
                                this.service.setClientState(1);
                                this.service.showDownloadReminder();
                                this.service.wakeLock.release();
                                return;
                            } else {
                                int useTime = (int) (System.currentTimeMillis() - timeOfStartDownload) / 1000;
                                this.service.updateDownloadTime(useTime);
                                if (!this.service.verifyUpdatePackage()) {
                                    this.service.cancelNotification(102);
                                    this.service.handler.sendEmptyMessage(21);
                                    this.service.setClientState(0);
                                    this.service.handler.sendEmptyMessage(13);
                                    this.service.wakeLock.release();
                                    return;
                                }
                            }
                        }
                        // Download verified: state 4 sends the next pass down the ready-to-install
                        // path, and message 3 is sent.
                        this.service.handler.sendEmptyMessage(13);
                        this.service.cancelNotification(102);
                        this.service.setClientState(4);
                        this.service.handler.sendEmptyMessage(3);
                        this.service.wakeLock.release();
                        return;
                    }
                    // Error handling process in here
                    this.service.cancelNotification(102);
                    // Reached when install_file is unset. No wake lock was taken on this path, so
                    // none is released.
                    this.service.showDownloadFailNotification();
                    this.service.setClientState(0);
                    this.service.handler.sendEmptyMessage(13);
                    return;
                }
                // prepareInstall returned 0, 3 or 4, so the pending download is dropped and the
                // state reset to 0.
                this.service.handler.sendEmptyMessage(13);
                this.service.setClientState(0);
            }
            return;
        }

        // Check the server for available updates
        if (this.service.allowMultiUser && (!this.service.autoCheck || this.service.isCheckDue() || this.service.getLatestState() != 0)) {
            // Network types 0 and 3 skip the check with message 5 or 6 and do not record the check
            // time.
            if (this.service.getNetworkType(this.service) == 0) {
                if (!this.service.autoCheck) {
                    this.service.handler.sendEmptyMessage(5);
                }
            } else if (3 == this.service.getNetworkType(this.service)) {
                if (!this.service.autoCheck) {
                    this.service.handler.sendEmptyMessage(6);
                }
            } else {
                if (!this.service.autoCheck) {
                    this.service.handler.sendEmptyMessage(12);
                }
                // checkForUpdate status 2 or 4 ends the pass with only message 13. Status 0 resets
                // state 7 to 0 without recording the check time. Status 3 may stop early when the
                // list is missing or unchanged, and other statuses go straight to parsing.
                int listStatus = this.service.checkForUpdate();
                if (listStatus != 4 && listStatus != 2) {
                    if (listStatus == 0) {
                        if (this.service.getLatestState() == 7) {
                            this.service.setClientState(0);
                        }
                        if (!this.service.autoCheck) {
                            this.service.handler.sendEmptyMessage(13);
                        }
                    } else {
                        if (listStatus == 3) {
                            if (this.service.getLatestState() == 7) {
                                this.service.setClientState(0);
                            }
                            // A missing update list under status 3 sends message 9 and records the
                            // check time.
                            File updateList = new File("/cache/alu", "updatelist.xml");
                            if (!updateList.exists()) {
                                if (!this.service.autoCheck) {
                                    this.service.handler.sendEmptyMessage(13);
                                    this.service.handler.sendEmptyMessage(9);
                                }
                                this.service.recordCheckTime();
                                return;
                            }
                            // Nothing new when the update list and the OS are unchanged since the last check
                            String hash = this.service.computeSha1Hex(updateList);
                            // The shortcut needs both hashes non-null and equal, and original_os
                            // equal to pandoraId. hash_code is written, together with original_os,
                            // when a parse finds no applicable package.
                            String savedHash = Settings.System.getString(this.service.resolver, "alu.sys.settings.hash_code");
                            String originalOs = Settings.System.getString(this.service.resolver, "alu.sys.settings.original_os");
                            if (hash != null && savedHash != null && savedHash.equals(hash) && LiveUpdaterService.pandoraId.equals(originalOs)) {
                                if (!this.service.autoCheck) {
                                    this.service.handler.sendEmptyMessage(13);
                                    this.service.handler.sendEmptyMessage(9);
                                }
                                this.service.recordCheckTime();
                                return;
                            }
                        }
                        // State 7 is reset to 0 before any parsing.
                        if (this.service.getLatestState() == 7) {
                            this.service.setClientState(0);
                        }
                        // When the auto_check setting is anything but 1 (default 1), an automatic
                        // run in state 0 only records the check time and parses nothing.
                        if (Settings.System.getInt(this.service.resolver, "alu.sys.settings.auto_check", 1) != 1 && this.service.autoCheck && this.service.getLatestState() == 0) {
                            this.service.recordCheckTime();
                        } else {
                            // The three lists live on the service. They are emptied, and the
                            // related settings reset, before parseUpdateList fills them.
                            this.service.type1Files.clear();
                            this.service.type2Files.clear();
                            this.service.type3Files.clear();
                            this.service.resetUpdateSettings();
                            // A failed parse sends message 8 on a manual run and records no check
                            // time.
                            if (!this.service.parseUpdateList()) {
                                if (!this.service.autoCheck) {
                                    this.service.handler.sendEmptyMessage(13);
                                    this.service.handler.sendEmptyMessage(8);
                                }
                            } else {
                                int clientCount = this.service.type1Files.size();
                                int systemCount = this.service.type2Files.size();
                                int extraCount = this.service.type3Files.size();
                                // An update list with no entries in any of the three lists sends
                                // message 9 and records the check time.
                                if (clientCount == 0 && systemCount == 0 && extraCount == 0) {
                                    if (!this.service.autoCheck) {
                                        this.service.handler.sendEmptyMessage(13);
                                        this.service.handler.sendEmptyMessage(9);
                                    }
                                    this.service.recordCheckTime();
                                    return;
                                }

                                // Look for the first applicable package; lists are checked in order
                                boolean aborted = false;
                                boolean found = false;
                                // For each file a diagnostic is downloaded and parsed. Result 1
                                // picks the file and stores client_update 1 with install_file,
                                // result 0 sends message 24 and aborts, any other result moves to
                                // the next file, and a failed download aborts. Example: files a
                                // and b with results 2 and 1 pick b.
                                for (int index = 0; index < clientCount; index++) {
                                    String filename = this.service.type1Files.get(index);
                                    if (this.service.downloadDiagnosticFile(filename)) {
                                        int checkResult = this.service.parseDiagnostic();
                                        if (checkResult == 1) {
                                            Settings.System.putInt(this.service.resolver, "alu.sys.settings.client_update", 1);
                                            Settings.System.putString(this.service.resolver, "alu.sys.settings.install_file", filename);
                                            found = true;
                                            break;
                                        }
                                        if (checkResult != 0) {
                                            continue;
                                        }
                                        if (!this.service.autoCheck) {
                                            this.service.handler.sendEmptyMessage(13);
                                            this.service.handler.sendEmptyMessage(24);
                                        }
                                    } else if (!this.service.autoCheck) {
                                        this.service.handler.sendEmptyMessage(13);
                                    }
                                    aborted = true;
                                    break;
                                }

                                if (!aborted && !found) {
                                    // The type2 list runs only if the type1 list neither aborted
                                    // nor found a package. It follows the same rules but stores
                                    // client_update 2.
                                    for (int index = 0; index < systemCount; index++) {
                                        String filename = this.service.type2Files.get(index);
                                        if (this.service.downloadDiagnosticFile(filename)) {
                                            int checkResult = this.service.parseDiagnostic();
                                            if (checkResult == 1) {
                                                Settings.System.putInt(this.service.resolver, "alu.sys.settings.client_update", 2);
                                                Settings.System.putString(this.service.resolver, "alu.sys.settings.install_file", filename);
                                                found = true;
                                                break;
                                            }
                                            if (checkResult != 0) {
                                                continue;
                                            }
                                            if (!this.service.autoCheck) {
                                                this.service.handler.sendEmptyMessage(13);
                                                this.service.handler.sendEmptyMessage(24);
                                            }
                                        } else if (!this.service.autoCheck) {
                                            this.service.handler.sendEmptyMessage(13);
                                        }
                                        aborted = true;
                                        break;
                                    }
                                }

                                if (!aborted && !found) {
                                    // The type3 list runs last and stores client_update 3.
                                    for (int index = 0; index < extraCount; index++) {
                                        String filename = this.service.type3Files.get(index);
                                        if (this.service.downloadDiagnosticFile(filename)) {
                                            int checkResult = this.service.parseDiagnostic();
                                            if (checkResult == 1) {
                                                Settings.System.putInt(this.service.resolver, "alu.sys.settings.client_update", 3);
                                                Settings.System.putString(this.service.resolver, "alu.sys.settings.install_file", filename);
                                                found = true;
                                                break;
                                            }
                                            if (checkResult != 0) {
                                                continue;
                                            }
                                            if (!this.service.autoCheck) {
                                                this.service.handler.sendEmptyMessage(13);
                                                this.service.handler.sendEmptyMessage(24);
                                            }
                                        } else if (!this.service.autoCheck) {
                                            this.service.handler.sendEmptyMessage(13);
                                        }
                                        aborted = true;
                                        break;
                                    }
                                }

                                // An abort ends the pass without recording the check time or
                                // changing state.
                                if (aborted) {
                                    return;
                                }
                                if (!found) {
                                    // Nothing applicable was found. The list hash and pandoraId
                                    // are saved so that a later status-3 check with the same list
                                    // and OS stops at the hash comparison.
                                    String hash = this.service.computeSha1Hex(new File("/cache/alu", "updatelist.xml"));
                                    if (hash != null) {
                                        Settings.System.putString(this.service.resolver, "alu.sys.settings.hash_code", hash);
                                        Settings.System.putString(this.service.resolver, "alu.sys.settings.original_os", LiveUpdaterService.pandoraId);
                                    }
                                    if (!this.service.autoCheck) {
                                        this.service.handler.sendEmptyMessage(13);
                                        this.service.handler.sendEmptyMessage(9);
                                    }
                                    this.service.recordCheckTime();
                                    return;
                                }
                                // A package was chosen, and state 1 marks a pending download.
                                // Automatic runs show the reminder; manual runs send messages 13
                                // and 0.
                                this.service.recordCheckTime();
                                this.service.setClientState(1);
                                if (this.service.autoCheck) {
                                    this.service.showDownloadReminder();
                                    return;
                                }
                                this.service.handler.sendEmptyMessage(13);
                                this.service.handler.sendEmptyMessage(0);
                            }
                        }
                    }
                } else if (!this.service.autoCheck) {
                    // Status 2 or 4 sends only message 13, and only on a manual run.
                    this.service.handler.sendEmptyMessage(13);
                }
            }
        }
    }
}
