/*
 * Runs the SDK's payment flow on one background HandlerThread. Public calls store their inputs and
 * post message codes, and PayMessageHandler turns each code into a do* step. Each step first asks
 * syncServerList for a server from the encrypted list cached in SharedPreferences; if that list is
 * stale it is fetched again and the step is re-dispatched. The step then sends an encrypted query
 * and parses the JSON reply in a callback, filling payParams, the token and pageCache. Success
 * chains to the next step; failure notifies the listener, reports to tracker, and either uploads
 * the error context or moves on to the next cached server.
 */
package sdk.pay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayState;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.CachedPayParams;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.AppInstallUtil;
import sdk.pay.utils.DeviceUtil;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.LogUtil;
import sdk.pay.utils.PayDESUtil;
import sdk.pay.utils.PayMD5Util;
import sdk.pay.utils.PayToastUtil;

/**
 * Implements the request steps BasePay leaves abstract. It relies on state not declared here:
 * handler, payParams, prefs, tracker, requestContext, pageCache, token and the listeners.
 */
final class PayProcessor extends BasePay {

  PayProcessor(Activity activity, String appId, String key, String vector, String systemName,
               String userCode, PayUtilCallBack callBack , boolean testMode) {
    // The superclass gets the activity, callback and test flag before anything here reads them.
    super(activity, callBack,testMode);
    LogUtil.debug("version code = 2.5.1.1");
    // The error reporter gets the application context rather than the activity.
    ErrorReporter.getInstance().init(activity.getApplicationContext());
    //初始化Handler
    handlerThread = new HandlerThread(PayProcessor.class.getSimpleName());
    // The thread has to be started before getLooper is called, because getLooper returns null for
    // a thread that has not started.
    handlerThread.start();
    // Every message code posted later is handled on this thread, one at a time, so steps never
    // overlap.
    handler = new PayMessageHandler(handlerThread.getLooper());
    //初始化SDK配置
    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(vector)
        && !TextUtils.isEmpty(systemName)) {
      // Configuration is applied only when all four required values are present; userCode may be
      // empty. The system name is lowercased here and uppercased again where the servers want it.
      setPayParam(appId, key, vector, systemName.toLowerCase(), userCode);
    }
  }

  /**
   * On a cache hit doGetParams has already copied the cached values into payParams, so the payment
   * screen opens with no network call.
   */
  @Override protected void requestPayParams(String url, boolean isLoadCache) {
    if (isLoadCache) {
      requestPayExcessive();
    } else {
      // A null first argument to tracker.report marks the start of a stage; "" marks success and
      // any other text records the failure detail.
      tracker.report(null, "PayUrl");
      LogUtil.debug("doGetParams url = " + url);
      postRequest("doGetParams", url, new RequestCallback() {
        @Override public void onFailure() {
          notifyException(PayExceptionType.GET_PAY_PARAM_FAILED.getMessage());
          tracker.report("getPayParam Failure", "PayUrl");
          uploadError();
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
          // The body can be read only once, so it is stored in result and reused by every report
          // below.
          if (response.body() != null) {
            String result = response.body().string();
            LogUtil.debug("getPayParam onResponse result = " + result);
            if (response.isSuccessful()) {
              try {
                JSONArray array;
                JSONObject object = new JSONObject(result);
                // Flag "1" means the msg field holds an encrypted payload; any other flag means
                // msg holds plain error text.
                if (object.getString("flag").equals("1")) {
                  String info = decrypt("doGetParams", object.getString("msg"));
                  // An empty decryption ends here with only a tracker report; the listener is not
                  // told.
                  if (TextUtils.isEmpty(info)) {
                    //接口数据出错
                    tracker.report("getPayParam onResponse msg isEmpty", "PayUrl");
                    return;
                  } else if (isJsonObject(info)) {
                    array = new JSONObject(info).getJSONArray("paramlist");
                    LogUtil.debug("getPayParam array = " + array.toString());
                  } else {
                    //没有返回正确数据
                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        PayToastUtil.show(activity, info);
                      }
                    });
                    tracker.report(result, "PayUrl");
                    uploadError();
                    return;
                  }
                  //申请接口数据适配
                  applyParamList(array);
                  // The cache key is the token and the pay type joined as text; for example token
                  // "abc" and type 4 give "abc4". doGetParams looks it up with the same key.
                  String token = payParams.getToken();
                  int payType = payParams.getPayType();
                  //将数据加入全局参数池
                  pageCache.put(token + payType , new CachedPayParams(payParams.getSdkFlag(), payParams.getPayToken(), payParams.getJson(),
                      payParams.getOpen(), payParams.getImg(), payParams.getPlugin() , payParams.getAliImgId(),payParams.getWxAppId(), payParams.getAliUrl()));
                  tracker.report("", "PayUrl");
                } else {
                  LogUtil.warn("getPayParams onResponse result = " + result);
                  String msg = object.getString("msg");
                  // Only messages containing this marker phrase are shown to the user as they are;
                  // any other failure text gets the generic parameter error.
                  if (msg.contains("非法交易")) {
                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        PayToastUtil.show(activity, msg);
                      }
                    });
                  } else {
                    notifyException(PayExceptionType.GET_PAY_PARAM_FAILED.getMessage());
                  }
                  tracker.report(result, "PayUrl");
                  uploadError();
                  return;
                }
                // Reached only on the success path; every failure branch above returns first.
                requestPayExcessive();
              } catch (Exception e) {
                e.printStackTrace();
                //接口返回数据出错
                LogUtil.error("getPayParams onResponse exception = " + e.getMessage());
                notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                tracker.report(result, "PayUrl");
                uploadError();
                ErrorReporter.getInstance()
                    .report("getPayParams onResponse exception = " + e.getMessage());
              }
            } else {
              notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
              tracker.report(result, "PayUrl");
              uploadError();
            }
          } else {
            //Service 返回异常
            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
            tracker.report("getPayParam response body null", "PayUrl");
            uploadError();
          }
        }
      });
    }
  }

  /**
   * isIp picks the server-list mode of syncServerList. 0x10 is the code that gets re-posted if the
   * service list has to be refreshed first.
   */
  @Override protected void doGetToken(boolean isIp) {
    LogUtil.trace("doGetToken flag = " + isIp);
    boolean flag = syncServerList("doGetToken", isIp, 0x10);
    if (flag) {
      // Runs only when syncServerList returns true. On false, either a refresh is in flight that
      // will re-dispatch this step, or an error has already been reported.
      requestToken();
      // Called right after the request is queued, so it runs before the token reply arrives.
      requestContext.stampAndSave();
    }
  }

  @Override protected void doStep(boolean isIp) {
    LogUtil.trace("doStep flag = " + isIp);
    // Same pattern as doGetToken; 0x80 brings the flow back to doStep after a service refresh.
    boolean flag = syncServerList("doStep", isIp, 0x80);
    if (flag) {
      //包进来代表 服务可用
      requestStepPay();
      requestContext.stampAndSave();
    }
  }

  /**
   * Unlike the other endpoints, this reply signals success with flag "success", and msg holds the
   * numeric status.
   */
  @Override protected void requestPayStatus(String url) {
    tracker.report(null, "CallBack");
    postRequest("getPayStatusl", url, new RequestCallback() {

      @Override public void onFailure() {
        notifyException(PayExceptionType.GET_PAY_STATUS_FAILED.getMessage());
        tracker.report("getPayStatus Failure", "CallBack");
        uploadError();
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
          String result = response.body().string();
          LogUtil.debug("getPayStatus onResponse result = " + result);
          if (response.isSuccessful()) {
            try {
              JSONObject object = new JSONObject(result);
              if (object.getString("flag").equals("success")) {
                String msg = object.getString("msg");
                // A msg that is not an integer throws NumberFormatException. The catch below
                // reports it as bad returned data, and notifyPayStatus is never reached.
                notifyPayStatus(Integer.parseInt(msg));
                if (msg.equals("1")) {
                  LogUtil.info("getPayStatus onResponse success");
                } else {
                  LogUtil.info("getPayStatus onResponse failure");
                }
                tracker.report("", "CallBack");
                // The success branch of the status check calls uploadIfNeeded; the failure
                // branches call uploadError instead.
                requestContext.uploadIfNeeded();
              } else {
                LogUtil.warn("getPayStatus onResponse failure response = " + object.toString());
                notifyException(PayExceptionType.GET_PAY_STATUS_FAILED.getMessage());
                tracker.report(result, "CallBack");
                uploadError();
              }
            } catch (Exception e) {
              e.printStackTrace();
              LogUtil.error("getPayStatus onResponse failure with error = " + e.getMessage());
              notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
              tracker.report(result, "CallBack");
              uploadError();
              ErrorReporter.getInstance()
                  .report("getPayStatus onResponse failure with error = " + e.getMessage());
            }
          } else {
            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
            tracker.report(result, "CallBack");
            uploadError();
          }
        } else {
          notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
          tracker.report("getPayStatus response body null", "CallBack");
          uploadError();
        }
      }
    });
  }

  @Override protected void doGetPayType(boolean isIp) {
    // nextType 1 makes a service refresh come back to this step through message 0x1.
    boolean flag = syncServerList("doGetPayType", isIp, 1);
    if (flag) {
      LogUtil.info("doGetPayType start");
      String appendUrl = "?appid=" + payParams.getAppId() + "&info=";
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("usercode", payParams.getUserCode());
        // The device type sent to the pay-type endpoint is the fixed value "3".
        jsonObject.put("devicetype", "3");
        jsonObject.put("packagename", activity.getPackageName());
      } catch (JSONException e) {
        LogUtil.error("doGetPayType JSONException = " + e.getMessage());
        notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
        e.printStackTrace();
        ErrorReporter.getInstance()
            .report("doGetPayType JSONException = " + e.getMessage());
        return;
      }
      //加密
      LogUtil.error("doGetPayType JSONObject = " + jsonObject.toString());
      // The encrypted text is appended to the URL as it is, after "info=", next to the plain
      // appid.
      String infoBase64 = encrypt("getPayTypes", jsonObject.toString());
      String payTypeUrl = PayState.payTypesUrl + appendUrl + infoBase64;
      LogUtil.debug("GetPayType url = " + payTypeUrl);
      requestPayTypes(payTypeUrl);
    }
  }

  /**
   * url is the query string from buildTokenOrStepUrl, put after PayState.tokenUrl.
   */
  @Override protected void requestToken(String url) {
    tracker.report(null, "Token");
    String tokenUrl = PayState.tokenUrl + url;
    // The full URL is kept in the current context record so an error upload can include it.
    requestContext.getCurrentRecord().setTokenUrl(tokenUrl);
    LogUtil.debug("getToken url = " + tokenUrl);
    postRequest("getToken", tokenUrl, new RequestCallback() {

      @Override public void onFailure() {
        tracker.report("getToken Failure", "Token");
        notifyException(PayExceptionType.GET_TOKEN_FAILURE.getMessage());
        // setNextApi only moves the stored server index on. It does not resend the token request,
        // so the next attempt uses the next server.
        setNextApi();
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
          String result = response.body().string();
          LogUtil.debug("getToken onResponse result = " + result);
          if (response.isSuccessful()) {
            try {
              JSONObject object = new JSONObject(result);
              String flag = object.getString("flag");
              if (flag.equals("1")) {
                String info =
                    decrypt("getToken", object.getString("msg"));
                if (TextUtils.isEmpty(info)) {
                  //接口数据出错
                  tracker.report("getToken onResponse msg isEmpty", "Token");
                  return;
                } else if (isJsonObject(info)) {
                  JSONObject jsonObject = new JSONObject(info);
                  String token = jsonObject.getString("token");
                  // The new token goes into payParams, where doGetParams and queryPayStatus read
                  // it later.
                  saveToken(token);
                  LogUtil.info("getToken onResponse onPayDataResult");
                  tracker.report("", "Token");
                  // Chains straight into the pay-type request. Message 0x1 has arg1 0 here, so
                  // doGetPayType checks the list for expiry instead of using server-list mode.
                  startGetPayType();
                } else {
                  //没有返回正确数据
                  notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                  activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                      PayToastUtil.show(activity, info);
                    }
                  });
                  tracker.report(result, "Token");
                  uploadError();
                }
              } else {
                LogUtil.warn("getToken onResponse failure flag = " + flag);
                String msg = object.getString("msg");
                if (msg.contains("非法交易")) {
                  notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                  activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                      PayToastUtil.show(activity, msg);
                    }
                  });
                } else {
                  notifyException(PayExceptionType.GET_TOKEN_FAILURE.getMessage());
                }
                tracker.report(result, "Token");
                uploadError();
              }
            } catch (Exception e) {
              //接口返回数据出错
              LogUtil.error("getToken onResponse exception = " + e.getMessage());
              notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
              tracker.report(result, "Token");
              // Parse failures on the token reply move to the next server, as transport failures
              // do; failures in the parameter and pay-type replies only upload the error.
              setNextApi();
              ErrorReporter.getInstance()
                  .report("getToken onResponse exception = " + e.getMessage());
            }
          } else {
            tracker.report(result, "Token");
            //通知开发者 接口连接失败
            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
            setNextApi();
          }
        } else {
          tracker.report("getToken response body null", "Token");
          //通知开发者 接口连接失败
          notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
          setNextApi();
        }
      }
    });
  }

  @Override protected void requestStepPay(String url) {
    // If the app for the chosen pay type is missing, nothing is sent; checkPayAvailable has
    // already notified the listener.
    if (checkPayAvailable(payParams.getPayType())) {
      tracker.report(null, "PayUrl");
      String appendUrl = PayState.stepPayUrl;
      appendUrl += url;
      LogUtil.debug("stepPay url = " + appendUrl);
      // Cleared before the request so that values from an earlier pay type cannot mix with the
      // parameters in this reply.
      payParams.clearCache();
      postRequest("stepPay", appendUrl, new RequestCallback() {

        @Override public void onFailure() {
          notifyException(PayExceptionType.STEP_PAY_FAILURE.getMessage());
          tracker.report("stepPay Failure", "PayUrl");
          setNextApi();
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
          if (response.body() != null) {
            String result = response.body().string();
            LogUtil.debug("stepPay onResponse result = " + result);
            if (response.isSuccessful()) {
              try {
                JSONObject object = new JSONObject(result);
                String flag = object.getString("flag");
                if (flag.equals("1")) {
                  String info =
                      decrypt("stepPay", object.getString("msg"));
                  if (TextUtils.isEmpty(info)) {
                    //接口数据出错
                    tracker.report("stepPay onResponse stepMsg isEmpty", "PayUrl");
                    return;
                  } else if (isJsonObject(info)) {
                    JSONObject jsonObject = new JSONObject(info);
                    // A step reply carries both the parameter list and a new token. Unlike
                    // requestPayParams, it is not stored in pageCache.
                    JSONArray array = jsonObject.getJSONArray("paramlist");
                    LogUtil.debug(" stepPay array = " + array.toString());
                    //申请接口数据适配
                    applyParamList(array);
                    String token = jsonObject.getString("token");
                    saveToken(token);
                    tracker.report("", "PayUrl");
                  } else {
                    //没有返回正确数据
                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        PayToastUtil.show(activity, info);
                      }
                    });
                    tracker.report(result, "PayUrl");
                    uploadError();
                    return;
                  }
                } else {
                  LogUtil.warn("stepPay onResponse failure flag = " + flag);
                  String msg = object.getString("msg");
                  if (msg.contains("非法交易")) {
                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        PayToastUtil.show(activity, msg);
                      }
                    });
                  } else {
                    notifyException(PayExceptionType.STEP_PAY_FAILURE.getMessage());
                  }
                  tracker.report(result, "PayUrl");
                  uploadError();
                  return;
                }
                // Reached only after the success branch; it opens the payment screen just as a
                // parameter fetch does.
                requestPayExcessive();
              } catch (Exception e) {
                e.printStackTrace();
                tracker.report(result, "PayUrl");
                LogUtil.error("stepPay exception = " + e.getMessage());
                notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                // An unreadable step reply moves to the next cached server, like a transport
                // failure.
                setNextApi();
                ErrorReporter.getInstance()
                    .report("stepPay exception = " + e.getMessage());
              }
            } else {
              tracker.report(result, "PayUrl");
              notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
              setNextApi();
            }
          } else {
            tracker.report("stepPay response body null", "PayUrl");
            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
            setNextApi();
          }
        }
      });
    }
  }

  @Override protected void requestToken() {
    // false leaves ext_paytype out of the JSON and labels errors and logs as a token request.
    requestToken(buildTokenOrStepUrl(false));
  }

  /**
   * Used after any failed service-list fetch. doGetServices has cleared the prefs, so
   * re-dispatching with arg1 1 makes syncServerList find no list and return true, and the step
   * runs against this default server.
   */
  @Override protected void useDefaultServer(int nextType) {
    PayState.setServerAddress(PayState.defaultServer);
    dispatchNextApi(nextType);
    // The failed service fetch is uploaded after the retry has been queued.
    uploadError();
  }

  @Override protected void startGetToken() {
    if (DeviceUtil.isNetworkAvailable(activity)) {
      // arg1 stays 0, so doGetToken checks the cached list for expiry before using it.
      handler.sendEmptyMessage(0x10);
    } else {
      LogUtil.info("getToken network not available");
      notifyException(PayExceptionType.NET_WORK_NOT_AVAILABLE.getMessage());
    }
  }

  @Override protected void doGetServices(int nextType) {
    LogUtil.info("doGetServices start");
    // Clears the stored list, index and count first, so none of them survive if the fetch below
    // fails.
    clearPreferences();

    Date date = new Date();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    // The nonce is the MD5 of the current local time to the second. The same nonce goes in the
    // query so the server can build the same DES key.
    String nonce =
        PayMD5Util.getMD5(format.format(date));
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("SysFlag", payParams.getSystemName().toUpperCase());
    } catch (JSONException e) {
      e.printStackTrace();
      LogUtil.error("doGetServices JSONException = " + e.getMessage());
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      ErrorReporter.getInstance()
          .report("doGetServices JSONException = " + e.getMessage());
    }
    String infoParam =
        String.format("info=%s", PayDESUtil.encode("YOUR_KEY" + nonce, jsonObject.toString()));
    String nonceParam = String.format("&nonce=%s", nonce);
    // Returns null for a system name outside the four known ones.
    String servicesUrl = toServicesUrl(payParams.getSystemName());
    String url = servicesUrl + "?" + infoParam + nonceParam;
    LogUtil.debug("GetServices url = " + url);
    // nextType travels with the request, so the reply handler knows which step to re-dispatch.
    requestServices(nextType, url);
  }

  /**
   * Fetches the list of pay types. In a pilot run it can also start a parameter fetch for type 4
   * straight from the parsed list.
   */
  @Override protected void requestPayTypes(String url) {
    tracker.report(null, "PayList");
    postRequest("getPayTypes", url, new RequestCallback() {

      @Override public void onFailure() {
        notifyException(PayExceptionType.GET_PAY_METHOD_FAILED.getMessage());
        tracker.report("getPayTypes Failure", "PayList");
        uploadError();
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
          String result = response.body().string();
          LogUtil.debug("getPayTypes onResponse result = " + result);
          if (response.isSuccessful()) {
            try {
              JSONObject object = new JSONObject(result);
              if (object.getString("flag").equals("1")) {
                List<PayTypeModel> payTypeList = new ArrayList<>();
                String info =
                    decrypt("getPayTypes", object.getString("msg"));
                if (TextUtils.isEmpty(info)) {
                  //接口数据出错
                  tracker.report("getPayTypes onResponse msg isEmpty", "PayList");
                  return;
                }
                LogUtil.debug("getPayTypes decrypt info = " + info);
                // This reply has to decrypt to a JSON array; anything else is shown to the user as
                // a server message.
                if (!isJsonArray(info)) {
                  //没有返回正确数据
                  notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                  activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                      PayToastUtil.show(activity, info);
                    }
                  });
                  tracker.report(result, "PayList");
                  uploadError();
                  return;
                }
                JSONArray jsonArray = new JSONArray(info);
                //解析支付列表
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject typeObject = jsonArray.getJSONObject(i);
                  int typeid = 0;
                  try {
                    // A typeid that is not numeric stays 0. The entry is still added to the list,
                    // so the list can hold type 0.
                    typeid = Integer.parseInt(typeObject.getString("typeid"));
                  } catch (NumberFormatException e) {
                    e.printStackTrace();
                    LogUtil.error("getPayTypes onResponse NumberFormatException = " + e.getMessage());
                    ErrorReporter.getInstance()
                        .report(
                            "getPayTypes onResponse NumberFormatException = " + e.getMessage());
                  }
                  String pilotRun = typeObject.getString("IsPilotRun");
                  PayTypeModel payTypeModel = new PayTypeModel(typeObject.getString("typename"),
                      typeid, typeObject.getString("remark"));
                  payTypeList.add(payTypeModel);
                  //若是支付试运行 则直接调起支付 (4 为支付宝)
                  if (typeid == 4 && pilotRun.equals("1")) {
                    payParams.setPilotRun(true);
                    getPayParam(typeid);
                  }
                }
                // The list is stored before the result is sent, so notifyDataResult and
                // getPayTypeModels see the new list.
                payParams.setPayTypeModels(payTypeList);
                tracker.report("", "PayList");
                if (payParams.isPilotRun()) {
                  // In a pilot run the result is sent 2000 ms later. Otherwise it goes out at
                  // once; PayMessageHandler maps code 0x8 to notifyDataResult.
                  sendDelayedMessage(0x8, 2000);
                } else {
                  sendEmptyMessage(0x8);
                }
                LogUtil.trace("getPayTypes onResponse mIsPilotRun = " + payParams.isPilotRun());
              } else {
                LogUtil.warn("getPayTypes onResponse response = " + object.toString());
                String msg = object.getString("msg");
                if (msg.contains("非法交易")) {
                  notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                  activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                      PayToastUtil.show(activity, msg);
                    }
                  });
                } else {
                  notifyException(PayExceptionType.GET_PAY_METHOD_FAILED.getMessage());
                }
                tracker.report(result, "PayList");
                uploadError();
              }
            } catch (Exception e) {
              e.printStackTrace();
              LogUtil.error("getPayTypes onResponse exception = " + e.getMessage());
              notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
              tracker.report(result, "PayList");
              uploadError();
              ErrorReporter.getInstance()
                  .report("getPayTypes onResponse exception = " + e.getMessage());
            }
          } else {
            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
            tracker.report(result, "PayList");
            uploadError();
          }
        } else {
          //Service 返回异常
          notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
          tracker.report("getPayTypes response body null", "PayList");
          uploadError();
        }
      }
    });
  }

  /**
   * Builds the parameter request for the current token and pay type, or fills payParams from
   * pageCache when that pair was fetched before.
   */
  @Override protected void doGetParams() {
    LogUtil.info("doGetParams start");
    String token = payParams.getToken();
    if (TextUtils.isEmpty(token)) {
      // Precondition: a token must already be saved by a token or step reply. Without one this
      // throws on the handler thread.
      throw new RuntimeException("token is null ,getParams must be getToken before");
    }
    int payType = payParams.getPayType();
    boolean isLoadCache = false;
    String appendUrl = "?appid=" + payParams.getAppId() + "&info=";
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("token", token);
      jsonObject.put("paytypeid", String.valueOf(payType));
      jsonObject.put("packagename", activity.getPackageName());
    } catch (JSONException e) {
      LogUtil.error("doGetParams jsonexception = " + e.getMessage());
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      e.printStackTrace();
      ErrorReporter.getInstance()
          .report("doGetParams jsonexception = " + e.getMessage());
      return;
    }
    LogUtil.trace("doGetParams jsonObject = " + jsonObject.toString());
    String info = encrypt("doGetParams", jsonObject.toString());
    // The URL is built even on a cache hit; requestPayParams ignores it in that case.
    String payParamsUrl = PayState.payParamsUrl + appendUrl + info;
    // Clearing comes before the cache restore, so a hit leaves exactly the cached fields set.
    payParams.clearCache();
    // Same key form as the one written in requestPayParams.
    String hashKey = token + payType;
    if (pageCache.containsKey(hashKey)) {
      CachedPayParams cachedPayParams = pageCache.get(hashKey);
      payParams.setImg(cachedPayParams.getImg());
      payParams.setOpen(cachedPayParams.getOpen());
      payParams.setImgId(cachedPayParams.getImgId());
      payParams.setPayToken(cachedPayParams.getPayToken());
      payParams.setWxAppId(cachedPayParams.getWxAppId());
      payParams.setSdkFlag(cachedPayParams.getSdkFlag());
      payParams.setJson(cachedPayParams.getJson());
      payParams.setPlugin(cachedPayParams.getPlugin());
      payParams.setAliUrl(cachedPayParams.getAliUrl());
      LogUtil.trace("doGetParams hash value = " + cachedPayParams.toString());
      isLoadCache = true;
    }
    LogUtil.trace("doGetParams secondPay = " + isLoadCache);
    requestPayParams(payParamsUrl, isLoadCache);
  }

  @Override public void getPayParam(int payType) {
    // Set before the check and the post, because doGetParams reads the pay type from payParams.
    payParams.setPayType(payType);
    if (checkPayAvailable(payType)) {
      sendEmptyMessage(0x2);
    }
  }

  @Override public void getPayStatus(PayGetPayStatusListener listener) {
    // The listener is stored before the post, so it is in place when the status reply arrives.
    payStatusListener = listener;
    sendEmptyMessage(0x20);
  }

  @Override public List<PayTypeModel> getPayTypeModels() {
    return payParams.getPayTypeModels();
  }

  @Override public void getPayTypes(PayGetPayTypeListener listener) {
    payTypeListener = listener;
    startGetPayType();
  }

  @Override public void getToken(TokenParam param, int payTypeId) {
    // This overload skips the token endpoint and starts the step flow, which returns parameters
    // and a token together.
    pay(param, payTypeId);
  }

  @Override public void getToken(TokenParam param, PayGetPayTypeListener listener) {
    // A null parameter object stops the call here, with a data exception and no request.
    if (param == null) {
      LogUtil.verbose("getToken tokenParam is null");
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      return;
    }
    token = param;
    // The pay-type listener is stored because a successful token reply goes on to fetch the pay
    // types.
    payTypeListener = listener;
    startGetToken();
  }

  public void startGetPayType() {
    // Posted with arg1 0, so doGetPayType runs in expiry-check mode.
    handler.sendEmptyMessage(0x1);
  }

  @Override public void pay(TokenParam param, int payType) {
    if (param == null) {
      LogUtil.verbose("getToken tokenParam is null");
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      return;
    }
    // The pay type is stored before startStep, since buildTokenParams adds it as ext_paytype and
    // requestStepPay checks it.
    payParams.setPayType(payType);
    token = param;
    startStep();
  }

  @Override public void setPayParam(String... params) {
    boolean valid = validateParams(params);
    if (valid) {
      // Marks the parameters valid only when validation passes; invalid input leaves the earlier
      // state as it was.
      setParamsValid(valid);
      payParams.setPayParams(params);
      String systemName = payParams.getSystemName();
      LogUtil.trace("setPayParam systemName = " + systemName);
      // The fallback server follows the system name; an unknown name leaves it null.
      PayState.defaultServer = toDefaultServer(systemName);
    }
  }

  /**
   * Fetches the encrypted server list and stores it, or falls back to the default server on any
   * failure.
   */
  @Override protected void requestServices(final int requestType, String url) {
    tracker.report(null, "Service");
    postRequest("GetServices", url, new RequestCallback() {
      @Override public void onFailure() {
        tracker.report("getServices Failure", "Service");
        useDefaultServer(requestType);
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        // Starts empty so the catch can tell whether the body was read: an empty result reports
        // the exception message, otherwise the raw body is reported.
        String result = "";
        try {
          if (response.body() != null) {
            result = response.body().string();
            LogUtil.debug("getServices onResponse result = " + result);
            if (response.isSuccessful()) {
              JSONObject object = new JSONObject(result);
              if (object.getString("flag").equals("1")) {
                LogUtil.info("getServices onResponse Success");
                String nonce = object.getString("nonce");
                String msg = object.getString("msg");
                // msg is stored still encrypted, together with the nonce that syncServerList and
                // setNextApi need to decode it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PayConstant.SERVICES_MSG_KEY, msg);
                editor.putString(PayConstant.SERVICES_NONCE_KEY, nonce);
                editor.apply();
                tracker.report("", "Service");
                // Sends the original step again in server-list mode, where syncServerList picks
                // the stored server at the saved index.
                dispatchNextApi(requestType);
              } else {
                LogUtil.warn("getServices onResponse result = " + object.toString());
                tracker.report(result, "Service");
                useDefaultServer(requestType);
              }
            } else {
              tracker.report(result, "Service");
              useDefaultServer(requestType);
            }
          } else {
            tracker.report("getServices response body null", "Service");
            useDefaultServer(requestType);
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.error("getServices onResponse Exception = " + e.getMessage());
          tracker.report(result.length() < 1 ? "getServices onResponse Exception = "
              + e.getMessage() : result, "Service");
          useDefaultServer(requestType);
          ErrorReporter.getInstance().report("getServices onResponse Exception = " + e.getMessage());
        }
      }
    });
  }

  /**
   * Copies each paramcode/paramvalue pair into payParams. Unknown codes are ignored, and a
   * repeated code overwrites the earlier value.
   */
  private void applyParamList(JSONArray array) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      // A missing paramcode or paramvalue throws JSONException, which the caller's catch reports
      // as bad returned data.
      JSONObject object = array.getJSONObject(i);
      String key = object.getString("paramcode");
      String value = object.getString("paramvalue");
      switch (key) {
        case "img":
          payParams.setImg(value);
          break;
        case "imgid":
          payParams.setImgId(value);
          break;
        case "isopen":
          payParams.setOpen(value);
          break;
        case "sdkflag":
          payParams.setSdkFlag(value);
          break;
        case "payToken":
          payParams.setPayToken(value);
          break;
        case "wxappid":
          payParams.setWxAppId(value);
          break;
        case "json":
          payParams.setJson(value);
          break;
        case "aliurl":
          payParams.setAliUrl(value);
          break;
        case "plugin":
          payParams.setPlugin(value);
          break;
      }
    }
  }

  /**
   * Returns true when the caller should send its request now. It returns false after starting
   * doGetServices, which re-dispatches nextType, or after reporting an error. serverListFlag true
   * uses the list or the default at once; false first checks the list's nextSync time.
   */
  private boolean syncServerList(String method, boolean serverListFlag,
                                 int nextType) {
    boolean result = false;
    JSONArray jsonArray = null;
    String syncTime = null;
    LogUtil.debug("configServices");
    String msg = prefs.getString(PayConstant.SERVICES_MSG_KEY, null);
    String nonce = prefs.getString(PayConstant.SERVICES_NONCE_KEY, null);
    try {
      // With nothing stored, decoding is skipped and jsonArray and syncTime stay null, which leads
      // to the default server or a refresh below.
      if (!TextUtils.isEmpty(msg)) {
        String base64Decode = PayDESUtil.decode("YOUR_KEY" + nonce, msg);
        if (!TextUtils.isEmpty(base64Decode)) {
          if (!isJsonObject(base64Decode)) {
            clearPreferences();
          } else {
            JSONObject msgObject = new JSONObject(base64Decode);
            LogUtil.verbose(" msgObject = " + msgObject.toString());
            String orderNextSyncDate = msgObject.getString("nextSync");
            jsonArray = msgObject.getJSONArray("servers");
            String serviceName = msgObject.getString("name");
            //服务名检测 非本服务列表则 剔除
            if (serviceName.toUpperCase().equals(payParams.getSystemName().toUpperCase())) {
              syncTime = orderNextSyncDate;
            } else {
              clearPreferences();
            }
          }
        } else {
          clearPreferences();
          if (serverListFlag) {
            notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
            return result;
          }
        }
      }
      // Server-list mode never triggers a refresh, so the re-dispatch that follows a refresh
      // cannot start another one.
      if (serverListFlag) {
        if (jsonArray == null || TextUtils.isEmpty(syncTime)) {
          LogUtil.info(method + " servers = null");
          //获取不到服务器列表  就继续使用默认服务  就走下一步
          result = true;
          return result;
        }

        LogUtil.verbose(method + " servers = " + jsonArray);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PayConstant.SERVER_COUNT_KEY, jsonArray.length());
        // The index is kept below the stored count by setNextApi. An index out of range makes get
        // throw JSONException, which is caught below.
        int index = prefs.getInt(PayConstant.SERVER_INDEX_KEY, 0);
        PayState.setServerAddress((String) jsonArray.get(index));
        edit.putInt(PayConstant.SERVER_INDEX_KEY, index);
        edit.apply();
        result = true;
      } else {
        // A missing sync time counts as expired.
        boolean timeOut = true;
        if (!TextUtils.isEmpty(syncTime)) {

          // nextSync is parsed in the device's local time zone; text that does not fit the pattern
          // throws ParseException, which is caught below.
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Date orderLocalSyncDate = format.parse(syncTime);
          long orderLocalSyncTime = orderLocalSyncDate.getTime();

          Date nowTime = new Date();
          long nowLocalTime = nowTime.getTime();

          // The list is fresh only while the current time is strictly before nextSync; at or after
          // that moment it is refetched.
          if (nowLocalTime < orderLocalSyncTime) {
            timeOut = false;
          }
        }
        if (timeOut) {
          doGetServices(nextType);
          return result;
        }

        // jsonArray is not null here, because a non-empty syncTime is set only in the branch that
        // also reads servers.
        if (TextUtils.isEmpty((String) jsonArray.get(0))) {
          //没有下个服务地址 整体失败
          doGetServices(nextType);
          return result;
        }

        // An address that is already set is kept, so a server chosen by setNextApi is not reset to
        // the stored index.
        if (TextUtils.isEmpty(PayState.serverAddress)) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt(PayConstant.SERVER_COUNT_KEY, jsonArray.length());
          int index = prefs.getInt(PayConstant.SERVER_INDEX_KEY, 0);
          PayState.setServerAddress((String) jsonArray.get(index));
          editor.putInt(PayConstant.SERVER_INDEX_KEY, index);
          editor.apply();
        }

        result = true;
      }
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
      LogUtil.error(method + " JSONParse failure = " + jsonException.getMessage());
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      ErrorReporter.getInstance()
          .report(method + " JSONParse failure = " + jsonException.getMessage());
    } catch (ParseException parseException) {
      parseException.printStackTrace();
      LogUtil.error(method + " syncParse failure = " + parseException.getMessage());
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      ErrorReporter.getInstance()
          .report(method + " syncParse failure = " + parseException.getMessage());
    }
    return result;
  }

  /**
   * Returns "?appid=...&info=" plus the encrypted parameters for the token request (payFlag false)
   * or the step request (payFlag true), or null if the JSON cannot be built or encryption returns
   * empty.
   */
  private String buildTokenOrStepUrl(boolean payFlag) {
    LogUtil.info("doTokenOrStepParams start ");
    if (!isTokenParamComplete()) {
      // Precondition: all required TokenParam fields must be set through getToken or pay before
      // this runs on the handler thread.
      throw new RuntimeException((payFlag ? "Step" : "Get Token") + " Params is error!");
    }
    //上下文数据
    requestContext.getCurrentRecord().setOrder(token.getP2_order());
    requestContext.getCurrentRecord().setUserCode(token.getP1_usercode());
    requestContext.getCurrentRecord().setSystemName(payParams.getSystemName());

    String appendUrl = "?appid=" + payParams.getAppId() + "&info=";
    JSONObject jsonObject = buildTokenParams(payFlag);
    if (jsonObject == null) {
      return null;
    }
    LogUtil.trace((payFlag ? "Step" : "Get Token") + " object = " + jsonObject.toString());
    String info =
        encrypt((payFlag ? "stepPay" : "getToken"), jsonObject.toString().replace("\\/", "/"));
    if (TextUtils.isEmpty(info)) {
      return null;
    }
    return appendUrl + info;
  }

  /**
   * Returns false and reports the matching error when the app for the pay type is not installed.
   * Every other type id passes.
   */
  private boolean checkPayAvailable(int payTypeId) {
    // 3: 微信, 4: 支付宝, 11: QQ钱包
    if (payTypeId == 3 && !AppInstallUtil.isWeChatInstalled(activity)) {
      LogUtil.info("getPayParam Find Not WeChat");
      notifyException(PayExceptionType.WECHAT_NOT_AVAILABLE.getMessage());
      return false;
    } else if (payTypeId == 4 && !AppInstallUtil.isAliPayInstalled(activity)) {
      // In a pilot run a missing type 4 app only ends the pilot: the flag is cleared and the
      // listener gets no exception.
      if (payParams.isPilotRun()) {
        payParams.setPilotRun(false);
      } else {
        LogUtil.info("getPayParam Find Not AliPay");
        notifyException(PayExceptionType.ALIPAY_NOT_AVAILABLE.getMessage());
      }
      return false;
    } else if (payTypeId == 11 && !AppInstallUtil.isQQInstalled(activity)) {
      LogUtil.info("getPayParam Find Not QQPay");
      notifyException(PayExceptionType.QQPAY_NOT_AVAILABLE.getMessage());
      return false;
    }
    return true;
  }

  private JSONObject buildTokenParams(boolean payFlag) {
    JSONObject jsonObject;
    try {
      // Starts from the caller's token parameters and adds the SDK version, device details and
      // package name.
      jsonObject = token.getTokenParams();
      jsonObject.put("ext_sdkversion", "2.5.1.1");
      String modelId = Build.MODEL;
      int sdkVersion = Build.VERSION.SDK_INT;
      String releaseVersion = Build.VERSION.RELEASE;
      String factory = Build.MANUFACTURER;

      PackageManager pm = activity.getPackageManager();

      boolean permission = pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
          activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
      String telephone = "";
      // The line number is read only when READ_PHONE_STATE is granted and the SIM serial is not
      // empty; otherwise TELEPHONE is sent as an empty string.
      if (permission) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimSerialNumber())) {
          telephone = tm.getLine1Number();
        }
      }
      String deviceInfo =
          String.format("MODEL=%s SDK=%d RELEASE=%s FAC=%s TELEPHONE=%s", modelId, sdkVersion,
              releaseVersion, factory, telephone);
      jsonObject.put("ext_device", deviceInfo);
      jsonObject.put("packagename", activity.getPackageName());
      // Only step requests carry the pay type; token requests leave it out.
      if (payFlag) {
        jsonObject.put("ext_paytype", payParams.getPayType());
      }
    } catch (JSONException e) {
      LogUtil.error("composeTokenJson JSONException = " + e.getMessage());
      notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
      e.printStackTrace();
      ErrorReporter.getInstance()
          .report("composeTokenJson JSONException = " + e.getMessage());
      return null;
    }
    return jsonObject;
  }

  /**
   * Turns a nextType back into its message code. The values match, 16 being 0x10 and 128 being
   * 0x80. arg1 1 makes the step run in server-list mode; any other nextType posts nothing.
   */
  private void dispatchNextApi(int nextType) {
    switch (nextType) {
      case 1:
        //获取支付渠道
        sendMessage(0x1, 1);
        break;
      case 16:
        //获取Token
        sendMessage(0x10, 1);
        break;
      case 128:
        //获取支付参数
        sendMessage(0x80, 1);
        break;
    }
  }

  private String toServicesUrl(String name) {
    String payCode;
    // Names are compared without regard to case.
    name = name.toLowerCase();
    if (name.equals("jft")) {
      payCode = PayConstant.JFT_SERVICES_URL;
    } else if (name.equals("yhb")) {
      payCode = PayConstant.YHB_SERVICES_URL;
    } else if (name.equals("yzf")) {
      payCode = PayConstant.YZF_SERVICES_URL;
    } else if (name.equals("wsf")) {
      payCode = PayConstant.WSF_SERVICES_URL;
    } else {
      payCode = null;
    }
    return payCode;
  }

  /**
   * Works like toServicesUrl but returns the fallback server address; an unknown name gives null.
   */
  private String toDefaultServer(String name) {
    String payCode;
    name = name.toLowerCase();
    if (name.equals("jft")) {
      payCode = PayConstant.JFT_DEFAULT_SERVER;
    } else if (name.equals("yhb")) {
      payCode = PayConstant.YHB_DEFAULT_SERVER;
    } else if (name.equals("yzf")) {
      payCode = PayConstant.YZF_DEFAULT_SERVER;
    } else if (name.equals("wsf")) {
      payCode = PayConstant.WSF_DEFAULT_SERVER;
    } else {
      payCode = null;
    }
    return payCode;
  }

  private boolean isTokenParamComplete() {
    // Eight fields are required, checked with isAllNotEmpty; a null token fails before any field
    // is read.
    return token != null && isAllNotEmpty(token.getP1_usercode(), token.getP2_order(),
        token.getP3_money(), token.getP4_returnurl(), token.getP5_notifyurl(),
        token.getP6_ordertime(), token.getP9_paymethod(), token.getP7_sign());
  }

  private void requestPayExcessive() {
    // Code 0x4 makes PayMessageHandler open the payment activity on the handler thread.
    sendEmptyMessage(0x4);
  }

  private void openPayExcessive() {
    // Passes this processor, the shared payParams, webView and the test flag to the payment
    // activity.
    PayExcessiveActivity.startActivityForResult(activity, this, payParams, webView ,testMode);
  }

  /**
   * Moves the stored server index to the next entry without resending anything. For example, with
   * 3 servers, index 0 becomes 1; at index 2 the list is used up and the prefs are cleared. With
   * no list stored, the count is 0, so 0 >= -1 also clears.
   */
  @Override protected void setNextApi() {
    LogUtil.info("setNextApi start");
    // The failure is uploaded before the index moves on, whether or not another server remains.
    uploadError();
    int listSize = prefs.getInt(PayConstant.SERVER_COUNT_KEY, 0);
    int position = prefs.getInt(PayConstant.SERVER_INDEX_KEY, 0);
    //服务器列表已遍历结束
    if (position >= listSize - 1) {
      clearPreferences();
      return;
    }

    String msg = prefs.getString(PayConstant.SERVICES_MSG_KEY, null);
    String nonce = prefs.getString(PayConstant.SERVICES_NONCE_KEY, null);
    try {
      if (!TextUtils.isEmpty(msg)) {
        String base64Decode = PayDESUtil.decode("YOUR_KEY" + nonce, msg);
        if (!TextUtils.isEmpty(base64Decode)) {
          if (!isJsonObject(base64Decode)) {
            clearPreferences();
            return;
          } else {
            JSONObject jsonObject = new JSONObject(base64Decode);
            LogUtil.trace("setNextApi msgObject = " + jsonObject.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("servers");
            // position + 1 is in range because the check above needs position < count - 1.
            PayState.setServerAddress((String) jsonArray.get(position + 1));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PayConstant.SERVER_INDEX_KEY, position + 1);
            editor.apply();
          }
        } else {
          clearPreferences();
        }
      }
    } catch (JSONException jsonException) {
      LogUtil.error("setNextApi JSONException = " + jsonException.getMessage());
      jsonException.printStackTrace();
      ErrorReporter.getInstance()
          .report("setNextApi JSONException = " + jsonException.getMessage());
    }
  }

  private void saveToken(String token) {
    payParams.setToken(token);
  }

  private void queryPayStatus() {
    // Asks for status only when isReady holds and a token exists; otherwise nothing is sent and
    // the listener gets no call.
    if (isReady()) {
      LogUtil.info("doPayStatus start");
      String token = payParams.getToken();
      if (!TextUtils.isEmpty(token)) {
        String url = PayState.payStatusUrl;
        // The token goes unencrypted in the status query string.
        url += "?token=" + token;
        LogUtil.debug("doPayStatus url = " + url);
        requestPayStatus(url);
      }
    }
  }

  private void startStep() {
    boolean connected = DeviceUtil.isNetworkAvailable(activity);
    if (connected) {
      // Posted with arg1 0, so doStep checks the cached list for expiry first.
      handler.sendEmptyMessage(0x80);
    } else {
      LogUtil.info("getToken network not available");
      notifyException(PayExceptionType.NET_WORK_NOT_AVAILABLE.getMessage());
    }
  }

  private void uploadError() {
    // Hands the failure to the request context, which collects the records stamped in doGetToken
    // and doStep.
    requestContext.uploadError();
  }

  private void requestStepPay() {
    // true adds the pay type and labels errors and logs as a step request.
    requestStepPay(buildTokenOrStepUrl(true));
  }

  /**
   * Runs every step on the processor's HandlerThread, one message at a time in the order posted.
   * arg1 1 marks a re-dispatch after a service-list fetch and selects the server-list mode of
   * syncServerList.
   */
  private class PayMessageHandler extends Handler {

    PayMessageHandler(Looper looper) {
      super(looper);
    }

    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0x1:
          // Codes 0x1, 0x10 and 0x80 are the network steps that first go through syncServerList.
          doGetPayType(msg.arg1 == 1);
          break;
        case 0x2:
          doGetParams();
          break;
        case 0x4:
          openPayExcessive();
          break;
        case 0x8:
          // Sends the stored pay-type list to the listener; getPayTypes and getToken with a
          // listener post this code.
          notifyDataResult();
          break;
        case 0x10:
          doGetToken(msg.arg1 == 1);
          break;
        case 0x20:
          // Started by getPayStatus, which stores the listener before posting.
          queryPayStatus();
          break;
        case 0x80:
          doStep(msg.arg1 == 1);
          break;
      }
    }
  }
}
