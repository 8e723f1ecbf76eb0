/*
 * Hands a payment address to another app. It first tells the LeaveListener that the app is about
 * to be left, then builds an intent from the request's address and starts it. A parse failure, or
 * no app able to handle the intent, is only logged.
 */
package sdk.pay.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

import sdk.pay.redirect.leave.LeaveListener;
import sdk.pay.utils.LogUtil;

/**
 * 跳转到第三方支付应用
 */
public final class PayRedirector {

    public static void redirect(LeaveListener listener, PayRequest request) {
        // prepareLeave runs before the address is parsed, so it is called even when the redirect
        // then fails. The address must be non-null.
        listener.prepareLeave();
        String url = request.getUrl();
        Context context = request.getContext();
        try {
            Intent intent;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            LogUtil.error("redirect failure url = " + url + " " + e.getMessage());
        }
    }
}
