/*
 * Callback that delivers a payment status as an integer code.
 */
package sdk.pay.listener;

/**
 * 支付状态回调
 */
public interface PayGetPayStatusListener {

    void onPayStatus(int status);
}
