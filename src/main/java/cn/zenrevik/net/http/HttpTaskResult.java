/*
 * SyncHttpTask.get builds one of these with either constructor, so a result holds either a status
 * and optional body, or an exception.
 */
package cn.zenrevik.net.http;

import java.net.HttpURLConnection;

/**
 * Either an HTTP answer (status code, and the body for status 200) or the exception that kept
 * the request from getting one.
 */
public class HttpTaskResult {
    private int statusCode;
    /**
     * Null unless the status was 200.
     */
    private String content;
    private Throwable exception;

    public HttpTaskResult(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    /**
     * Leaves statusCode at 0, so for a failed request isStatusOk is false and getStatusCode gives
     * 0.
     */
    public HttpTaskResult(Throwable exception) {
        this.exception = exception;
    }

    public boolean isException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isStatusOk() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    public String getContent() {
        return content;
    }
}
