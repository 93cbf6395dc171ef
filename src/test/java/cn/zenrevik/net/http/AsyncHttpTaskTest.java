/*
 * Tests AsyncHttpTask's callbacks against a local HttpServer that answers every path with the body
 * hello: status 200 for /hello and 404 for any other path. Each test uses a different get overload
 * and checks, through Recorder, which listener method was called and with what. A 200 passes its
 * body, any other status passes its code, a refused connection passes the exception, and a
 * cancelled task calls only onCancel.
 */
package cn.zenrevik.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTaskTest {
    private HttpServer server;
    private String base;
    private final Recorder listener = new Recorder();

    /** Records the first callback; await idles the main looper, where callbacks run, until one has. */
    public static class Recorder implements HttpTaskListener {
        /**
         * Set by whichever callback ran, as its name plus argument; stays null until one runs.
         */
        private String call;

        public void onSuccess(String data) { call = "onSuccess " + data; }
        public void onError(int code) { call = "onError " + code; }
        public void onException(Throwable e) { call = "onException " + e; }
        public void onCancel() { call = "onCancel"; }

        public String await() throws InterruptedException {
            // Up to 1000 rounds of 10 ms, about ten seconds, then returns whatever was recorded,
            // or null.
            for (int i = 0; i < 1000 && call == null; i++) {
                // The sleep gives the background request time to post its callback before the
                // looper is idled.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return call;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes("UTF-8");
            // The 404 still carries a body, yet the test expects only the code to reach the
            // listener.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/hello") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void status200GivesBodyToOnSuccess() throws Exception {
        AsyncHttpTask.get(base + "/hello", listener);
        assertEquals("onSuccess hello", listener.await());
    }

    @Test
    public void otherStatusGoesToOnErrorNotOnException() throws Exception {
        AsyncHttpTask.get(base + "/missing", 5000, listener);
        assertEquals("onError 404", listener.await());
    }

    @Test
    public void nothingListeningGoesToOnException() throws Exception {
        // Stopping the server first makes the connect fail, a transport error rather than an HTTP
        // status.
        server.stop(0);
        AsyncHttpTask.get(new HttpTaskParam(base + "/hello"), listener);
        String call = listener.await();
        assertTrue(call, call.startsWith("onException java.net.ConnectException"));
    }

    @Test
    public void cancelledTaskCallsOnlyOnCancel() throws Exception {
        // Cancelled right after starting; the result must be onCancel and not the 200 body.
        AsyncHttpTask.get(base + "/hello", listener).cancel(true);
        assertEquals("onCancel", listener.await());
    }
}
