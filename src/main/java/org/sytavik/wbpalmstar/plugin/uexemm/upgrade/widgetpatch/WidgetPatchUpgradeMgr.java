/*
 * Installs a downloaded widget patch by unzipping it over the app's files/widget directory, using
 * the patch path saved in the update info. Construct it to capture both paths, then call
 * installWidgetPatch. Entries are written in archive order and overwrite files of the same name,
 * and the patch file is deleted afterwards whether or not extraction succeeded.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * 引擎不支持安装补丁包时，由插件自己把下载好的补丁包（zip）解压到widget目录
 */
public class WidgetPatchUpgradeMgr {
	private String mPatchPath;
	private String mWidgetPath;

	/**
	 * Both paths are fixed here, so a patch path saved later is only picked up by a new instance.
	 */
	public WidgetPatchUpgradeMgr(Context context) {
		// 补丁包路径由EMMUpgradeUtils.updateUpdateVO保存
		mPatchPath = SharedPrefUtils.getString(context, "updateInfo", "filePath", "");
		mWidgetPath = context.getFilesDir().getAbsolutePath() + File.separator + "widget";
	}

	public void installWidgetPatch(Context context) {
		File patch = new File(mPatchPath);
		if (TextUtils.isEmpty(mPatchPath) || !patch.exists()) {
			LogUtils.logErrorO("installWidgetPatch: no patch file " + mPatchPath);
			return;
		}
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(patch));
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(mWidgetPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Needed because an archive may list a file without separate entries for its
				// parent directories.
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				// read returns -1 at the end of the current entry, so each inner loop copies
				// exactly one entry.
				for (int len; (len = zis.read(buffer)) > 0; ) {
					os.write(buffer, 0, len);
				}
				os.close();
			}
			LogUtils.logDebugO("installWidgetPatch: " + mPatchPath + " -> " + mWidgetPath);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("installWidgetPatch", e);
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 安装后删除补丁包，同一地址再次下发时重新下载
		patch.delete();
	}
}
