/*
 * Inherits all its behaviour from WXCallbackActivity and adds nothing.
 */
package welvilin.game.com.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
