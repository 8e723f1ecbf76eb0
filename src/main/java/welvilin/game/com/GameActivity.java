/*
 * Launcher activity that sets up the PayforCUtil singleton when it is created and forwards every
 * activity result to it, so results from pages that the pay helper starts for a result reach it.
 */
package welvilin.game.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import sdk.pay.utils.cocos.PayforCUtil;

/**
 * 游戏入口：初始化充值中心，并把支付结果交给 PayforCUtil
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayforCUtil.getInstance().initPay(this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PayforCUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
