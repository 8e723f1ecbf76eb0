/*
 * Carries the address to open, a boolean flag and the Context used to start the target app. The
 * context is fixed at construction, while the address and flag can be replaced.
 */
package sdk.pay.model;

import android.content.Context;

/**
 * 跳转到第三方支付应用的请求
 */
public class PayRequest {
    private String url;
    private boolean flag;
    private final Context context;

    public PayRequest(String url, boolean flag, Context context) {
        this.url = url;
        this.flag = flag;
        this.context = context;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public Context getContext() {
        return context;
    }
}
