/*
 * Registers a receiver for connectivity changes and for a private check action. It then sends that
 * check action at once, so the receiver runs with the current state. Unregistering swallows the
 * error raised when the receiver is not registered.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.networkstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * 注册网络变化监听，并立即发一次检查广播，让监听者得到当前的网络状态
 */
public class SendBroadcast {
	/**
	 * Custom action used to trigger one immediate check.
	 */
	private static final String ACTION_CHECK = "org.sytavik.wbpalmstar.plugin.uexemm.network.check";

	public static void send(Context ctx, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(ACTION_CHECK);
		ctx.registerReceiver(receiver, filter);
		// setPackage limits delivery to this app's own receivers.
		ctx.sendBroadcast(new Intent(ACTION_CHECK).setPackage(ctx.getPackageName()));
	}

	public static void unregisterReceiver(Context ctx, BroadcastReceiver receiver) {
		try {
			ctx.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// 已经注销过
		}
	}
}
