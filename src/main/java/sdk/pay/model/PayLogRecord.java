/*
 * Holds one statistics row in memory: device and order details as text, plus a time and an info
 * text for each of six request steps. LogDao fills it from a cursor with the setters and setStep,
 * and reads it with the getters when writing. Several setters store into a field with a different
 * name, such as setOs into platform and setSystemName into area. Each getter returns what its
 * paired setter stored.
 */
package sdk.pay.model;

/**
 * 一条统计记录：设备信息、订单信息及各请求步骤的耗时与结果
 */
public class PayLogRecord {
    /**
     * 数据库行号，由 LogDao.queryAll 读出
     */
    private long id;
    private String platform;
    private String area;
    private String deviceType;
    private String netType;
    /**
     * Each step pairs a long time with a String info. A new record holds 0 and null until setStep
     * fills them.
     */
    private long serviceTime;
    private String serviceInfo;
    private long tokenTime;
    private String tokenInfo;
    private long paylistTime;
    private String paylistInfo;
    private long payUrlTime;
    private String payUrlInfo;
    private long payTime;
    private String payInfo;
    private long callbackTime;
    private String callbackInfo;
    private String systemTime;
    private String remark;
    private String orderNumber;
    private String tokenUrl;
    private String usercode;

    /**
     * 写入一个步骤的耗时与结果，步骤为 Service、Token、PayList、PayUrl、Pay、CallBack
     */
    public void setStep(String step, long time, String info) {
        // Step names are case-sensitive and match the first entries of LogDao.STEPS. An unknown
        // name falls through the switch and changes nothing, while a null name throws
        // NullPointerException from the switch itself.
        switch (step) {
            case "Service":
                serviceTime = time;
                serviceInfo = info;
                break;
            case "Token":
                tokenTime = time;
                tokenInfo = info;
                break;
            case "PayList":
                paylistTime = time;
                paylistInfo = info;
                break;
            case "PayUrl":
                payUrlTime = time;
                payUrlInfo = info;
                break;
            case "Pay":
                payTime = time;
                payInfo = info;
                break;
            case "CallBack":
                callbackTime = time;
                callbackInfo = info;
                break;
        }
    }

    public long getId() {
        return id;
    }

    /**
     * A new record keeps id 0. LogDao writes no id on insert, so this is filled only when reading
     * rows back.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Stores into platform, which getPlatform returns.
     */
    public void setOs(String os) {
        platform = os;
    }

    public String getArea() {
        return area;
    }

    /**
     * Stores into area, which getArea returns.
     */
    public void setSystemName(String systemName) {
        area = systemName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Stores into deviceType, which getDeviceType returns.
     */
    public void setDeviceInfo(String deviceInfo) {
        deviceType = deviceInfo;
    }

    public String getNetType() {
        return netType;
    }

    /**
     * Stores into netType, which getNetType returns.
     */
    public void setChannelName(String channelName) {
        netType = channelName;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public long getTokenTime() {
        return tokenTime;
    }

    public String getTokenInfo() {
        return tokenInfo;
    }

    public long getPaylistTime() {
        return paylistTime;
    }

    public String getPaylistInfo() {
        return paylistInfo;
    }

    public long getPayUrlTime() {
        return payUrlTime;
    }

    public String getPayUrlInfo() {
        return payUrlInfo;
    }

    public long getPayTime() {
        return payTime;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public long getCallbackTime() {
        return callbackTime;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Stores into orderNumber, which LogDao.updateRecord uses as the row key.
     */
    public void setOrder(String order) {
        orderNumber = order;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getUsercode() {
        return usercode;
    }

    public void setUserCode(String userCode) {
        usercode = userCode;
    }
}
