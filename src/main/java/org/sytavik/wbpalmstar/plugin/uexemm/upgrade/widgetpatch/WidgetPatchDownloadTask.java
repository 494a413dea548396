/*
 * Downloads a widget patch package in the background with HTTP range resume, then installs it and
 * reports the outcome. doInBackground streams the response into a zip temp file, seeking to the
 * already-downloaded offset. It returns a DownloadRes whose code is SUCCESS, NETWORK_ERROR or,
 * after an exception, UNKNOWN_ERROR. The url, mDownloaded and mTotalSize fields carry the transfer
 * state from the worker thread to onPostExecute, which saves it through EMMUpgradeUtils for later
 * resumes. On success onPostExecute wakes the waiting EMMThread, installs the patch through the
 * engine by reflection and sends an ok JSON result to the plugin callback handler. On failure it
 * updates the dialog or wakes the thread, then releases the gray-release version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object>{
	private Context mContext;
	private EMMThread mEMMThread;
	private boolean forceUpdate;
	private boolean needConfirm;
	private EMMStartReportResVO emmStatus;
	private AppUpgradeDialog mAppUpgradeDialog;
	/**
	 * Byte counts of the transfer: mDownloaded is first the resume offset and then the running
	 * count, and mTotalSize is the full file length; onPostExecute reads both again to save them.
	 */
	private int mTotalSize = 0;
	private int mDownloaded = 0;
	private String url = null;
	private final static int UNKNOWN_ERROR = -1;
	private final static int NETWORK_ERROR = 1;
	private final static int SUCCESS = 0;

	/**
	 * Result of doInBackground; resCode starts as UNKNOWN_ERROR so an exception caught there
	 * leaves failure as the result, and tempFilePath stays empty until a file is chosen.
	 */
	class DownloadRes {
		int resCode = UNKNOWN_ERROR;
		String tempFilePath = "";
	}

	public WidgetPatchDownloadTask(Context context, EMMStartReportResVO status, EMMThread emmThread, AppUpgradeDialog appUpgradeDialog, EMMWWidgetData curWData) {
		mContext = context;
		mEMMThread = emmThread;
		// Boolean.parseBoolean yields true only for a case-insensitive "true"; null or any other
		// text gives false.
		forceUpdate = Boolean.parseBoolean(status.forceUpdate);
		needConfirm = Boolean.parseBoolean(status.needConfirm);
		mAppUpgradeDialog = appUpgradeDialog;
		emmStatus = status;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object... params) {
		DownloadRes downloadRes  = new DownloadRes();
		url = (String) params[0];
		// Three parameters mean a resume: url, bytes already written and total size, plus the temp
		// file path saved for this url and package type; with one parameter both counts keep their
		// start value of zero.
		if (params.length == 3) {
			mDownloaded = (Integer) params[1];
			mTotalSize = (Integer) params[2];
			downloadRes.tempFilePath = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, url).filePath;
		}
		// Saved progress that already equals a nonzero total means the file is complete, so no
		// request is made: 5000 of 5000 returns SUCCESS at once, while 0 of 0 still downloads.
		if (mDownloaded == mTotalSize && mDownloaded != 0) {
			downloadRes.resCode = SUCCESS;
			return downloadRes;
		}
		InputStream is = null;
		RandomAccessFile raf = null;
		try {
			LogUtils.logDebugO("updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
			HttpURLConnection conn = EMMHttpURLConnection.getHttpURLConnection(mContext, url, 40000, false);
			HttpURLConnection.setFollowRedirects(true);
			conn.setRequestMethod("GET");
			// Asks the server for the bytes from the saved offset onward; on a fresh download the
			// offset is 0, so the whole file is requested.
			conn.addRequestProperty("RANGE", "bytes=" + mDownloaded + "-");
			conn.connect();
			int code = conn.getResponseCode();
			LogUtils.logDebugO("updatePatch responseCode: " + code);
			if (code < 200 || code >= 300) {
				downloadRes.resCode = NETWORK_ERROR;
				return downloadRes;// fail to request server for upgrading
			}
			String range = "";
			// Only a 206 Partial Content response with a Content-Range header counts as a resumed
			// transfer; a 200 response carries the whole file.
			if (HttpURLConnection.HTTP_PARTIAL == code) {
				range = conn.getHeaderField("Content-Range");
			}
			if (TextUtils.isEmpty(range)) {
				// Resetting the offset makes writing start again at byte 0, matching a body that
				// begins at the start of the file.
				mDownloaded = 0;
				LogUtils.logDebugO("Server doesn't support Resuming Broken Transfer!");
			} else {
				LogUtils.logDebugO("Content-Range = " + range);
			}
			FileUtils.getFileExtension(url, "zip");
			String extension = "zip";
			// Reuses the saved temp file when resuming, otherwise builds a new timestamped name in
			// the external cache directory with a .zip suffix.
			String temPath = TextUtils.isEmpty(downloadRes.tempFilePath) ? EMMUpgradeUtils.getUpgradeTempFileName(mContext) + "." + extension : downloadRes.tempFilePath;
			downloadRes.tempFilePath = temPath;
			raf = new RandomAccessFile(temPath, "rw");// temporary file
			long total = conn.getContentLength();
			// Progress is tracked only when the server reports a positive length; without it
			// mDownloaded is not advanced and no progress is published.
			boolean countFlag = total > 0 ? true : false;
			// For a resumed request the content length counts only the remaining bytes, so the
			// offset is added back: 300000 remaining after 700000 saved gives a total of 1000000.
			mTotalSize = (int) total + mDownloaded;
			LogUtils.logDebugO("updatePatch mTotalSize: " + mTotalSize);
			is = conn.getInputStream();// Input Stream
			long downloaded = mDownloaded;
			byte[] buffers = new byte[4096];
			// Seeking to the offset writes after the bytes kept from an earlier run; with offset 0
			// writing starts at the file's beginning.
			raf.seek(downloaded);
			while (!isCancelled()) {// The download--> if is cancelled,stop the
									// cycle
				int lenActully = is.read(buffers);
				if (lenActully == -1) {
					break;
				}
				// Checked again after the blocking read so a chunk that arrives after cancellation
				// is not written to the file.
				if (isCancelled()) {
					break;
				}
				raf.write(buffers, 0, lenActully);
				if (countFlag) {
					downloaded += lenActully;
					mDownloaded = (int) downloaded;
					// Percent is held at 99 during the transfer so 100 appears only after
					// onPostExecute has installed the patch: 1000000 of 1000000 bytes gives 100,
					// shown as 99.
					int percent = (int) ((((float) mDownloaded) / mTotalSize) * 100);
					onProgressUpdate(percent == 100 ? percent - 1 : percent);
				}
			}
			LogUtils.logDebugO("updatePatch downloaded: " + downloaded);
			// Reaching the end of the stream without cancellation counts as a successful download.
			if (!isCancelled()) {
				// download success
				downloadRes.resCode = SUCCESS;
				return downloadRes;
			} else {
				// download interrupted
				EMMUpgradeUtils.updateUpdateVO(mContext, temPath, emmStatus.pkgType, url, mTotalSize, mDownloaded);
			}
		} catch (OutOfMemoryError e) {
			// Both catches leave resCode as UNKNOWN_ERROR and execution continues to the final
			// return, so onPostExecute takes its failure branch.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("updatePatchPkg", e);
		} finally {
			// Streams are closed whether the loop ended, was cancelled or threw; close failures
			// are only printed.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return downloadRes;
	}

	@Override
	protected void onProgressUpdate(Integer... percent) {
		// Progress reaches the dialog only when the user was asked to confirm the upgrade;
		// otherwise it is dropped.
		if (needConfirm) {
			mAppUpgradeDialog.setProgress(percent[0]);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		// Only logs; the resume state for a cancelled download was already saved in doInBackground
		// before it returned.
		if(result != null){
			if (isCancelled()) {
				LogUtils.logDebugO("on user cancelled download patch");
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if(result != null){
			DownloadRes downloadRes = (DownloadRes) result;
			// Progress is saved for every result, including success; if these counts are passed
			// back as resume parameters for the same url, doInBackground sees a nonzero downloaded
			// equal to total and returns SUCCESS without a request.
			EMMUpgradeUtils.updateUpdateVO(mContext, downloadRes.tempFilePath, emmStatus.pkgType, url, mTotalSize, mDownloaded);
			if (isCancelled()) {
				LogUtils.logDebugO("user cancelled download patch");
			}else {
				try {
					if (downloadRes.resCode == SUCCESS) {
						if (mEMMThread != null) {
							// notify must be called while holding the thread object's monitor; it
							// wakes a thread waiting on that same object.
							synchronized (mEMMThread) {
								mEMMThread.notify();
							}
						}
						LogUtils.logDebugO("download patch completed");
						// Without real-time patch updates the engine installs with mode 2 and no
						// fallback; with them it uses mode 3, whose failure falls back to
						// WidgetPatchUpgradeMgr, and a returned version replaces the root widget's
						// version.
						if (!EMMAgent.getEMMConfig().isRealTimePatchUpdate) {
							LogUtils.logDebugO("start installWidgetPatch plugin");
							installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 2);
						}else {
							LogUtils.logDebugO("start installWidgetPatch all");
							String ver = installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 3);
							if (!TextUtils.isEmpty(ver)) {
								EMMAgent.s_rootWgt.m_ver = ver;
							}
							LogUtils.logDebugO("installWidgetPatch all completed");
						}
						if (needConfirm) {
							// Sends the 100 percent that the download loop held back.
							onProgressUpdate(100);
						}
						LogUtils.logDebugO("WidgetPatchUpdate completed");
						// Builds the ok result, for example
						// {"status":"ok","msg":"","forceUpdate":true,"needConfirm":false}, and
						// hands it to the callback handler with code 20.
						String upgradeResult = new JSONStringer().object()//
								     .key("status").value("ok")//
								     .key("msg").value("")//
								     .key("forceUpdate").value(forceUpdate)//
								     .key("needConfirm").value(needConfirm)//
								     .endObject().toString();
						EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(upgradeResult, 20);
						if (needConfirm) {
							mAppUpgradeDialog.dismiss();//release resource
						}
					} else {
						// A confirmed upgrade shows the problem message in the dialog, while a
						// silent one just wakes the waiting thread; either way the gray-release
						// version is released afterwards.
						if (needConfirm) {
							AppUpgradeDialog.UpdateDialogUIConfig config = new AppUpgradeDialog.UpdateDialogUIConfig();
							config.forceUpdate = forceUpdate;
							config.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
							config.pkgType = "patch";
							mAppUpgradeDialog.updateDialogUI(mContext, 2, config);
						} else {
							synchronized (mEMMThread) {
								mEMMThread.notify();
							}
						}
						GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.oe("UpdateWidgetAsyncTask", e);
				}
			}
		}
	}

	/**
	 * Calls the engine's BUtility.installWidgetPatch(Context, String, int) by reflection and
	 * returns its version string, or an empty string if the class, method or call fails.
	 */
	private String installWidgetPatch(Context context, String appId, int plgNu) {
		String ver = "";
		boolean success = false;
		try {
			Class<?> bUtilityClass = Class.forName("org.sytavik.wbpalmstar.base.BUtility");
			Method installWidgetPatch = bUtilityClass.getMethod("installWidgetPatch", Context.class, String.class, int.class);
			try {
				ver = (String) installWidgetPatch.invoke(this, context, appId, plgNu);
				success = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// fall back to the plugin's own installer when the engine can't install the full patch
			if (3 == plgNu && !success) {
				LogUtils.logErrorO("App can not support dynamic loading plugins！");
				WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(context);
				wPatchUpgradeMgr.installWidgetPatch(context);
			}
		}
		// An empty version tells onPostExecute to keep the root widget's current version.
		return ver;
	}
}
