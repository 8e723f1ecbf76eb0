/*
 * Bridges a native (C) caller to PayUtil through a lazily created singleton that holds the
 * activity, callback, PayUtil and token parameters. initPay must run first: it stores the
 * activity, routes PayUtil exceptions to onCPayException, and creates PayUtil on the UI thread.
 * setPayParam and pay depend on that PayUtil, and pay also needs setTokenParam. Results come back
 * through onActivityResult, which forwards the status to onCPayStatus.
 */
package sdk.pay.utils.cocos;

import android.app.Activity;
import android.content.Intent;

import sdk.pay.PayUtil;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.LogUtil;

/**
 * 描述 ： 充值中心C接口<br>
 */
public class PayforCUtil {

    /**
     * Debug mode passed to the PayUtil constructor.
     */
    private boolean payFlag;

    private PayUtilCallBack payCallback;

    private Activity activity = null;

    /**
     * Stays null until the runnable posted by initPay runs on the UI thread, so a pay call made
     * right after initPay can find it null and do nothing.
     */
    private PayUtil payUtil;

    private TokenParam tokenParam = null;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first call to getInstance or
     * getObjectInstance.
     */
    private static final class InstanceHolder {
        private static final PayforCUtil INSTANCE = new PayforCUtil();
    }

    public static PayforCUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 描述 ：获取java PayforCUtil 对象
     *
     * @return 单例
     */
    public static Object getObjectInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 描述 ：获取PayUtil实例
     *
     * @return PayUtil
     */
    public PayUtil getPayUtil() {
        return payUtil;
    }

    /** 初始化充值中心 */
    public void initPay(Activity act, boolean debugMode) {
        // 初始化传入参数
        activity = act;
        // A null act also wipes any previously stored activity, and the method returns before the
        // callback or PayUtil are replaced.
        if (activity == null) {
            LogUtil.warn("PayforCUtil activity null");
            return;
        }
        payCallback =
                new PayUtilCallBack() {
                    @Override
                    public void onPayException(String msg) {
                        try {
                            // native回调方法
                            onCPayException(msg);
                        } catch (Exception | UnsatisfiedLinkError e) {
                            e.printStackTrace();
                            LogUtil.warn("not find onCPayException c method");
                        }
                    }
                };
        // 初始化充值中心
        payFlag = debugMode;
        // payFlag is stored in the field before posting because the runnable reads it later, on
        // the UI thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // 初始化充值
                        payUtil = new PayUtil(activity, payCallback, payFlag);
                    }
                });
    }

    /**
     * 回调c方法
     *
     * @param excep 错误信息
     */
    public native void onCPayException(final String excep);

    /**
     * 回调ActivityResult
     *
     * @param requestCode 请求码
     * @param resultCode 内部结果码
     * @param data intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with result code 99 is forwarded. A result with no "payStatus"
        // extra reports 0.
        if (100 == requestCode && 99 == resultCode) {
            // 取出充值状态
            int payStatus = data.getIntExtra("payStatus", 0);
            try {
                // native回调方法
                onCPayStatus(payStatus);
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
                LogUtil.warn("not find onCPayStatus c method");
            }
        }
    }

    /**
     * 回调c方法
     *
     * @param payStatus 充值状态
     */
    public native void onCPayStatus(final int payStatus);

    /**
     * 描述 ：充值
     *
     * @param payType 支付方式
     */
    public void pay(int payType) {
        // Does nothing, without logging, until both setTokenParam and the UI-thread PayUtil
        // creation have happened.
        if (tokenParam != null && payUtil != null) {
            payUtil.pay(tokenParam, payType);
        }
    }

    /**
     * 描述 ： 设置充值参数
     *
     * @param objs 参数，不定长度
     */
    public void setPayParam(final String... objs) {
        // Null here means initPay was never called or was called with a null activity.
        if (activity == null) {
            LogUtil.warn("PayforCUtil not init");
            return;
        }
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Null or empty parameters are ignored, and so are parameters that arrive
                        // before PayUtil exists.
                        if (payUtil != null && (objs != null && objs.length > 0)) {
                            payUtil.setPayParam(objs);
                        }
                    }
                });
    }

    /** 设置可选参数 */
    public void setTokenParam(TokenParam tmpTokenParam) {
        this.tokenParam = tmpTokenParam;
    }
}
