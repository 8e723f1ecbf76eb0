/*
 * Keeps per-payment log records in a local SQLite table and uploads them in batches to
 * PayState.STATISTICS_URL. The Context constructor sets up state that all instances share: a fresh
 * current record, the writable database, and the preferences that hold the upload threshold.
 * Callers fill the current record, then stampAndSave inserts it as a new row or persistRecord
 * updates its row. uploadIfNeeded posts every stored row once their count reaches the threshold,
 * while uploadError first saves the record marked "Error" and then posts regardless. On a reply
 * with flag "1" the server's decoded "uploadfew" value becomes the stored threshold and the sent
 * rows are passed for deletion.
 */
package sdk.pay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayState;
import sdk.pay.db.LogDao;
import sdk.pay.db.StatisticsDbHelper;
import sdk.pay.model.PayLogRecord;

public class StatisticsUploader {

    /**
     * Minimum stored-row count for uploadIfNeeded. It starts at 5 and is overwritten from
     * preferences by both constructors and by a successful server reply. It is an instance field,
     * so another instance only sees a new value through the persisted preference.
     */
    private int uploadThreshold = 5;
    /**
     * Static, so it is shared by every instance. The Context constructor replaces it and release
     * clears it.
     */
    private static PayLogRecord currentRecord;
    private static SharedPreferences preferences;
    /**
     * Opened by the Context constructor and shared by every instance, so release on any instance
     * closes it for all of them.
     */
    private static SQLiteDatabase database;

    /**
     * Opens neither the database nor the record. It only reloads the threshold, and only if a
     * Context constructor has already set the shared preferences; otherwise the threshold stays 5.
     */
    StatisticsUploader() {
        if (preferences != null) {
            uploadThreshold = preferences.getInt(PayConstant.UPLOAD_COUNT, 5);
        }
    }

    public StatisticsUploader(Context context) {
        currentRecord = new PayLogRecord();
        StatisticsDbHelper dbHelper = new StatisticsDbHelper(context, "sdk_db", null);
        database = dbHelper.getWritableDatabase();
        preferences = context.getSharedPreferences(PayConstant.PREFS_NAME, Context.MODE_PRIVATE);
        uploadThreshold = preferences.getInt(PayConstant.UPLOAD_COUNT, 5);
    }

    /**
     * After release this hands back a new, unstored record, so changes made to it are not kept by
     * stampAndSave or persistRecord.
     */
    public PayLogRecord getCurrentRecord() {
        if (currentRecord == null) {
            return new PayLogRecord();
        }
        return currentRecord;
    }

    /**
     * Once this runs, the shared record and database are gone until the Context constructor runs
     * again.
     */
    public void release() {
        currentRecord = null;
        if (database != null) {
            database.close();
        }
    }

    public void uploadError() {
        LogUtil.trace("PayTimeStatisticsUtil doErrorUpload");
        // 保存错误信息
        currentRecord.setRemark("Error");
        // Saving before the query puts this error row into the batch that is about to be sent.
        stampAndSave();
        // 上传
        ArrayList<PayLogRecord> arrayList = LogDao.queryAll(database);
        if (arrayList == null) {
            LogUtil.error("PayTimeStatisticsUtil dataUpload arrayList null");
            return;
        }
        uploadRecords(arrayList);
    }

    /**
     * With a threshold of 5, four stored rows cause no request, and a call that finds five rows
     * posts all five. An error from the query is only logged.
     */
    public void uploadIfNeeded() {
        LogUtil.trace("PayTimeStatisticsUtil doUploadIfNeeded");
        // 查询数据库大小，决定是否上传
        ArrayList<PayLogRecord> arrayList = LogDao.queryAll(database);
        if (arrayList == null) {
            LogUtil.error("PayTimeStatisticsUtil dataUpload arrayList null");
        } else if (arrayList.size() >= uploadThreshold) {
            uploadRecords(arrayList);
        }
    }

    /**
     * Serialises all given rows into one "info" array. An empty list still sends an empty array,
     * with lastId left at 0.
     */
    private void uploadRecords(ArrayList<PayLogRecord> arrayList) {
        // 组装数据
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            long lastId = 0;
            for (PayLogRecord record : arrayList) {
                // 记录按行号升序，最后一条即已上传的最大行号
                lastId = record.getId();
                JSONObject itemJson = new JSONObject();
                itemJson.put("platform", record.getPlatform());
                itemJson.put("area", record.getArea());
                itemJson.put("deviceType", record.getDeviceType());
                itemJson.put("netType", record.getNetType());
                itemJson.put("serviceTime", record.getServiceTime());
                itemJson.put("serviceInfo", record.getServiceInfo());
                itemJson.put("tokenTime", record.getTokenTime());
                itemJson.put("tokenInfo", record.getTokenInfo());
                itemJson.put("paylistTime", record.getPaylistTime());
                itemJson.put("paylistInfo", record.getPaylistInfo());
                itemJson.put("payUrlTime", record.getPayUrlTime());
                itemJson.put("payUrlInfo", record.getPayUrlInfo());
                itemJson.put("payTime", record.getPayTime());
                itemJson.put("payInfo", record.getPayInfo());
                itemJson.put("callbackTime", record.getCallbackTime());
                itemJson.put("callbackInfo", record.getCallbackInfo());
                itemJson.put("systemTime", record.getSystemTime());
                itemJson.put("remark", record.getRemark());
                itemJson.put("orderNumber", record.getOrderNumber());
                itemJson.put("getTokenUrl", record.getTokenUrl());
                itemJson.put("usercode", record.getUsercode());
                jsonArray.put(itemJson);
            }
            jsonObject.put("info", jsonArray);
            // 上传
            String encryptionKey =
                    PayMD5Util.getMD5(
                            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            String upload_json =
                    PayDESUtil.encode("YOUR_KEY" + encryptionKey, jsonObject.toString());
            FormBody requestBody =
                    new FormBody.Builder()
                            .add("nonce", encryptionKey)
                            .add("info", upload_json)
                            .build();
            postUpload(requestBody, lastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new client for each upload with 30-second connect and read timeouts. enqueue
     * returns at once and the callbacks run on OkHttp's worker thread. onFailure only logs, so
     * network errors leave every row in place.
     */
    private void postUpload(RequestBody requestBody, final long lastId) {
        String uploadUrl = PayState.STATISTICS_URL;
        LogUtil.trace("PayTimeStatisticsUtil doUploadDatas");
        final OkHttpClient okHttpClient =
                new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
        final Request request = new Request.Builder().url(uploadUrl).post(requestBody).build();
        okHttpClient
                .newCall(request)
                .enqueue(
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                LogUtil.error(
                                        "PayTimeStatisticsUtil doUploadDatas onFailure IOException = "
                                                + e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.body() != null) {
                                    // string() consumes the body, so it is read once here and
                                    // reused both for the log and for parsing.
                                    final String result = response.body().string();
                                    LogUtil.error(
                                            "PayTimeStatisticsUtil doUploadDatas onResponse result = "
                                                    + result);
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // Any reply other than flag "1" only logs. A missing
                                            // field throws JSONException, which the catch below
                                            // handles.
                                            if (jsonObject.getString("flag").equals("1")) {
                                                String msg =
                                                        PayDESUtil.decode(
                                                                "YOUR_KEY"
                                                                        + jsonObject.getString("nonce"),
                                                                jsonObject.getString("msg"));
                                                JSONObject msgJson = new JSONObject(msg);
                                                // A non-numeric "uploadfew" throws
                                                // NumberFormatException before the preference write
                                                // and the delete. The threshold stays unchanged and
                                                // the rows are kept.
                                                uploadThreshold =
                                                        Integer.parseInt(msgJson.getString("uploadfew"));
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt(PayConstant.UPLOAD_COUNT, uploadThreshold);
                                                editor.apply();
                                                // lastId is the id of the last record in the sent
                                                // batch, captured when the payload was built rather
                                                // than when the reply arrived.
                                                LogDao.deleteUploaded(database, lastId);
                                            } else {
                                                LogUtil.error(
                                                        "PayTimeStatisticsUtil doUploadDatas result error");
                                            }
                                        } catch (JSONException | NumberFormatException e) {
                                            e.printStackTrace();
                                            LogUtil.error(
                                                    "PayTimeStatisticsUtil doUploadDatas onResponse jsonObject error");
                                        }
                                    } else {
                                        LogUtil.error(
                                                "PayTimeStatisticsUtil doUploadDatas onResponse failure");
                                    }
                                } else {
                                    LogUtil.error(
                                            "PayTimeStatisticsUtil doUploadDatas response body = null");
                                }
                            }
                        });
    }

    /**
     * Inserts a new row on every call, so calling it twice for one payment stores two rows.
     */
    public void stampAndSave() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        currentRecord.setSystemTime(dateFormat.format(new Date()));
        LogDao.insertRecord(database, currentRecord);
    }

    /**
     * Rewrites the current record's stored row. Unlike stampAndSave, it leaves systemTime
     * unchanged.
     */
    public void persistRecord() {
        LogDao.updateRecord(database, currentRecord);
    }
}
