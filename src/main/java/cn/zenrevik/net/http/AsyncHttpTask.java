/*
 * Runs an HTTP GET off the main thread and reports its outcome to an optional listener. Static get
 * helpers build the parameters, create a task and start it at once. The background step delegates
 * to SyncHttpTask.get, and the result is then dispatched on the main thread to one listener
 * callback.
 */
package cn.zenrevik.net.http;

import android.os.AsyncTask;

public class AsyncHttpTask extends AsyncTask<HttpTaskParam, Void, HttpTaskResult> {
    private HttpTaskListener  listener;

    public static AsyncHttpTask get(String url, HttpTaskListener listener) {
        HttpTaskParam param = new HttpTaskParam(url);
        return get(param, listener);
    }
    
    public static AsyncHttpTask get(String url, int connectTimeout, HttpTaskListener listener) {
        HttpTaskParam param = new HttpTaskParam(url);
        param.setConnectTimeout(connectTimeout);
        return get(param, listener);
    }
    public static AsyncHttpTask get(HttpTaskParam param, HttpTaskListener listener) {
        AsyncHttpTask task = new AsyncHttpTask(listener);
        // execute starts the work immediately, and an AsyncTask can run only once, so each call
        // builds a new task.
        task.execute(param);
        return task;
    }

    public AsyncHttpTask(HttpTaskListener listener){
        this.listener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected HttpTaskResult doInBackground(HttpTaskParam... params) {
        // Only the first parameter is used, and any extra ones are ignored.
        HttpTaskParam param = params[0];
        return SyncHttpTask.get(param);
    }

    @Override
    protected void onPostExecute(HttpTaskResult result) {
        super.onPostExecute(result);
        if(listener == null) return;
        
        // An exception takes priority over any status code, and content is delivered only when the
        // status is ok.
        if(result.isException()){
            listener.onException(result.getException());
        }else if(!result.isStatusOk()){
            listener.onError(result.getStatusCode());
        }else{
            listener.onSuccess(result.getContent());
        }
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so the listener gets
        // onCancel rather than a result.
        super.onCancelled();
        if(listener != null)listener.onCancel();
    }
}
