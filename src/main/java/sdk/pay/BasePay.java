/*
 * Abstract base for the payment flow: it holds the state that subclasses share (order parameters,
 * token, WebView, handler thread, listeners, preferences) and provides the helpers they call.
 * Requests go through one static OkHttpClient, and their callbacks run on OkHttp worker threads.
 * Payloads are encrypted with the key and vector held in payParams, then made URL-safe; decrypt
 * reverses both steps. Results reach listeners on the UI thread through runOnUiThread. Subclasses
 * must assign handler and handlerThread, because the message helpers and destroy use handler
 * directly.
 */
package sdk.pay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayState;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.CachedPayParams;
import sdk.pay.model.PayOrder;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.CipherUtil;
import sdk.pay.utils.ChannelNameLoader;
import sdk.pay.utils.DeviceUtil;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.LogUtil;
import sdk.pay.utils.PayEventTracker;
import sdk.pay.utils.PayToastUtil;
import sdk.pay.utils.StatisticsUploader;
import sdk.pay.utils.validate.AppIdValidator;
import sdk.pay.utils.validate.DigitsValidator;
import sdk.pay.utils.validate.Hash16Validator;
import sdk.pay.utils.validate.Hash32Validator;
import sdk.pay.utils.validate.LetterCodeValidator;

/**
 * 支付基类
 */
public abstract class BasePay implements Pay {
    static {
        // Runs once, when the class is first initialized; if the native library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("pay_native-lib");
    }

    /**
     * 网络请求超时时间设定：30秒
     */
    private static final long TIME_OUT_SECOND = 30;
    /**
     * 客户端 注意：此OkHttpClient为全局共享
     */
    private static OkHttpClient httpClient;
    /**
     * 支付用WebView
     */
    PayWebView webView;
    /**
     * Sdk参数配置
     */
    PayOrder payParams;
    /**
     * 缓存Map
     */
    static HashMap<String, CachedPayParams> pageCache;
    /**
     * 状态
     */
    private boolean paramsValid;
    /**
     * 内部发送消息使用的HandlerThread
     */
    HandlerThread handlerThread;
    /**
     * 内部处理消息使用的Handler
     */
    Handler handler;
    /**
     * SDK事件回调监听
     */
    private PayUtilCallBack callBack;
    /**
     * SDK事件回调监听 支付类型数据
     */
    PayGetPayTypeListener payTypeListener;
    /**
     * SDK事件回调监听 支付状态
     */
    PayGetPayStatusListener payStatusListener;
    /**
     * Sdk配置
     */
    SharedPreferences prefs;
    /**
     * 调用Sdk的Activity
     */
    Activity activity;
    /**
     * 数据采集
     */
    StatisticsUploader requestContext;
    /**
     * Token参数
     */
    TokenParam token;
    /**
     * 测试模式标志 true为在测试环境 false为正式环境
     */
    boolean testMode;
    /**
     * 事件追踪
     */
    PayEventTracker tracker;

    /**
     * 初始化网络客户端与缓存
     */
    static {
        // Built once per process and shared by every BasePay instance, with 30-second connect and
        // read timeouts; no write timeout is set, so OkHttp's default applies.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
                .build();
        // Static, so entries outlive any single instance; HashMap has no synchronization of its
        // own, so access from several threads is not guarded here.
        pageCache = new HashMap<>();
    }

    /**
     * 构造函数
     *
     * @param activity 调起SDK的Activity
     * @param callBack SDK事件回调
     * @param testMode 是否是测试环境
     */
    BasePay(Activity activity, PayUtilCallBack callBack, boolean testMode) {
        super();
        // Checked first because every step below dereferences activity.
        if (activity == null) {
            throw new RuntimeException("construction param is error");
        }
        // Created before webView because the same PayOrder object is handed to PayWebView; reset
        // clears it in place, so the WebView sees the cleared values too.
        payParams = new PayOrder();
        this.activity = activity;
        this.callBack = callBack;
        this.testMode = testMode;
        tracker = new PayEventTracker(this.activity);
        requestContext = new StatisticsUploader(this.activity);

        // The record is filled with OS and device info before the channel name arrives through the
        // loader callback.
        requestContext.getCurrentRecord().setOs("Android");
        String deviceInfo = DeviceUtil.getDeviceInfo(this.activity);
        requestContext.getCurrentRecord().setDeviceInfo(deviceInfo);
        loadChannelName();
        webView = new PayWebView(activity, callBack, payParams);
        // clearPreferences writes through this handle, so it must be assigned before that method
        // runs.
        prefs = activity.getSharedPreferences(PayConstant.PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    private void loadChannelName() {

        ChannelNameLoader.ChannelCallback callback = new ChannelNameLoader.ChannelCallback() {
            @Override
            public void onChannelName(String cName) {

                // Stores the name on the current record whenever the loader invokes the callback;
                // the record object is the one created in the constructor.
                requestContext.getCurrentRecord().setChannelName(cName);
                LogUtil.logDebug("cName=" + cName);
            }
        };

        ChannelNameLoader loader = new ChannelNameLoader();

        loader.load(callback);

    }

    /**
     * 此方法仅限Base类内部使用，子类不需要调用 释放上下文
     */
    private void releaseContext() {
        if (requestContext != null) {
            requestContext.release();
        }
    }

    @TargetApi(18)
    private void quitHandlerThread() {
        if (handlerThread != null) {
            // From API 18 on, quitSafely lets messages that are already due finish before the
            // looper stops; on older versions quit drops all pending messages.
            if (Build.VERSION.SDK_INT >= 18) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * 此方法仅限Base类内部使用，子类不需要调用 释放WebView
     */
    private void releaseWebView() {
        // After this, payParams and token are null, so any method that reads them must not run
        // after destroy.
        payParams = null;
        token = null;
        // Pending messages are removed before the WebView is destroyed, so no queued step can
        // reach it afterwards; this needs handler to be non-null.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // Stops loading, clears history and child views, then destroys the view; the field is
            // nulled afterwards even if it was already null.
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
    }

    /**
     * 加密段落
     *
     * @param tag 标识 Log信息中使用
     * @return 加密后并做处理的字符串
     */
    String encrypt(String tag, String infoStr) {
        // Stays null on every failure path, and each of those paths first reports through
        // notifyException, so callers must check for null.
        String encInfoStr = null;
        if (TextUtils.isEmpty(infoStr)) {
            LogUtil.logWarn(tag + " encrypt info = null");
            notifyException(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            byte[] encInfoBytes = CipherUtil.encrypt(infoStr, payParams.getKey(),
                    payParams.getVector());
            if (encInfoBytes == null) {
                notifyException(PayExceptionType.ENCRYPT_EXCEPTION.getMessage());
            } else {
                // Base64.DEFAULT inserts line breaks and padding; the breaks are removed on the
                // next line.
                String encInfoBase64 = Base64.encodeToString(encInfoBytes,
                        Base64.DEFAULT);
                // Example: Base64 "a+b/c=" becomes "a-b_c~"; URLEncoder then encodes "~" as "%7E",
                // giving "a-b_c%7E".
                String urlSafeStr = encInfoBase64.replace("+", "-").replace("/", "_")
                        .replace("=", "~").replace("\r", "").replace("\n", "");
                try {
                    encInfoStr = URLEncoder.encode(urlSafeStr, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.logError(tag + " UnsupportedEncodingException = "
                            + e.getMessage());
                    notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
                    e.printStackTrace();
                    ErrorReporter.getInstance().report(
                            tag + " UnsupportedEncodingException e = "
                                    + e.getMessage());
                }
            }
        }
        return encInfoStr;
    }

    /**
     * Clears the shared PayOrder in place and replaces the token with a fresh TokenParam.
     */
    public void reset() {
        payParams.clear();
        token = new TokenParam();
    }

    void sendEmptyMessage(int msgWhat) {
        // handler must already be assigned by the subclass; these helpers do not check it.
        handler.sendEmptyMessage(msgWhat);
    }

    void sendMessage(int msgWhat, int arg1) {
        // arg1 carries the caller's integer alongside the message code.
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.what = msgWhat;
        handler.sendMessage(msg);
    }

    void sendDelayedMessage(int msgWhat, long delay) {
        handler.sendEmptyMessageDelayed(msgWhat, delay);
    }

    /**
     * 获取服务列表
     */
    abstract void requestServices(int nextType, String url);

    interface RequestCallback {
        /**
         * Both methods are called on an OkHttp worker thread; an IOException thrown from
         * onResponse propagates back to OkHttp's callback.
         */
        void onFailure();

        void onResponse(Call call, Response resp) throws IOException;
    }

    /**
     * 封装一个网络请求的方法
     */
    void postRequest(final String tag, String url, final RequestCallback callback) {
        // Both callbacks run on an OkHttp worker thread, not the UI thread. The RequestCallback
        // gets the response before the status is logged and is responsible for reading its body.
        // With a null callback the request is still sent, the result is only logged and the
        // response is closed.
        httpClient.newCall(new Request.Builder().url(url).build())
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException ex) {
                        LogUtil.logDebug(tag + " onFailure IOException = " + ex.getMessage());
                        if (null != callback) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response resp) throws IOException {
                        LogUtil.logDebug(tag + " onResponse code = " + resp.code());
                        if (null != callback) {
                            callback.onResponse(call, resp);
                        } else {
                            resp.close();
                        }

                        if (null == resp.body()) {
                            LogUtil.logDebug(tag + " onResponse failure");
                        } else {
                            if (!resp.isSuccessful()) {
                                LogUtil.logDebug(tag + " response body = null");
                            }
                        }

                    }
                });
    }

    abstract void setNextApi();

    abstract void doGetParams();

    abstract void requestToken();

    abstract void startGetToken();

    /**
     * 启动支付
     */
    abstract void requestPayParams(String url, boolean isLoadCache);

    abstract void doGetPayType(boolean isIp);

    abstract void requestPayStatus(String url);

    abstract void requestPayTypes(String url);

    abstract void requestToken(String url);

    abstract void doGetServices(int nextType);

    abstract void useDefaultServer(int nextType);

    abstract void doGetToken(boolean isIp);

    abstract void doStep(boolean isIp);

    abstract void requestStepPay(String url);

    /**
     * 设置参数是否有效
     */
    void setParamsValid(boolean paramsValid) {
        this.paramsValid = paramsValid;
    }

    /**
     * 参数是否有效
     */
    boolean isParamsValid() {
        return paramsValid;
    }

    /**
     * 判断是否是一个JSON对象
     */
    boolean isJsonObject(String src) {
        boolean flag = false;
        // An empty or null string returns false without logging; a parse failure is logged,
        // reported to ErrorReporter, and also returns false.
        if (!TextUtils.isEmpty(src)) {
            try {
                new JSONObject(src);
                flag = true;
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.logError("isJson JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            }
        }
        return flag;
    }

    /**
     * 判断所有参数是否都不为空
     */
    boolean isAllNotEmpty(String... values) {
        // Returns false at the first empty or null value; with no arguments, it returns true.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否是一个JSON数组
     */
    boolean isJsonArray(String src) {
        boolean flag = false;
        // Same rules as isJsonObject, but the string is parsed as a JSON array.
        if (!TextUtils.isEmpty(src)) {
            try {
                new JSONArray(src);
                flag = true;
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.logError("isJsonArray JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            }
        }
        return flag;
    }

    /**
     * 校验传入参数的合法性
     */
    boolean validateParams(String... payParams) {
        boolean flag = true;
        // Expects at least five values in the order appid, key, vector, system, code; fewer
        // throws, and any extra values are ignored.
        if (payParams.length < 5) {
            throw new RuntimeException("payParam length under 5");
        } else {
            // All five validators run before any decision, so the message lists every failing
            // field; a bad key and a bad code give "key is error code is error".
            boolean appid = AppIdValidator.isAppId(payParams[0]);
            boolean key = Hash32Validator.isHash32(payParams[1]);
            boolean vector = Hash16Validator.isHash16(payParams[2]);
            boolean system = LetterCodeValidator.isLetterCode(payParams[3]);
            boolean code = DigitsValidator.isDigits(payParams[4]);
            StringBuffer buffer = new StringBuffer();
            if (!appid) {
                buffer.append("appid is error ");
            }
            if (!key) {
                buffer.append("key is error ");
            }
            if (!vector) {
                buffer.append("vector is error ");
            }
            if (!system) {
                buffer.append("system is error ");
            }
            if (!code) {
                buffer.append("code is error");
            }
            // One notification and one log line carry the whole message; the method returns false
            // without throwing.
            if (!appid || !key || !vector || !system || !code) {
                notifyException(buffer.toString());
                LogUtil.logFail(buffer.toString());
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 解密
     */
    String decrypt(String tag, String resBase64Str)
            throws UnsupportedEncodingException {
        String msgStr = null;
        // Maps the URL-safe alphabet back to standard Base64 ("-" to "+", "_" to "/", "~" to "=");
        // the mapping never changes length, so the emptiness check below gives the same result as
        // before it.
        resBase64Str = resBase64Str.replace("-", "+").replace("_", "/")
                .replace("~", "=");

        if (TextUtils.isEmpty(resBase64Str)) {
            LogUtil.logTrace(tag + " onResponse msg = null");
            notifyException(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            LogUtil.logTrace(tag + " onResponse msg = " + resBase64Str);
            // Base64.decode throws IllegalArgumentException on malformed input; this method does
            // not catch it.
            byte[] msgInnerBytes = Base64.decode(resBase64Str, Base64.DEFAULT);
            byte[] resultBytes = CipherUtil.decrypt(msgInnerBytes, payParams.getKey(),
                    payParams.getVector());
            // A null result from CipherUtil means decryption failed; the method then returns null
            // after notifying.
            if (resultBytes == null) {
                LogUtil.logTrace(tag + " decryptResult exception");
                notifyException(PayExceptionType.DECRYPT_EXCEPTION.getMessage());
            } else {
                msgStr = new String(resultBytes, "UTF-8");
            }
        }
        return msgStr;
    }

    /**
     * 清除内部设置
     */
    void clearPreferences() {
        // Resets the static PayState and the stored server count and index to 0; putString with
        // null removes the cached service strings.
        PayState.state = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PayConstant.SERVER_COUNT_KEY, 0);
        editor.putInt(PayConstant.SERVER_INDEX_KEY, 0);
        editor.putString(PayConstant.SERVICES_MSG_KEY, null);
        editor.putString(PayConstant.SERVICES_NONCE_KEY, null);
        // apply writes asynchronously, so the values in memory change at once while the disk write
        // happens later.
        editor.apply();
    }

    /**
     * 通知支付状态
     */
    void notifyPayStatus(final int status) {
        // Network callbacks arrive on worker threads, so the listener is called on the UI thread;
        // with no listener, nothing is posted.
        if (payStatusListener != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payStatusListener.onPayStatus(status);
                }
            });

        }

    }

    /**
     * 通知信息已准备好
     */
    void notifyDataResult() {
        if (payTypeListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payTypeListener.onPayDataResult();
                }
            });
        }
    }

    /**
     * 在UI线程通知异常并提示
     */
    protected void notifyException(final String exceptionInfo) {
        // The callback and the toast run together on the UI thread; with no callback set, neither
        // the callback nor the toast happens.
        if (callBack != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.onPayException(exceptionInfo);
                    PayToastUtil.show(activity, exceptionInfo);
                }
            });

        }
    }

    @Override
    public void destroy() {
        // The handler thread is stopped first, then the WebView and payParams are released, and
        // the statistics uploader last.
        quitHandlerThread();
        releaseWebView();
        releaseContext();
    }

    /**
     * 设置是否为测试环境
     */
    public void setTestMode(boolean sandbox) {
        // Writes only to payParams; the testMode field set in the constructor is left unchanged.
        payParams.setTestMode(sandbox);
    }

    /**
     * 是否可以正常支付
     */
    public boolean isReady() {
        return payParams.isReady();
    }
}
