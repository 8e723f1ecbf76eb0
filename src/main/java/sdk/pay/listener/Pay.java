/*
 * Declares the operations a payment implementation offers: setting configuration, getting a token
 * and the list of payment types, getting pay parameters, starting a payment, querying its status
 * and releasing resources.
 */
package sdk.pay.listener;

import java.util.List;

import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * 支付接口
 */
public interface Pay {

    void destroy();

    void getPayParam(int payType);

    void getPayStatus(PayGetPayStatusListener listener);

    List<PayTypeModel> getPayTypeModels();

    void getPayTypes(PayGetPayTypeListener listener);

    void getToken(TokenParam tokenParam, int payType);

    void getToken(TokenParam tokenParam, PayGetPayTypeListener listener);

    void pay(TokenParam tokenParam, int payType);

    void setPayParam(String... params);
}
