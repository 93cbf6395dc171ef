/*
 * Carries a GET's URL and its connect timeout, which stays at 10000 ms unless changed;
 * SyncHttpTask.get reads both.
 */
package cn.zenrevik.net.http;

public class HttpTaskParam {
    private String url;
    private int connectTimeout = 10000;

    public HttpTaskParam(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** In milliseconds; 0 waits without limit. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
