/*
 * Callback with no arguments, signalling that payment type data can now be read.
 */
package sdk.pay.listener;

/**
 * 支付类型数据已准备好的回调
 */
public interface PayGetPayTypeListener {

    void onPayDataResult();
}
