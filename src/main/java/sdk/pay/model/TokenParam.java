/*
 * Collects the merchant order fields as strings through plain setters, and turns them into a
 * JSONObject with getTokenParams. Each field is stored under a key equal to its own field name.
 */
package sdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户订单参数，由调用方填写
 */
public class TokenParam {
    private String p1_usercode;
    private String p2_order;
    private String p3_money;
    private String p4_returnurl;
    private String p5_notifyurl;
    private String p6_ordertime;
    private String p7_sign;
    private String p9_paymethod;

    /**
     * Each call builds a new object from the current fields, so setter calls made later do not
     * change an object already returned. org.json's put removes the key when the value is null, so
     * any field left unset is absent from the result rather than present as null.
     */
    public JSONObject getTokenParams() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("p1_usercode", p1_usercode);
        object.put("p2_order", p2_order);
        object.put("p3_money", p3_money);
        object.put("p4_returnurl", p4_returnurl);
        object.put("p5_notifyurl", p5_notifyurl);
        object.put("p6_ordertime", p6_ordertime);
        object.put("p7_sign", p7_sign);
        object.put("p9_paymethod", p9_paymethod);
        return object;
    }

    public String getP1_usercode() {
        return p1_usercode;
    }

    public void setP1_usercode(String p1_usercode) {
        this.p1_usercode = p1_usercode;
    }

    public String getP2_order() {
        return p2_order;
    }

    public void setP2_order(String p2_order) {
        this.p2_order = p2_order;
    }

    public String getP3_money() {
        return p3_money;
    }

    public void setP3_money(String p3_money) {
        this.p3_money = p3_money;
    }

    public String getP4_returnurl() {
        return p4_returnurl;
    }

    public void setP4_returnurl(String p4_returnurl) {
        this.p4_returnurl = p4_returnurl;
    }

    public String getP5_notifyurl() {
        return p5_notifyurl;
    }

    public void setP5_notifyurl(String p5_notifyurl) {
        this.p5_notifyurl = p5_notifyurl;
    }

    public String getP6_ordertime() {
        return p6_ordertime;
    }

    public void setP6_ordertime(String p6_ordertime) {
        this.p6_ordertime = p6_ordertime;
    }

    public String getP7_sign() {
        return p7_sign;
    }

    public void setP7_sign(String p7_sign) {
        this.p7_sign = p7_sign;
    }

    public String getP9_paymethod() {
        return p9_paymethod;
    }

    public void setP9_paymethod(String p9_paymethod) {
        this.p9_paymethod = p9_paymethod;
    }
}
