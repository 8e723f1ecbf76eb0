/*
 * Creates the pay_log table at schema version 1. The table has an autoincrement id, then a Time
 * integer and an Info text column for each LogDao step prefix, then one text column for each name
 * in TEXTS. An upgrade drops the table and rebuilds it, so any stored records are lost.
 */
package sdk.pay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 统计数据库
 */
public class StatisticsDbHelper extends SQLiteOpenHelper {
    static final String TABLE = "pay_log";
    private static final String[] TEXTS = {"platform", "area", "deviceType", "netType", "systemTime",
            "remark", "orderNumber", "getTokenUrl", "usercode"};

    public StatisticsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String[] step : LogDao.STEPS) {
            // For example, the Service step adds serviceTime INTEGER and serviceInfo TEXT.
            sql.append(", ").append(step[1]).append("Time INTEGER, ").append(step[1]).append("Info TEXT");
        }
        for (String text : TEXTS) {
            sql.append(", ").append(text).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
