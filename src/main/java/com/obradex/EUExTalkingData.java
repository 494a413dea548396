/*
 * Bridges calls from the web layer to the TalkingData analytics agent and, when a reporting URL is
 * set, to a local event store. onApplicationCreate must run first, because initTalkingData uses
 * the static application it saves. initTalkingData sets the shared UrlConfig.url and may start
 * TalkingDataHttpService. userClickInfo then parses each event from JSON, adds app and device
 * details as key-value pairs and sends it to TCAgent. It passes the event to
 * TalkingDataDb.insertEvent only while that URL is non-empty.
 */
package com.obradex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obradex.db.TalkingDataDb;
import com.obradex.service.TalkingDataHttpService;
import com.obradex.utils.UrlConfig;
import com.google.gson.JsonSyntaxException;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.widgetone.WidgetOneApplication;

public class EUExTalkingData extends EUExBase {

	private static final String TAG = "EUExTalkingData";
	private static WidgetOneApplication application;

	public EUExTalkingData(Context context, EBrowserView view) {
		super(context, view);
	}

	@Override
	protected boolean clean() {
		return false;
	}

	/**
	 * Must receive the application object; any other context makes the cast throw
	 * ClassCastException.
	 */
	public static void onApplicationCreate(Context context) {
		application = (WidgetOneApplication) context;
	}

	/**
	 * 初始化TalkingData
	 * 
	 * @param parm
	 *            (appId,channel,url)
	 */
	public void initTalkingData(String[] parm) {
		Log.d(TAG, "initTalkingData");
		// With any other argument count nothing happens and no error is raised, so the agent stays
		// uninitialised and UrlConfig.url keeps its old value.
		if (parm.length == 3) {
			String appId = parm[0];
			String channel = parm[1];
			// The URL is stored before any check, so an empty third argument also turns off local
			// storage in later userClickInfo calls.
			UrlConfig.url = parm[2];

			TCAgent.init(application, appId, channel);
			x.Ext.init(application);

			if (UrlConfig.url != null && !"".equals(UrlConfig.url)) {
				Log.d(TAG, "init obradex service");
				Intent intent = new Intent(application,
						TalkingDataHttpService.class);
				application.startService(intent);
			}

		}
	}

	/**
	 * 事件统计
	 * 
	 * @param parm
	 *            JsonObject(TalkingDataEventVO)
	 */
	public void userClickInfo(String[] parm) {
		Log.d(TAG, "userClickInfo");
		// parm[0] must be a JSON object with event_id, label and kv; malformed JSON is only logged
		// by the catch below, and the event is dropped.
		if (parm.length >= 1) {
			TalkingDataEventVO talkingDataEventVO;
			try {
				talkingDataEventVO = DataHelper.gson.fromJson(parm[0],
						TalkingDataEventVO.class);
				if (talkingDataEventVO != null) {
					String event_id = talkingDataEventVO.getEvent_id();
					String event_label = talkingDataEventVO.getLabel();
					List<TalkingDataKvVO> kv = talkingDataEventVO.getKv();
					if (event_id == null || "".equals(event_id)) {
						return;
					}

					// Without a label the event is sent as a bare id, with no key-values and no
					// device data, and nothing is stored locally.
					if (event_label == null || "".equals(event_label)) {
						TCAgent.onEvent(mContext, event_id);
						return;
					}

					Map<String, Object> kvMap = new HashMap<String, Object>();
					// A missing kv list is replaced and set back on the object, so the two entries
					// added below also reach the copy saved by insertEvent.
					if (kv == null) {
						kv = new ArrayList<TalkingDataKvVO>();
						talkingDataEventVO.setKv(kv);
					}
					String appInfo = "版本大小:10.25M";
					// parseStr strips spaces, e.g. a model "Model X1" gives "|手机信息:ModelX1".
					appInfo += "|系统版本:Android" + parseStr(Build.VERSION.RELEASE);
					appInfo += "|应用版本:" + getAppVersion();
					appInfo += "|手机信息:" + parseStr(Build.MODEL);
					TalkingDataKvVO appInfoKvVo = new TalkingDataKvVO();
					appInfoKvVo.setKey("其他信息");
					appInfoKvVo.setValue(appInfo);
					kv.add(appInfoKvVo);

					TelephonyManager telephonyManager = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);

					TalkingDataKvVO deviceIdKvVo = new TalkingDataKvVO();
					deviceIdKvVo.setKey("唯一设备号");
					// Without the phone-state right, or on Android 10 and later, the device id is
					// refused; the event then goes out with no device id, as on a device with no phone.
					try {
						deviceIdKvVo.setValue(telephonyManager.getDeviceId());
					} catch (SecurityException e) {
						e.printStackTrace();
					}
					kv.add(deviceIdKvVo);

					if (kv != null && kv.size() > 0) {
						for (TalkingDataKvVO kvVo : kv) {
							// A later entry wins on a duplicate key, so a caller key equal to 其他信息
							// or 唯一设备号 is overwritten by the values added above.
							kvMap.put(kvVo.getKey(), kvVo.getValue());
						}
					}

					TCAgent.onEvent(mContext, event_id, event_label, kvMap);
					// Reads the URL set in initTalkingData; without a non-empty URL the event goes
					// to TCAgent only.
					if (UrlConfig.url != null && !"".equals(UrlConfig.url)) {
						TalkingDataDb.insertEvent(talkingDataEventVO);
					}
				}
				return;

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Null becomes empty text and every space is removed, so the pipe-joined info string has no
	 * blanks.
	 */
	private String parseStr(String str) {
		if (str == null) {
			return "";
		} else {
			return str.replace(" ", "");
		}
	}

	/**
	 * Returns "" if the package lookup fails, so the info string then ends right after "应用版本:"; a
	 * null versionName is concatenated as the text null.
	 */
	private String getAppVersion() {

		String version = "";
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			version = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


}
