/*
 * Shows a payment address inside the app. startActivity passes the address as an extra, and
 * onCreate builds a PayWebView as the whole screen and loads that address. A local broadcast with
 * the action com.pay.close finishes the screen. The close receiver is registered in onCreate and
 * removed in onDestroy, before the web view is destroyed.
 */
package sdk.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内支付页面：用 PayWebView 加载支付地址，收到 com.pay.close 本地广播时关闭
 */
public class PayWebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private PayWebView webView;
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static void startActivity(Activity context, String url) {
        context.startActivity(new Intent(context, PayWebViewActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new PayWebView(this, null);
        setContentView(webView);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.pay.close"));
        webView.loadPayUrl(getIntent().getStringExtra(EXTRA_URL), false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so a later close broadcast cannot
        // reach this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        webView.destroy();
        super.onDestroy();
    }
}
