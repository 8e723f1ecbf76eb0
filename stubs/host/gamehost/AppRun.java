/*
 * Stand-in for the game engine and the device: Robolectric launches the app's launcher while the
 * pay server stand-in runs; this class does what the game's C++ side does (setPayParam,
 * setTokenParam, pay through PayforCUtil), plays the player's visit to the pay page, and prints
 * what the game gets back. The native callbacks are printed by the native stand-in.
 * Started by: mvn -q test-compile exec:exec
 */
package gamehost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import payserver.PayServer;
import sdk.pay.PayExcessiveActivity;
import sdk.pay.constant.PayConstant;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.cocos.PayforCUtil;
import welvilin.game.com.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static final String APP_ID = "1001";
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String VECTOR = "abcdef0123456789";

    @Test
    public void run() throws Exception {
        JSONArray types = new JSONArray()
                .put(new JSONObject().put("typeid", "12").put("typename", "网银").put("remark", "").put("IsPilotRun", "0"));
        PayServer server = new PayServer(PayConstant.BASE_URL, 5).merchant(APP_ID, KEY, VECTOR, "0", types).start();
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            System.out.println("launched " + game.getClass().getName() + ", pay server at " + PayConstant.BASE_URL);

            TokenParam order = new TokenParam();
            order.setP1_usercode("12345678");
            order.setP2_order("G" + System.currentTimeMillis());
            order.setP3_money("6.00");
            order.setP4_returnurl(PayConstant.BASE_URL + "/return");
            order.setP5_notifyurl(PayConstant.BASE_URL + "/notify");
            order.setP6_ordertime("20261216120000");
            order.setP7_sign("sign");
            order.setP9_paymethod("1");
            PayforCUtil.getInstance().setPayParam(APP_ID, KEY, VECTOR, "jft", "12345678");
            PayforCUtil.getInstance().setTokenParam(order);
            PayforCUtil.getInstance().pay(12);

            ShadowActivity shadowGame = shadowOf(game);
            waitFor(() -> shadowGame.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowGame.getNextStartedActivityForResult();
            ActivityController<PayExcessiveActivity> page =
                    Robolectric.buildActivity(PayExcessiveActivity.class, started.intent).setup();
            System.out.println("pay page opened: " + shadowGame.getNextStartedActivity().getDataString());

            // The player comes back from the pay page and taps "已完成付款".
            page.pause().resume();
            waitFor(() -> page.get().getWindow().getAttributes().alpha == 1f);
            find(page.get().findViewById(android.R.id.content), Button.class, "已完成付款").performClick();
            waitFor(() -> page.get().isFinishing());

            Intent result = shadowOf(page.get()).getResultIntent();
            System.out.println("activity result: " + shadowOf(page.get()).getResultCode()
                    + " payStatus=" + result.getIntExtra("payStatus", -1));
            shadowGame.receiveResult(started.intent, shadowOf(page.get()).getResultCode(), result);
            PayforCUtil.getInstance().getPayUtil().destroy();
        } finally {
            server.stop();
        }
    }

    /** The first view of this type under view, with this text when text is not null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
