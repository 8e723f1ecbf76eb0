/*
 * Lists the error kinds the SDK can report, each paired with a fixed Chinese message text that
 * getMessage returns unchanged.
 */
package sdk.pay.constant;

/**
 * SDK异常类型及提示信息
 */
public enum PayExceptionType {
    INIT_PARAMS_ERROR("初始化参数错误"),
    DATA_EXCEPTION("数据异常"),
    ENCRYPT_EXCEPTION("加密异常"),
    DECRYPT_EXCEPTION("解密异常"),
    INVALID_TOKEN("无效的Token"),
    DEFAULT_ERROR("请求失败"),
    RETURN_ERROR_DATA("接口返回数据错误"),
    SERVER_CONNECTION_EXCEPTION("服务器连接异常"),
    NET_WORK_NOT_AVAILABLE("网络不可用"),
    GET_PAY_METHOD_FAILED("获取支付方式失败"),
    GET_PAY_PARAM_FAILED("获取支付参数失败"),
    GET_PAY_STATUS_FAILED("获取支付状态失败"),
    GET_TOKEN_FAILURE("获取Token失败"),
    STEP_PAY_FAILURE("支付请求失败"),
    PAY_ERROR("支付失败"),
    WECHAT_NOT_AVAILABLE("未安装微信"),
    ALIPAY_NOT_AVAILABLE("未安装支付宝"),
    QQPAY_NOT_AVAILABLE("未安装QQ");

    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String message;

    PayExceptionType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
