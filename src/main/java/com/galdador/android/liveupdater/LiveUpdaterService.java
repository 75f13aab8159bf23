/*
 * Runs a background update client that decides when to ask a server for system or app updates,
 * downloads and checks the packages, and then installs an app package or reboots into recovery
 * with a system package. onStartCommand is the only entry point. It reads the persisted latest
 * state, moves it on with setClientState, and starts at most one worker thread running
 * downloadRunnable. The package-visible methods below (checkForUpdate, parseUpdateList,
 * downloadDiagnosticFile, parseDiagnostic, downloadWithResume, prepareInstall and the verify,
 * install and reboot methods) share Settings.System keys, files under /cache/alu and the update
 * directory, and fields such as autoCheck and the type lists. Progress and errors reach the user
 * as numbered messages to handler and as notifications, and autoCheck decides whether failures are
 * reported at all.
 */
package com.galdador.android.liveupdater;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.NtpTrustedTime;
import android.util.TypedValue;
import android.util.Xml;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.internal.util.XmlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveUpdaterService extends Service {

	private static final String deviceSn = SystemProperties.get("ro.device.sn",
			"0000000000000000000000");
	/**
	 * Build id split on underscores. The code here needs exactly six parts; index 1 is used as the
	 * region and index 3 as the platform version, for example a_EU_b_RV05RB01_c_d.
	 */
	static final String pandoraId = SystemProperties.get(
			"ro.build.pandora.id", "");
	private static final String productModel = SystemProperties.get(
			"ro.product.model", "");
	private static final String sku = SystemProperties
			.get("ro.build.sku", "");
	/**
	 * Model and SKU joined by an underscore, so model M1 and sku WW give M1_WW; it is used as a
	 * URL path segment and as the SKU query value.
	 */
	private static final String skuKey = productModel + "_" + sku;
	/**
	 * onStartCommand refuses all work on builds other than user builds unless the debug property
	 * on the next line is true.
	 */
	private static final boolean isUserBuild = Build.TYPE.equals("user");
    /**
     * Besides unlocking non-user builds, this also enables reading test server addresses in
     * getTestServerUrl.
     */
    private static final boolean isDebugEnabled = SystemProperties.get("persist.sys.alu.debug", "").equals("true");
	/**
	 * Upper-cased once so that comparisons and the MD5 in getUuidMd5 see one spelling;
	 * checkForUpdate and getUuidMd5 re-read the property while uuid still holds the default
	 * placeholder.
	 */
	private static final String defaultUuidUpper = SystemProperties.get(
			"ro.aceruuid", "000000000000000000000000000").toUpperCase(
			java.util.Locale.ENGLISH);
	private static final Object lock = new Object();
	/**
	 * Makes onStartCommand calls run one at a time, so the busy test on downloadThread and the
	 * start of a new thread cannot interleave.
	 */
	private static final Object commandLock = new Object();
	NotificationManager notificationManager;
	Handler handler;
	private NtpTrustedTime ntpClock = null;
	/**
	 * Refreshed by getSerialNumber on each accepted command. The placeholder value keeps
	 * checkForUpdate from sending the FUBDLR header and from setting send_fub.
	 */
	private String deviceSerial = "0000000000000000000000";
	private String uuid = defaultUuidUpper;
	/**
	 * The single worker. While it is non-null and not terminated, onStartCommand treats the
	 * service as busy.
	 */
	private Thread downloadThread = null;
	/**
	 * True for alarm, boot, sticky-restart and connectivity triggers and false for user actions;
	 * most failure paths send handler messages only when it is false, so background checks fail
	 * silently.
	 */
	boolean autoCheck = false;
	/**
	 * Set by a RESUME intent while a download runs and cleared when showProgressDialog(true)
	 * rebuilds the download dialog.
	 */
	boolean resumeProgress = false;
	ContentResolver resolver = null;
	/**
	 * False when the service runs as a user other than 0; PREDOWNLOAD and INSTALL then send
	 * message 11 instead of starting work.
	 */
	boolean allowMultiUser = true;
	/**
	 * Holds the one state dialog; showStateDialog cancels it before showing the next.
	 */
	private AlertDialog dialog;
	ProgressDialog progressDialog;
	/**
	 * Created in onCreate; this class neither acquires nor releases it.
	 */
	PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * 0 for an unknown build, otherwise 1 or 2 from getSkuType. A value of 0 blocks every command;
	 * 1 and 2 choose the servers and how version strings are compared.
	 */
	private int skuType = 0;
	/**
	 * Install files collected by parseUpdateList, one list for each getUpdateType result from 1 to
	 * 3. The type 1 list keeps at most one entry. This class only adds to these lists.
	 */
	final ArrayList<String> type1Files = new ArrayList<String>(1);
	final ArrayList<String> type2Files = new ArrayList<String>();
	final ArrayList<String> type3Files = new ArrayList<String>();
	/**
	 * Body of every worker thread made by startUpdateThread. A single instance is reused, so any
	 * state it keeps lasts across runs.
	 */
	final Runnable downloadRunnable = new UpdateStateRunnable(this);

	/**
	 * Registered for connectivity changes in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(
			this);

	/**
	 * Binding is not offered; the service is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * skuType and resolver are set first because migrateLatestState and every settings call need
	 * resolver. Each creation, including a sticky restart, clears remind_time and restarts the
	 * hourly alarm.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		skuType = getSkuType();
		resolver = getContentResolver();
		migrateLatestState();
		// UserHandle is missing on platforms without multi-user support. NoClassDefFoundError is
		// then taken to mean a single-user device, and work is allowed.
		try {
			if (UserHandle.myUserId() != 0)
				allowMultiUser = false;
		} catch (NoClassDefFoundError e) {
			Log.d("LiveUpdaterService", "Not support multi-users feature!");
			allowMultiUser = true;
		}

		handler = new ServiceMessageHandler(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);

		Settings.System.putLong(resolver, "alu.sys.settings.remind_time", 0);

		scheduleAlarm();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"LiveUpdater");
	}

	@Override
	public void onDestroy() {

		unregisterReceiver(connectivityReceiver);

		cancelAlarm();

		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action under commandLock. Busy (worker alive): CANCEL interrupts
	 * and RESUME reopens progress, but only in state 3; START shows a busy toast; RESET_SCHEDULE
	 * still reschedules; anything else is dropped. Idle: automatic triggers and START start a
	 * check, and PREDOWNLOAD, DOWNLOAD and INSTALL move the state from 1, from 1 or 2, and from 4
	 * before starting the worker. An intent in the wrong state is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (commandLock) {
			String action = null;
			if (intent != null)
				action = intent.getAction();
			Log.d("LiveUpdaterService", "onStartCommand:" + action);

			// && binds tighter than ||, so this reads (not a user build and debug off) or unknown
			// sku. A user build with skuType 1 or 2 always passes.
			if (!isUserBuild && !isDebugEnabled || skuType == 0) {
				Log.d("LiveUpdaterService",
						"System updates are not supported while system image is userdebug image or unkown image version!");
				if (action != null
						&& "com.galdador.android.liveupdater.START".equals(action)) {
					Toast.makeText(this, R.string.debugimage, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Read again on each command so a change to the opt-in setting applies to the next
				// request.
				deviceSerial = getSerialNumber();
				if (downloadThread != null
						&& downloadThread.getState() != java.lang.Thread.State.TERMINATED) {
					if ("com.galdador.android.liveupdater.CANCEL"
							.equals(action) && 3 == getLatestState()) {
						Log.d("LiveUpdaterService", "Cancel the download process");
						// The download loops see the interrupt through Thread.interrupted and
						// return 3, keeping the partial file.
						downloadThread.interrupt();
					} else if ("com.galdador.android.liveupdater.RESUME"
							.equals(action) && 3 == getLatestState()) {
						Log.d("LiveUpdaterService",
								"Resume the download progress dailog");
						// Only a flag; the reopened dialog is shown by whoever checks
						// resumeProgress, with showProgressDialog(true).
						resumeProgress = true;
					} else if ("com.galdador.android.liveupdater.START".equals(action)) {
						Toast.makeText(this, R.string.busy, Toast.LENGTH_SHORT)
								.show();
						Log.d("LiveUpdaterService", "Service is busy, skip it");
					} else if ("com.galdador.android.liveupdater.RESET_SCHEDULE"
							.equals(action)) {
						Settings.System.putLong(resolver,
								"alu.sys.settings.remind_time",
								System.currentTimeMillis());
						scheduleAlarm();
					} else {
						Log.d("LiveUpdaterService", "Service is busy, skip it");
					}
				} else if (intent == null
						|| (Intent.ACTION_BOOT_COMPLETED.equals(action))
						|| ("com.galdador.android.liveupdater.SCHEDULE"
								.equals(action))) {
					autoCheck = true;
					startUpdateThread();
				} else if (ConnectivityManager.CONNECTIVITY_ACTION
						.equals(action)) {
					autoCheck = true;
					startUpdateThread();
				} else if ("com.galdador.android.liveupdater.START".equals(action)) {
					autoCheck = false;
					startUpdateThread();
				} else if ("com.galdador.android.liveupdater.PREDOWNLOAD"
						.equals(action)) {
					// Allowed only from state 1. It records state 2 before the worker starts, so
					// the worker sees the new state.
					if (1 == getLatestState()) {
						if (allowMultiUser) {
							autoCheck = false;
							setClientState(2);
							startUpdateThread();
						} else {
							handler.sendEmptyMessage(11);
						}
					}
				} else if ("com.galdador.android.liveupdater.DOWNLOAD"
						.equals(action)) {
					// Without force_3g_network_download the state is set back to 1 and only a
					// reminder notification is shown; with the extra the state becomes 3 and the
					// worker starts the download.
					if (2 == getLatestState() || 1 == getLatestState()) {
						if (intent
								.hasExtra("force_3g_network_download")) {
							autoCheck = false;
							setClientState(3);
							startUpdateThread();
						} else {
							setClientState(1);
							showDownloadReminder();
						}
					}
				} else if ("com.galdador.android.liveupdater.INSTALL"
						.equals(action)) {
					// Only state 4 can move to 5; other users than user 0 get message 11 instead.
					if (4 == getLatestState()) {
						if (allowMultiUser) {
							autoCheck = false;
							setClientState(5);
							startUpdateThread();
						} else {
							handler.sendEmptyMessage(11);
						}
					}
				} else if ("com.galdador.android.liveupdater.RESET_SCHEDULE"
						.equals(action)) {
					// Storing the current time as remind_time and calling scheduleAlarm restarts
					// the hour before the next SCHEDULE intent.
					Settings.System.putLong(resolver, "alu.sys.settings.remind_time",
							System.currentTimeMillis());
					scheduleAlarm();
				}
			}
		}

		// Asks the system to restart the service after it is killed; see the null-intent branch
		// above.
		return START_STICKY;
	}

	/**
	 * client_update defaults to 1, so only a stored value other than 1 sends message 22. arg1 is 0
	 * when the running build id still equals original_os and 1 otherwise.
	 */
	final void checkClientUpdateResult() {
		String originalOs = Settings.System.getString(resolver,
				"alu.sys.settings.original_os");
		if (1 != Settings.System.getInt(resolver, "alu.sys.settings.client_update",
				1)) {
			Message msgRebootDevice = handler.obtainMessage(22);
			if (pandoraId.equals(originalOs)) {
				msgRebootDevice.arg1 = 0;
			} else {
				msgRebootDevice.arg1 = 1;
			}
			handler.sendMessage(msgRebootDevice);
		}
	}

	/**
	 * Puts the update keys back to their idle values. Each key is written only when its current
	 * value differs, so unchanged keys cause no settings write.
	 */
	final void resetUpdateSettings() {
		if (0 != Settings.System.getInt(resolver,
				"alu.sys.settings.client_update", 0))
			Settings.System.putInt(resolver, "alu.sys.settings.client_update", 0);
		if (1 != Settings.System.getInt(resolver,
				"alu.sys.settings.download_type", 1))
			Settings.System.putInt(resolver, "alu.sys.settings.download_type", 1);
		if (!"".equals(Settings.System.getString(resolver,
				"alu.sys.settings.install_file")))
			Settings.System.putString(resolver, "alu.sys.settings.install_file",
					"");
		if (!"".equals(Settings.System.getString(resolver, "alu.sys.settings.md5")))
			Settings.System.putString(resolver, "alu.sys.settings.md5", "");
		if (0 != Settings.System.getInt(resolver, "alu.sys.settings.filesize", 0))
			Settings.System.putInt(resolver, "alu.sys.settings.filesize", 0);
		if (!"".equals(Settings.System.getString(resolver,
				"alu.sys.release.note")))
			Settings.System.putString(resolver, "alu.sys.release.note",
					"");
		if (0 != Settings.System.getInt(resolver,
				"alu.sys.settings.download_time", 0))
			Settings.System.putInt(resolver, "alu.sys.settings.download_time", 0);
		if (0 != Settings.System.getInt(resolver,
				"alu.sys.settings.download_sd", 0))
			Settings.System.putInt(resolver, "alu.sys.settings.download_sd", 0);
	}

	/**
	 * Removes the diagnostic zip and xml from /cache/alu and the package files from the current
	 * update directory; updatelist.xml is kept. getUpdateDir follows download_sd, so copies left
	 * in the other location are not touched. Failed deletes are only logged.
	 */
	private void deleteTempFiles() {
		File downloadDiagnosticZipFile = new File("/cache/alu",
				"diagnostic.zip");
		if (downloadDiagnosticZipFile.exists()) {
			if (!downloadDiagnosticZipFile.delete()) {
				Log.d("LiveUpdaterService",
						"Delete file failed: diagnostic.zip");
			}
		}

		File downloadDiagnosticXmlFile = new File("/cache/alu",
				"diagnostic.xml");
		if (downloadDiagnosticXmlFile.exists()) {
			if (!downloadDiagnosticXmlFile.delete()) {
				Log.d("LiveUpdaterService",
						"Delete file failed: diagnostic.xml");
			}
		}

		File downloadFile = new File(getUpdateDir(), "update.zip");
		if (downloadFile.exists()) {
			if (!downloadFile.delete()) {
				Log.d("LiveUpdaterService",
						"Delete file failed: update.zip");
			}
		}

		File otaFile = new File(getUpdateDir(), "ota.zip");
		if (otaFile.exists()) {
			if (!otaFile.delete()) {
				Log.d("LiveUpdaterService",
						"Delete file failed: ota.zip");
			}
		}

		File otaApkFile = new File(getUpdateDir(),
				"ota.apk");
		if (otaApkFile.exists()) {
			if (!otaApkFile.delete()) {
				Log.d("LiveUpdaterService",
						"Delete file failed: ota.apk");
			}
		}
	}

	/**
	 * Posts notification 101, which opens UiDialogActivity with option 0, and stamps remind_time.
	 * The three notification builders use request code 0 and the same component. PendingIntent
	 * identity ignores extras, so FLAG_UPDATE_CURRENT replaces the option extra of any earlier one
	 * still posted.
	 */
	final void showDownloadReminder() {
		Intent dialog = new Intent();
		dialog.setClassName("com.galdador.android.liveupdater",
				"com.galdador.android.liveupdater.UiDialogActivity");
		dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		dialog.putExtra("alu_dialog_ui_option", 0);
		PendingIntent reminderIntent = PendingIntent.getActivity(this, 0,
				dialog, PendingIntent.FLAG_UPDATE_CURRENT);
		// Before Honeycomb the legacy constructor and setLatestEventInfo are the only way to build
		// it; later versions use Notification.Builder, auto-cancel and when set to 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Notification notif = new Notification(R.drawable.new_update,
					getResources().getString(R.string.new_update_title),
					System.currentTimeMillis());
			notif.setLatestEventInfo(this, getResources().getString(
					R.string.new_update_title), getResources().getString(
					R.string.new_update_message), reminderIntent);
			notificationManager.notify(101, notif);
		} else {
			Notification notif = new Notification.Builder(this)
					.setSmallIcon(R.drawable.new_update).setWhen(0)
					.setAutoCancel(true).setOngoing(false)
					.setContentIntent(reminderIntent)
					.setContentTitle(getResources().getString(R.string.new_update_title))
					.setContentText(getResources().getString(R.string.new_update_message)).getNotification();
			notificationManager.notify(101, notif);
		}

		Settings.System.putLong(resolver, "alu.sys.settings.remind_time",
				System.currentTimeMillis());
	}

	/**
	 * Same pattern as the reminder, with option 3, notification id 103, and also stamping
	 * remind_time.
	 */
	final void showUpdateReadyNotification() {
		Intent readyDialog = new Intent();
		readyDialog.setClassName("com.galdador.android.liveupdater",
				"com.galdador.android.liveupdater.UiDialogActivity");
		readyDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		readyDialog.putExtra("alu_dialog_ui_option", 3);
		PendingIntent updateReadyIntent = PendingIntent.getActivity(this, 0,
				readyDialog, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Notification notif = new Notification(R.drawable.new_update,
					getResources().getString(R.string.update_ready_title),
					System.currentTimeMillis());
			notif.setLatestEventInfo(this, getResources().getString(
					R.string.update_ready_title), getResources().getString(
					R.string.update_ready_message), updateReadyIntent);
			notificationManager.notify(103, notif);
		} else {
			Notification notif = new Notification.Builder(this)
					.setSmallIcon(R.drawable.new_update).setWhen(0)
					.setAutoCancel(true).setOngoing(false)
					.setContentIntent(updateReadyIntent)
					.setContentTitle(getResources().getString(R.string.update_ready_title))
					.setContentText(getResources().getString(R.string.update_ready_message)).getNotification();
			notificationManager.notify(103, notif);
		}

		Settings.System.putLong(resolver, "alu.sys.settings.remind_time",
				System.currentTimeMillis());
	}

	/**
	 * Option 2, id 104, warning icon; unlike the other two it leaves remind_time unchanged.
	 */
	final void showDownloadFailNotification() {
		Intent failDialog = new Intent();
		failDialog.setClassName("com.galdador.android.liveupdater",
				"com.galdador.android.liveupdater.UiDialogActivity");
		failDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		failDialog.putExtra("alu_dialog_ui_option", 2);
		PendingIntent downloadFailIntent = PendingIntent.getActivity(this, 0,
				failDialog, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Notification notif = new Notification(R.drawable.state_warning,
					getResources().getString(R.string.download_fail_title),
					System.currentTimeMillis());
			notif.setLatestEventInfo(this, getResources().getString(
					R.string.download_fail_title), getResources().getString(
					R.string.download_retry_message), downloadFailIntent);
			notificationManager.notify(104, notif);
		} else {
			Notification notif = new Notification.Builder(this)
					.setSmallIcon(R.drawable.state_warning).setWhen(0)
					.setAutoCancel(true).setOngoing(false)
					.setContentIntent(downloadFailIntent)
					.setContentTitle(getResources().getString(R.string.download_fail_title))
					.setContentText(getResources().getString(R.string.download_retry_message)).getNotification();
			notificationManager.notify(104, notif);
		}
	}

	private String buildServerInfoUrl() {
		String server = null;
		String locale = "en";
		String[] version = pandoraId.split("_");

		if (version.length != 6) {
			return server;
		}
		String region = version[1];

		server = (skuType == 2) ? "http://203.0.113.21/ServerInfo/daily"
				: getTestServerUrl(0);

		if (server == null) {
			server = "http://serverinfo.example/ServerInfo";
		}

		return server + "/" + locale + "/" + skuKey + "/" + skuKey + "_"
				+ region + "_" + locale + ".xml";
	}

	/**
	 * Walks only the direct children of the root of updatelist.xml and returns the Msg attribute
	 * of the last message element found. Other elements are skipped whole with
	 * XmlUtils.skipCurrentTag. It returns null if the file, the root or the element is missing or
	 * parsing fails.
	 */
	private String readUpdateListMessage() {
		String msg = null;
		File downloadFile = new File("/cache/alu",
				"updatelist.xml");
		if (!downloadFile.exists()) {
			Log.d("LiveUpdaterService", "No updatelist.xml file found : "
					+ downloadFile);
			return msg;
		}

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(downloadFile);
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fin, null);

				int type;
				// Moves past the prolog to the root start tag, or to the end of an empty document.
				while ((type = parser.next()) != XmlPullParser.START_TAG
						&& type != XmlPullParser.END_DOCUMENT) {
					;
				}

				if (type != XmlPullParser.START_TAG) {
					Log.d("LiveUpdaterService",
							"No start tag found in control file");
					return msg;
				}
				final int drOuterDepth = parser.getDepth();
				// An END_TAG at the root's depth is the root's own end tag and stops the walk;
				// deeper END_TAG and TEXT events are skipped.
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
						&& (type != XmlPullParser.END_TAG || parser.getDepth() > drOuterDepth)) {
					if (type == XmlPullParser.END_TAG
							|| type == XmlPullParser.TEXT) {
						continue;
					}

					final String tagName = parser.getName();
					if ("AcerMsg".equals(tagName)) {
						msg = parser.getAttributeValue(null, "Msg");
					} else {
						XmlUtils.skipCurrentTag(parser);
					}

				}
			} catch (XmlPullParserException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			} catch (IOException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			} finally {
				fin.close();
			}
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
		}

		return msg;
	}

	/**
	 * Lower-case hex MD5 of the uuid bytes, matched in parseDiagnostic against hashes that are
	 * lower-cased the same way. toHexString drops leading zeros, so byte 0x0A gives a and is
	 * padded to 0a, keeping every byte at two digits. Returns null when MD5 is missing or uuid is
	 * empty.
	 */
	private String getUuidMd5() {
		String md5uuid = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			if (uuid.equals("000000000000000000000000000"))
				uuid = SystemProperties.get("ro.aceruuid",
						"000000000000000000000000000").toUpperCase(
						java.util.Locale.ENGLISH);

			int sLen = uuid.length();
			byte[] sArray = uuid.getBytes();

			if (sLen > 0) {
				md.update(sArray, 0, sLen);
				byte[] m = md.digest();

				StringBuilder result = new StringBuilder();
				StringBuilder hex = new StringBuilder();
				for (byte b : m) {
					hex.delete(0, hex.length());
					hex.append(Integer.toHexString(b & 0xFF));
					if (hex.length() == 1)
						hex.insert(0, '0');
					result.append(hex);
				}
				md5uuid = result.toString().toLowerCase(java.util.Locale.ENGLISH);
			} else {
				Log.d("LiveUpdaterService", "device has no uuid");
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("LiveUpdaterService", "no md5 algorith", e);
		}

		return md5uuid;
	}

	/**
	 * The opt-in setting defaults to 1, so only an explicit 0 hides the serial; the placeholder
	 * returned then also disables the FUBDLR header in checkForUpdate.
	 */
	private String getSerialNumber() {
		String serialNumber = "0000000000000000000000";

		if (Settings.System.getInt(resolver, "acer_ueip_option",
				1) == 0) {
			Log.d("LiveUpdaterService",
					"Can not get the device SN. The user didn't agree to access it!");
		} else {
			serialNumber = SystemProperties.get("ro.device.sn",
					"0000000000000000000000");
		}

		return serialNumber;
	}

	/**
	 * Null when the package lookup fails; checkForUpdate then leaves out the Client parameter.
	 */
	private String getAppVersionName() {
		String versionName = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e("LiveUpdaterService", "Can not get the app version name", e);
		}

		return versionName;
	}

	/**
	 * Encodes the current day: month, day and year minus 2000 each through toLetter, followed by
	 * their numeric sum. For example month 3, day 15 and year offset 10 give C, O, J and 28, so
	 * the header is [FUB],FUB=COJ28,OTA=. A year offset above 31 maps to A.
	 */
	private String buildFubHeader() {
		String header = "";

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);

		header = "[FUB],FUB=" + toLetter(month) + toLetter(day)
				+ toLetter(year) + String.valueOf(day + month + year) + ",OTA=";
		Log.d("LiveUpdaterService", "Header_PUBDLR : " + header);
		return header;
	}

	/**
	 * Classifies the build by the fourth part of pandoraId. RV05RB01 matches RV, two digits or
	 * capitals, R, A to C and two digits, giving 1. D1234567 matches D plus seven digits, giving
	 * 2. Anything else, or an id without six parts, gives 0.
	 */
	private int getSkuType() {
		int type = 0;
		String[] version = pandoraId.split("_");
		if (version.length == 6) {
			String platform = version[3];
			if (platform != null) {
				if (platform.matches("RV[0-9A-Z]{2}R[ABC][0-9]{2}")) {
					type = 1;
				} else if (platform.matches("D[0-9]{7}")) {
					type = 2;
				}
			}
		}

		return type;
	}

	/**
	 * 0 when not connected or for unlisted types, 1 Wi-Fi, 2 mobile or WiMAX at home, 3 the same
	 * while roaming, 4 Ethernet, 5 Bluetooth.
	 */
	int getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = ((networkInfo != null) && (networkInfo
				.isConnected()));
		if (isConnected) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			}
			if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					|| (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX)) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				boolean isRoaming = tm.isNetworkRoaming();
				return isRoaming ? 3 : 2;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				return 4;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
				return 5;
			}
		}

		return 0;
	}

	/**
	 * Downloads filename into the update directory, resuming from its current length. Returns 1
	 * when complete (also when already complete), 0 when the server length does not fit or the
	 * folder cannot be made, 2 on an IO error, 3 when interrupted, and 4 when space is short.
	 * Partial data stays on disk after 2 and 3 so a later call can resume.
	 */
	int downloadWithResume(String url, String filename) {
		int result = 0;
		// Before Ice Cream Sandwich, Notification.Builder progress bars are not available, so the
		// older loop with setLatestEventInfo is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			result = downloadPlain(url, filename);
			return result;
		}

		int pos = 0;
		int size = 0;
		int speed = 0;
		boolean cancelled = false;
		Intent resumeIntent = new Intent(this, LiveUpdaterService.class);
		resumeIntent.setAction("com.galdador.android.liveupdater.RESUME");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				resumeIntent, 0);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.state_download).setWhen(0)
				.setAutoCancel(false).setOngoing(true)
				.setContentTitle(getResources().getString(R.string.update_downloading_message))
				.setContentText("0%").setContentIntent(pendingIntent);
		FileOutputStream fos = null;
		try {
			// pos counts the bytes already on disk in the current update directory; size is the
			// expected total that parseDiagnostic stored in filesize.
			pos = getFileLength(filename);
			size = (int) Settings.System.getLong(resolver,
					"alu.sys.settings.filesize", 0);

			// A complete file returns before any notification or foreground state is set up.
			if (pos > 0 && pos == size)
				return 1;

			// Whole percent as pos divided by one hundredth of size; pos 400 of size 1000 gives
			// 400 / 10 = 40.
			int prevProgress = (int) ((float) pos / ((float) size / 100.0f));

			builder.setContentText(new StringBuilder().append(
					Formatter.formatFileSize(this, pos)).append("/")
					.append(Formatter.formatFileSize(this, size)).append("  ")
					.append(String.valueOf(prevProgress)).append("%")
					.toString());
			builder.setProgress(100, prevProgress, false);
			notificationManager
					.notify(102, builder.getNotification());
			// Foreground state makes the process less likely to be killed during the transfer;
			// each later exit calls stopForeground.
			startForeground(105, new Notification());

			Message msg = handler.obtainMessage();
			msg.what = 18;
			msg.arg1 = prevProgress;
			handler.sendMessage(msg);

			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("Cache-Control",
					"no-transform");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			// A partial file resumes with an open-ended Range header. A fresh start resets the
			// accumulated download_time.
			if (pos > 0) {
				conn.setRequestProperty("Range",
						"bytes=" + pos + "-");
			} else if (pos == 0) {
				updateDownloadTime(-1);
			}
			conn.connect();
			int newLength = conn.getContentLength();
			// The body must exactly fill the gap: size 1000 with pos 400 needs a content length of
			// 600. A mismatch or unknown length sends message 7 with code string 0011 and returns
			// 0.
			if (newLength <= 0 || pos + newLength != size) {
				msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0011";
				handler.sendMessage(msg);

				stopForeground(true);
				return 0;
			}
			// hasEnoughSpace sends its own message and may switch download_sd to 1, which changes
			// getUpdateDir.
			if (!hasEnoughSpace(newLength)) {
				Log.d("LiveUpdaterService", "not enough space!");
				stopForeground(true);
				return 4;
			}
			// After such a switch the file length in the new directory differs from pos, so the
			// connection is dropped and the call starts again to build a Range from that length.
			if (getFileLength(filename) != pos) {
				// The download moved to the SD card: it goes on there from that file's length
				conn.disconnect();
				return downloadWithResume(url, filename);
			}

			File updateDir = new File(getUpdateDir());
			if (!updateDir.exists() || !updateDir.isDirectory()) {
				if (!updateDir.mkdir()) {
					Log.d("LiveUpdaterService", "Can't create the folder: "
							+ updateDir.getPath());
					handler.sendEmptyMessage(23);
					stopForeground(true);
					return 0;
				}

				// A new folder is made readable and searchable by others and writable only by the
				// owner.
				makeExecutable(updateDir);
			}

			InputStream is = conn.getInputStream();
			// Opened in append mode so resumed bytes follow the ones already on disk.
			fos = new FileOutputStream(new File(getUpdateDir(), filename), true);
			byte[] buf = new byte[10240];
			long prevTime = System.currentTimeMillis();
			int prevPos = pos;
			int len = -1;
			// read runs before cancelled is tested, so after an interrupt one more chunk is read
			// but not written.
			while ((len = is.read(buf)) > 0 && !cancelled) {
				fos.write(buf, 0, len);
				pos += len;
				long currTime = System.currentTimeMillis();
				int progress = (int) ((float) pos / ((float) size / 100.0f));
				// The notification and message 18 are refreshed when the whole percent changes or
				// more than 500 ms have passed. Speed is recomputed only on the time condition:
				// 300000 bytes over 600 ms give 300000 / 0.6 = 500000 bytes per second.
				if (prevProgress != progress || currTime - prevTime > 500L) {
					if (currTime - prevTime > 500L) {
						speed = (int) ((float) (pos - prevPos) / ((float) (currTime - prevTime) / 1000.0f));
						prevTime = System.currentTimeMillis();
						prevPos = pos;
					}

					builder.setContentText(new StringBuilder().append(
							Formatter.formatFileSize(this, pos)).append("/")
							.append(Formatter.formatFileSize(this, size))
							.append("  ").append(String.valueOf(progress))
							.append("%").append("  ")
							.append(Formatter.formatFileSize(this, speed))
							.append("/s").toString());
					builder.setProgress(100, progress, false);
					notificationManager.notify(102,
							builder.getNotification());
					prevProgress = progress;

					msg = handler.obtainMessage();
					msg.what = 18;
					msg.arg1 = prevProgress;
					handler.sendMessage(msg);
				}

				// Thread.interrupted clears the interrupt, so the CANCEL request is remembered
				// only through cancelled.
				cancelled = Thread.interrupted();
			}

			// Flushes the file to storage before success is reported, so a later MD5 check or
			// reboot sees every byte.
			fos.getFD().sync();
			fos.close();
			conn.disconnect();
		} catch (IOException e1) {
			Log.e("LiveUpdaterService",
					"IO Exception when download update body file", e1);
			int progress = (int) ((float) pos / ((float) size / 100.0f));
			builder.setContentText(new StringBuilder().append(
					Formatter.formatFileSize(this, pos)).append("/")
					.append(Formatter.formatFileSize(this, size)).append("  ")
					.append(String.valueOf(progress)).append("%").toString());
			builder.setProgress(100, progress, false);
			notificationManager
					.notify(102, builder.getNotification());
			result = 2;

			stopForeground(true);
			return result;
		} finally {
			// Runs on every return inside the try, early ones included; makeReadable checks that
			// the file exists first.
			closeQuietly(fos);
			makeReadable(new File(getUpdateDir(), filename));
		}
		if (cancelled) {
			stopForeground(true);
			result = 3;
			return result;
		}

		builder.setContentText(getResources().getString(R.string.update_downloadend_message));
		builder.setProgress(100, 100, false);
		notificationManager
				.notify(102, builder.getNotification());
		result = 1;
		stopForeground(true);

		return result;
	}

	/**
	 * Upper-case hex SHA-1 of the file contents, read in 1 KiB blocks; null when the file cannot
	 * be read or SHA-1 is missing.
	 */
	String computeSha1Hex(File in) {
		String res = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();

			FileInputStream fis = new FileInputStream(in);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
			fis.close();

			byte[] m = md.digest();

			StringBuilder result = new StringBuilder();
			StringBuilder hex = new StringBuilder();
			for (byte b : m) {
				hex.delete(0, hex.length());
				hex.append(Integer.toHexString(b & 0xFF));
				if (hex.length() == 1)
					hex.insert(0, '0');
				result.append(hex);
			}

			res = result.toString().toUpperCase(java.util.Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e1) {
			Log.e("LiveUpdaterService", "no SHA1 algorith", e1);
		} catch (FileNotFoundException e) {
			Log.e("LiveUpdaterService", "Error find file: ", e);
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
		}

		return res;
	}

	/**
	 * Turns exception text into a short tag for error codes: the text before the first colon is
	 * hashed with SHA-1 and the first 8 hex digits are kept. java.net.UnknownHostException: host
	 * hashes only the class name. Text without a colon is returned unchanged.
	 */
	private String getUuidPrefix(String timeStamp) {
		String uuidPrefix = timeStamp;
		String suffix = null;

		int cidx = timeStamp.indexOf(":");
		if (cidx != -1) {
			suffix = timeStamp.substring(0, cidx);
			suffix = sha1Hex(suffix);
			if (suffix != null && suffix.length() >= 8)
				uuidPrefix = suffix.substring(0, 8);
			else
				uuidPrefix = "00000000";
		}

		return uuidPrefix;
	}

	/**
	 * Stores the state in Secure settings before API 17 and in Global settings after it, which
	 * getLatestState mirrors. States 0 and 7 also delete the temporary and package files.
	 */
	void setClientState(int state) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Settings.Secure.putInt(resolver,
					"persist.sys.alu.latest_state", state);
		} else {
			Settings.Global.putInt(resolver,
					"persist.sys.alu.latest_state", state);
		}
		Log.d("LiveUpdaterService", " setClientState: " + state);
		if (0 == state || 7 == state) {
			deleteTempFiles();
		}
	}

	/**
	 * Builds one of the fixed dialogs chosen by state, replaces any dialog still showing, and
	 * shows it over other apps. msg is only read for states 7, 16, 19 and 22. States 19 and 22
	 * compare it with 1 to pick the success or failure texts, so those two need a non-null msg.
	 */
	void showStateDialog(int state, String msg) {
		AlertDialog.Builder builder = null;

		switch (state) {
		case 23:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.access_error_title)
					.setMessage(R.string.access_error_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 14:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.not_find_title)
					.setMessage(R.string.not_find_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 8:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.parse_error_title)
					.setMessage(R.string.parse_error_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 15:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.no_sdcard_title)
					.setMessage(R.string.no_sdcard_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 10:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.wifi_select_title)
					.setMessage(R.string.wifi_select_message)
					.setPositiveButton(R.string.wifi,
							new ServiceWifiSettingsClickListener(this))
					.setNegativeButton(android.R.string.cancel,
							new ServiceDismissClickListener(this));
			break;
		case 6:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.roam_alert_title)
					.setMessage(R.string.roam_alert_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 5:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.no_network_title)
					.setMessage(R.string.no_network_message)
					.setPositiveButton(R.string.wifi_settings,
							new ServiceWifiSettingsClickListener(this))
					.setNegativeButton(android.R.string.cancel,
							new ServiceDismissClickListener(this));
			break;
		case 9:
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.no_update_title)
					.setMessage(R.string.no_update_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 7:
			// A null msg gives the plain network text; otherwise the code string, such as
			// 0006:1a2b3c4d, is appended after a blank line.
			String message = null;
			if (msg == null) {
				message = getResources().getString(R.string.network_issue_message);
			} else {
				message = getResources().getString(R.string.network_issue_message)
						+ "\n\n" + msg;
			}
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 21:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.md5_error_title)
					.setMessage(R.string.md5_error_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 16:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.not_enoughspace_title)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 19:
			builder = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(
							msg.equals("1") ? R.drawable.ic_success
									: R.drawable.ic_fail)
					.setTitle(
							msg.equals("1") ? R.string.install_ok_title
									: R.string.install_fail_title)
					.setMessage(
							msg.equals("1") ? R.string.install_ok_message
									: R.string.install_fail_message)
					.setPositiveButton(R.string.reboot,
							new RebootClickListener(this));
			break;
		case 22:
			builder = new AlertDialog.Builder(this)
					.setIcon(
							msg.equals("1") ? R.drawable.ic_success
									: R.drawable.ic_fail)
					.setTitle(
							msg.equals("1") ? R.string.update_ok_title
									: R.string.update_fail_title)
					.setMessage(
							msg.equals("1") ? R.string.update_ok_message
									: R.string.update_fail_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 11:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.not_owner_title)
					.setMessage(R.string.not_owner_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 20:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.out_of_space_title)
					.setMessage(R.string.out_of_space_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		case 24:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.state_warning)
					.setTitle(R.string.parse_error_title)
					.setMessage(R.string.parse_diagnostic_error_message)
					.setPositiveButton(android.R.string.ok,
							new ServiceDismissClickListener(this));
			break;
		}
		// Only one dialog is kept; cancelling the old one runs its cancel listener, so a showing
		// state 19 dialog that is replaced here fires RebootOnCancelListener.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		dialog = builder.create();
		// State 19 is built non-cancelable, so back does not close it; its cancel listener still
		// runs when code cancels it.
		if (state == 19)
			dialog.setOnCancelListener(new RebootOnCancelListener(this));
		// A service has no activity window, so the dialog needs the system alert window type to be
		// shown at all.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		// From Lollipop on, the buttons exist only after show, which is why the text size of 13 sp
		// is set afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			if (positiveButton != null) {
				positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			}
			if (negativeButton != null) {
				negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
			}
		}
	}

	/**
	 * false gives an indeterminate, non-cancelable busy dialog; true gives a 0 to 100 download
	 * dialog with Cancel and Hide buttons. Opening the download dialog clears resumeProgress,
	 * since the RESUME request has now been served.
	 */
	void showProgressDialog(boolean download) {
		if (!download) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgressNumberFormat(null);
				progressDialog.setProgressPercentFormat(null);
			} else {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progressDialog.setMessage(getResources().getString(R.string.progress));
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			progressDialog.show();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setProgressNumberFormat(null);
			}
			progressDialog.setTitle(getResources().getString(R.string.update_downloading_title));
			progressDialog.setMessage(getResources().getString(R.string.update_downloading_message));
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(android.R.string.cancel),
					new CancelDownloadClickListener(this));
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.update_downloading_hide),
					new HideProgressClickListener(this));
			progressDialog.show();
			resumeProgress = false;
		}
	}

	/**
	 * The target must keep 50 MiB (52428800 bytes) free beyond the remaining length. Cache is
	 * tried first. If the resource allows the SD card, download_sd is set to 1 before the SD card
	 * is checked, so later getUpdateDir calls point at the card even when this returns false.
	 * Failure sends message 15 (no card) or 16 with the needed size.
	 */
	private boolean hasEnoughSpace(long newLength) {
		int errorMsg = R.string.not_enoughspace_cache;
		long cacheFreeBytes = newLength + 52428800L;
		// For 600 bytes still to fetch, more than 52429400 bytes must be free in the cache.
		if (cacheFreeBytes < getCacheFreeBytes()) {
			return true;
		}
		if (getResources().getBoolean(R.bool.download_sdcard)) {
			if (Settings.System.getInt(resolver,
					"alu.sys.settings.download_sd", 0) == 0) {
				Settings.System.putInt(resolver,
						"alu.sys.settings.download_sd", 1);
			}
			if (!Environment.MEDIA_MOUNTED.equals(getExternalSdState())) {
				handler.sendEmptyMessage(15);
				return false;
			}
			errorMsg = R.string.not_enoughspace_sdcard;
			if (newLength + 52428800L < getSdFreeBytes())
				return true;
		}
		long size = newLength + 52428800L;
		String fileSize = Formatter.formatFileSize(this, size);
		Message msg = handler.obtainMessage();
		msg.what = 16;
		msg.obj = String.format(getResources().getString(errorMsg), fileSize);
		handler.sendMessage(msg);
		return false;
	}

	/**
	 * Same flow and return codes as downloadWithResume, for platforms before Ice Cream Sandwich.
	 * It updates one legacy Notification with setLatestEventInfo, does not sync the file before
	 * closing, and does not change permissions on a folder it creates.
	 */
	private int downloadPlain(String url, String filename) {
		int result = 0;
		int pos = 0;
		int size = 0;
		int speed = 0;
		boolean cancelled = false;
		Intent resumeIntent = new Intent(this, LiveUpdaterService.class);
		resumeIntent.setAction("com.galdador.android.liveupdater.RESUME");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				resumeIntent, 0);
		Notification notif = new Notification(R.drawable.state_download,
				getResources().getString(R.string.update_downloading_message), System.currentTimeMillis());
		notif.setLatestEventInfo(this, getResources().getString(R.string.update_downloading_message),
				"0%", pendingIntent);
		FileOutputStream fos = null;
		try {
			pos = getFileLength(filename);
			size = (int) Settings.System.getLong(resolver,
					"alu.sys.settings.filesize", 0);

			if (pos > 0 && pos == size)
				return 1;

			int prevProgress = (int) ((float) pos / ((float) size / 100.0f));
			String contentText = new StringBuilder().append(
					Formatter.formatFileSize(this, pos)).append("/")
					.append(Formatter.formatFileSize(this, size)).append("  ")
					.append(String.valueOf(prevProgress)).append("%")
					.toString();
			notif.setLatestEventInfo(this, getResources().getString(
					R.string.update_downloading_message), contentText,
					pendingIntent);
			notificationManager.notify(102, notif);
			startForeground(105, new Notification());

			Message msg = handler.obtainMessage();
			msg.what = 18;
			msg.arg1 = prevProgress;
			handler.sendMessage(msg);

			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("Cache-Control",
					"no-transform");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			if (pos > 0) {
				conn.setRequestProperty("Range",
						"bytes=" + pos + "-");
			} else if (pos == 0) {
				updateDownloadTime(-1);
			}
			conn.connect();
			int newLength = conn.getContentLength();
			if (newLength <= 0 || pos + newLength != size) {
				msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0011";
				handler.sendMessage(msg);
				stopForeground(true);

				return 0;
			}
			if (!hasEnoughSpace(newLength)) {
				Log.d("LiveUpdaterService", "not enough space!");
				stopForeground(true);
				return 4;
			}
			// As in downloadWithResume, a length change means hasEnoughSpace moved the target to
			// the SD card, so the call restarts from the new file.
			if (getFileLength(filename) != pos) {
				// The download moved to the SD card: it goes on there from that file's length
				conn.disconnect();
				return downloadPlain(url, filename);
			}
			File updateDir = new File(getUpdateDir());
			if ((!updateDir.exists() || !updateDir.isDirectory())
					&& !updateDir.mkdir()) {
				Log.d("LiveUpdaterService", "Can't create the folder: "
						+ updateDir.getPath());
				handler.sendEmptyMessage(23);
				stopForeground(true);
				return 0;
			}

			InputStream is = conn.getInputStream();
			fos = new FileOutputStream(new File(getUpdateDir(), filename), true);
			byte[] buf = new byte[10240];
			long prevTime = System.currentTimeMillis();
			int prevPos = pos;
			int len = -1;
			while ((len = is.read(buf)) > 0 && !cancelled) {
				fos.write(buf, 0, len);
				pos += len;
				long currTime = System.currentTimeMillis();
				int progress = (int) ((float) pos / ((float) size / 100.0f));
				if (prevProgress != progress || currTime - prevTime > 500L) {
					if (currTime - prevTime > 500L) {
						speed = (int) ((float) (pos - prevPos) / ((float) (currTime - prevTime) / 1000.0f));
						prevTime = System.currentTimeMillis();
						prevPos = pos;
					}
					contentText = new StringBuilder()
							.append(Formatter.formatFileSize(this, pos))
							.append("/")
							.append(Formatter.formatFileSize(this, size))
							.append("  ").append(String.valueOf(progress))
							.append("%").append("  ")
							.append(Formatter.formatFileSize(this, speed))
							.append("/s").toString();
					notif.setLatestEventInfo(this, getResources().getString(
							R.string.update_downloading_message), contentText,
							pendingIntent);
					notificationManager.notify(102, notif);
					prevProgress = progress;

					msg = handler.obtainMessage();
					msg.what = 18;
					msg.arg1 = prevProgress;
					handler.sendMessage(msg);
				}

				cancelled = Thread.interrupted();
			}

			fos.close();
			conn.disconnect();
		} catch (IOException e) {
			Log.e("LiveUpdaterService",
					"IO Exception when download update body file", e);

			int progress = (int) ((float) pos / ((float) size / 100.0f));
			String contentText = new StringBuilder().append(
					Formatter.formatFileSize(this, pos)).append("/")
					.append(Formatter.formatFileSize(this, size)).append("  ")
					.append(String.valueOf(progress)).append("%").toString();
			notif.setLatestEventInfo(this, getResources().getString(
					R.string.update_downloading_message), contentText,
					pendingIntent);
			notificationManager.notify(102, notif);

			result = 2;

			stopForeground(true);
			return result;
		} finally {
			closeQuietly(fos);
			makeReadable(new File(getUpdateDir(), filename));
		}
		if (cancelled) {
			stopForeground(true);
			result = 3;
			return result;
		}

		notif.setLatestEventInfo(
				this,
				getResources().getString(
						R.string.update_downloading_message),
				getResources().getString(
						R.string.update_downloadend_message), pendingIntent);
		notificationManager.notify(102, notif);
		result = 1;
		stopForeground(true);

		return result;
	}

	/**
	 * progressDialog is cleared only when it was showing; a dialog that was built but not shown
	 * stays referenced.
	 */
	final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * A positive value adds seconds or other units to the stored total, a negative value resets it
	 * to 0, and 0 changes nothing; each download start passes -1.
	 */
	void updateDownloadTime(int time) {
		if (time > 0) {
			int downloadTime = Settings.System.getInt(resolver,
					"alu.sys.settings.download_time", 0);
			downloadTime += time;
			Settings.System.putInt(resolver, "alu.sys.settings.download_time",
					downloadTime);
		} else if (time < 0)
			Settings.System.putInt(resolver, "alu.sys.settings.download_time", 0);
	}

	/**
	 * Errors on close are logged and swallowed, so it can be called in finally blocks after the
	 * stream was already closed.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("LiveUpdaterService", "Error closing: " + e.toString());
			}
		}
	}

	/**
	 * Makes the file readable by everyone and writable only by its owner.
	 */
	private void makeReadable(File file) {
		if (file.exists()) {
			file.setReadable(true, false);
			file.setWritable(true, true);
		}
	}

	/**
	 * Downloads the diagnostic zip for version url into /cache/alu and unpacks it into
	 * diagnostic.xml. Returns true only when at least one entry was unpacked. Each failure returns
	 * false, and only manual checks send message 7 with a code string or message 16 or 23.
	 */
	boolean downloadDiagnosticFile(String url) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			URL u = new URL(buildDownloadUrl(url));
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("Cache-Control", "no-transform");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.connect();

			int size = conn.getContentLength();
			// Only 0 stops here; an unknown length of -1 passes this check and the space check
			// below.
			if (size == 0) {
				if (!autoCheck) {
					Message msg = handler.obtainMessage();
					msg.what = 7;
					msg.obj = "0007";
					handler.sendMessage(msg);
				}

				return false;
			}

			// Needs the zip size plus 5 MiB (5242880 bytes) to be free in the cache.
			if (size + 5242880L >= getCacheFreeBytes()) {
				Log.d("LiveUpdaterService", "cache has no available space!!!");
				if (!autoCheck) {
					String fileSize = Formatter.formatFileSize(this, size + 5242880L);
					Message msg = handler.obtainMessage();
					msg.what = 16;
					msg.obj = String.format(getResources().getString(R.string.not_enoughspace_cache), fileSize);
					handler.sendMessage(msg);
				}

				return false;
			}

			File diagnosticFile = new File("/cache/alu");
			if (!diagnosticFile.exists() || !diagnosticFile.isDirectory()) {
				if (!diagnosticFile.mkdir()) {
					if (!autoCheck) {
						handler.sendEmptyMessage(23);
					}

					return false;
				}

				makeExecutable(diagnosticFile);
			}

			InputStream is = conn.getInputStream();
			fos = new FileOutputStream(new File("/cache/alu",
					"diagnostic.zip"));
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.getFD().sync();
			fos.close();

			conn.disconnect();
		} catch (IOException e1) {
			Log.e("LiveUpdaterService",
					"IO Exception when download diagnostic file", e1);
			if (!autoCheck) {
				Message msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0008:" + getUuidPrefix(e1.toString());
				handler.sendMessage(msg);
			}

			return false;
		} finally {
			closeQuietly(fos);
			makeReadable(new File("/cache/alu", "diagnostic.zip"));
		}

		boolean fileDownloaded = false;
		try {
			fis = new FileInputStream(new File("/cache/alu", "diagnostic.zip"));
			ZipInputStream zin = new ZipInputStream(fis);
			ZipEntry ze = null;
			// Every entry is written to the same diagnostic.xml, replacing the previous one, so
			// the last entry's content remains. Copying goes one byte per read call.
			while ((ze = zin.getNextEntry()) != null) {
				Log.d("LiveUpdaterService", "Decompress Unzipping "
						+ ze.getName());

				fos = new FileOutputStream(new File("/cache/alu", "diagnostic.xml"));
				for (int c = zin.read(); c != -1; c = zin.read()) {
					fos.write(c);
				}
				zin.closeEntry();
				fos.getFD().sync();
				fos.close();

				fileDownloaded = true;
			}
			zin.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			if (!autoCheck) {
				Message msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0009:" + getUuidPrefix(e.toString());
				handler.sendMessage(msg);
			}

			return false;
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
			makeReadable(new File("/cache/alu",
					"diagnostic.xml"));
		}

		if (!fileDownloaded) {
			if (!autoCheck) {
				Message msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0010";
				handler.sendMessage(msg);
			}

			return false;
		}

		return true;
	}

	/**
	 * Length of filename in the current update directory, or 0 when it is missing. A length that
	 * turns negative in the int cast counts as 0.
	 */
	private int getFileLength(String filename) {
		int length = 0;
		File downloadFile = new File(getUpdateDir(), filename);
		if (downloadFile.exists()) {
			int tmp = (int) downloadFile.length();
			if (tmp >= 0)
				length = tmp;
			else
				length = 0;
		}

		return length;
	}

	/**
	 * Starts a thread only when none is alive; callers set autoCheck and the state before calling,
	 * because the thread reads them.
	 */
	private void startUpdateThread() {
		if (downloadThread == null
				|| downloadThread.getState() == java.lang.Thread.State.TERMINATED) {
			downloadThread = new Thread(downloadRunnable);
			downloadThread.start();
		}
	}

	void cancelNotification(int notificationId) {
		notificationManager.cancel(notificationId);
	}

	/**
	 * Like makeReadable, and also gives everyone execute (search) permission, which directories
	 * need to be entered.
	 */
	private void makeExecutable(File file) {
		if (file.exists()) {
			file.setReadable(true, false);
			file.setWritable(true, true);
			file.setExecutable(true, false);
		}
	}

	/**
	 * Classifies an update list node name split on underscores: source kind, source version,
	 * target kind, target version. Returns 1 for an app update, 2 for a system update from exactly
	 * the running version, 3 for one whose source is RV00RC00, and 0 otherwise or for fewer than
	 * four parts.
	 */
	private int getUpdateType(String updatelistItem) {
		int updateType = 0;

		String[] item = updatelistItem.split("_");
		if (item.length < 4) {
			return updateType;
		}
		// App nodes compare the installed version name as a string. With 1.000.05 installed,
		// APP_1.000.05_APP_1.000.06 and APP_0.000.00_APP_1.000.06 both give 1, because 1.000.05
		// sorts before 1.000.06.
		if ("APP".equals(item[0]) && "APP".equals(item[2])) {
			String currentVersion;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				currentVersion = packageInfo.versionName;

				if (currentVersion == null) {
					return updateType;
				}
			} catch (NameNotFoundException e) {
				Log.e("LiveUpdaterService", "Can not get the app version name",
						e);
				return updateType;
			}

			String sourceVersion = item[1];
			String targetVersion = item[3];
			Log.d("LiveUpdaterService", "currentVersion: " + currentVersion);
			Log.d("LiveUpdaterService", "sourceVersion: " + sourceVersion);
			Log.d("LiveUpdaterService", "targeVersion: " + targetVersion);
			if (currentVersion.equals(sourceVersion)
					&& currentVersion.compareTo(targetVersion) < 0) {
				updateType = 1;
			} else if (sourceVersion.equals("0.000.00")
					&& currentVersion.compareTo(targetVersion) < 0) {
				updateType = 1;
			}

			return updateType;
		}

		// For skuType 1 the version is reordered with reformatVersion before the region is
		// prefixed, so EU_RV05RB01 becomes EURBRV0501; for skuType 2 region and version are simply
		// joined.
		String sourceVersion = item[1];
		String sourceNumber = "";
		if (skuType == 1) {
			sourceNumber = item[0] + reformatVersion(sourceVersion);
		} else if (skuType == 2) {
			sourceNumber = item[0] + item[1];
		} else {
			Log.d("LiveUpdaterService", "illegal sourceNumber: "
					+ sourceVersion);
			return updateType;
		}

		String targetVersion = item[3];
		String targetNumber = "";
		if (skuType == 1) {
			targetNumber = item[2] + reformatVersion(targetVersion);
		} else if (skuType == 2) {
			targetNumber = item[2] + item[3];
		} else {
			Log.d("LiveUpdaterService", "illegal targetNumber: "
					+ targetVersion);
			return updateType;
		}

		String[] version = pandoraId.split("_");
		if (version.length != 6) {
			return updateType;
		}

		String currentNumber = "";
		if (skuType == 1) {
			currentNumber = version[1] + reformatVersion(version[3]);
		} else if (skuType == 2) {
			currentNumber = version[1] + version[3];
		} else {
			Log.d("LiveUpdaterService", "illegal currenNumber: " + version[3]);
			return updateType;
		}

		Log.d("LiveUpdaterService", "currentVersion: " + currentNumber);
		Log.d("LiveUpdaterService", "sourceVersion: " + sourceNumber);
		Log.d("LiveUpdaterService", "targeVersion: " + targetNumber);
		// compareTo is a character-by-character comparison, so both version strings must share one
		// fixed layout for the ordering to hold.
		if (currentNumber.equals(sourceNumber)
				&& currentNumber.compareTo(targetNumber) < 0) {
			updateType = 2;
		} else if (sourceVersion.equals("RV00RC00")
				&& currentNumber.compareTo(targetNumber) < 0) {
			updateType = 3;
		}

		return updateType;
	}

	/**
	 * Always the download directory plus /alu, so it moves with download_sd.
	 */
	private String getUpdateDir() {
		return getDownloadDir() + "/alu";
	}

	private String getTestServerUrl(int filetype) {
		String url = null;
		if (isDebugEnabled
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String testServerUrlFile = Environment.getExternalStorageDirectory()
					+ "/alu/serverinfo.txt";
			File serverFile = new File(testServerUrlFile);
			if (serverFile.exists() && serverFile.canRead()
					&& serverFile.length() != 0) {
				Log.d("LiveUpdaterService", "getTestServerUrl: " + testServerUrlFile);
				try {
					FileReader fileReader = new FileReader(serverFile);
					BufferedReader in = new BufferedReader(fileReader);
					String serverInfoServer = null;
					String controlFileServer = null;
					int line = 0;
					String str;
					while ((str = in.readLine()) != null) {
						line++;
						if (line == 1)
							serverInfoServer = str;
						if (line == 2)
							controlFileServer = str;
					}
					in.close();

					if (filetype == 0) {
						url = serverInfoServer;
					} else if (filetype == 1) {
						url = controlFileServer;
					}
				} catch (FileNotFoundException e) {
					Log.e("LiveUpdaterService", "Error find file: ", e);
				} catch (IOException e) {
					Log.e("LiveUpdaterService", "Error reading: " + e.toString());
				}
			} else {
				Log.d("LiveUpdaterService", "getTestServerUrl fail: " + testServerUrlFile);
			}
		}

		return url;
	}

	/**
	 * The SD card is used only when the download_sdcard resource is true and download_sd is 1;
	 * otherwise it is the platform download cache directory.
	 */
	private String getDownloadDir() {
		String path = null;
		if (getResources().getBoolean(R.bool.download_sdcard)
				&& 1 == Settings.System.getInt(resolver,
						"alu.sys.settings.download_sd", 0)) {
			path = getExternalSdPath();
		} else {
			path = Environment.getDownloadCacheDirectory().getPath();
		}

		return path;
	}

	// Maps 1-26 to 'A'-'Z' and 27-31 to '1'-'5'; anything else gives 'A'.
	private String toLetter(int number) {
		char letter = 'A';
		if (number >= 1 && number <= 26)
			letter = (char) ('A' + (number - 1));
		else if (number >= 27 && number <= 31)
			letter = (char) ('0' + (number - 26));
		return String.valueOf(letter);
	}

	/**
	 * Moves characters 5 and 6 to the front: RV05RB01 splits into RV05, RB and 01 and becomes
	 * RBRV0501. The source must have at least six characters, or substring throws.
	 */
	private String reformatVersion(String source) {

		String subFirst = source.substring(0, 4);
		String subLast = source.substring(6);
		String subMid = source.substring(4, 6);

		String dest = subMid + subFirst + subLast;

		return dest;
	}

	/**
	 * Uses Environment.getExternalSdState where the platform provides it. A mounted card whose
	 * path is the emulated primary storage is reported as removed unless sdswap is enabled.
	 * Without that method it asks the mount service, and a remote failure counts as removed.
	 */
	private String getExternalSdState() {
		String state;
		try {
			state = Environment.getExternalSdState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String sdcardpath = getExternalSdPath();
				String storagePath = Environment
						.getExternalStorageDirectory().getPath();

				Log.d("LiveUpdaterService", "Sd card path: " + sdcardpath);
				Log.d("LiveUpdaterService", "external storage path: "
						+ storagePath);

				if (!"1".equals(SystemProperties
						.get("persist.sys.sdswap.enabled"))
						&& (sdcardpath.equals(storagePath))
						&& Environment.isExternalStorageEmulated()) {
					state = Environment.MEDIA_REMOVED;
				}
			}
		} catch (NoSuchMethodError e) {
			try {
				state = IMountService.Stub.asInterface(
						ServiceManager.getService("mount"))
						.getVolumeState(getExternalSdPath());
			} catch (RemoteException e1) {
				Log.w("LiveUpdaterService",
						"Failed to read external storage state; assuming REMOVED: "
								+ e1);
				state = Environment.MEDIA_REMOVED;
			}
		}

		return state;
	}

	/**
	 * Lower-cases the path and keeps the 16-character Application\OTA\ prefix with forward slashes
	 * plus the next 18 characters. Anything after those 18 is dropped, and a shorter path makes
	 * substring throw.
	 */
	private String toLowerPath(String path) {
		String lower = path.toLowerCase(java.util.Locale.ENGLISH);
		int start = "Application\\OTA\\".length();
		int len = 18;
		String version = lower.substring(start, start + len);
		String basePath = lower.substring(0, start);

		basePath = basePath.replace('\\', '/');
		String result = basePath + version;
		return result;
	}

	/**
	 * Uses Environment.getExternalSdDirectory where available, otherwise a fixed path by API
	 * level. If primary storage is itself removable, the primary storage path is used instead.
	 */
	private String getExternalSdPath() {
		String path;
		try {
			path = Environment.getExternalSdDirectory().getPath();
		} catch (NoSuchMethodError e) {
			Log.e("LiveUpdaterService", "no method getExternalSdDirectory()", e);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				path = "/mnt/external_sd";
			} else {
				path = "/storage/sdcard1";
			}
		}

		if (Environment.isExternalStorageRemovable()) {
			Log.d("LiveUpdaterService",
					"External Storage is removable, SDSWAP should be enabled!");
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getPath();
			if (!path.equals(externalStoragePath)) {
				path = externalStoragePath;
			}
		}

		return path;
	}

	private String buildDownloadUrl(String ver) {
		String url = (skuType == 2) ? "http://203.0.113.23/GDFiles/daily/"
				: getTestServerUrl(1);
		if (url == null) {
			url = "http://downloads.example/GDFiles/";
		}
		url += toLowerPath(ver) + "/"
				+ "Fixpack-D.zip";

		String message = readUpdateListMessage();
		if (message != null) {
			message = message.replace(" ", "%20");
			url += message + deviceSerial;
		}

		return url;
	}

	/**
	 * Block count is widened to long before multiplying so large partitions do not overflow int.
	 */
	private long getDataFreeBytes() {
		StatFs downloadStatFs = new StatFs("/data");
		long downloadAvailable = (downloadStatFs.getAvailableBlocks() * (long) downloadStatFs
				.getBlockSize());
		return downloadAvailable;
	}

	/**
	 * Same as buildDownloadUrl but ends in Fixpack-B.zip; it is the package-visible one, so other
	 * classes can build this address.
	 */
	final String buildBackupUrl(String ver) {
		String url = (skuType == 2) ? "http://203.0.113.23/GDFiles/daily/"
				: getTestServerUrl(1);
		if (url == null) {
			url = "http://downloads.example/GDFiles/";
		}
		url += toLowerPath(ver) + "/"
				+ "Fixpack-B.zip";

		String message = readUpdateListMessage();
		if (message != null) {
			message = message.replace(" ", "%20");
			url += message + deviceSerial;
		}

		return url;
	}

	private long getSdFreeBytes() {
		StatFs sdStatFs = new StatFs(getExternalSdPath());
		long sdAvailable = (sdStatFs.getAvailableBlocks() * (long) sdStatFs
				.getBlockSize());
		return sdAvailable;
	}

	/**
	 * Gives OTA_version_1, then 8 hex digits from two random numbers below 65535, then the first
	 * 10 hex digits of SHA-1 over the same text plus *ALU. With version 1.000.05: OTA_1.000.05_1 +
	 * 00A31F20 + 10 digits. A failed lookup uses version 0.000.00. The prefix argument is not
	 * used.
	 */
	private String buildUserAgent(String prefix) {
		String currentVersion;
		String header = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			currentVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e("LiveUpdaterService", "Can not get the app version name", e);
			currentVersion = "0.000.00";
		}
		Log.d("LiveUpdaterService", "LiveUpdater version : "
				+ currentVersion);

		String version = "OTA_" + currentVersion;

		Random rand = new Random();
		String random_str = String.format("%04X", rand.nextInt(65535));
		String time_str = String.format("%04X", rand.nextInt(65535));
		String imei_str = random_str + time_str;
		String sha1_string = sha1Hex(version + "_" + "1" + imei_str + "*ALU");
		header = version + "_" + "1" + imei_str
				+ sha1_string.substring(0, 10);

		Log.d("LiveUpdaterService", "Header_UserAgent : " + header);

		return header;
	}

	private long getCacheFreeBytes() {
		StatFs cacheStatFs = new StatFs(Environment.getDownloadCacheDirectory()
				.getPath());
		long downloadAvailable = (cacheStatFs.getAvailableBlocks() * (long) cacheStatFs
				.getBlockSize());
		return downloadAvailable;
	}

	/**
	 * Signature header: 1, the 40-digit SHA-1 of the current updatelist.xml (or of the
	 * empty-string hash input), 7 random hex digits, then 10 digits of SHA-1 over those parts plus
	 * the serial and a final 1. The serial is only inside the hash and is sent separately as the
	 * SN header.
	 */
	private String buildAcerHeader(String serialNumber) {
		String acerHeader = "";

		Random rand = new Random();
		String random_str = String.format("%04X", rand.nextInt(65535));
		String time_str = String.format("%04X", rand.nextInt(65535));
		String imei_str = (random_str + time_str).substring(1);

		File updateListFile = new File("/cache/alu",
				"updatelist.xml");
		String listHash = "";
		if (updateListFile.exists()) {
			listHash = computeSha1Hex(updateListFile);
		} else {
			listHash = sha1Hex("");
		}
		acerHeader = "1" + listHash + imei_str
				+ sha1Hex("1" + listHash + imei_str + serialNumber + "1").substring(0, 10);
		Log.d("LiveUpdaterService", "Header_SN : " + serialNumber);
		Log.d("LiveUpdaterService", "Header_Signature : " + acerHeader);

		return acerHeader;
	}

	/**
	 * Upper-case hex SHA-1 of the string bytes; an empty string hashes a single zero byte instead
	 * of no input. Callers take substrings of the result, so a null from a missing algorithm would
	 * make them throw.
	 */
	private String sha1Hex(String sig) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();

			int sLen = sig.length();
			byte[] sArray = sig.getBytes();

			if (sLen == 0) {
				md.update((byte) 0);
			} else {
				md.update(sArray, 0, sLen);
			}

			byte[] m = md.digest();

			StringBuilder digestHex = new StringBuilder();
			StringBuilder hex = new StringBuilder();
			for (byte b : m) {
				hex.delete(0, hex.length());
				hex.append(Integer.toHexString(b & 0xFF));
				if (hex.length() == 1)
					hex.insert(0, '0');
				digestHex.append(hex);
			}

			result = digestHex.toString().toUpperCase(java.util.Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			Log.e("LiveUpdaterService", "no SHA1 algorith", e);
		}

		return result;
	}

	/**
	 * First firing one hour from now, then every hour, on elapsed time. ELAPSED_REALTIME does not
	 * wake a sleeping device, so alarms wait until it wakes. FLAG_UPDATE_CURRENT with the same
	 * intent replaces an earlier alarm instead of adding one.
	 */
	private void scheduleAlarm() {
		Intent intent = new Intent(this, LiveUpdaterService.class);
		intent.setAction("com.galdador.android.liveupdater.SCHEDULE");
		PendingIntent pending = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		long time = SystemClock.elapsedRealtime();
		time += AlarmManager.INTERVAL_HOUR;
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, time,
				AlarmManager.INTERVAL_HOUR, pending);
	}

	/**
	 * Builds an intent equal to the one in scheduleAlarm so the PendingIntent matches and the
	 * alarm is removed.
	 */
	private void cancelAlarm() {
		Intent intent = new Intent(this, LiveUpdaterService.class);
		intent.setAction("com.galdador.android.liveupdater.SCHEDULE");
		PendingIntent pending = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pending);
	}

	/**
	 * Reads from the same settings table that setClientState writes on this API level; an unset
	 * state is 0.
	 */
	final int getLatestState() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(resolver, "persist.sys.alu.latest_state", 0);
		}
		else {
			return Settings.Secure.getInt(resolver, "persist.sys.alu.latest_state", 0);
		}
	}

	private void migrateLatestState() { // Move the latest state from Secure to Global settings on API 17+.
		// After a copy the Secure value is set to -1, so later starts skip the migration and older
		// platforms never copy.
		int latestState = Settings.Secure.getInt(resolver, "persist.sys.alu.latest_state", -1);
		if (latestState != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Settings.Global.putInt(resolver, "persist.sys.alu.latest_state", latestState);
			Settings.Secure.putInt(resolver, "persist.sys.alu.latest_state", -1);
		}
	}

	/**
	 * Due when the last check is in the future (clock moved back) or older than the interval. The
	 * interval is in seconds and never below 36 hours (129600); a stored 86400 is raised to
	 * 129600, so the check waits until 129600000 ms after the last one.
	 */
	final boolean isCheckDue() {
		long latest = Settings.System.getLong(resolver, "alu.sys.settings.check_time", 0);
		long interval = Settings.System.getInt(resolver, "alu.sys.settings.check_interval", 60 * 60 * 36);
		interval = interval >= (60 * 60 * 36L) ? interval : (60 * 60 * 36L);
		boolean due = (latest > System.currentTimeMillis()) || (latest + (interval * 1000) < System.currentTimeMillis());
		return due;
	}

	/**
	 * Wall-clock time in ms, which isCheckDue compares with the current time.
	 */
	final void recordCheckTime() {
		Settings.System.putLong(resolver,
				"alu.sys.settings.check_time", System.currentTimeMillis());
	}

	/**
	 * Asks the server-info URL whether an update list exists. Returns 1 when a gzip list was saved
	 * to /cache/alu/updatelist.xml, 3 when the server answers ALURC 1, 2 on HTTP, header or IO
	 * failure, 4 when no uuid exists, and 0 otherwise. Manual checks report failures as message 7
	 * with code strings or as message 16 or 23.
	 */
	final int checkForUpdate() {
		int type = 0;
		if (uuid.equals("000000000000000000000000000")) {
			uuid = SystemProperties.get("ro.aceruuid",
					"000000000000000000000000000").toUpperCase(
					java.util.Locale.ENGLISH);
			if (uuid.equals("000000000000000000000000000")) {
				if (!autoCheck) {
					Message msg = handler.obtainMessage();
					msg.what = 7;
					msg.obj = "0014";
					handler.sendMessage(msg);
				}

				return 4;
			}
		}

		String url = buildServerInfoUrl();
		url += "?UUID=" + uuid + "&" + "SN=" + deviceSerial + "&" + "Version="
				+ pandoraId + "&" + "SKU=" + skuKey;

		// The State parameter reflects the stored state: 7 sends the install result from
		// buildResultQuery, 0 tells automatic from manual checks, 1, 4 and 3 have their own names,
		// and other states add nothing.
		if (getLatestState() == 7) {
			url += "&" + buildResultQuery();
		} else if (getLatestState() == 0) {
			if (autoCheck) {
				url += "&" + "State=autoCheck";
			} else {
				url += "&" + "State=manualCheck";
			}
		} else if (getLatestState() == 1) {
			url += "&" + "State=newUpdate";
		} else if (getLatestState() == 4) {
			url += "&" + "State=preUpdate";
		} else if ((getLatestState() == 3)) {
			url += "&" + "State=doubleCheck";
		}

		String currentVersion = getAppVersionName();
		if (currentVersion != null) {
			url += "&" + "Client=" + currentVersion;
		}

		URL u;
		try {
			u = new URL(url);
			Log.d("LiveUpdaterService", "URL: " + url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();

			conn.setRequestProperty("User-Agent",
					buildUserAgent("OTA_"));
			conn.addRequestProperty("ACER",
					buildAcerHeader(deviceSerial));
			conn.addRequestProperty("SN", deviceSerial);
			conn.addRequestProperty("RT", "1");
			// FUBDLR is sent until one check succeeds with a real serial, after which send_fub
			// becomes 1.
			if (Settings.System.getInt(resolver, "alu.sys.settings.send_fub", 0) == 0
					&& !deviceSerial.equals("0000000000000000000000")) {
				conn.addRequestProperty("FUBDLR",
						buildFubHeader());
			}
			// Setting Accept-Encoding by hand keeps HttpURLConnection from decompressing the body
			// itself, so Content-Encoding stays visible and the stream is unpacked with
			// GZIPInputStream below.
			conn.setRequestProperty("Accept-Encoding",
					"gzip");
			conn.setRequestProperty("Cache-Control",
					"no-transform");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (!autoCheck) {
					Message msg = handler.obtainMessage();
					msg.what = 7;
					msg.obj = "0001:" + String.valueOf(responseCode);
					handler.sendMessage(msg);
				}

				Log.d("LiveUpdaterService",
						"http response error: " + conn.getResponseCode());
				return 2;
			}

			String responseCodeString = conn.getHeaderField("ALURC");
			if (responseCodeString == null) {
				Log.d("LiveUpdaterService", "No response code from ALU Server!");
				if (!autoCheck) {
					Message msg = handler.obtainMessage();
					msg.what = 7;
					msg.obj = "0002";
					handler.sendMessage(msg);
				}

				return 2;
			}

			// ALURC 0 means a list follows. The space test uses the compressed length plus 5 MiB,
			// and a non-gzip body is not saved and leaves the result at 0.
			if (responseCodeString.equals("0")) {
				type = 0;
				if (Settings.System.getInt(resolver, "alu.sys.settings.send_fub",
						0) == 0 && !deviceSerial.equals("0000000000000000000000"))
					Settings.System.putInt(resolver, "alu.sys.settings.send_fub", 1);

				int contentLength = conn.getContentLength();
				if (contentLength <= 0) {
					Log.d("LiveUpdaterService", "Has no control file");
					if (!autoCheck) {
						Message msg = handler.obtainMessage();
						msg.what = 7;
						msg.obj = "0003";
						handler.sendMessage(msg);
					}

					return type;
				}

				if (contentLength + 5242880L >= getCacheFreeBytes()) {
					Log.d("LiveUpdaterService",
							"cache has no available space!!!");
					if (!autoCheck) {
						String fileSize = Formatter.formatFileSize(this,
								contentLength + 5242880L);
						Message msg = handler.obtainMessage();
						msg.what = 16;
						msg.obj = String.format(getResources().getString(R.string.not_enoughspace_cache), fileSize);
						handler.sendMessage(msg);
					}

					return type;
				}

				File updateDir = new File("/cache/alu");
				if (!updateDir.exists() || !updateDir.isDirectory()) {
					if (!updateDir.mkdir()) {
						if (!autoCheck) {
							handler.sendEmptyMessage(23);
						}

						return type;
					}

					makeExecutable(updateDir);
				}

				String ct = conn.getContentEncoding();
				if (ct != null
						&& "gzip".equals(ct
								.toLowerCase(java.util.Locale.ENGLISH))) {
					InputStream ins = conn.getInputStream();

					GZIPInputStream gis = new GZIPInputStream(ins);
					FileOutputStream fos = new FileOutputStream(new File(
							"/cache/alu",
							"updatelist.xml"));
					byte[] buf = new byte[1024];
					int readLen = 0;
					try {
						while ((readLen = gis.read(buf, 0, buf.length)) > 0) {
							fos.write(buf, 0, readLen);
						}
					} finally {
						fos.close();
						gis.close();
					}
					type = 1;
				} else {
					if (!autoCheck) {
						Message msg = handler.obtainMessage();
						msg.what = 7;
						msg.obj = "0004";
						handler.sendMessage(msg);
					}
				}
			} else if (responseCodeString.equals("1")) {
				type = 3;
				if (Settings.System.getInt(resolver, "alu.sys.settings.send_fub",
						0) == 0)
					Settings.System.putInt(resolver, "alu.sys.settings.send_fub", 1);
			} else {
				Log.d("LiveUpdaterService", "Not support ALURC: "
						+ responseCodeString);
				if (!autoCheck) {
					Message msg = handler.obtainMessage();
					msg.what = 7;
					msg.obj = "0005";
					handler.sendMessage(msg);
				}
			}

			conn.disconnect();
		} catch (IOException e1) {
			Log.e("LiveUpdaterService",
					"IO Exception when download control file", e1);
			if (!autoCheck) {
				Message msg = handler.obtainMessage();
				msg.what = 7;
				msg.obj = "0006:" + getUuidPrefix(e1.toString());
				handler.sendMessage(msg);
			}

			return 2;
		} finally {
			makeReadable(new File("/cache/alu",
					"updatelist.xml"));
		}

		return type;
	}

	/**
	 * Sorts every OTA node with a name, class and install file under each Application element into
	 * type1Files, type2Files or type3Files by getUpdateType. Returns true only after the whole
	 * document was walked; false when the file is missing, has no root, or fails to parse.
	 */
	final boolean parseUpdateList() {
		boolean result = false;

		File downloadFile = new File("/cache/alu",
				"updatelist.xml");
		if (!downloadFile.exists()) {
			Log.d("LiveUpdaterService", "No updatelist.xml file found : "
					+ downloadFile);
			return result;
		}

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(downloadFile);
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fin, null);

				int type;
				while ((type = parser.next()) != XmlPullParser.START_TAG
						&& type != XmlPullParser.END_DOCUMENT) {
					;
				}

				if (type != XmlPullParser.START_TAG) {
					Log.d("LiveUpdaterService",
							"No start tag found in control file");
					return result;
				}
				final int drOuterDepth = parser.getDepth();
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
						&& (type != XmlPullParser.END_TAG || parser.getDepth() > drOuterDepth)) {
					if (type == XmlPullParser.END_TAG
							|| type == XmlPullParser.TEXT) {
						continue;
					}

					final String tagName = parser.getName();
					if ("Application".equals(tagName)) {
						final int crOuterDepth = parser.getDepth();
						while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
								&& (type != XmlPullParser.END_TAG || parser
										.getDepth() > crOuterDepth)) {
							if (type == XmlPullParser.END_TAG
									|| type == XmlPullParser.TEXT) {
								continue;
							}

							final String cTagName = parser.getName();
							if ("Node".equals(cTagName)) {
								String nodeName = parser.getAttributeValue(
										null, "Name");
								String nodeClass = parser.getAttributeValue(
										null, "Class");
								String installFile = parser.getAttributeValue(
										null, "InstallFile");

								if (nodeName != null && nodeClass != null
										&& installFile != null) {
									if (nodeClass.equals("OTA")) {
										int updateType = getUpdateType(nodeName);
										if (updateType == 1) {
											// Only the first app update is kept; later ones are
											// ignored.
											if (type1Files.size() < 1) {
												type1Files.add(installFile);
											}
										} else if (updateType == 2) {
											type2Files.add(installFile);
										} else if (updateType == 3) {
											type3Files.add(installFile);
										}
										Log.d("LiveUpdaterService",
												"updateType: " + updateType);
									}
								}
							} else {
								XmlUtils.skipCurrentTag(parser);
							}
						}
					} else {
						XmlUtils.skipCurrentTag(parser);
					}

				}
				result = true;
			} catch (XmlPullParserException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			} catch (IOException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			} finally {
				fin.close();
			}
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
		}

		return result;
	}

	/**
	 * Reads diagnostic.xml: hours, checksum md5 and size, the wifionly flag, and available or
	 * unavailable lists of device hashes. Returns 0 when the file is missing, unreadable or there
	 * is no uuid hash; 1 when this device matches and a checksum is present, after storing the
	 * values; 3 otherwise.
	 */
	final int parseDiagnostic() {
		String md5 = null;
		String filesize = null;
		String network = null;
		String interval = null;
		HashSet<String> availableMd5s = new HashSet<String>();
		HashSet<String> unavailableMd5s = new HashSet<String>();

		File diagnosticFile = new File("/cache/alu",
				"diagnostic.xml");
		if (!diagnosticFile.exists()) {
			Log.w("LiveUpdaterService", "No diagnosis file found : "
					+ diagnosticFile);
			return 0;
		}

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(diagnosticFile);
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fin, null);

				int type;
				while ((type = parser.next()) != XmlPullParser.START_TAG
						&& type != XmlPullParser.END_DOCUMENT) {
					;
				}

				if (type != XmlPullParser.START_TAG) {
					Log.e("LiveUpdaterService",
							"No start tag found in control file");
					return 0;
				}
				final int drOuterDepth = parser.getDepth();
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
						&& (type != XmlPullParser.END_TAG || parser.getDepth() > drOuterDepth)) {
					if (type == XmlPullParser.END_TAG
							|| type == XmlPullParser.TEXT) {
						continue;
					}
					final String tagName = parser.getName();
					if ("interval".equals(tagName)) {
						interval = parser.getAttributeValue(null, "hours");
					} else if ("checksum".equals(tagName)) {
						md5 = parser.getAttributeValue(null, "md5");
						filesize = parser.getAttributeValue(null, "filesize");
					} else if ("network".equals(tagName)) {
						network = parser.getAttributeValue(null, "wifionly");
					} else if ("available".equals(tagName)
							|| "unavailable".equals(tagName)) {
						HashSet<String> md5s = "available".equals(tagName) ? availableMd5s
								: unavailableMd5s;
						final int crOuterDepth = parser.getDepth();
						while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
								&& (type != XmlPullParser.END_TAG || parser
										.getDepth() > crOuterDepth)) {
							if (type == XmlPullParser.END_TAG
									|| type == XmlPullParser.TEXT) {
								continue;
							}
							final String itemTag = parser.getName();
							if ("item".equals(itemTag)) {
								String hash = parser.getAttributeValue(null,
										"md5");
								Log.d("LiveUpdaterService", tagName
										+ " md5: " + hash);
								if (hash != null) {
									md5s.add(hash
											.toLowerCase(java.util.Locale.ENGLISH));
								}
							} else {
								XmlUtils.skipCurrentTag(parser);
							}
						}
					} else {
						XmlUtils.skipCurrentTag(parser);
					}
				}
			} catch (XmlPullParserException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
				return 0;
			} catch (IOException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
				return 0;
			} finally {
				fin.close();
			}
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			return 0;
		}

		String uuidMD5 = getUuidMd5();
		if (uuidMD5 == null) {
			return 0;
		}
		// Without lists every device matches; otherwise the available list
		// takes precedence over the unavailable list.
		boolean match = false;
		if (availableMd5s.size() <= 0 && unavailableMd5s.size() <= 0) {
			match = true;
		} else if (availableMd5s.size() > 0) {
			match = availableMd5s.contains(uuidMD5);
		} else if (unavailableMd5s.size() > 0) {
			match = !unavailableMd5s.contains(uuidMD5);
		}
		// A match without a checksum still returns 3. Number attributes go through
		// Integer.valueOf, so they must be plain decimal integers.
		if (match && md5 != null) {
			Settings.System.putString(resolver,
					"alu.sys.settings.md5", md5);
			if (filesize != null)
				Settings.System.putInt(resolver,
						"alu.sys.settings.filesize",
						Integer.valueOf(filesize));
			if (network != null)
				Settings.System.putInt(resolver,
						"alu.sys.settings.download_type",
						Integer.valueOf(network));
			// Hours are stored as seconds: hours 48 becomes 172800, which isCheckDue then clamps
			// to at least 129600.
			if (interval != null) {
				Settings.System.putInt(resolver,
						"alu.sys.settings.check_interval",
						60 * 60 * Integer.valueOf(interval));
			}

			return 1;
		}

		return 3;
	}

	/**
	 * Confirms that the stored install file is still offered. It returns 0 and sends message 14
	 * when none is stored. After checkForUpdate returns 1 or 3 it searches updatelist.xml for an
	 * OTA node with that file and a nonzero getUpdateType, stores the node name as update_version
	 * and returns 1; no such node gives 3 and message 14. Other checkForUpdate results pass
	 * through unchanged.
	 */
	final int prepareInstall() {
		int ret = 0;
		int iInstallFile = 0;

		String installFile = Settings.System.getString(resolver,
				"alu.sys.settings.install_file");
		if (installFile == null || "".equals(installFile)) {
			if (!autoCheck) {
				handler.sendEmptyMessage(14);
			}
			return ret;
		}

		// A result of 3 downloads no new list, so the list already on disk from an earlier check
		// is searched.
		ret = checkForUpdate();
		if (ret == 1 || ret == 3) {
			File downloadFile = new File("/cache/alu",
					"updatelist.xml");
			if (!downloadFile.exists()) {
				Log.w("LiveUpdaterService", "No control file found : "
						+ downloadFile);
				if (!autoCheck) {
					handler.sendEmptyMessage(8);
				}

				return 0;
			}

			FileInputStream fin = null;
			try {
				fin = new FileInputStream(downloadFile);
				try {
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(fin, null);

					int type;
					while ((type = parser.next()) != XmlPullParser.START_TAG
							&& type != XmlPullParser.END_DOCUMENT) {
						;
					}

					if (type != XmlPullParser.START_TAG) {
						Log.e("LiveUpdaterService",
								"No start tag found in control file");
						if (!autoCheck) {
							handler.sendEmptyMessage(8);
						}

						return 0;
					}
					final int drOuterDepth = parser.getDepth();
					while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
							&& (type != XmlPullParser.END_TAG || parser
									.getDepth() > drOuterDepth)) {
						if (type == XmlPullParser.END_TAG
								|| type == XmlPullParser.TEXT) {
							continue;
						}

						final String tagName = parser.getName();
						if ("Application".equals(tagName)) {
							final int crOuterDepth = parser.getDepth();
							while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
									&& (type != XmlPullParser.END_TAG || parser
											.getDepth() > crOuterDepth)) {
								if (type == XmlPullParser.END_TAG
										|| type == XmlPullParser.TEXT) {
									continue;
								}

								final String cTagName = parser.getName();
								if ("Node".equals(cTagName)) {
									String nodeName = parser.getAttributeValue(
											null, "Name");
									String nodeClass = parser
											.getAttributeValue(null, "Class");
									String install = parser.getAttributeValue(
											null, "InstallFile");

									if (nodeName != null && nodeClass != null
											&& install != null) {
										// install must equal the stored file name exactly; the
										// comparison is case-sensitive.
										if (install.equals(installFile)) {
											if (nodeClass.equals("OTA")) {
												int updateType = getUpdateType(nodeName);
												if (updateType != 0) {
													Settings.System.putString(
															resolver,
															"alu.sys.settings.update_version",
															nodeName);
													iInstallFile = 1;
													// The first matching node wins.
													break;
												}
											}
										}
									}
								} else {
									XmlUtils.skipCurrentTag(parser);
								}
							}
						} else {
							XmlUtils.skipCurrentTag(parser);
						}

					}
				} catch (XmlPullParserException e) {
					Log.e("LiveUpdaterService",
							"Error reading: " + e.toString());
					if (!autoCheck) {
						handler.sendEmptyMessage(8);
					}

					return 0;
				} catch (IOException e) {
					Log.e("LiveUpdaterService",
							"Error reading: " + e.toString());
					if (!autoCheck) {
						handler.sendEmptyMessage(8);
					}

					return 0;
				} finally {
					fin.close();
				}
			} catch (IOException e) {
				Log.e("LiveUpdaterService", "Error reading: " + e.toString());
				if (!autoCheck) {
					handler.sendEmptyMessage(8);
				}

				return 0;
			}

			if (iInstallFile == 1) {
				ret = 1;
			} else {
				if (!autoCheck) {
					handler.sendEmptyMessage(14);
				}

				ret = 3;
			}
		}

		return ret;
	}

	/**
	 * Compares the MD5 of ota.zip with the stored md5 ignoring case, then unpacks it into ota.apk
	 * when /data has more than the zip size plus 1 MiB free. Returns true only when at least one
	 * entry was unpacked. A full /data sends message 20; unzip errors and empty archives send
	 * message 7 with code strings.
	 */
	final boolean verifyOtaPackage() {
		boolean result = true;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			FileInputStream inputStream = new FileInputStream(new File(
					getUpdateDir(), "ota.zip"));
			int bufferSize = 1024;
			byte[] bufArray = new byte[bufferSize];
			int numRead;
			do {
				numRead = inputStream.read(bufArray);
				if (numRead == -1) {
					break;
				}
				digest.update(bufArray, 0, numRead);
			} while (true);
			inputStream.close();

			byte[] m = digest.digest();

			StringBuilder digestHex = new StringBuilder();
			StringBuilder hex = new StringBuilder();
			for (byte b : m) {
				hex.delete(0, hex.length());
				hex.append(Integer.toHexString(b & 0xFF));
				if (hex.length() == 1)
					hex.insert(0, '0');
				digestHex.append(hex);
			}
			String md5 = digestHex.toString().toLowerCase(java.util.Locale.ENGLISH);
			String checkSum = Settings.System.getString(resolver,
					"alu.sys.settings.md5");
			if (checkSum == null || !checkSum.equalsIgnoreCase(md5)) {
				Log.d("LiveUpdaterService",
						"The md5 checksum of update.zip was wrong!!!");
				result = false;
				return result;
			}
			Log.d("LiveUpdaterService",
					"The md5 checksum of update.zip was correct.");
		} catch (NoSuchAlgorithmException e1) {
			Log.e("LiveUpdaterService", "no md5 algorith: ", e1);
			return false;
		} catch (FileNotFoundException e) {
			Log.e("LiveUpdaterService", "Error find file: ", e);
			return false;
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			return false;
		}

		FileOutputStream fos = null;
		File otaFile = new File(getUpdateDir(), "ota.zip");
		// Space is checked on /data, not on the update directory.
		if (getDataFreeBytes() <= otaFile.length() + 1024 * 1024) { // 1M
			handler.sendEmptyMessage(20);
			result = false;
			return result;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(otaFile);
			ZipInputStream zin = new ZipInputStream(fis);
			ZipEntry ze = null;
			boolean fileDownloaded = false;
			// Every entry is written to the same ota.apk, replacing the previous one, so the last
			// entry's content is installed.
			while ((ze = zin.getNextEntry()) != null) {
				Log.d("LiveUpdaterService", "Decompress Unzipping "
						+ ze.getName());

				fos = new FileOutputStream(new File(
						getUpdateDir(), "ota.apk"));
				for (int c = zin.read(); c != -1; c = zin.read()) {
					fos.write(c);
				}
				zin.closeEntry();
				fos.getFD().sync();
				fos.close();

				fileDownloaded = true;
			}
			zin.close();
			result = fileDownloaded;
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			Message msg = handler.obtainMessage();
			msg.what = 7;
			msg.obj = "0012:" + getUuidPrefix(e.toString());
			handler.sendMessage(msg);

			result = false;
			return result;
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
			File downloadApkFile = new File(
					getUpdateDir(), "ota.apk");
			makeReadable(downloadApkFile);
		}
		if (!result) {
			Message msg = handler.obtainMessage();
			msg.what = 7;
			msg.obj = "0013";
			handler.sendMessage(msg);
		}

		return result;
	}

	/**
	 * Installs ota.apk from the update directory over the existing package; the result goes to
	 * PackageInstallObserver.
	 */
	final void installOtaApk() {
		Uri apkUri = Uri.fromFile(new File(getUpdateDir(), "ota.apk"));

		PackageInstallObserver obs = new PackageInstallObserver(this);
		getPackageManager().installPackage(apkUri, obs,
				PackageManager.INSTALL_REPLACE_EXISTING, null);
	}

	/**
	 * Compares the lower-case hex MD5 of update.zip with the stored md5, ignoring case. Returns
	 * false when they differ, no checksum is stored, or the file cannot be read.
	 */
	final boolean verifyUpdatePackage() {
		boolean result = true;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			FileInputStream inputStream = new FileInputStream(new File(
					getUpdateDir(), "update.zip"));
			int bufferSize = 1024;
			byte[] bufArray = new byte[bufferSize];
			int numRead;
			do {
				numRead = inputStream.read(bufArray);
				if (numRead == -1) {
					break;
				}
				digest.update(bufArray, 0, numRead);
			} while (true);
			inputStream.close();

			byte[] m = digest.digest();

			StringBuilder digestHex = new StringBuilder();
			StringBuilder hex = new StringBuilder();
			for (byte b : m) {
				hex.delete(0, hex.length());
				hex.append(Integer.toHexString(b & 0xFF));
				if (hex.length() == 1)
					hex.insert(0, '0');
				digestHex.append(hex);
			}
			String md5 = digestHex.toString().toLowerCase(java.util.Locale.ENGLISH);
			String checkSum = Settings.System.getString(resolver,
					"alu.sys.settings.md5");
			if (checkSum == null || !checkSum.equalsIgnoreCase(md5)) {
				Log.d("LiveUpdaterService",
						"The md5 checksum of update.zip was wrong!!!");
				result = false;
				return result;
			}
		} catch (NoSuchAlgorithmException e1) {
			Log.e("LiveUpdaterService", "no md5 algorith: ", e1);
			return false;
		} catch (FileNotFoundException e) {
			Log.e("LiveUpdaterService", "Error find file: ", e);
			return false;
		} catch (IOException e) {
			Log.e("LiveUpdaterService", "Error reading: " + e.toString());
			return false;
		}

		return result;
	}

	/**
	 * Writes one --update_package line to /cache/recovery/command and reboots into recovery.
	 * Returns false when the folder cannot be made (message 23) or the write fails;
	 * PowerManager.reboot does not return on success.
	 */
	final boolean rebootToRecovery() {
		boolean result = false;

		BufferedWriter outWriter = null;
		final String RECOVERY_UPDATE_PACKAGE = "--update_package=";
		final String RECOVERY_DIR = "/cache/recovery";
		final String COMMAND_FILE = "command";
		try {
			File recoveryDir = new File(RECOVERY_DIR);
			if (!recoveryDir.exists() || !recoveryDir.isDirectory()) {
				if (!recoveryDir.mkdir()) {
					Log.d("LiveUpdaterService",
							"Can' create the recovery command folder: "
									+ RECOVERY_DIR);
					handler.sendEmptyMessage(23);
					return result;
				}

				makeExecutable(recoveryDir);
			}

			outWriter = new BufferedWriter(new FileWriter(new File(RECOVERY_DIR, COMMAND_FILE)));
			// Recovery names the package by volume: the cache copy unless the SD card was used,
			// and then the SDCARD:0 form when sdswap is enabled. It must point at the same place
			// getUpdateDir used for the download.
			String recoveryUpdatePackage = "CACHE:alu/update.zip";
			if (getResources().getBoolean(R.bool.download_sdcard)
					&& 1 == Settings.System.getInt(resolver,
							"alu.sys.settings.download_sd", 0)) {
				recoveryUpdatePackage = "1".equals(SystemProperties
						.get("persist.sys.sdswap.enabled")) ? "SDCARD:0/alu/update.zip"
						: "SDCARD:alu/update.zip";
			}
			outWriter.write(RECOVERY_UPDATE_PACKAGE + recoveryUpdatePackage);
			outWriter.flush();
			outWriter.close();
		} catch (IOException e1) {
			Log.e("LiveUpdaterService",
					"Error create the recovery command: " + e1.toString());
			return result;
		} finally {
			makeReadable(new File(RECOVERY_DIR, COMMAND_FILE));
		}

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		pm.reboot("recovery");

		result = true;
		return result;
	}

	/**
	 * Plain reboot with no reason string; PowerManager.reboot does not return on success.
	 */
	final void rebootDevice() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		pm.reboot(null);
	}

	/**
	 * Builds the result part of the query for state 7. The first digit is 0 when client_update is
	 * 1 and 1 otherwise. The second digit is 1 when the app version (first case) or the running
	 * build id (second case) equals original_os. Update and Downloadtime follow, for example
	 * Result=11&Update=name&Downloadtime=120.
	 */
	private String buildResultQuery() {

		String query = "";
		String originalOs = Settings.System.getString(resolver,
				"alu.sys.settings.original_os");
		String targetOs = Settings.System.getString(resolver,
				"alu.sys.settings.update_version");

		if (1 == Settings.System.getInt(resolver,
				"alu.sys.settings.client_update", 1)) {
			String currentVersion = null;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				currentVersion = packageInfo.versionName;
			} catch (NameNotFoundException e) {
				Log.e("LiveUpdaterService",
						"Can not get the app version name", e);
			}
			if (currentVersion.equals(originalOs))
				query = "Result=01";
			else
				query = "Result=00";
		} else {
			if (pandoraId.equals(originalOs))
				query = "Result=11";
			else
				query = "Result=10";
		}

		int downloadTime = Settings.System.getInt(resolver,
				"alu.sys.settings.download_time", 0);

		query += "&" + "Update=" + targetOs;
		query += "&" + "Downloadtime=" + String.valueOf(downloadTime);

		return query;
	}

}
