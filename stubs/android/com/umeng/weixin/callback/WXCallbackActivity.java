/*
 * Stand-in for the share SDK's WeChat callback page, which is not served by any registry.
 * It receives nothing from WeChat here: it only closes itself, as the real page does once the
 * callback is handled.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
