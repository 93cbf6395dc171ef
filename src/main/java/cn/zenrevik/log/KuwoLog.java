/*
 * Thin wrappers over Android's Log that log a null message as the text "null" instead of failing.
 */
package cn.zenrevik.log;

import android.util.Log;

public class KuwoLog {
    // Log rejects a null message, and callers pass exception messages, which may be null.
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
