/*
 * Opens a payment address in an outside app that handles a VIEW intent for it; if no app can
 * handle the address, the failure is only logged and the caller is not told.
 */
package sdk.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import sdk.pay.utils.LogUtil;

/**
 * 在应用外打开支付地址
 */
final class PayOpener {
    private final Activity activity;

    PayOpener(Activity activity) {
        this.activity = activity;
    }

    void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtil.error("PayOpener open failure url = " + url);
        }
    }
}
