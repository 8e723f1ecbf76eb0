/*
 * An initially invisible screen that starts a payment through one of several routes and, when the
 * user comes back, gets the payment status and returns it to the caller. startActivityForResult
 * stores the processor, order, web-view launcher and query flag in static fields that the instance
 * reads in its lifecycle methods. onResume branches on the order's paying flag: the first resume
 * calls selectPay, which launches the payment and sets the flag, and a later resume calls
 * queryStatus(true). The outcome goes back through setResult with code 99 and a "payStatus" extra.
 */
package sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.model.PayOrder;
import sdk.pay.utils.LogUtil;

public class PayExcessiveActivity extends Activity {
    // 是否从服务器查询充值状态
    private static boolean queryStatusEnabled;
    /**
     * Set by startActivityForResult before launch and nulled in onDestroy. A second launch
     * overwrites them for every instance.
     */
    private static PayProcessor payController;
    private static PayOrder payOrder;
    private static PayWebView payLauncher;
    /**
     * Starts at 1, so the first id handed out by generateViewId is 1.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
    //加载框
    protected Dialog loadingDialog;
    private RelativeLayout rootLayout;
    private Button paidButton;
    private Button unpaidButton;

    /**
     * Only receivers registered on this app's LocalBroadcastManager get the "com.pay.close"
     * action.
     */
    private void closePayPage() {
        Intent intent = new Intent();
        intent.setAction("com.pay.close");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null or hidden dialog is a no-op, which lets onPause, onDestroy, the back key and the
     * status callback all call it.
     */
    private void dismiss() {
        //加载框不空且显示中，关闭加载框
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Both gradient stops are RGB, which gives a solid fill. The eight radii are x,y pairs for
     * four corners of 10 px each. A 1 px theme-blue border is added only when strokeWidth is
     * exactly 1, so 0 gives no border.
     */
    private Drawable drawRectangular(final int strokeWidth, final int RGB) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{RGB, RGB});
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setGradientType(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
        if (strokeWidth == 1) {
            shape.setStroke(strokeWidth, Color.rgb(72, 148, 232));
        }
        return shape;
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 40 dp gives 40*2.75+0.5 = 110.5, which
     * truncates to 110.
     */
    public int dip2px(final float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A compare-and-set loop that returns the current counter and advances it, retrying if another
     * thread changed it in between. Values stay within 1..0x00FFFFFF: after 16777215 is returned,
     * the counter wraps to 1.
     */
    private int generateViewId() {
        for (;;) {
            final int result = viewIdCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)  {
                newValue = 1; // roll-over to prevent negative values
            }
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Delivers result code 99 to the activity that started this one with request code 100.
     */
    private void goBack(int status) {
        Intent intent = new Intent();
        intent.putExtra("payStatus", status);
        setResult(99, intent);
        finish();
    }

    /**
     * The window is made fully transparent first, so only the loading dialog shows until
     * setWindowTranslucent(false) restores it. The dialog cannot be cancelled.
     */
    private void initView() {
        closePayPage();
        //设置透明度
        setWindowTranslucent(true);
        //显示加载框
        loadingDialog = ProgressDialog.show(this, "", "加载中...", false, false, null);
        // The layout is built under the transparent window, so it stays unseen until
        // queryStatus(true) receives status 0.
        interfaceLayout();
    }

    /**
     * Rebuilds the whole view tree in code and replaces the content view. Each call makes new
     * buttons with fresh ids and listeners. Portrait stacks the buttons; any other orientation
     * places them side by side.
     */
    private void interfaceLayout() {
        int deviation;
        final int theme_color = Color.rgb(72, 148, 232);
        final int text_color = Color.rgb(153, 153, 153);
        Display display = getWindowManager().getDefaultDisplay();

        unpaidButton = new Button(this);
        paidButton = new Button(this);

        rootLayout = new RelativeLayout(getApplicationContext());
        // Ids are needed because the BELOW and RIGHT_OF rules below anchor views to one another by
        // id.
        rootLayout.setId(generateViewId());
        unpaidButton.setId(generateViewId());
        paidButton.setId(generateViewId());
        //设置背景
        rootLayout.setBackgroundColor(Color.WHITE);

        paidButton.setText("已完成付款");
        paidButton.setTextColor(Color.WHITE);
        paidButton.setBackgroundDrawable(drawRectangular(0, theme_color));

        unpaidButton.setText("未完成付款");
        unpaidButton.setTextColor(theme_color);
        unpaidButton.setBackgroundDrawable(drawRectangular(1, Color.WHITE));

        ImageView icon = new ImageView(this);
        icon.setId(generateViewId());
        // loadImageFromAssets returns null on failure, and in that case the icon has no
        // background.
        icon.setBackgroundDrawable(loadImageFromAssets(this, "image_icon_pay_excessive.png"));
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dip2px(100), dip2px(100));
        if (isPortrait()) {
            iconParams.setMargins(0, dip2px(115), 0, 0);
        } else {
            iconParams.setMargins(0, dip2px(40), 0, 0);
        }

        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(icon, iconParams);

        TextView tipsMsg1 = new TextView(this);
        tipsMsg1.setId(generateViewId());
        tipsMsg1.setText("1.如果你已完成，请点击\u201c已完成付款\u201d。");
        // setTextSize reads its argument as sp, so at density 3 this gives 15 sp.
        tipsMsg1.setTextSize(dip2px(5));
        tipsMsg1.setTextColor(text_color);
        RelativeLayout.LayoutParams tipsMsg1Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsMsg1Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tipsMsg1Params.setMargins(0, dip2px(30), 0, 0);
        tipsMsg1Params.addRule(RelativeLayout.BELOW, icon.getId());
        rootLayout.addView(tipsMsg1, tipsMsg1Params);

        TextView tipsMsg2 = new TextView(this);
        tipsMsg2.setId(generateViewId());
        tipsMsg2.setText("2.如果你未完成，请点击\u201c未完成付款\u201d。");
        tipsMsg2.setTextSize(dip2px(5));
        tipsMsg2.setTextColor(text_color);
        RelativeLayout.LayoutParams tipsMsg2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsMsg2Params.addRule(RelativeLayout.BELOW, tipsMsg1.getId());
        tipsMsg2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tipsMsg2Params.setMargins(0, dip2px(10), 0, 0);
        rootLayout.addView(tipsMsg2, tipsMsg2Params);

        if (isPortrait()) {
            // Each button is three quarters of the display width, e.g. 810 px on a 1080 px
            // display, centred and stacked.
            RelativeLayout.LayoutParams paidButtonParams = new RelativeLayout.LayoutParams(display.getWidth() * 3 / 4, dip2px(40));
            paidButtonParams.addRule(RelativeLayout.BELOW, tipsMsg2.getId());
            paidButtonParams.setMargins(0, dip2px(40), 0, 0);
            paidButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(paidButton, paidButtonParams);

            RelativeLayout.LayoutParams unpaidButtonParams = new RelativeLayout.LayoutParams(display.getWidth() * 3 / 4, dip2px(40));
            unpaidButtonParams.setMargins(0, dip2px(20), 0, 0);
            unpaidButtonParams.addRule(RelativeLayout.BELOW, paidButton.getId());
            unpaidButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(unpaidButton, unpaidButtonParams);
        } else {
            // Each button is a third of the width. At 1920 px and density 2: paid is 640 px with a
            // left margin of 320-40 = 280, and unpaid starts at 280+640+80 = 1000 and ends at
            // 1640, which leaves 280 px on the right as well.
            RelativeLayout.LayoutParams paidButtonParams = new RelativeLayout.LayoutParams(display.getWidth() / 3, dip2px(40));
            paidButtonParams.addRule(RelativeLayout.BELOW, tipsMsg2.getId());
            deviation = display.getWidth() / 6 - dip2px(20);
            paidButtonParams.setMargins(deviation, dip2px(30), 0, 0);
            rootLayout.addView(paidButton, paidButtonParams);

            RelativeLayout.LayoutParams unpaidButtonParams = new RelativeLayout.LayoutParams(display.getWidth() / 3, dip2px(40));
            deviation = dip2px(40);
            unpaidButtonParams.setMargins(deviation, dip2px(30), 0, 0);
            unpaidButtonParams.addRule(RelativeLayout.BELOW, tipsMsg2.getId());
            unpaidButtonParams.addRule(RelativeLayout.RIGHT_OF, paidButton.getId());
            rootLayout.addView(unpaidButton, unpaidButtonParams);
        }

        setContentView(rootLayout);

        // Both buttons call queryStatus(false), which reports whatever status the server returns,
        // whichever label was tapped.
        unpaidButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                queryStatus(false);
            }
        });

        paidButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                queryStatus(false);
            }
        });
    }

    /**
     * Landscape and undefined orientations both return false.
     */
    private boolean isPortrait() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        return (ori == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Returns null if the asset is missing, unreadable or runs out of memory while decoding. The
     * error is printed, not thrown, and try-with-resources closes the stream.
     */
    private Drawable loadImageFromAssets(final Context context, final String fileName) {
        Drawable image = null;
        try (InputStream is = context.getResources().getAssets().open(fileName)) {
            image = Drawable.createFromStream(is, null);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * With querying disabled, the activity finishes without setResult, so the caller gets
     * RESULT_CANCELED. Otherwise a cancelable loading dialog shows while the processor queries.
     * When isRefresh is true (from onResume), status 0 reveals this page for the user to choose,
     * status 2 finishes with no result, and any other status goes to goBack. When isRefresh is
     * false (from the buttons and the dialog), every status goes to goBack.
     */
    private void queryStatus(final boolean isRefresh) {
        if (!queryStatusEnabled) {
            finish();
            return;
        }

        //显示加载框
        loadingDialog = ProgressDialog.show(this, "", "加载中...", false, true, null);

        // 查询充值结果
        payController.getPayStatus(new PayGetPayStatusListener() {

            @Override
            public void onPayStatus(int status) {
                //充值完毕，加载框消失
                dismiss();

                if (isRefresh) {
                    if (status == 0) {
                        setWindowTranslucent(false);
                    } else if (status == 2) {
                        finish();
                    } else {
                        goBack(status);
                    }
                } else {
                    goBack(status);
                }
            }
        });
    }

    /**
     * An empty payUrl reports PAY_ERROR and closes. For types 3, 4, 11 and 12, an openUrl of
     * exactly "1" opens PayWebViewActivity. Otherwise types 3 and 11 load in payLauncher without
     * refresh, type 4 uses the order's refresh flag, and type 12 uses PayOpener. Any other type
     * launches nothing but is still marked as paying.
     */
    private void selectPay() {
        String payUrl = payOrder.getPayUrl();
        String openUrl = payOrder.getOpenUrl();
        LogUtil.always("pay url = " + payUrl + " openUrl = " + openUrl);
        // Sets test mode to true on every selection, whatever the caller passed.
        payController.setTestMode(true);
        if (TextUtils.isEmpty(payUrl)) {
            payController.notifyException(PayExceptionType.PAY_ERROR.getMessage());
            //关闭加载框
            dismiss();
            finish();
        } else {
            switch (payOrder.getPayType()) {
                case 3:
                    if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                        PayWebViewActivity.startActivity(this, payUrl);
                    } else {
                        payLauncher.loadPayUrl(payUrl, false);
                    }
                    break;
                case 4:
                    if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                        PayWebViewActivity.startActivity(this, payUrl);
                    } else {
                        // The flag is read and then cleared, so a later load for this order runs
                        // without refresh.
                        boolean needRefresh = payOrder.isNeedRefresh();
                        payOrder.setNeedRefresh(false);
                        payLauncher.loadPayUrl(payUrl, needRefresh);
                    }
                    break;
                case 11:
                    if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                        PayWebViewActivity.startActivity(this, payUrl);
                    } else {
                        payLauncher.loadPayUrl(payUrl, false);
                    }
                    break;
                case 12:
                    if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                        PayWebViewActivity.startActivity(this, payUrl);
                    } else {
                        new PayOpener(this).open(payUrl);
                    }
                    break;
            }
            // -1 matches no case above. Together with the paying flag, this makes the next
            // onResume query the status instead of launching again.
            payOrder.setPayType(-1);
            // 已调起支付，返回本页时查询充值状态
            payOrder.setPaying(true);
        }
    }

    /**
     * Alpha 0 hides the window's content and 1 shows it fully opaque.
     */
    private void setWindowTranslucent(boolean isTranslucent) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isTranslucent) {
            params.alpha = 0f;
        } else {
            params.alpha = 1.0f;
        }
        getWindow().setAttributes(params);
    }

    /**
     * Not cancelable, so one of the two buttons must be chosen. Both run queryStatus(false).
     */
    private void showDialog() {
        TextView title = new TextView(this);
        title.setText("确认支付");
        title.setTextColor(Color.BLACK);
        title.setPadding(10, 25, 10, 25);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("未完成付款", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryStatus(false);
                    }
                })
                .setNegativeButton("已完成付款", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryStatus(false);
                    }
                }).show();
    }

    /**
     * Must run before the activity starts, because onCreate and onResume read these static fields.
     */
    public static void startActivityForResult(final Activity context, final PayProcessor controller,
                                              final PayOrder order, final PayWebView launcher, final boolean enableQueryStatus) {
        queryStatusEnabled = enableQueryStatus;
        payController = controller;
        payOrder = order;
        payLauncher = launcher;
        context.startActivityForResult(new Intent(context, PayExcessiveActivity.class), 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the activity handles the change itself, this rebuilds the layout so it gets the
        // sizes for the new orientation.
        super.onConfigurationChanged(newConfig);
        //重新设置布局
        interfaceLayout();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化页面
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The paying flag is cleared and the processor reset before the static references are
        // dropped; after nulling they could not be reached.
        payOrder.setPaying(false);
        //释放充值的回调实例
        payController.reset();
        payController = null;
        payOrder = null;
        payLauncher = null;
        //加载框不空且显示中，关闭加载框
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: it closes the loading dialog and asks for a choice instead of
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //加载框不空且显示中，关闭加载框
            dismiss();
            showDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Runs whenever another screen, such as the payment page, covers this activity.
        super.onPause();
        //关闭加载框
        dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Is false on the first resume after launch and true once selectPay has started a payment.
        if (!payOrder.isPaying()) {
            //挑支付方式
            selectPay();
        } else {
            //查询充值状态
            queryStatus(true);
        }
    }
}
