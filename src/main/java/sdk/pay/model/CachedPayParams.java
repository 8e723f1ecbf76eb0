/*
 * Immutable snapshot of nine payment parameter strings, set together in the constructor and
 * exposed only through getters. Their names match the payment parameter fields that PayOrder holds
 * and clears.
 */
package sdk.pay.model;

/**
 * 缓存的支付参数
 */
public class CachedPayParams {
    private final String sdkFlag;
    private final String payToken;
    private final String json;
    private final String open;
    private final String img;
    private final String plugin;
    private final String imgId;
    private final String wxAppId;
    private final String aliUrl;

    /**
     * The arguments are positional and all of type String, so swapping two of them still compiles.
     * Keep this order: sdkFlag, payToken, json, open, img, plugin, imgId, wxAppId, aliUrl.
     */
    public CachedPayParams(String sdkFlag, String payToken, String json, String open, String img,
                           String plugin, String imgId, String wxAppId, String aliUrl) {
        this.sdkFlag = sdkFlag;
        this.payToken = payToken;
        this.json = json;
        this.open = open;
        this.img = img;
        this.plugin = plugin;
        this.imgId = imgId;
        this.wxAppId = wxAppId;
        this.aliUrl = aliUrl;
    }

    public String getSdkFlag() {
        return sdkFlag;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getJson() {
        return json;
    }

    public String getOpen() {
        return open;
    }

    public String getImg() {
        return img;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getImgId() {
        return imgId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public String getAliUrl() {
        return aliUrl;
    }

    /**
     * Only img, open and imgId appear in the text, so logging this object leaves out the tokens,
     * the JSON and the remaining fields.
     */
    @Override
    public String toString() {
        return "CachedPayParams{img=" + img + ", open=" + open + ", imgId=" + imgId + "}";
    }
}
