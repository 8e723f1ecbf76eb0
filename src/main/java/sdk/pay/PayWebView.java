/*
 * WebView subclass that loads payment pages and hands URLs with app schemes off to other apps
 * through PayRedirector. loadPayUrl picks the client: an app-scheme URL gets redirectClient and is
 * redirected at once, while any other URL gets interceptClient and is loaded, so each later
 * navigation is inspected. One PayRequest is created on the first load and reused afterwards.
 * Before each redirect, leaveListener turns JavaScript off and clears the cache, and loadPayUrl
 * turns JavaScript back on. Both clients cancel loads that hit SSL errors. payParams is the same
 * object BasePay holds.
 */
package sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import sdk.pay.redirect.leave.LeaveListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayOrder;
import sdk.pay.model.PayRedirector;
import sdk.pay.model.PayRequest;
import sdk.pay.utils.LogUtil;
import sdk.pay.utils.PayEventTracker;

/**
 * 支付用WebView WebView内置了Url请求拦截检测机制
 */
final class PayWebView extends WebView {
    /**
     * 数据请求过程中拦截Url的状态下的WebViewClient
     */
    private UrlInterceptClient interceptClient;
    /**
     * 跳转到第三方APP应用过程中的WebViewClient
     */
    private AppRedirectClient redirectClient;
    /**
     * 跳转到第三方APP应用时使用的PayRequest
     */
    private PayRequest payRequest;
    /**
     * 跳转离开前的监听
     */
    private LeaveListener leaveListener;
    /**
     * Sdk配置信息
     */
    private PayOrder payParams;
    /**
     * 事件追踪
     */
    private PayEventTracker eventTracker;

    /**
     * 配置WebView设定及拦截页面的WebViewClient
     *
     * @param context
     * @param pay
     */
    public PayWebView(Activity context, PayUtilCallBack callBack, PayOrder pay) {
        super(context);

        // A shared reference to the caller's PayOrder, so values set or cleared on it elsewhere
        // are visible here.
        payParams = pay;
        configureSettings();
        initLeaveListener();
        eventTracker = new PayEventTracker(context, callBack);

    }

    public PayWebView(Activity context, PayOrder pay) {
        super(context);

        payParams = pay;
        configureSettings();
        initLeaveListener();
        eventTracker = new PayEventTracker(context);

    }

    private void initLeaveListener() {
        // 离开前关闭JavaScript并清除缓存
        leaveListener = new LeaveListener() {

            @Override
            public void prepareLeave() {
                getSettings().setJavaScriptEnabled(false);
                clearCache(true);
            }
        };
    }

    /**
     * 判断是否为支付应用的Url
     *
     * @param url
     * @return
     */
    private boolean isPayScheme(String url) {
        return url.startsWith("alipays://") || url.contains("alipayqr")
                || url.startsWith("intent://") || url.startsWith("weixin://")
                || url.startsWith("mqqapi://");
    }

    /**
     * 设定
     */
    @SuppressLint("JavascriptInterface")
    private void configureSettings() {
        WebSettings setting = getSettings();
        setting.setJavaScriptEnabled(true);
        // 不允许访问文件
        setting.setAllowFileAccess(false);
        setting.setSupportZoom(false); // 不支持网页放大功能
        // Network images stay blocked until the first intercepted navigation, where
        // shouldOverrideUrlLoading unblocks them.
        setting.setBlockNetworkImage(true); // 关闭网络图片资源的获取
        setting.setAppCacheEnabled(true); // 启用Html5提供的缓存机制

        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // From KitKat on, images load automatically; below it they stay off until the first
        // interception turns them on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setting.setLoadsImagesAutomatically(true);
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            setting.setLoadsImagesAutomatically(false); // 在拦截Url时再开启
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        setting.setDomStorageEnabled(true); // 启用Web存储功能 HTML5 DOM
        setting.setBlockNetworkLoads(false); // 允许网络加载
        // 初始化WebViewClient
        interceptClient = new UrlInterceptClient();
        redirectClient = new AppRedirectClient();
    }

    /**
     * 数据请求过程中拦截Url的状态下的WebViewClient
     */
    private class UrlInterceptClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.logInfo("onReceivedSslError SslError = " + error.getUrl());
            // Cancelling aborts the load for any SSL error.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL itself.
            boolean flag = true;
            // 此时开启图片开关
            view.getSettings().setBlockNetworkImage(false);
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                LogUtil.logTrace("setLoadsImagesAutomatically");
                view.getSettings().setLoadsImagesAutomatically(true);
            }

            if (isPayScheme(url)) {
                eventTracker.track("shouldOverrideUrlLoading ret_normal");
                payRequest.setUrl(url);
                PayRedirector.redirect(leaveListener, payRequest);
            } else {
                LogUtil.logInfo("shouldOverrideUrlLoading url = " + url);
                flag = false;
                if (url.contains("scheme=")) {
                    String schemeUrl;
                    int j = url.indexOf("scheme=")
                            + "scheme=".length();
                    schemeUrl = URLDecoder.decode(url.substring(j));
                    if (isPayScheme(schemeUrl)) {
                        eventTracker.track("shouldOverrideUrlLoading scheme_normal");

                        LogUtil.logTrace("shortUrl = " + schemeUrl);
                        payRequest.setUrl(schemeUrl);
                        PayRedirector.redirect(leaveListener, payRequest);
                        return true;
                    }
                }

                // When both values are set, the page is sent to the value of the element with that
                // id; the current URL still loads, because flag is false.
                if (payParams != null) {
                    String aliUrl = payParams.getAliUrl();
                    String aliImgId = payParams.getAliImgId();
                    if (!TextUtils.isEmpty(aliImgId) && !TextUtils.isEmpty(aliUrl)) {
                        LogUtil.logInfo(String.format("aliUrl %s, aliImgId %s", aliUrl, aliImgId));
                        loadUrl("javascript:window.location.href=document.getElementById('"
                                + payParams.getAliImgId() + "').value");
                    }
                }
            }
            return flag;
        }
    }

    /**
     * 跳转到第三方APP应用过程中的WebViewClient
     */
    private class AppRedirectClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.logInfo("onReceivedSslError SslError = " + error.getUrl());
            handler.cancel();
        }
    }

    /**
     * 加载支付Url
     *
     * @param url
     */
    public void loadPayUrl(String url, boolean autoCommit) {
        // Re-enabled on every load, because prepareLeave turns JavaScript off before each
        // redirect.
        getSettings().setJavaScriptEnabled(true);
        eventTracker.track(null);
        boolean isAppScheme = isPayScheme(url);
        // Created once with this view's context, and afterwards only its URL and flag are updated.
        if (payRequest == null) {
            payRequest = new PayRequest(url, autoCommit, getContext());
        } else {
            payRequest.setUrl(url);
            payRequest.setFlag(autoCommit);
        }
        // 根据类型 进行加载 webView
        if (isAppScheme) {
            // For an app scheme no page is loaded; redirectClient is installed and the redirect
            // happens at once.
            eventTracker.track("ret_normal");
            setWebViewClient(redirectClient);
            PayRedirector.redirect(leaveListener, payRequest);
        } else {
            setWebViewClient(interceptClient);
            loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 用户按下Back键时，事件追踪上报
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            eventTracker.track(-2L);
        }
        return super.onKeyDown(keyCode, event);
    }

}
