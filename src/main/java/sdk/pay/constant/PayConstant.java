/*
 * Holds SDK-wide constants: a preference file name and its keys, plus a services address and a
 * default server address for each of four payment systems. Each address is BASE_URL with a path
 * appended.
 */
package sdk.pay.constant;

/**
 * SDK常量：配置文件名、配置键及各支付系统的服务地址
 */
public final class PayConstant {
    /**
     * 所有服务地址的根地址，由系统属性 sdk.pay.base 设定
     */
    public static final String BASE_URL = System.getProperty("sdk.pay.base", "http://127.0.0.1:18731");

    public static final String PREFS_NAME = "sdk_pay_prefs";
    public static final String SERVER_COUNT_KEY = "server_count";
    public static final String SERVER_INDEX_KEY = "server_index";
    public static final String SERVICES_MSG_KEY = "services_msg";
    public static final String SERVICES_NONCE_KEY = "services_nonce";
    public static final String UPLOAD_COUNT = "upload_count";

    /**
     * All of these strings are built once, when the class loads, so the sdk.pay.base property must
     * be set before first use. For example, a root R gives R/jft/services here and R/jft for the
     * default server.
     */
    public static final String JFT_SERVICES_URL = BASE_URL + "/jft/services";
    public static final String YHB_SERVICES_URL = BASE_URL + "/yhb/services";
    public static final String YZF_SERVICES_URL = BASE_URL + "/yzf/services";
    public static final String WSF_SERVICES_URL = BASE_URL + "/wsf/services";

    public static final String JFT_DEFAULT_SERVER = BASE_URL + "/jft";
    public static final String YHB_DEFAULT_SERVER = BASE_URL + "/yhb";
    public static final String YZF_DEFAULT_SERVER = BASE_URL + "/yzf";
    public static final String WSF_DEFAULT_SERVER = BASE_URL + "/wsf";
}
