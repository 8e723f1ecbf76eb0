/*
 * Checks whether WeChat, Alipay or QQ is installed by asking the PackageManager for the package
 * info of each app's fixed package name. A NameNotFoundException means the app is not installed.
 */
package sdk.pay.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检测支付应用是否已安装
 */
public final class AppInstallUtil {

    public static boolean isWeChatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isAliPayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isQQInstalled(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 requests no extra package details, since only whether the lookup succeeds
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
