/*
 * Shows a message as a short toast on the given context.
 */
package sdk.pay.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public final class PayToastUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
