/*
 * Base for the Robolectric pay tests. Before each test it starts a PayServer at
 * PayConstant.BASE_URL, registering merchant APP_ID with KEY, VECTOR and two pay types, and it
 * stops the server after each test. Subclasses share the order builder, a launcher start and a
 * PayUtil whose error messages collect in exceptions.
 */
package sdk.pay;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import payserver.PayServer;
import sdk.pay.constant.PayConstant;
import sdk.pay.model.TokenParam;
import welvilin.game.com.GameActivity;

/**
 * Starts the pay server stand-in for each test and gives the shared order and waiting helpers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    static final String APP_ID = "1001";
    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final String VECTOR = "abcdef0123456789";

    protected PayServer server;
    /**
     * PayUtil reports errors from its own threads while the test thread polls the list, so a
     * copy-on-write list is used.
     */
    protected final List<String> exceptions = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new PayServer(PayConstant.BASE_URL, 7).merchant(APP_ID, KEY, VECTOR, "0", payTypes()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static JSONArray payTypes() throws JSONException {
        // Types 3 and 12 are listed in this order, which is why the tests expect type ids [3, 12].
        return new JSONArray()
                .put(new JSONObject().put("typeid", "3").put("typename", "微信").put("remark", "").put("IsPilotRun", "0"))
                .put(new JSONObject().put("typeid", "12").put("typename", "网银").put("remark", "web").put("IsPilotRun", "0"));
    }

    /** The launcher started as the app starts, with its Java part set up. */
    static Activity launch() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    PayUtil newPayUtil(Activity activity) {
        // true is the test-mode flag; PayUtilTest passes false to act as a released game.
        PayUtil payUtil = new PayUtil(activity, exceptions::add, true);
        // These params match the merchant registered in startServer, so the server accepts the
        // requests.
        payUtil.setPayParam(APP_ID, KEY, VECTOR, "jft", "12345678");
        return payUtil;
    }

    /**
     * Only the order number varies, so each test's order can be told apart in requests, uploads
     * and stored rows.
     */
    static TokenParam order(String number) {
        TokenParam param = new TokenParam();
        param.setP1_usercode("12345678");
        param.setP2_order(number);
        param.setP3_money("6.00");
        param.setP4_returnurl("http://127.0.0.1/return");
        param.setP5_notifyurl("http://127.0.0.1/notify");
        param.setP6_ordertime("20261216120000");
        param.setP7_sign("sign");
        param.setP9_paymethod("1");
        return param;
    }
}
