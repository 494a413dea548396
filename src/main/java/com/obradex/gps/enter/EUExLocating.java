/*
 * Exposes location to the web layer. startLocate sends the last known fix, if there is one, then
 * keeps pushing GPS positions to uexLocating.cbStartLocate as {"lat":…,"lon":…} JSON until
 * stopLocate or clean removes the listeners. getGPStatus reports through uexLocating.cbGPSStatus
 * whether the GPS provider is switched on, as 1 or 0, and the two settings methods open system
 * screens. The LocationManager and both listener objects are shared fields, and removal must be
 * given these same instances.
 */
package com.obradex.gps.enter;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExLocating extends EUExBase {

    private static final String TAG = "GPS Services";
    /**
     * Callback names the page receives: updateView uses the first, and getGPStatus the second.
     */
    static final String func_locate_start_result = "uexLocating.cbStartLocate";
    static final String func_locate_gps_status_result = "uexLocating.cbGPSStatus";
    private Context context;
    private LocationManager lm;

    public EUExLocating(Context context, EBrowserView view) {
        super(context, view);
        // The application context is kept and is used for the Toast in openGPSSettings.
        this.context = context.getApplicationContext();
        lm = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
    }

    public void startLocate(String[] parm) {
        // Each call adds the listeners again; stopLocate and clean remove both.
        registerGPS();
    }

    public void stopLocate(String[] parm) {
        lm.removeUpdates(locationListener);
        lm.removeGpsStatusListener(listener);

    }

    public void getGPStatus(String[] parm) {
        LocationManager alm = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        // Checks only whether the GPS provider is enabled in settings, not whether it has a fix.
        if (alm
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            jsCallback(func_locate_gps_status_result, 0, 0, 1);
        } else {
            jsCallback(func_locate_gps_status_result, 0, 0, 0);
        }
    }

    public void openSettings(String[] parm) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Opens the general system settings screen with request code 0.
        startActivityForResult(intent, 0);
    }

    public void openGPSSettings(String[] parm) {
        // Does nothing when GPS is already on; otherwise it shows a short notice and opens the
        // location source settings.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(context, "请开启GPS导航...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }

    }

    private void registerGPS() {
        // With enabledOnly true, getBestProvider returns null when no provider is on; there is
        // then no cached fix to send.
        String provider = lm.getBestProvider(getCriteria(), true);
        Location location = provider == null ? null : lm.getLastKnownLocation(provider);
        updateView(location);
        lm.addGpsStatusListener(listener);
        // Updates come from GPS alone, at most about every 1000 ms and only after a move of at
        // least 1 metre, whichever provider getBestProvider chose for the cached fix.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1,
                locationListener);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each new fix is sent to the page first and then logged.
            updateView(location);
            Log.i(TAG, "时间：" + location.getTime());
            Log.i(TAG, "经度：" + location.getLongitude());
            Log.i(TAG, "纬度：" + location.getLatitude());
            Log.i(TAG, "海拔：" + location.getAltitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.i(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.i(TAG, "当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.i(TAG, "当前GPS状态为可见状态");

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // The provider may have no cached fix yet; updateView then sends nothing.
            Location location = lm.getLastKnownLocation(provider);
            updateView(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // updateView ignores null, so disabling a provider sends no callback to the page.
            updateView(null);
        }

    };

    /**
     * 状态监听
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // 卫星状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Log.i(TAG, "卫星状态改变");
                    // 获取当前状态
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    // 获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    // 创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
                            .iterator();
                    int count = 0;
                    // Walks the satellite list, stopping at its end or after maxSatellites + 1
                    // steps; for example, with 5 satellites visible the loop ends with count at 5.
                    // Nothing outside this branch reads count.
                    while (iters.hasNext() && count <= maxSatellites) {
                        count++;
                        iters.next();
                    }
                    break;
                // 定位启动
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i(TAG, "定位启动");
                    break;
                // 定位结束
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i(TAG, "定位结束");
                    break;
                // 第一次定位
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i(TAG, "第一次定位");
                    break;
            }
        }
    };

    /**
     * Asks for fine accuracy at low power, with no cost, speed, bearing or altitude; it is only
     * used to pick the provider for the first cached fix.
     */
    private Criteria getCriteria() {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setSpeedRequired(false);
        c.setCostAllowed(false);
        c.setBearingRequired(false);
        c.setAltitudeRequired(false);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }

    @Override
    protected boolean clean() {
        // Same removal as stopLocate, so no updates reach this object after the engine cleans it
        // up.
        lm.removeUpdates(locationListener);
        lm.removeGpsStatusListener(listener);
        return true;
    }

    private void updateView(Location location) {
        if (location != null) {
            // Coordinates use Java's default double formatting, e.g. lat 31.2 and lon 121.5 give
            // {"lat":31.2,"lon":121.5}.
            String jsonString = "{\"lat\":" + location.getLatitude()
                    + ",\"lon\":" + location.getLongitude() + "}";
            jsCallback(func_locate_start_result, 0, 0, jsonString);
        }
    }
}
