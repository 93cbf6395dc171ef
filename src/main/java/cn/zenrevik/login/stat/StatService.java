/*
 * A started service that records a "register" event the first time it receives an enter-game
 * command and a "login" event on each later one, tagged with a persistent uid kept in the
 * "kw_stat" preferences. Records go to a single daemon worker thread when the network was last
 * seen as up; otherwise they are queued through StatDbHelper. A connectivity receiver keeps the
 * network flag current and submits a replay of the queue when the network comes back. SendStatTask
 * then sends this service a finish or continue-send command, which closes the loop.
 */
package cn.zenrevik.login.stat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.zenrevik.log.KuwoLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StatService extends Service {
	public static final String logtag = "statservice";

	public static final String KeyType = "type";
	public static final String KeyStatUrl = "staturl";
	public static final String KeyGameShortName = "gameshortname";

	public static final String TypeEnterGame = "entergame";
	public static final String TypeFinish = "finish";
	public static final String TypeContinueSend = "continuesend";

	boolean hasNetwork = false;
	/**
	 * Written in onCreate and by the receiver and read by the command handlers, all of which run
	 * on the main thread.
	 */
	boolean netAvaliable = false;
	/**
	 * With a single thread, tasks run one at a time, so two replay passes never work on the queue
	 * together.
	 */
	private ExecutorService pool;
	private BroadcastReceiver networkStateReceiver;

	private String statUrl;
	private String gameShortName;

	@Override
	public void onCreate() {
		netAvaliable = testNetworkState();
		// A service restarted by the system gets a null intent, so the url comes from the last entry.
		statUrl = getSharedPreferences("kw_stat", Context.MODE_PRIVATE).getString(KeyStatUrl, null);

		networkStateReceiver = new NetworkStateBroadcastReceiver();
		registerReceiver(networkStateReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		pool = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				// Daemon threads do not keep the process's JVM alive once other threads end.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (pool != null) {
			// shutdown lets tasks already submitted finish but accepts no new ones.
			pool.shutdown();
		}

		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}

		KuwoLog.i(logtag, "service destroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCmd(intent);
		// START_STICKY has the system recreate the service after it is killed and call this with a
		// null intent, which handleCmd ignores.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCmd(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void handleCmd(Intent intent) {
		String type = null;
		if (intent == null) {
			return;
		}

		type = intent.getStringExtra(KeyType);
		KuwoLog.i(logtag, String.format("type:%s", type));

		// stopSelf leads to onDestroy, which shuts down the pool and unregisters the receiver.
		if (TypeFinish.equals(type)) {
			stopSelf();
		} else if (TypeEnterGame.equals(type)) {
			// Only this command sets these fields. Continue and reconnect tasks reuse whatever was
			// last stored; the url is also kept in the preferences for a restarted service.
			statUrl = intent.getStringExtra(KeyStatUrl);
			gameShortName = intent.getStringExtra(KeyGameShortName);

			String ConfKeyRegister = "register";
			String ConfKeyStatUid = "uid";
			SharedPreferences preference = getSharedPreferences("kw_stat",
					Context.MODE_PRIVATE);
			// commit writes synchronously, so a restarted service's onCreate can read the url
			// back.
			preference.edit().putString(KeyStatUrl, statUrl).commit();

			boolean isRegisterBefore = preference.getBoolean(ConfKeyRegister,
					false);

			// The uid is generated once, stored, and reused for every later record.
			String uid = preference.getString(ConfKeyStatUid, "");
			if (uid == null || uid.equals("")) {
				uid = generateUid();
				preference.edit().putString(ConfKeyStatUid, uid).commit();
			}

			if (!isRegisterBefore) {
				handleRegister(uid);
				// The flag is set once the register record has been submitted or queued, not once
				// it has been delivered. A failed send leaves the record in the queue.
				preference.edit().putBoolean(ConfKeyRegister, true).commit();
			} else {
				handleLogin(uid);
			}
		} else if (TypeContinueSend.equals(type)) {
			handleContinue();
		}

	}

	// the prefix marks the source of the id: D = device id, A = android id, U = random uuid
	private String generateUid() {
		String uid = getTelephonyDeviceId();
		if (uid != null && !uid.equals("")) {
			return "D" + uid;
		}

		uid = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (uid != null && !uid.equals("")) {
			return "A" + uid;
		}

		uid = UUID.randomUUID().toString();
		return "U" + uid;
	}

	private String getTelephonyDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private void handleRegister(String uid) {
		handleStat("register", uid);
	}

	private void handleLogin(String uid) {
		handleStat("login", uid);
	}

	private void handleContinue() {
		// When offline nothing happens here. Queued rows wait until the receiver sees the network
		// come back.
		if (netAvaliable) {
			pool.submit(new StatDbHelper.SendStatTask(this, statUrl, null));
		}
	}

	private void handleStat(String type, String uid) {
		// Produces a 14-character local timestamp, which fits the time column's varchar(20).
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = format.format(new Date());
		StatInfo stat = new StatInfo(type, uid, gameShortName, getTelephonyDeviceId(),
				time);
		if (netAvaliable) {
			pool.submit(new StatDbHelper.SendStatTask(this, statUrl, stat));
		} else {
			StatDbHelper.add(this, stat);
		}
	}

	/**
	 * Appends the text plus a newline to a file at the root of external storage, creating the file
	 * if needed. Write errors are only logged, and close errors are ignored.
	 */
	static void writeLog2File(String log) {
		File file = new File(Environment.getExternalStorageDirectory(),
				"kwsmspay.log");
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file, true));
			os.write(log.getBytes());
			os.write("\n".getBytes());
			os.flush();
		} catch (FileNotFoundException e) {
			KuwoLog.e(logtag, e.getMessage());
		} catch (IOException e) {
			KuwoLog.e(logtag, e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private boolean testNetworkState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Returns true when either wifi or mobile is connected. A null NetworkInfo, meaning the
		// device has no such network type, counts as disconnected.
		if ((wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())
				&& (mobileNetworkInfo == null || !mobileNetworkInfo.isConnected())) {
			return false;
		} else {
			return true;
		}
	}

	private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean currentNetState = testNetworkState();
				boolean oldNetAvaliable = netAvaliable;
				netAvaliable = currentNetState;
				// Only a change from unavailable to available submits a replay, so repeated
				// broadcasts while the network stays up add no extra tasks.
				if (currentNetState && !oldNetAvaliable) {
					pool.submit(new StatDbHelper.SendStatTask(StatService.this, statUrl,
							null));
				}
			}
		}
	}
}
