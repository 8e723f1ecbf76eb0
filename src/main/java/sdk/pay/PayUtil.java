/*
 * Implements the Pay interface by forwarding each call to a PayProcessor created in the
 * constructor. The shorter constructors delegate to the full one, leaving the credential fields
 * null.
 */
package sdk.pay;

import android.app.Activity;

import java.util.List;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * Facade over PayProcessor. Every call except destroy, getPayStatus and setPayParam runs only
 * while isParamsValid() is true; otherwise INIT_PARAMS_ERROR is reported through notifyException and
 * nothing runs.
 */
public class PayUtil implements Pay {

    /**
     * 充值入口
     */
    private BasePay payDelegate;

    /**
     * Every PayUtil owns exactly one PayProcessor, built here with all credentials and the
     * test-mode flag.
     */
    public PayUtil(final Activity activity, final String appId, final String key, final String vector, final String systemName,
                   final String userCode, final PayUtilCallBack callback, final boolean isTestMode) {
        payDelegate = new PayProcessor(activity, appId, key, vector, systemName, userCode, callback, isTestMode);
    }

    public PayUtil(final Activity activity, final PayUtilCallBack callback) {
        this(activity, callback, false);
    }

    /**
     * Leaves app id, key, vector, system name and user code null; isDebug becomes the processor's
     * test mode.
     */
    public PayUtil(final Activity activity, final PayUtilCallBack callback, boolean isDebug) {
        // Leaves the processor's parameters unset, so the guarded calls report INIT_PARAMS_ERROR
        // until they are valid.
        this(activity, null, null, null, null, null, callback, isDebug);
    }

    @Override
    public void destroy() {
        payDelegate.destroy();
    }

    /**
     * 描述：获取充值参数
     */
    @Override
    public void getPayParam(final int payType) {
        if (payDelegate.isParamsValid()) {
            payDelegate.getPayParam(payType);
        } else {
            payDelegate.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void getPayStatus(final PayGetPayStatusListener listener) {
        // Not guarded; the processor handles it directly.
        payDelegate.getPayStatus(listener);
    }

    /**
     * 描述：获取充值方式列表
     */
    @Override
    public List<PayTypeModel> getPayTypeModels() {
        // Stays null when the parameters are invalid, so callers must check for null.
        List<PayTypeModel> list = null;
        //检测参数信息是否为null
        if (payDelegate.isParamsValid()) {
            list = payDelegate.getPayTypeModels();
        } else {
            payDelegate.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
        return list;
    }

    @Override
    public void getPayTypes(final PayGetPayTypeListener listener) {
        if (payDelegate.isParamsValid()) {
            payDelegate.getPayTypes(listener);
        } else {
            payDelegate.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void getToken(final TokenParam tokenParam, int payType) {
        // The same as pay(tokenParam, payType), including its parameter check.
        pay(tokenParam, payType);
    }

    @Override
    public void getToken(final TokenParam tokenParam, PayGetPayTypeListener listener) {
        if (payDelegate.isParamsValid()) {
            payDelegate.getToken(tokenParam, listener);
        } else {
            payDelegate.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    /**
     * 描述：发送支付请求
     *
     * @param tokenParam 配置参数
     * @param payType    请求的充值方式
     */
    @Override
    public void pay(final TokenParam tokenParam, int payType) {
        //检测是否已经初始化，如有有，则进行充值请求
        if (payDelegate.isParamsValid()) {
            // Sends the request only after the parameter check has passed.
            payDelegate.pay(tokenParam, payType);
        } else {
            payDelegate.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void setPayParam(String... params) {
        // Forwarded without the isParamsValid check that the other calls make.
        payDelegate.setPayParam(params);
    }

}
