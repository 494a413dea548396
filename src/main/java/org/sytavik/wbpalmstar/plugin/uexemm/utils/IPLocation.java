/*
 * Looks up the location of the device's public IP address in the background and stores it as a
 * "country,region,city" string through EMMUtils.setReportAddress, where getReportAddress later
 * reads it. getIPLocation picks the keyed lookup service when the EMM config carries a location
 * key, and the keyless one otherwise. Both requests are fire-and-forget AsyncTasks whose
 * exceptions are only printed, so on a network or parsing failure the address stored earlier stays
 * unchanged.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;

public class IPLocation {
    private static final String TAOBAO_IP_LOCATION_URL =
            "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";
    /**
     * The {ak} placeholder is replaced with the configured key in getIPLocationFromBaidu.
     */
    private static String BAIDU_IP_LOCATION_URL =
            "http://api.map.baidu.com/location/ip?ak={ak}";

    /**
     * 配置了百度ak时从百度获取地址，否则从淘宝获取
     *
     * @param context
     * @param appId   appId
     */
    public static void getIPLocation(Context context, String appId) {
        // An empty or missing key selects the keyless service.
        String baiduLocationAK = EMMAgent.getEMMConfig().baiduLocationAK;
        if (TextUtils.isEmpty(baiduLocationAK)) {
            getIPLocationFromTaobao(context, appId);
        } else {
            getIPLocationFromBaidu(context, appId, baiduLocationAK);
        }
    }

    /**
     * 通过淘宝接口获取当前IP对应的地址
     *
     * @param context
     * @param appId   appId
     */
    @TargetApi(3)
    public static void getIPLocationFromTaobao(final Context context, final String appId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String result = EMMHttpURLConnection.sendGetRequest(context, null, TAOBAO_IP_LOCATION_URL, " ").getResult();
                    LogUtils.logDebugO("IPLocation result: " + result);
                    // Expects the location under a "data" object; optString turns missing fields
                    // into empty strings, so {"country":"A","city":"C"} is stored as "A,,C".
                    JSONObject contentJson = new JSONObject(result).getJSONObject("data");
                    String country = contentJson.optString("country");
                    String region = contentJson.optString("region");
                    String city = contentJson.optString("city");
                    StringBuilder strb = new StringBuilder();
                    strb.append(country).append(",").append(region).append(",").append(city);
                    String address = strb.toString();
                    LogUtils.logDebugO("taobao IPLocation address: " + address);
                    EMMUtils.setReportAddress(context, appId, address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * 从百度获取自身IP对应的地址
     *
     * @param context
     * @param appId           appId
     * @param baiduLocationAK
     */
    private static void getIPLocationFromBaidu(final Context context, final String appId,
                                               final String baiduLocationAK) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = BAIDU_IP_LOCATION_URL.replace("{ak}", baiduLocationAK);
                    HttpRequrstResultVO httpResult =
                            EMMHttpURLConnection.sendGetRequest(context, null, url);
                    String result = httpResult.getResult();
                    LogUtils.logDebugO("IPLocation result: " + result);
                    // Expects content.address_detail with province and city; a missing level
                    // throws and is caught below, so nothing is saved.
                    JSONObject addDetial =
                            new JSONObject(result).getJSONObject("content").getJSONObject("address_detail");
                    // The country part is a fixed value rather than read from the response, so the
                    // stored string always starts with it.
                    String country = "中国";
                    String province = addDetial.optString("province");
                    String city = addDetial.optString("city");
                    StringBuilder strb = new StringBuilder();
                    strb.append(country).append(",").append(province).append(",").append(city);
                    String address = strb.toString();
                    LogUtils.logDebugO("baidu IPLocation address: " + address);
                    EMMUtils.setReportAddress(context, appId, address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }
}
