/*
 * Reads and writes payment statistics rows in the pay_log table. insertRecord and updateRecord
 * turn a PayLogRecord into column values, queryAll reads every row back in id order, and
 * deleteUploaded removes rows up to a given id. STEPS is shared with StatisticsDbHelper, which
 * builds the Time and Info columns from the same prefixes. Each public method catches runtime
 * database errors and logs them instead of throwing.
 */
package sdk.pay.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sdk.pay.model.PayLogRecord;
import sdk.pay.utils.LogUtil;

/**
 * 统计记录的读写
 */
public final class LogDao {
    /**
     * 步骤名与其列名前缀，建表时也用它
     */
    static final String[][] STEPS = {{"Service", "service"}, {"Token", "token"},
            {"PayList", "paylist"}, {"PayUrl", "payUrl"}, {"Pay", "pay"}, {"CallBack", "callback"}};

    /**
     * 插入一条记录
     */
    public static void insertRecord(SQLiteDatabase db, PayLogRecord record) {
        try {
            db.insert(StatisticsDbHelper.TABLE, null, toValues(record));
        } catch (RuntimeException e) {
            LogUtil.error("LogDao insertRecord failure = " + e.getMessage());
        }
    }

    /**
     * 更新该记录订单所在的行，该订单尚未入库时不写入
     */
    public static void updateRecord(SQLiteDatabase db, PayLogRecord record) {
        // The order number is the only key used to find the row, so a record without one has
        // nothing to match and is skipped.
        if (record == null || record.getOrderNumber() == null) {
            return;
        }
        try {
            // Every column is overwritten, so fields left unset in the passed record replace
            // stored values with 0 or null. Every row sharing the order number is updated.
            db.update(StatisticsDbHelper.TABLE, toValues(record), "orderNumber = ?",
                    new String[]{record.getOrderNumber()});
        } catch (RuntimeException e) {
            LogUtil.error("LogDao updateRecord failure = " + e.getMessage());
        }
    }

    /**
     * 查询全部记录，失败时返回 null
     */
    public static ArrayList<PayLogRecord> queryAll(SQLiteDatabase db) {
        // An empty table gives an empty list; null is returned only when the read fails.
        ArrayList<PayLogRecord> list = new ArrayList<>();
        try (Cursor c = db.query(StatisticsDbHelper.TABLE, null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                PayLogRecord record = new PayLogRecord();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // which aborts the whole query through the catch below.
                record.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                record.setOs(text(c, "platform"));
                record.setSystemName(text(c, "area"));
                record.setDeviceInfo(text(c, "deviceType"));
                record.setChannelName(text(c, "netType"));
                record.setSystemTime(text(c, "systemTime"));
                record.setRemark(text(c, "remark"));
                record.setOrder(text(c, "orderNumber"));
                record.setTokenUrl(text(c, "getTokenUrl"));
                record.setUserCode(text(c, "usercode"));
                // Each step's prefix picks its Time and Info columns, and setStep receives them
                // under the step name. For example, paylistTime and paylistInfo go to
                // setStep("PayList", ...). A NULL Time reads as 0.
                for (String[] step : STEPS) {
                    record.setStep(step[0], c.getLong(c.getColumnIndexOrThrow(step[1] + "Time")),
                            text(c, step[1] + "Info"));
                }
                list.add(record);
            }
        } catch (RuntimeException e) {
            LogUtil.error("LogDao queryAll failure = " + e.getMessage());
            return null;
        }
        return list;
    }

    /**
     * 删除已上传的记录：行号不大于 lastId 的行
     */
    public static void deleteUploaded(SQLiteDatabase db, long lastId) {
        try {
            // AUTOINCREMENT ids only grow, so this removes the rows read up to lastId and keeps
            // rows inserted after that read. A lastId of 0 removes nothing.
            db.delete(StatisticsDbHelper.TABLE, "id <= ?", new String[]{String.valueOf(lastId)});
        } catch (RuntimeException e) {
            LogUtil.error("LogDao deleteUploaded failure = " + e.getMessage());
        }
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * These keys must match the column names built in StatisticsDbHelper.onCreate. The id is left
     * out so that SQLite assigns it.
     */
    private static ContentValues toValues(PayLogRecord record) {
        ContentValues values = new ContentValues();
        values.put("platform", record.getPlatform());
        values.put("area", record.getArea());
        values.put("deviceType", record.getDeviceType());
        values.put("netType", record.getNetType());
        values.put("systemTime", record.getSystemTime());
        values.put("remark", record.getRemark());
        values.put("orderNumber", record.getOrderNumber());
        values.put("getTokenUrl", record.getTokenUrl());
        values.put("usercode", record.getUsercode());
        values.put("serviceTime", record.getServiceTime());
        values.put("serviceInfo", record.getServiceInfo());
        values.put("tokenTime", record.getTokenTime());
        values.put("tokenInfo", record.getTokenInfo());
        values.put("paylistTime", record.getPaylistTime());
        values.put("paylistInfo", record.getPaylistInfo());
        values.put("payUrlTime", record.getPayUrlTime());
        values.put("payUrlInfo", record.getPayUrlInfo());
        values.put("payTime", record.getPayTime());
        values.put("payInfo", record.getPayInfo());
        values.put("callbackTime", record.getCallbackTime());
        values.put("callbackInfo", record.getCallbackInfo());
        return values;
    }
}
