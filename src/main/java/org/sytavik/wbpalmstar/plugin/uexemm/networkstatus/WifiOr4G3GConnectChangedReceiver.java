/*
 * Receives connectivity broadcasts, reads the active network, and calls the callback only when the
 * connected state differs from the last one it saw.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.networkstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 监听网络（WiFi或4G/3G）连接变化；连接建立时回调 callBack(true)，断开时回调 callBack(false)
 */
public class WifiOr4G3GConnectChangedReceiver extends BroadcastReceiver {
	private CallBack mCallBack;
	/**
	 * Starts false, so a first broadcast with no network gives no callback, while one with a
	 * network gives callBack(true).
	 */
	private boolean isConnected = false;

	public WifiOr4G3GConnectChangedReceiver(CallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no default network, which counts as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		// 只在状态改变时回调，粘性广播和主动发送的广播不会重复触发下载
		if (connected != isConnected) {
			// The state is saved before the callback, so a broadcast handled during it is compared
			// with the new value.
			isConnected = connected;
			mCallBack.callBack(connected);
		}
	}
}
