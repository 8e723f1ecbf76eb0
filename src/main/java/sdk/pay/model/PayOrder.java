/*
 * Holds the SDK configuration and the state of the current order in one mutable object.
 * setPayParams sets the five configuration values, and they survive clear(). clear() resets the
 * token, pay type, type list and flags, then calls clearCache() to drop the nine payment
 * parameters. clearCache() can also run alone, dropping only the payment parameters while keeping
 * the token and pay type.
 */
package sdk.pay.model;

import java.util.List;

/**
 * SDK配置及当前订单
 */
public class PayOrder {
    // 配置参数，clear()后保留
    private String appId;
    private String key;
    private String vector;
    private String systemName;
    private String userCode;
    // 订单状态
    private String token;
    private int payType;
    private List<PayTypeModel> payTypeModels;
    private boolean pilotRun;
    private boolean testMode;
    private boolean paying;
    private boolean needRefresh;
    // 支付参数
    private String img;
    private String imgId;
    private String open;
    private String sdkFlag;
    private String payToken;
    private String wxAppId;
    private String json;
    private String aliUrl;
    private String plugin;

    /**
     * 顺序：appid、32位key、16位向量、系统名、用户编码
     */
    public void setPayParams(String... params) {
        // Needs at least five arguments, otherwise it throws ArrayIndexOutOfBoundsException.
        // Values beyond the fifth are ignored, and none are checked for null or length.
        appId = params[0];
        key = params[1];
        vector = params[2];
        systemName = params[3];
        userCode = params[4];
    }

    /**
     * 清除当前订单的状态，配置参数保留
     */
    public void clear() {
        token = null;
        payType = 0;
        payTypeModels = null;
        pilotRun = false;
        testMode = false;
        paying = false;
        needRefresh = false;
        // Clearing the payment parameters here means one clear() leaves nothing from the previous
        // order except the configuration.
        clearCache();
    }

    /**
     * 清除支付参数
     */
    public void clearCache() {
        img = null;
        imgId = null;
        open = null;
        sdkFlag = null;
        payToken = null;
        wxAppId = null;
        json = null;
        aliUrl = null;
        plugin = null;
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public String getVector() {
        return vector;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public List<PayTypeModel> getPayTypeModels() {
        return payTypeModels;
    }

    public void setPayTypeModels(List<PayTypeModel> payTypeModels) {
        this.payTypeModels = payTypeModels;
    }

    public boolean isPilotRun() {
        return pilotRun;
    }

    public void setPilotRun(boolean pilotRun) {
        this.pilotRun = pilotRun;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Returns the flag set by setTestMode; clear() resets it to false.
     */
    public boolean isReady() {
        return testMode;
    }

    public boolean isPaying() {
        return paying;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * 要打开的支付页面或钱包地址
     */
    public String getPayUrl() {
        // Returns the img field, the same value as getImg, so setImg is what sets it.
        return img;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * Returns the value set by setImgId.
     */
    public String getAliImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getOpenUrl() {
        // Returns the same field as getOpen.
        return open;
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getSdkFlag() {
        return sdkFlag;
    }

    public void setSdkFlag(String sdkFlag) {
        this.sdkFlag = sdkFlag;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getAliUrl() {
        return aliUrl;
    }

    public void setAliUrl(String aliUrl) {
        this.aliUrl = aliUrl;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }
}
