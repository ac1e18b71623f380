/*
 * Decides whether named feature switches are on for this device by combining three remote lookups:
 * an IP-based location service that yields a province name, a server list that maps province names
 * to ids, and a per-label config holding switch tables and a comma list of blocked province ids.
 * init starts the three requests at once, each on its own background thread. Each success stores
 * its piece in a shared field and calls initIsSpecial, which marks setup done only once the pieces
 * it needs are present. Failed steps are retried through a Handler with growing delays, and after
 * enough failures the config base URL moves to a backup. labelValue then reads the special or the
 * common switch table, depending on whether the province is blocked.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LabelUtil {

    /**
     * Gates only the messages sent through log(); the direct Log calls elsewhere print regardless.
     */
    public static boolean debug = true;
    private final String TAG = "AndroidLog---labelutil";//日志标签

    private String labelName;//标签名

    private static LabelUtil instance;
    private String province = "";
    private boolean isSpecial = false;
    private JSONArray locationListData;
    private JSONObject labelData;
    /**
     * Each endpoint can be overridden by a JVM system property with the shown key; otherwise the
     * default applies.
     */
    private String locationUrl_SOUHU = System.getProperty("label.locationUrl", "http://pv.sohu.com/cityjson?ie=utf-8");
    private String serverBaseUrl2 = System.getProperty("label.serverBaseUrl2", "http://203.0.113.10:19800/label");
    private String serverBaseUrl = System.getProperty("label.serverBaseUrl", "http://label-server.example/label");
    /**
     * Counts initIsSpecial retries after a JSONException; no further retry is scheduled once it
     * reaches 10.
     */
    private int initSpecialTime = 0;
    /**
     * Switch tables keyed by switch name, where a value of 1 means on: commonMap serves provinces
     * that are not blocked and specialMap serves blocked ones.
     */
    private HashMap<String, Integer> commonMap = new HashMap<>();
    private HashMap<String, Integer> specialMap = new HashMap<>();
    /**
     * Holds raw strings that getSelfValue parses on each read.
     */
    private HashMap<String, String> selfValue = new HashMap<>();
    /**
     * Stays false until initIsSpecial finishes one of its successful branches, and until then
     * labelValue reports every switch as off.
     */
    private boolean initIsSpecialSuccess = false;
    private LabelUtil() {
    }

    /**
     * Lazy singleton without synchronization; the first call also builds the Handler field, which
     * binds to the calling thread's Looper, so it must come from a thread that has one, such as
     * the main thread.
     */
    public static LabelUtil getInstance() {
        if (instance == null){
            instance = new LabelUtil();
        }
        return instance;
    }

    /**
     * The three requests run concurrently and may finish in any order, so each success path calls
     * initIsSpecial itself instead of relying on the call order here; the context argument is not
     * stored.
     */
    public void init(Application context, String labelName){
        this.labelName = labelName;
        getLocation();
        getLocationList();
        getLabelConfig(false);
    }

    /** 开关值为1是打开，0是关闭 */
    public synchronized boolean labelValue(Context context, String labelName) {
        boolean isOpen = false;
        // All four must hold or the switch reads as off, so losing the network turns every switch
        // off without clearing any state.
        if (initIsSpecialSuccess && context != null && isOnline(context) && labelData != null) {
            if(isSpecial){
                Log.d(TAG, "特殊省份  ");
                if (specialMap.containsKey(labelName)) {
                    if (specialMap.get(labelName) == 1) {
                        isOpen = true;
                    }
                }
            }else{
                Log.d(TAG, "通用省份  ");
                if (commonMap.containsKey(labelName)) {
                    if (commonMap.get(labelName) == 1) {
                        isOpen = true;
                    }
                }
            }
        }
        Log.d("LabelName:", labelName+":::" + isOpen);
        return isOpen;
    }

    /** 返回配置中的自定义数值，没有配置时返回默认值 */
    public synchronized int getSelfValue(String labelName, int initValue) {
        int value = initValue;
        if (selfValue.containsKey(labelName)) {
            // Values come from optString, so an entry that is configured but not numeric makes
            // parseInt throw NumberFormatException to the caller.
            value = Integer.parseInt(selfValue.get(labelName));
        }
        return value;
    }

    /**
     * Replaces all three maps with fresh ones built from the "special", "common" and "selfswitch"
     * arrays of labelData. A missing array leaves its map empty, and a repeated switchname keeps
     * the last entry's value. optInt yields 0 for a missing or non-numeric switchvalue, so such
     * switches read as off.
     */
    private synchronized void initConfigMap(){
        Log.d(TAG, "initConfigMap  " + "省份");
        specialMap = new HashMap<>();
        JSONArray special = labelData.optJSONArray("special");
        for (int i = 0; special != null && i < special.length(); i++) {
            JSONObject item = special.optJSONObject(i);
            specialMap.put(item.optString("switchname"), item.optInt("switchvalue"));
        }
        commonMap = new HashMap<>();
        JSONArray common = labelData.optJSONArray("common");
        for (int i = 0; common != null && i < common.length(); i++) {
            JSONObject item = common.optJSONObject(i);
            commonMap.put(item.optString("switchname"), item.optInt("switchvalue"));
        }
        selfValue = new HashMap<>();
        JSONArray self = labelData.optJSONArray("selfswitch");
        for (int i = 0; self != null && i < self.length(); i++) {
            JSONObject item = self.optJSONObject(i);
            selfValue.put(item.optString("switchname"), item.optString("switchvalue"));
        }
    }

    /**
     * Returns false when getActiveNetworkInfo reports no active network.
     */
    private boolean isOnline(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    private void getLocation() {
        getLocation_SOUHU();
    }

    /**
     * getLocationTimes is the retry delay in seconds and is never reset or capped, so the nth
     * location retry waits n-1 seconds. retryTime is shared with list failures and drives the
     * switch to the backup server.
     */
    private int getLocationTimes = 0;
    private int retryTime = 0;

    private void getLocation_SOUHU() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9,und;q=0.8");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("Host", "pv.sohu.com");
        headers.put("Pragma", "no-cache");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36");
        headers.put("X-Requested-With", "XMLHttpRequest");
        get(locationUrl_SOUHU, headers, new ResponseCallback() {
            @Override
            public void onFailure(String errorMsg) {
                log("getLocation onFailure：" + errorMsg);
                retryTime++;    // 重试次数限制
                sendMessage(Message_init_location, getLocationTimes++);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // Keeps the text from the first '{' to the last '}', stripping whatever wraps
                    // the JSON object in the reply; with no brace, substring throws and the catch
                    // schedules a retry.
                    String resp = result.substring(result.indexOf("{"), result.lastIndexOf("}")+1);
                    log("resp:" + resp);
                    JSONObject jsonObjectLocation = new JSONObject(resp);
                    String cname = jsonObjectLocation.optString("cname"); // 省市
                    if (!TextUtils.isEmpty(cname)) {
                        // The province is cut before the first 省, else before the first 市, else
                        // taken as the first two characters: "广东省广州市" gives "广东" and "北京市" gives
                        // "北京". A one-character cname makes substring(0, 2) throw, which lands in
                        // the catch and retries.
                        if (cname.indexOf("省") >= 0) {
                            province = cname.substring(0, cname.indexOf("省"));
                        } else if (cname.indexOf("市") != -1){
                            province = cname.substring(0, cname.indexOf("市"));
                        } else {
                            province = cname.substring(0, 2);
                        }
                        log("getLocation onResponse：JSON:" + province);
                        if (!TextUtils.isEmpty(province)) {
                            // This may still leave setup unfinished if the list or config request
                            // has not completed yet; their callbacks will call initIsSpecial
                            // again.
                            initIsSpecial();
                        } else {
                            sendMessage(Message_init_location, getLocationTimes++);
                        }
                    } else {
                        sendMessage(Message_init_location, getLocationTimes++);
                    }
                } catch (Exception e) {
                    log("getLocation Exception: " + e.getMessage());
                    sendMessage(Message_init_location, getLocationTimes++);
                }
            }
        });
    }

    /**
     * Recomputes isSpecial from province, locationListData and labelData, all of which are written
     * by the request callbacks, and sets initIsSpecialSuccess on success.
     */
    private synchronized void initIsSpecial(){
        Log.d(TAG, "initIsSpecial  " + "省份" + labelData);
        Log.d(TAG, "initIsSpecial  " + "省份222" + (labelData == null ? "null" : TextUtils.isEmpty(labelData.optString("blocked"))));
        isSpecial = false;
        try {
            // If labelData is present and "blocked" is empty, no province can be special, so the
            // else branch succeeds without needing the province or the list. A null labelData also
            // enters this branch but then fails the inner check, leaving setup unfinished for a
            // later call.
            if (labelData == null || !TextUtils.isEmpty(labelData.optString("blocked"))) {
                // Stays 0 when the province name is not in the list, and "0" is then compared
                // against the blocked ids like any other id.
                int provinceId = 0;
                if(!TextUtils.isEmpty(province) && locationListData != null && locationListData.length() > 0 && labelData != null){
                    for (int i = 0; i < locationListData.length(); i++) {
                        JSONObject jsonObject = locationListData.getJSONObject(i);
                        if (jsonObject != null && jsonObject.has("name")) {
                            if (province.equals(jsonObject.optString("name"))) {
                                provinceId = jsonObject.optInt("id");
                                break;
                            }
                        }
                    }
                    if (labelData.has("blocked") && !TextUtils.isEmpty(labelData.optString("blocked"))) {
                        // Ids are matched as exact strings after splitting on commas: with blocked
                        // "3,17" and province id 17 the device is special, but an entry written "
                        // 17" with a space would not match.
                        String[] blockedIds = labelData.optString("blocked").split(",");
                        for (String blockedId : blockedIds) {
                            if (blockedId.equals(provinceId + "")) {
                                isSpecial = true;
                                break;
                            }
                        }
                    }
                    initIsSpecialSuccess = true;
                    log("isSpecial2:" + isSpecial);
                }else{
                    // No retry is scheduled here, because the callback that supplies the missing
                    // piece calls this method again.
                    Log.e(TAG, "isSpecial3:" + "null");
                }
            } else {
                isSpecial = false;
                initIsSpecialSuccess = true;
                log("isSpecial1:" + isSpecial);
            }
        } catch (JSONException e) {
            log("isSpecial JSONException:" + e.getMessage());
            if(initSpecialTime < 10){
                // The pre-increment makes the delays 1, 2, … 10 seconds, after which no further
                // retry is scheduled.
                sendMessage(Message_init_special, ++initSpecialTime);
            }
            e.printStackTrace();
        }
    }

    /**
     * Retry delay in seconds for the province list, growing by one on each failure or rejected
     * reply and never reset.
     */
    private int getLocationListTimes = 0;
    private void getLocationList() {
        get(serverBaseUrl + "/config.json", null, new ResponseCallback() {
            @Override
            public void onFailure(String errorMsg) {
                log("getLocationList onFailure：" + errorMsg);
                retryTime++;    // 重试次数限制
                sendMessage(Message_init_getLocationListConfig, getLocationListTimes++);
            }

            @Override
            public void onSuccess(String result) {
                log("getLocationList ：JSON:" + "Success" + result);
                try {
                    JSONObject labelObject = new JSONObject(result);
                    // Accepts only code 1000 with a non-empty data value; getJSONArray then throws
                    // if data is not an array, and the catch turns that into a retry after a fixed
                    // one second.
                    if (labelObject.optInt("code") == 1000 && labelObject.optString("data").length() > 0) {
                        locationListData = labelObject.getJSONArray("data");
                        initIsSpecial();
                    } else {
                        sendMessage(Message_init_getLocationListConfig, getLocationListTimes++);
                    }
                    log("getLocationList ：JSON:" + "Success");
                } catch (Exception e) {
                    log("getLocationList getLocationList：" + e.getMessage());
                    sendMessage(Message_init_getLocationListConfig, 1);
                }
            }
        });
    }

    /**
     * Resets the delay counter so that retries after a refresh start again with no delay.
     */
    public void reGetLabelConfig(){
        getLabelConfigTimes = 0;
        getLabelConfig(true);
    }

    private int getLabelConfigTimes = 0;
    private void getLabelConfig(boolean isRefresh) {
        // The timestamp query makes each URL distinct, so caches cannot serve an older config.
        String url = serverBaseUrl + "/" + labelName + ".json?t=" + System.currentTimeMillis();
        get(url, null, new ResponseCallback() {
            @Override
            public void onFailure(String errorMsg) {
                log("getLabelConfig: onFailure：" + errorMsg);
                // Config failures do not add to retryTime, so on their own they never trigger the
                // backup-server switch.
                sendMessage(Message_init_getLabelConfig, getLabelConfigTimes++);
            }

            @Override
            public void onSuccess(String result) {
                log("getLabelConfig: onSuccess" + result);
                try {
                    JSONObject labelObject = new JSONObject(result);
                    if (labelObject.optInt("code") == 1000 && labelObject.has("data")) {
                        log("getLabelConfig:Success");
                        Log.d(TAG, "数据是啥  " + labelObject);
                        labelData = labelObject.optJSONObject("data");
                        Log.d(TAG, "数据是啥222  " + labelData);
                        // The maps are rebuilt before initIsSpecial so they already match the new
                        // labelData when initIsSpecialSuccess turns true; a refreshed config
                        // replaces the switch values in place.
                        initConfigMap();
                        initIsSpecial();
                    } else {
                        sendMessage(Message_init_getLabelConfig, getLabelConfigTimes++);
                    }
                } catch (Exception e) {
                    log("getLabelConfig:  Exception" + e.getMessage());
                    // Parse failures retry after a fixed one second instead of the growing delay.
                    sendMessage(Message_init_getLabelConfig, 1);
                }
            }
        });
    }

    private static final int Message_init_getLocationListConfig = 1;
    private static final int Message_init_getLabelConfig = 2;
    private static final int Message_init_special = 3;
    private static final int Message_init_location = 0;
    /**
     * Converts seconds to milliseconds, so retries raised on background callbacks are handed to
     * the Handler's thread, which then starts a new request thread.
     */
    private void sendMessage(int what,long delaySeconds) {
        Message msg = Message.obtain();
        msg.what = what;
        handler.sendMessageDelayed(msg, delaySeconds * 1000);
    }

    /**
     * Created without an explicit Looper, so it runs messages on the thread that constructed the
     * singleton; the message code picks which step to rerun.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 重试过多时切换到备用服务器
            if (retryTime >= 10) {
                // Checked on every message, so once retryTime reaches 10 all later list and config
                // requests use the backup base URL for good. The location URL is never switched.
                serverBaseUrl = serverBaseUrl2;
            }
            switch (msg.what) {
                case Message_init_getLocationListConfig:
                    getLocationList();
                    break;
                case Message_init_getLabelConfig:
                    getLabelConfig(false);
                    break;
                case Message_init_special:
                    initIsSpecial();
                    break;
                case Message_init_location:
                    getLocation();
                    break;
            }
        }
    };

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * 开启线程发起请求
     * @param address 访问的Url
     * @param headers 请求头
     * @param callback 获得相应的回调类
     */
    private void get(final String address, final Map<String, String> headers, final ResponseCallback callback) {
        // Each request gets its own thread, and both callbacks run on that thread rather than the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Ten-second connect and read timeouts bound how long each request thread can
                    // block.
                    connection.setConnectTimeout(1000*10);
                    connection.setReadTimeout(1000*10);
                    connection.setDoInput(true);
                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            connection.setRequestProperty(key, headers.get(key));
                        }
                    }
                    int responseCode = connection.getResponseCode();
                    // 304 counts as success, while any other code, including redirects, goes to
                    // onFailure.
                    if(responseCode == 200 || responseCode == 304) {
                        InputStream input = connection.getInputStream();
                        // Decodes with the platform default charset, which is UTF-8 on Android.
                        InputStreamReader streamReader = new InputStreamReader(input);
                        BufferedReader reader = new BufferedReader(streamReader);
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine drops line terminators, so a multi-line body arrives joined
                        // into one string, which the JSON parsers still accept.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        input.close();
                        streamReader.close();
                        //设置回调
                        callback.onSuccess(response.toString());
                    }
                    else{    //其它返回码
                        //获取Error
                        callback.onFailure("responseCode:" + responseCode);
                    }
                } catch (IOException e) {
                    //获取Error
                    callback.onFailure(e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /** 网络请求结果回调接口 */
    public interface ResponseCallback {
        /**
         * Receives the whole body on the request thread; an I/O error before the body is fully
         * read goes to onFailure instead.
         */
        void onSuccess(String response);
        /**
         * Gets either "responseCode:" followed by the HTTP code, or the IOException message, which
         * may be null.
         */
        void onFailure(String errorMsg);
    }
}
