/*
 * Callbacks for an HTTP task's outcome: content, status code, exception or cancellation.
 */
package cn.zenrevik.net.http;

public interface HttpTaskListener {
    void onSuccess(String data);
    void onError(int code);
    void onException(Throwable e);
    void onCancel();
}
