/*
 * Keeps the current server address and the request addresses derived from it in public static
 * fields shared by all callers. setServerAddress rewrites all five request addresses together, so
 * after each call they share one root.
 */
package sdk.pay.constant;

/**
 * SDK运行状态：当前支付服务地址及由它得出的请求地址
 */
public final class PayState {
    public static final String STATISTICS_URL = PayConstant.BASE_URL + "/statistics";

    public static Object state;
    /**
     * 当前支付系统的默认服务地址
     */
    public static String defaultServer;
    public static String serverAddress;
    public static String payTypesUrl;
    public static String tokenUrl;
    public static String stepPayUrl;
    public static String payParamsUrl;
    public static String payStatusUrl;

    /**
     * For example, an address A gives A/paytypes, A/token, A/steppay, A/payparams and A/paystatus.
     * A null address yields strings that begin with "null".
     */
    public static void setServerAddress(String address) {
        serverAddress = address;
        payTypesUrl = address + "/paytypes";
        tokenUrl = address + "/token";
        stepPayUrl = address + "/steppay";
        payParamsUrl = address + "/payparams";
        payStatusUrl = address + "/paystatus";
    }
}
