/*
 * Prints what happened after each step instead of asserting anything. The stat URL, game short
 * name and request URL come from system properties. The two launches go to one service instance.
 * After its worker finishes, the run prints the stats still queued, the next command the service
 * started, and the result of one AsyncHttpTask.get.
 */
package cn.zenrevik.login.stat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.zenrevik.net.http.AsyncHttpTask;
import cn.zenrevik.net.http.AsyncHttpTaskTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does a game's part: starts StatService for two game launches, then calls AsyncHttpTask.get.
 * Run: mvn -B -q test -Dtest=StartExample -Dstaturl=... -Dgsname=... -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<StatService> controller = Robolectric.buildService(StatService.class).create();
		// The startId follows the launch number, so each start gets its own id.
		for (int launch = 1; launch <= 2; launch++) {
			Intent intent = new Intent(app, StatService.class)
					.putExtra(StatService.KeyType, StatService.TypeEnterGame)
					.putExtra(StatService.KeyStatUrl, System.getProperty("staturl"))
					.putExtra(StatService.KeyGameShortName, System.getProperty("gsname"));
			controller.withIntent(intent).startCommand(0, launch);
		}
		// awaitWorker shuts the pool down, so this service instance can take no further commands.
		StatServiceTest.awaitWorker(controller.get());
		System.out.println("stats queued: " + StatDbHelper.count(app));
		// Only the oldest service start is read; null means the service started nothing.
		Intent next = shadowOf(app).getNextStartedService();
		System.out.println("service started next: "
				+ (next == null ? "nothing" : next.getStringExtra(StatService.KeyType)));

		AsyncHttpTaskTest.Recorder listener = new AsyncHttpTaskTest.Recorder();
		AsyncHttpTask.get(System.getProperty("url"), listener);
		// await gives null if no callback came within its roughly ten seconds of polling.
		System.out.println("callback: " + listener.await());
	}
}
