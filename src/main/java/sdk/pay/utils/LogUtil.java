/*
 * Sends every SDK log message to android.util.Log under the single tag PaySdk. There is one method
 * per level, plus log-prefixed aliases that call those level methods.
 */
package sdk.pay.utils;

import android.util.Log;

/**
 * SDK日志，统一使用一个标签
 */
public final class LogUtil {
    private static final String TAG = "PaySdk";

    /**
     * 以最高级别（ASSERT）输出
     */
    public static void always(String msg) {
        Log.println(Log.ASSERT, TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void trace(String msg) {
        // trace logs at the same verbose level as verbose, so the two cannot be told apart in
        // logcat.
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logTrace(String msg) {
        trace(msg);
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void logWarn(String msg) {
        warn(msg);
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void logFail(String msg) {
        // logFail and logError both end in error, so both log at error level.
        error(msg);
    }
}
