/*
 * Tests StatService under Robolectric against a local HttpServer that records each stat request's
 * raw query and answers 200. Each test sends commands through command, which always passes statUrl
 * and the game short name demo. It then waits with awaitWorker and checks the recorded queries,
 * the StatDbHelper queue count, the next service the app started, or the kw_stat preferences.
 * setUp fixes the device id at 860001, which is why expected uids read D860001. setOnline fakes
 * the connectivity state the service sees.
 */
package cn.zenrevik.login.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String statUrl;

	/** Lets the service's worker finish what was submitted; the service takes no task after it. */
	static void awaitWorker(StatService service) throws Exception {
		// Reads StatService's private field by its name pool, so renaming that field breaks every
		// test that waits on the worker.
		Field field = StatService.class.getDeclaredField("pool");
		field.setAccessible(true);
		ExecutorService pool = (ExecutorService) field.get(service);
		// shutdown still runs already submitted tasks; the assertion fails if they take longer
		// than 20 seconds.
		pool.shutdown();
		assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back into statUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stat", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// A length of -1 sends the 200 status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The trailing ? means the service's parameters follow directly, which is why recorded
		// queries start with type=.
		statUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stat?";
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860001");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ServiceController<StatService> command(ServiceController<StatService> controller, String type) {
		Intent intent = new Intent(app, StatService.class).putExtra(StatService.KeyType, type)
				.putExtra(StatService.KeyStatUrl, statUrl)
				.putExtra(StatService.KeyGameShortName, "demo");
		// Every command uses startId 1.
		return controller.withIntent(intent).startCommand(0, 1);
	}

	private String nextCommand() {
		// Each call removes the oldest recorded start, so repeated calls move on and null means
		// none is left.
		Intent next = shadowOf(app).getNextStartedService();
		return next == null ? null : next.getStringExtra(StatService.KeyType);
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// Both Wi-Fi and mobile get the same state, so the service sees it whichever type it
		// checks.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// The info is always marked available; only the connected flag follows online.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, 0, true, online));
		}
	}

	@Test
	public void firstEntryRegistersThenLoginsWithSameUidAndFinishStops() throws Exception {
		ServiceController<StatService> controller = Robolectric.buildService(StatService.class).create();
		// The first launch is expected to register and the second to log in, both with the same
		// uid.
		command(controller, StatService.TypeEnterGame);
		command(controller, StatService.TypeEnterGame);
		awaitWorker(controller.get());

		assertEquals(2, queries.size());
		// The uid is D plus the device id from setUp, and time must be exactly 14 digits.
		String rest = "&uid=D860001&gsname=demo&imei=860001&time=\\d{14}&device=android";
		assertTrue(queries.get(0), queries.get(0).matches("type=register" + rest));
		assertTrue(queries.get(1), queries.get(1).matches("type=login" + rest));

		// Once the stats are sent, the service is expected to have started itself with TypeFinish,
		// and handling that command stops it.
		assertEquals(StatService.TypeFinish, nextCommand());
		command(controller, StatService.TypeFinish);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void offlineStatsAreQueuedAndSentWhenNetworkReturns() throws Exception {
		setOnline(false);
		ServiceController<StatService> controller = Robolectric.buildService(StatService.class).create();
		command(controller, StatService.TypeEnterGame);
		// Checked before awaiting the worker, so the stat must already be queued when the offline
		// command returns.
		assertEquals(1, StatDbHelper.count(app));

		setOnline(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so idling it runs the service's receiver,
		// which is expected to drain the queue.
		shadowOf(Looper.getMainLooper()).idle();
		awaitWorker(controller.get());

		assertEquals(1, queries.size());
		assertTrue(queries.get(0).startsWith("type=register&uid=D860001&gsname=demo"));
		assertEquals(0, StatDbHelper.count(app));

		// The system restarts the sticky service with a null intent; a reconnect still drains.
		setOnline(false);
		// This instance queues one stat offline and is then destroyed, leaving the stat in the
		// database for a new instance.
		command(Robolectric.buildService(StatService.class).create(), StatService.TypeEnterGame).destroy();
		ServiceController<StatService> restarted = Robolectric.buildService(StatService.class).create();
		// Called directly, not through the controller, so the intent really is null.
		restarted.get().onStartCommand(null, 0, 1);
		setOnline(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		awaitWorker(restarted.get());
		// Two counts the earlier register plus the stat that the restarted instance drained.
		assertEquals(2, queries.size());
		assertEquals(0, StatDbHelper.count(app));
	}

	@Test
	public void failedSendsStayQueuedAndContinueSendIsStarted() throws Exception {
		// With nothing listening, every send fails to connect.
		server.stop(0);
		ServiceController<StatService> controller = Robolectric.buildService(StatService.class).create();
		command(controller, StatService.TypeEnterGame);
		command(controller, StatService.TypeContinueSend);
		awaitWorker(controller.get());

		// The stat is still queued after both the enter-game send and the explicit continue-send
		// fail.
		assertEquals(1, StatDbHelper.count(app));
		assertEquals(StatService.TypeContinueSend, nextCommand());
		// Exactly one TypeContinueSend start is expected, not one per failed attempt.
		assertNull(nextCommand());
	}

	@Test
	public void uidFallsBackToAndroidIdThenRandomUuidAndIsKept() throws Exception {
		// Offline, so nothing is sent and only the stored uid is checked.
		setOnline(false);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		ServiceController<StatService> controller = Robolectric.buildService(StatService.class).create();
		SharedPreferences preference = app.getSharedPreferences("kw_stat", Context.MODE_PRIVATE);
		command(controller, StatService.TypeEnterGame);
		String uid = preference.getString("uid", "");
		// U followed by a 36-character UUID string, used because neither a device id nor
		// ANDROID_ID exists.
		assertTrue(uid, uid.matches("U[0-9a-f-]{36}"));
		command(controller, StatService.TypeEnterGame);
		// The second launch reuses the stored uid rather than drawing a new UUID.
		assertEquals(uid, preference.getString("uid", ""));

		// Clearing kw_stat forces the uid to be worked out again, this time from ANDROID_ID a1b2,
		// giving Aa1b2.
		preference.edit().clear().commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		command(controller, StatService.TypeEnterGame);
		assertEquals("Aa1b2", preference.getString("uid", ""));
	}

	@Test
	public void writeLog2FileAppendsOneLinePerCall() throws Exception {
		StatService.writeLog2File("first");
		StatService.writeLog2File("second");
		File log = new File(Environment.getExternalStorageDirectory(), "kwsmspay.log");
		// Each call is one line ending in \n, appended in call order to kwsmspay.log in external
		// storage.
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
	}
}
