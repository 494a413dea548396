/*
 * Decides how a widget patch update starts once a status response names a package url. A forced
 * update without confirmation either clears the thread's waiting flag or starts a download on the
 * UI thread with a progress handler that shows no view. A confirmed update shows the new-version
 * dialog instead, and with neither flag nothing starts. checkWidgetUpdateFiles only feeds a debug
 * log.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.NoViewProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchUpdate {
	public static void updateWidget(final Context context, final EMMStartReportResVO emmStatus, final EMMThread emmThread, final EUExEMM.EMMHandler handler, final EMMWWidgetData curWData) {
		try {
			// The result only produces a log line; the update continues whether or not config.xml
			// is found.
			if (!checkWidgetUpdateFiles(context)) {
				LogUtils.logDebugO("checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
			}
		} catch (Exception e1) {
			LogUtils.logDebugO("checkWidgetUpdateFiles Exception: " + e1.getMessage());
			e1.printStackTrace();
		}
		if (!TextUtils.isEmpty(emmStatus.newAppUrl)) {//检测更新包是否存在
			boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
			boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
			if (forceUpdate && !needConfirm) {
				final boolean isConstraintWidgetInfo = EMMAgent.getAppStatus().widgetStatus;
				// When the app-level widget status flag is set and the response reports "000", no
				// download starts and the thread stops waiting for an update.
				if (isConstraintWidgetInfo && "000".equals(emmStatus.widgetStatus)) {
					emmThread.setIsWaitingForUpdate(false);
				} else {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AppUpgradeDialog(context, new NoViewProgressBarHandler()).downloadPatchPkg(context, emmStatus, curWData, emmThread, null);
						}
					});
				}
			} else if (needConfirm) {//有新的版本需要提醒用户是否要升级
				// The dialog is shown only for an Activity context, since it must be posted
				// through runOnUiThread.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EmmDialog.showNewAppDialog(context, emmStatus, emmThread, curWData);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns true only when config.xml sits directly in files/widget; listFiles returns null for
	 * a missing directory, which gives false.
	 */
	public static boolean checkWidgetUpdateFiles(final Context context) {
		boolean hasConfigXml = false;
		String widgetPath = context.getFilesDir().getAbsolutePath() + File.separator + "widget";
		File widgetDir = new File(widgetPath);
		File[] widgetList = widgetDir.listFiles();
		if (widgetList != null) {
			try {
				for (int i = 0; i < widgetList.length; i++) {
					String name = widgetList[i].getName();
					if ("config.xml".equals(name)) {
						hasConfigXml = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasConfigXml;
	}
}
