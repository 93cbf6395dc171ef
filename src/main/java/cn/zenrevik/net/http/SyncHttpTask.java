/*
 * Performs a blocking GET with HttpURLConnection. get applies the param's connect timeout, reads
 * the status and, only on 200, reads the body through read as UTF-8. Any IOException becomes an
 * exception result, and the connection is disconnected on every path.
 */
package cn.zenrevik.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SyncHttpTask {

    /**
     * Runs a GET on the calling thread. Any HTTP status is a result; only a transport failure
     * (refused, unknown host, time-out, malformed URL) is returned as the result's exception.
     */
    public static HttpTaskResult get(HttpTaskParam param) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(param.getUrl()).openConnection();
            conn.setConnectTimeout(param.getConnectTimeout());
            // The status is read first: getInputStream throws for codes of 400 and up.
            int code = conn.getResponseCode();
            String content = null;
            if (code == HttpURLConnection.HTTP_OK) {
                // If the body read fails, the 200 is lost and the catch returns an exception
                // result instead.
                content = read(conn.getInputStream());
            }
            return new HttpTaskResult(code, content);
        } catch (IOException e) {
            return new HttpTaskResult(e);
        } finally {
            // conn is still null only when the URL could not be built or opened.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read gives -1, then decodes the whole buffer at
            // once, so a multibyte character split across two chunks is still decoded correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws, and that IOException still reaches
            // get's catch.
            in.close();
        }
    }
}
