/*
 * Robolectric tests of the SDK's statistics. Each request step's time and result is set on the
 * current PayLogRecord. Rows are saved to the sdk_db SQLite database, uploaded to the server's
 * /statistics path, and then deleted. storedRows opens that database read-only on each call, so
 * tests can poll it while the SDK writes. The tests cover step timing, rows of consecutive orders,
 * a row saved during an upload, the upload threshold and the error record.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gamehost.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.constant.PayConstant;
import sdk.pay.db.LogDao;
import sdk.pay.model.PayLogRecord;
import sdk.pay.utils.StatisticsUploader;

/**
 * Statistics: step timings kept in SQLite and uploaded.
 */
public class StatisticsTest extends PayTestBase {
    private Activity activity;
    private PayUtil payUtil;

    @After
    public void destroyPayUtil() {
        // Every test assigns payUtil, so it is destroyed without a null check.
        payUtil.destroy();
    }

    private List<PayLogRecord> storedRows() {
        // The database is opened and closed on each call, so repeated polls see what the SDK has
        // written since.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("sdk_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return LogDao.queryAll(db);
        } finally {
            db.close();
        }
    }

    /** Pays through the interim page, then asks the status, which ends the order. */
    private void payAndAskTheStatus(String number, int payType) throws Exception {
        payUtil.pay(order(number), payType);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The interim page must be set up before the status query; the status answer ends the
        // order and writes its callback step.
        Robolectric.buildActivity(PayExcessiveActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        List<Integer> statuses = new ArrayList<>();
        payUtil.getPayStatus(statuses::add);
        waitFor(() -> !statuses.isEmpty());
    }

    @Test
    public void everyStepIsTimedIntoTheStoredRecord() throws Exception {
        activity = launch();
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        payUtil = newPayUtil(activity);
        AtomicInteger results = new AtomicInteger();
        payUtil.getToken(order("C1"), results::incrementAndGet);
        waitFor(() -> results.get() == 1);
        payAndAskTheStatus("C1", 4);

        // Polls until the callback step of the last row has been written, the last step of the
        // order.
        waitFor(() -> "".equals(storedRows().get(storedRows().size() - 1).getCallbackInfo()));
        PayLogRecord row = storedRows().get(storedRows().size() - 1);
        // Steps that succeeded store empty info, while the pay step stores ret_normal.
        assertEquals("", row.getServiceInfo());
        assertEquals("", row.getTokenInfo());
        assertEquals("", row.getPaylistInfo());
        assertEquals("", row.getPayUrlInfo());
        assertEquals("ret_normal", row.getPayInfo());
        assertTrue(row.getServiceTime() >= 0 && row.getPayUrlTime() >= 0 && row.getCallbackTime() >= 0);
        assertEquals("C1", row.getOrderNumber());
        assertEquals("12345678", row.getUsercode());
        assertEquals("Android", row.getPlatform());
        assertEquals("jft", row.getArea());
        // The token URL starts with the token path, appid=1001 and an info parameter.
        assertTrue(row.getTokenUrl().startsWith(PayConstant.BASE_URL + "/jft/token?appid=1001&info="));
        assertTrue(row.getDeviceType().contains("Android"));
        assertTrue(row.getNetType() != null && row.getSystemTime() != null);
    }

    @Test
    public void aStepOfTheNextOrderDoesNotOverwriteThePreviousRow() {
        activity = launch();
        payUtil = newPayUtil(activity);
        StatisticsUploader uploader = new StatisticsUploader(activity);
        // Order A's row is stamped and saved first.
        uploader.getCurrentRecord().setOrder("A");
        uploader.stampAndSave();
        // The next order's answer comes back before its row is stored.
        uploader.getCurrentRecord().setOrder("B");
        uploader.getCurrentRecord().setStep("PayUrl", 5, "");
        uploader.persistRecord();
        uploader.stampAndSave();

        List<PayLogRecord> rows = storedRows();
        assertEquals(List.of("A", "B"), List.of(rows.get(0).getOrderNumber(), rows.get(1).getOrderNumber()));
        // Row A keeps a null PayUrl info and row B gets "", so persisting B's step did not
        // overwrite A's saved row.
        assertNull(rows.get(0).getPayUrlInfo());
        assertEquals("", rows.get(1).getPayUrlInfo());
    }

    @Test
    public void aRowSavedWhileAnUploadIsOnItsWayIsKept() throws Exception {
        activity = launch();
        payUtil = newPayUtil(activity);
        StatisticsUploader uploader = new StatisticsUploader(activity);
        uploader.getCurrentRecord().setOrder("D1");
        // hold keeps the upload request open until release, so D2's row is saved while D1's upload
        // is in progress; afterwards the store holds exactly D2's row.
        server.hold();
        uploader.uploadError();
        waitFor(() -> server.requests().contains("/statistics"));
        uploader.getCurrentRecord().setOrder("D2");
        uploader.stampAndSave();
        server.release();

        waitFor(() -> storedRows().size() == 1);
        assertEquals("D2", storedRows().get(0).getOrderNumber());
    }

    @Test
    public void rowsAtTheThresholdAreUploadedThenDeleted() throws Exception {
        activity = launch();
        // UPLOAD_COUNT 1 makes a single saved row reach the threshold. After the upload the rows
        // are deleted and the count reads 7.
        activity.getSharedPreferences(PayConstant.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(PayConstant.UPLOAD_COUNT, 1).commit();
        payUtil = newPayUtil(activity);
        payAndAskTheStatus("C2", 12);

        waitFor(() -> storedRows().isEmpty());
        assertEquals(1, server.uploads().size());
        assertEquals("C2", server.uploads().get(0).getString("orderNumber"));
        assertEquals(7, activity.getSharedPreferences(PayConstant.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(PayConstant.UPLOAD_COUNT, 0));
    }

    @Test
    public void failedStepStoresAnErrorRecordAndUploadsTheStore() throws Exception {
        // Refusing the token fails that step, which stores its row plus an Error row and uploads
        // the store. Every uploaded row carries order C3, and the store ends empty.
        server.refuse("/jft/token");
        activity = launch();
        payUtil = newPayUtil(activity);
        payUtil.getToken(order("C3"), () -> { });

        // The step row and the Error row are saved on two threads, so either may be uploaded last.
        waitFor(() -> new ArrayList<>(server.uploads()).stream()
                .anyMatch(row -> "Error".equals(row.optString("remark"))));
        // Iterates over a copy, so rows appended during the loop do not disturb it.
        for (JSONObject row : new ArrayList<>(server.uploads())) {
            assertEquals("C3", row.getString("orderNumber"));
        }
        waitFor(() -> storedRows().isEmpty());
    }
}
