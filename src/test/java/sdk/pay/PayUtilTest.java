/*
 * Robolectric tests of PayUtil's public calls against a local PayServer. They cover setup
 * validation, the pay type list, the token, step pay and the interim page, param caching, pay
 * status, error reporting and destroy. Most tests use start() to get a launcher activity and a
 * PayUtil with valid merchant params. They then wait for callbacks counted in dataResults or
 * messages collected in exceptions. server.requests() shows which paths PayUtil called and in what
 * order.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gamehost.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.model.PayOrder;
import sdk.pay.model.PayTypeModel;
import sdk.pay.utils.StatisticsUploader;

/**
 * The SDK's jobs through PayUtil, against the pay server stand-in.
 */
public class PayUtilTest extends PayTestBase {
    private Activity activity;
    private PayUtil payUtil;
    /**
     * Counts data callbacks, which arrive on other threads, hence the atomic counter.
     */
    private final AtomicInteger dataResults = new AtomicInteger();

    private PayUtil start() {
        activity = launch();
        payUtil = newPayUtil(activity);
        return payUtil;
    }

    @After
    public void destroyPayUtil() {
        // Some tests may leave payUtil unset, so it is checked before destroy.
        if (payUtil != null) {
            payUtil.destroy();
        }
    }

    private List<Integer> typeIds() {
        List<Integer> ids = new ArrayList<>();
        for (PayTypeModel model : payUtil.getPayTypeModels()) {
            ids.add(model.getTypeId());
        }
        return ids;
    }

    /**
     * The interim page is started for a result with request code 100. This waits for it, checks
     * the code and class, and returns its intent so a test can set the page up.
     */
    private Intent waitForInterimPage() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(PayExcessiveActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void invalidOrMissingSetupReportsAndSendsNothing() throws Exception {
        activity = launch();
        payUtil = new PayUtil(activity, exceptions::add, true);
        // With no params set, getPayTypes reports INIT_PARAMS_ERROR and sends nothing.
        payUtil.getPayTypes(dataResults::incrementAndGet);
        // "app" is not 4 to 10 digits and the 5-character vector is rejected; both faults are
        // reported together in one message.
        payUtil.setPayParam("app", KEY, "short", "jft", "12345678");
        // A user code containing letters is reported as "code is error" and leaves no valid
        // params, so the pay below reports INIT_PARAMS_ERROR again.
        payUtil.setPayParam(APP_ID, KEY, VECTOR, "jft", "1234abcd");
        payUtil.pay(order("A1"), 12);
        waitFor(() -> exceptions.size() == 4);

        assertEquals(PayExceptionType.INIT_PARAMS_ERROR.getMessage(), exceptions.get(0));
        assertEquals("appid is error vector is error ", exceptions.get(1));
        assertEquals("code is error", exceptions.get(2));
        assertEquals(PayExceptionType.INIT_PARAMS_ERROR.getMessage(), exceptions.get(3));
        // None of the four calls reached the server.
        assertEquals(Collections.emptyList(), server.requests());
    }

    @Test
    public void payTypesComeFromTheServerListsPayServer() throws Exception {
        activity = launch();
        // This constructor takes the params directly; area "JFT" in upper case still leads to the
        // /jft paths.
        payUtil = new PayUtil(activity, "1001", KEY, VECTOR, "JFT", "12345678", exceptions::add, true);
        payUtil.getPayTypes(dataResults::incrementAndGet);
        waitFor(() -> dataResults.get() == 1);

        assertEquals(List.of(3, 12), typeIds());
        // The server list is fetched first, then the pay types.
        assertEquals(List.of("/jft/services", "/jft/paytypes"), server.requests());
    }

    @Test
    public void payTypesFallBackToTheDefaultServerWithoutTheList() throws Exception {
        // With the server list refused, the pay types still come from the default server and no
        // error is reported.
        server.refuse("/jft/services");
        start().getPayTypes(dataResults::incrementAndGet);
        waitFor(() -> dataResults.get() == 1);

        assertEquals(List.of(3, 12), typeIds());
        assertEquals(Collections.emptyList(), exceptions);
    }

    @Test
    public void tokenIsFetchedThenThePayTypes() throws Exception {
        start().getToken(order("A2"), dataResults::incrementAndGet);
        waitFor(() -> dataResults.get() == 1);

        // getToken asks for the server list, then the token, then the pay types before calling
        // back.
        assertEquals(List.of("/jft/services", "/jft/token", "/jft/paytypes"), server.requests());
        assertEquals(List.of(3, 12), typeIds());
    }

    @Test
    public void payRunsStepPayAndOpensTheInterimPage() throws Exception {
        start().pay(order("A3"), 12);
        waitForInterimPage();

        assertTrue(server.requests().contains("/jft/steppay"));
        assertEquals(Collections.emptyList(), exceptions);
    }

    @Test
    public void walletTypeWithoutItsAppReportsAndOpensNothing() throws Exception {
        // Given a type id instead of a callback, getToken goes on to pay with that type. Type 3
        // without its app installed is reported as not available, and no step pay is sent and no
        // page is started.
        start().getToken(order("A4"), 3);
        waitFor(() -> !exceptions.isEmpty());

        assertEquals(List.of(PayExceptionType.WECHAT_NOT_AVAILABLE.getMessage()), exceptions);
        assertFalse(server.requests().contains("/jft/steppay"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payParamsAreFetchedOnceThenTakenFromTheCache() throws Exception {
        start().getToken(order("A5"), dataResults::incrementAndGet);
        waitFor(() -> dataResults.get() == 1);
        // The first getPayParam asks /jft/payparams and opens the interim page.
        payUtil.getPayParam(12);
        waitForInterimPage();
        int sent = server.requests().size();
        Field delegate = PayUtil.class.getDeclaredField("payDelegate");
        delegate.setAccessible(true);
        // The fetched params are held on the delegate's payParams field, read here by reflection.
        PayOrder order = ((BasePay) delegate.get(payUtil)).payParams;
        String aliUrl = order.getAliUrl();

        // The second call for the same type sends nothing. The request count stays at sent, the
        // last request is still payparams (index sent - 1), and the same order object keeps the
        // same URL.
        payUtil.getPayParam(12);
        waitForInterimPage();
        assertEquals("/jft/payparams", server.requests().get(sent - 1));
        assertEquals(sent, server.requests().size());
        assertTrue(aliUrl.startsWith(PayConstant.BASE_URL + "/page?ali="));
        assertEquals(aliUrl, order.getAliUrl());
    }

    @Test
    public void payStatusIsTheServersOnceTheInterimPageOpenedTheOrder() throws Exception {
        activity = launch();
        // Outside test mode, as a released game sets the SDK up.
        payUtil = new PayUtil(activity, exceptions::add, false);
        payUtil.setPayParam(APP_ID, KEY, VECTOR, "jft", "12345678");
        payUtil.pay(order("A6"), 12);
        // Setting up the interim page opens the order on the server, which the status query needs.
        org.robolectric.Robolectric.buildActivity(PayExcessiveActivity.class, waitForInterimPage()).setup();
        String pageUrl = shadowOf(activity).getNextStartedActivity().getDataString();
        // The token is the text after "token="; a URL ending "?token=t1" gives "t1".
        String token = pageUrl.substring(pageUrl.indexOf("token=") + 6);
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());

        // The status is 0 before markPaid and 1 after it, so each answer comes from the server.
        payUtil.getPayStatus(statuses::add);
        waitFor(() -> statuses.size() == 1);
        server.markPaid(token);
        payUtil.getPayStatus(statuses::add);
        waitFor(() -> statuses.size() == 2);
        assertEquals(List.of(0, 1), statuses);
    }

    @Test
    public void unknownMerchantReachesTheGameWithTheServersMessage() throws Exception {
        activity = launch();
        payUtil = new PayUtil(activity, exceptions::add, true);
        // 9999 is not registered on the server. The server's message is toasted, while the game
        // receives DEFAULT_ERROR's message.
        payUtil.setPayParam("9999", KEY, VECTOR, "jft", "12345678");
        payUtil.getPayTypes(dataResults::incrementAndGet);
        waitFor(() -> ShadowToast.showedToast("非法交易：未知商户"));

        assertEquals(List.of(PayExceptionType.DEFAULT_ERROR.getMessage()), exceptions);
    }

    @Test
    public void serverDownReachesTheGameAndShowsAToast() throws Exception {
        // With both the list and the default pay types refused, no server is left. The game gets
        // the connection error once, the same text is toasted, and no data callback runs.
        server.refuse("/jft/services");
        server.refuse("/jft/paytypes");
        start().getPayTypes(dataResults::incrementAndGet);
        waitFor(() -> !exceptions.isEmpty());

        assertEquals(List.of(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage()), exceptions);
        assertEquals(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage(), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dataResults.get());
    }

    @Test
    public void usedUpServerListIsDroppedAndAskedForAgain() throws Exception {
        // The token request is refused. The wait holds until the error is reported and the stored
        // server list has been removed from preferences.
        server.refuse("/jft/token");
        start().getToken(order("A7"), dataResults::incrementAndGet);
        SharedPreferences prefs = activity.getSharedPreferences(PayConstant.PREFS_NAME, Context.MODE_PRIVATE);
        waitFor(() -> !exceptions.isEmpty() && !prefs.contains(PayConstant.SERVICES_MSG_KEY));

        // With the list gone, the next getPayTypes fetches it again, so /jft/services appears
        // twice.
        payUtil.getPayTypes(dataResults::incrementAndGet);
        waitFor(() -> dataResults.get() == 1);
        assertEquals(2, Collections.frequency(server.requests(), "/jft/services"));
    }

    @Test
    public void invalidServerAnswerReportsReturnErrorData() throws Exception {
        // The PayServer is stopped so another HTTP server can take its port and answer every path
        // with an HTML body.
        server.stop();
        URI base = URI.create(PayConstant.BASE_URL);
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            start().getPayTypes(dataResults::incrementAndGet);
            waitFor(() -> !exceptions.isEmpty());
        } finally {
            broken.stop(0);
            // The PayServer is restarted so stopServer can stop it after the test.
            server.start();
        }
        // An answer that is not the expected data is reported as RETURN_ERROR_DATA.
        assertEquals(List.of(PayExceptionType.RETURN_ERROR_DATA.getMessage()), exceptions);
    }

    @Test
    public void destroyStopsTheThreadAndClosesTheDatabase() throws Exception {
        activity = launch();
        // Threads present before the PayUtil is built are excluded, so the PayProcessor thread
        // found is the one this PayUtil started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PayUtil destroyed = newPayUtil(activity);
        Thread processor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PayProcessor") && !before.contains(t)).findFirst().get();
        destroyed.destroy();

        // Waits up to 5 seconds for the thread to end after destroy.
        processor.join(5000);
        assertFalse(processor.isAlive());
        // The statistics database is a static field of StatisticsUploader, read by reflection to
        // check that destroy closed it.
        Field database = StatisticsUploader.class.getDeclaredField("database");
        database.setAccessible(true);
        assertFalse(((SQLiteDatabase) database.get(null)).isOpen());
    }
}
