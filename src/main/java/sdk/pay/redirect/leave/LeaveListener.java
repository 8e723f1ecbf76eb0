/*
 * Callback run just before the app is left for another app; PayRedirector calls prepareLeave
 * before it builds the intent.
 */
package sdk.pay.redirect.leave;

/**
 * 跳转离开前的监听
 */
public interface LeaveListener {

    void prepareLeave();
}
