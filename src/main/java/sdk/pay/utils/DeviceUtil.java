/*
 * Builds a one-line device description from Build fields, and reports whether the active network
 * is connected.
 */
package sdk.pay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 设备信息及网络状态
 */
public final class DeviceUtil {

    public static String getDeviceInfo(Context context) {
        // The result has the form "MANUFACTURER MODEL Android RELEASE", with single spaces between
        // the parts.
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not available.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
