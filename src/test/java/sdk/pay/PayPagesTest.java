/*
 * Robolectric tests that drive payment the way the game does. Building GameActivity sets up the
 * PayforCUtil singleton, and merchant params, an order and pay() then go through that singleton.
 * payThroughTheGame captures the interim page the game starts for a result and returns an
 * unstarted controller for it, so each test decides when that page runs. The tests check where the
 * interim page sends the user, what result code and payStatus it returns, which toasts appear on
 * errors, and how PayWebViewActivity loads URLs, hands app links on and closes.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static gamehost.AppRun.find;
import static gamehost.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.utils.cocos.PayforCUtil;
import welvilin.game.com.GameActivity;

/**
 * The interim page, the pay pages and the result back to the game, through the app's own start.
 */
public class PayPagesTest extends PayTestBase {
    private GameActivity game;
    private ShadowActivity.IntentForResult interim;

    @After
    public void destroyPayUtil() {
        // The singleton outlives each test, so its PayUtil is destroyed after every test, stopping
        // its processor thread and closing the statistics database before the next test builds a
        // new one.
        PayforCUtil.getInstance().getPayUtil().destroy();
    }

    /** What the game engine does: set up, hand the order, pay; returns the interim page. */
    private ActivityController<PayExcessiveActivity> payThroughTheGame(String appId, int payType) throws Exception {
        // setup() runs GameActivity.onCreate, which initialises PayforCUtil, so the calls below
        // act on the PayUtil made for this game.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PayforCUtil.getInstance().setPayParam(appId, KEY, VECTOR, "jft", "12345678");
        // The order number is "B" plus the pay type, for example B12, so each test's order can be
        // told apart.
        PayforCUtil.getInstance().setTokenParam(order("B" + payType));
        PayforCUtil.getInstance().pay(payType);
        // pay() works off the main thread, so this polls until the interim page has been started
        // for a result.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        interim = shadowOf(game).getNextStartedActivityForResult();
        // The controller is returned without setup(), so a test can change the server or call pay
        // again before the page runs.
        return Robolectric.buildActivity(PayExcessiveActivity.class, interim.intent);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Uses the game's package manager once a game exists; otherwise it launches a GameActivity
        // only to reach a package manager.
        shadowOf(game == null ? launch().getPackageManager() : game.getPackageManager()).installPackage(info);
    }

    @Test
    public void walletTypeWithIsOpenOpensTheInAppPayPage() throws Exception {
        // Merchant 1002 is registered with "1" where the base merchant has "0". With type 3 this
        // leads to the in-app page rather than a wallet app.
        server.merchant("1002", KEY, VECTOR, "1", payTypes());
        // Marks the wallet package as installed; without it, type 3 is reported as not available
        // and no page opens.
        install("com.tencent.mm");
        payThroughTheGame("1002", 3).setup();

        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(PayWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("weixin://"));
    }

    @Test
    public void walletSchemeIsHandedToTheWalletApp() throws Exception {
        install("com.eg.android.AlipayGphone");
        // Type 4 with its wallet installed makes the interim page hand an ACTION_VIEW intent with
        // the wallet's scheme to the system instead of opening an SDK page.
        payThroughTheGame(APP_ID, 4).setup();

        Intent wallet = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertTrue(wallet.getDataString().startsWith("alipays://platformapi/startapp?token="));
    }

    @Test
    public void emptyPayAddressReportsPayErrorAndCloses() throws Exception {
        ActivityController<PayExcessiveActivity> page = payThroughTheGame(APP_ID, 12);
        // The first pay has already opened the interim page. Refusing steppay makes the second pay
        // fail with the connection toast before the page is set up.
        server.refuse("/jft/steppay");
        PayforCUtil.getInstance().pay(12);
        waitFor(() -> ShadowToast.showedToast(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage()));
        // Set up after that failed pay, the page finishes at once and shows the pay error toast.
        page.setup();

        assertTrue(page.get().isFinishing());
        waitFor(() -> ShadowToast.showedToast(PayExceptionType.PAY_ERROR.getMessage()));
    }

    @Test
    public void backFromTheWalletUnpaidShowsThePageAndAButtonReturnsTheStatus() throws Exception {
        ActivityController<PayExcessiveActivity> page = payThroughTheGame(APP_ID, 12).setup();
        // The page's ACTION_VIEW data holds the token the server knows this order by.
        String url = shadowOf(game).getNextStartedActivity().getDataString();
        // Pausing and resuming, as when the user comes back from the wallet, makes the page
        // visible (alpha 1) with its image and buttons.
        page.pause().resume();
        waitFor(() -> page.get().getWindow().getAttributes().alpha == 1f);
        View root = page.get().findViewById(android.R.id.content);
        assertNotNull(find(root, ImageView.class, null).getBackground());

        // The token is the text after "token=", an offset of 6 characters; the server then reports
        // that order as paid.
        server.markPaid(url.substring(url.indexOf("token=") + 6));
        find(root, Button.class, "已完成付款").performClick();
        waitFor(() -> page.get().isFinishing());
        // 99 is the result code the interim page returns to the game. payStatus is 1 here, with
        // the order marked paid, and 0 in the back-key test, where it is not.
        assertEquals(99, shadowOf(page.get()).getResultCode());
        Intent result = shadowOf(page.get()).getResultIntent();
        assertEquals(1, result.getIntExtra("payStatus", -1));
        // Hands the result back to the game, whose onActivityResult forwards it to PayforCUtil.
        shadowOf(game).receiveResult(interim.intent, 99, result);
    }

    @Test
    public void backKeyDialogReturnsTheStatus() throws Exception {
        ActivityController<PayExcessiveActivity> page = payThroughTheGame(APP_ID, 12).setup();
        // The back key opens a dialog; its positive button closes the page with the status of the
        // unpaid order.
        page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> page.get().isFinishing());
        assertEquals(99, shadowOf(page.get()).getResultCode());
        assertEquals(0, shadowOf(page.get()).getResultIntent().getIntExtra("payStatus", -1));
    }

    @Test
    public void sdkErrorReachesTheGame() throws Exception {
        // A pay before the launcher has set the SDK up does nothing.
        Field helper = PayforCUtil.class.getDeclaredField("payUtil");
        // Clearing the singleton's payUtil field by reflection makes this first pay run with no
        // PayUtil at all. The later count of exactly one toast shows it produced none.
        helper.setAccessible(true);
        helper.set(PayforCUtil.getInstance(), null);
        PayforCUtil.getInstance().setTokenParam(order("B0"));
        PayforCUtil.getInstance().pay(12);

        // Building the launcher sets up a PayUtil again, but no merchant params are set in this
        // test, so the next pay ends in one toast with INIT_PARAMS_ERROR's message.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PayforCUtil.getInstance().pay(12);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(PayExceptionType.INIT_PARAMS_ERROR.getMessage(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppPayPageLoadsTheUrlHandsOnSchemesAndClosesOnBroadcast() throws Exception {
        String url = "http://127.0.0.1/page?token=t1";
        // The page is built directly with a url extra and loads that URL in its WebView.
        PayWebViewActivity page = Robolectric.buildActivity(PayWebViewActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView webView = find(page.findViewById(android.R.id.content), WebView.class, null);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // A URL whose scheme query parameter holds a URL-encoded app link is handled by the page
        // (true) and not loaded. The decoded link is started as an activity.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "http://127.0.0.1/go?scheme=weixin%3A%2F%2Fpay%3Fid%3D1"));
        assertEquals("weixin://pay?id=1", shadowOf(page).getNextStartedActivity().getDataString());

        // A local broadcast with action com.pay.close finishes the page.
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("com.pay.close"));
        waitFor(page::isFinishing);
    }
}
