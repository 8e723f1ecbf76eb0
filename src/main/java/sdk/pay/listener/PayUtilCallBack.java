/*
 * Callback through which an error message string is passed.
 */
package sdk.pay.listener;

/**
 * SDK事件回调
 */
public interface PayUtilCallBack {

    void onPayException(String msg);
}
