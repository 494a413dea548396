package org.sytavik.wbpalmstar.plugin.uexemm.upgrade;

import android.annotation.TargetApi;
import android.content.Context;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class EMMUpgradeUtils {

	public static class UpdateVO {

		public boolean isContinue = false;
		public int downloaded = 0;
		public int totalSize = 0;
		public String url = "";
		public String filePath = "";
	}

	/**
	 * <p>
	 * Title: getUpdateVO
	 * <p>
	 * Description:whether or not it is possible to resume a upgrade
	 * 
	 * @param context
	 * @param pkgType
	 *            App upgrade pkg type,full only全量包，patch为补丁包
	 * @param inUrl
	 *            App upgrade pkg url
	 */
	public static UpdateVO getUpdateVO(Context context, String pkgType, String inUrl) {
		String spName;
		// Patch and full packages keep separate resume records, so resuming one never picks up the
		// other's file or offsets.
		if ("patch".equals(pkgType)) {
			spName = "updateInfo";
		} else {
			spName = "updateInfoFull";
		}
		UpdateVO updateInfo = new UpdateVO();
		String url = SharedPrefUtils.getString(context, spName, "url", "");
		// The requested URL is returned even when resume is refused, so callers always get it
		// back.
		updateInfo.url = inUrl;
		if (!url.equals(inUrl)) {// saved URL differs from the current one: no resume
			updateInfo.isContinue = false;
			return updateInfo;
		}
		String filePath = SharedPrefUtils.getString(context, spName, "filePath", "");
		updateInfo.filePath = filePath;
		File file = new File(filePath);
		if (!file.exists()) {
			updateInfo.isContinue = false;
			return updateInfo;
		}
		int totalSize = SharedPrefUtils.getInt(context, spName, "totalSize", 0);
		int downloaded = SharedPrefUtils.getInt(context, spName, "downloaded", 0);
		// A zero total or zero offset means nothing usable was recorded, so the download restarts.
		// filePath is still returned here, and the caller may write into that same file.
		if (totalSize == 0 || downloaded == 0) {
			updateInfo.isContinue = false;
			return updateInfo;
		}
		updateInfo.isContinue = true;
		updateInfo.downloaded = downloaded;
		updateInfo.totalSize = totalSize;
		return updateInfo;
	}

	/**
	 * <p>
	 * Title: updateUpdateVO
	 * <p>
	 * Description: saves the resume information of an upgrade download
	 * 
	 * @param context
	 * @param pkgType
	 *            App upgrade pkg type,full only全量包，patch为补丁包
	 */
	public static void updateUpdateVO(Context context, String tempFilePath, String pkgType, String url, int totalSize,
			int downloaded) {
		String spName;
		if ("patch".equals(pkgType)) {
			spName = "updateInfo";
		} else {
			spName = "updateInfoFull";
		}
		LogUtils.logDebugO("saveUpdateInfo url: " + url + " totalSize: " + totalSize + " downloaded: " + downloaded);
		String[] stringKeyArray = { "url", "filePath" };
		String[] stringValueArray = { url, tempFilePath };
		String[] intKeyArray = { "totalSize", "downloaded" };
		int[] intValueArray = { totalSize, downloaded };
		SharedPrefUtils.putStringArray(context, spName, stringKeyArray, stringValueArray);
		SharedPrefUtils.putIntArray(context, spName, intKeyArray, intValueArray);
	}

	/**
	 * <p>
	 * Title: getUpgradeTempFileName
	 * <p>
	 * Description: get the upgrade temporary file name. if the cache directory
	 * does not exist,create it
	 * */
	@TargetApi(8)
	public static String getUpgradeTempFileName(Context context) {
		File file = FileUtils.getExternalCacheDir(context);
		try {
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logError("mkdirs:" + e.getMessage());
		}
		// The name is the current time in milliseconds with no extension, so two calls in the same
		// millisecond give the same path. Callers append the extension.
		return file.getAbsolutePath() + File.separator + System.currentTimeMillis();
	}
}
