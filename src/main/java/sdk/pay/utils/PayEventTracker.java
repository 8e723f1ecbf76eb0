/*
 * Times request steps and writes each step's duration and result into the current statistics
 * record. report with null info stores a start time in startTimes under the step name. A later
 * report for the same step removes that start and writes the elapsed milliseconds, so a start must
 * come before its end. Each write makes a new StatisticsUploader, sets the step on its current
 * record and persists it.
 */
package sdk.pay.utils;

import android.app.Activity;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayLogRecord;

/**
 * 事件追踪：记录每个请求步骤的耗时与结果，写入当前统计记录
 */
public class PayEventTracker {
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public PayEventTracker(Activity activity) {
    }

    public PayEventTracker(Activity activity, PayUtilCallBack callBack) {
        this(activity);
    }

    /**
     * info 为 null 表示步骤开始，否则为步骤结束：耗时与 info 写入该步骤
     */
    public void report(String info, String step) {
        if (info == null) {
            startTimes.put(step, SystemClock.elapsedRealtime());
            return;
        }
        // An end with no recorded start is written with time 0; removing the start means a second
        // end for the same step also gets 0.
        Long start = startTimes.remove(step);
        write(step, start == null ? 0 : SystemClock.elapsedRealtime() - start, info);
    }

    /**
     * 支付页面步骤
     */
    public void track(String info) {
        report(info, "Pay");
    }

    /**
     * 支付页面步骤以代码值结束，如返回键为 -2
     */
    public void track(long code) {
        startTimes.remove("Pay");
        write("Pay", code, String.valueOf(code));
    }

    private void write(String step, long time, String info) {
        StatisticsUploader uploader = new StatisticsUploader();
        PayLogRecord record = uploader.getCurrentRecord();
        record.setStep(step, time, info);
        uploader.persistRecord();
    }
}
