/*
 * Shows the upgrade prompt for a new app package or a widget patch, downloads the package with a
 * resumable HTTP request, and then offers to install it. A background thread started by
 * downloadUpgradePkg writes bytes into a RandomAccessFile and reports progress and outcomes to
 * mProgressHandler as message codes; the handler runs on the thread that built the dialog and
 * drives setProgress, updateDialogUI and the installer intent. Download position, expected size
 * and file path are saved through EMMUpgradeUtils after every attempt, so the next attempt can
 * send a Range request and append to the same file. Patch packages go instead through a shared
 * WidgetPatchDownloadTask. The button listeners wake the waiting EMMThread, or end the process
 * when the update is forced.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.networkstatus.SendBroadcast;
import org.sytavik.wbpalmstar.plugin.uexemm.networkstatus.WifiOr4G3GConnectChangedReceiver;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchDownloadTask;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class AppUpgradeDialog extends AlertDialog {
    /**
     * Package file being written or installed; it is set either from the saved path or from a new
     * temp name, and the retry and install buttons read it later.
     */
    private File mTmpFile = null;
    /**
     * Static, so only one patch task runs across all dialogs; downloadPatchPkg cancels any earlier
     * task before it creates the next one.
     */
    private static WidgetPatchDownloadTask netAsyncTask = null;
    private static AppUpgradeDialog mAppUpgradeDialog = null;
    /**
     * Bytes of the package already on disk; the download thread advances it, and it is reset to 0
     * after each attempt once its value has been saved.
     */
    private int downLoaderSize = 0;
    /**
     * Expected full package size, which is the server's content length plus the bytes already held
     * when the transfer resumes.
     */
    private int mTotalSize;
    private HttpURLConnection mHttpConnection;
    private InputStream mInStream;
    private EMMStartReportResVO emmStatus;
    private Context mContext;
    /**
     * Network change receiver; it is unregistered once the package is complete, so later network
     * changes no longer act on this download.
     */
    private WifiOr4G3GConnectChangedReceiver wifi;

    /**
     * Must be called before a download finishes if the receiver is to be unregistered; a null
     * receiver is skipped at both unregister points.
     */
    public void initData(WifiOr4G3GConnectChangedReceiver wifi) {
        this.wifi = wifi;
    }

    /**
     * Built once at class load from the device's release and model, and sent as the User-Agent of
     * every package request.
     */
    private static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE
            + "; en-us; " + Build.MODEL + " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    private EMMWWidgetData mWidgetData;
    private EMMThread mEMMThread;

    private ProgressBarHandler mProgressBarHandler;
    private AppUpgradeDialogViewVO mAppUpgradeDialogViewVO;
    private int mMaxProgress;
    private AlertDialog alertDialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so UI work
     * posted from the download thread runs there. Codes 0 to 99 are percentages, 100 means
     * complete, -1 install, -2 no storage, -3 stop and -4 failure.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Every message passes through setProgress first; negative codes are ignored there and
            // 100 is clamped to the bar's maximum, so only the real percentages move the bar.
            setProgress(msg.what);
            switch (msg.what) {

                case -1:
                    // msg.obj here is the file extension, which downloadDone uses to choose a MIME
                    // type.
                    downloadDone(mContext, (String) msg.obj);
                    break;

                case -2:
                    dismiss();
                    Toast.makeText(getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;

                case -4:
                    // The retry dialog is built with pkgType "upgrade", so its download-again
                    // button restarts downloadUpgradePkg and not the patch task.
                    UpdateDialogUIConfig config=new UpdateDialogUIConfig();
                    config.msg=(String) msg.obj;
                    config.forceUpdate=Boolean.parseBoolean(emmStatus.forceUpdate);
                    config.pkgType="upgrade";
                    updateDialogUI(mContext, 2, config);
                    GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
                    // a failed download also stops the running download
                case -3:
                    stopDownload();
                    break;

                case 100:
                    // Completion is delayed by one second before the install step runs as -1,
                    // which leaves the full progress bar on screen for a moment.
                    Message message = mProgressHandler.obtainMessage(-1, (String) msg.obj);
                    sendMessageDelayed(message, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a separate non-cancelable AlertDialog that does the actual showing; this dialog only
     * collects the inflated views and forwards the calls to it.
     */
    public AppUpgradeDialog(Context context, ProgressBarHandler progressBarHandler) {
        super(context);
        this.mProgressBarHandler = progressBarHandler;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        alertDialog = builder.create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(EUExUtil.getResLayoutID("plugin_emm_new_app_dialog_layout"), null);
        RelativeLayout rlMain = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_rly"));
        ImageView ivIcon = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_icon"));
        TextView tvTitle = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_tv"));
        TextView tvMsg = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_msg"));
        Button rightBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_right_btn"));
        Button leftBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_left_btn"));
        // The progress view comes from the ProgressBarHandler, which can supply its own widget;
        // its maximum is read back so setProgress can clamp to it.
        View progressBar = mProgressBarHandler.getProgressBar(context, dialogView);
        Button centerBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_center_btn"));
        mAppUpgradeDialogViewVO = new AppUpgradeDialogViewVO(dialogView, rlMain, ivIcon, tvTitle, progressBar,
                tvMsg, rightBtn, leftBtn, centerBtn);
        mMaxProgress = mProgressBarHandler.getMaxProgress(progressBar);
    }

    @Override
    @SuppressLint("NewApi")
    public void setIcon(Drawable drawable) {
        // setBackground needs API 16, which the NewApi suppression assumes is available.
        mAppUpgradeDialogViewVO.getIvIcon().setBackground(drawable);
    }

    public void setTitle(String title) {
        mAppUpgradeDialogViewVO.getTvTitle().setText(title);
    }

    public void setMsg(String msg) {
        // Line breaks are converted before the text is parsed as HTML, so markup in the message is
        // rendered rather than shown as literal tags.
        String replaceReturn = EMMUtils.replaceReturn(msg);
        mAppUpgradeDialogViewVO.getTvMsg().setText(Html.fromHtml(replaceReturn));
    }

    /**
     * Each text setter also makes its button visible, so a button shows only once a label has been
     * given to it.
     */
    public void setRightButtonText(String text) {
        mAppUpgradeDialogViewVO.getRightBtn().setVisibility(View.VISIBLE);
        mAppUpgradeDialogViewVO.getRightBtn().setText(text);
    }

    public void setRightButtonOnClickListener(View.OnClickListener mOnClickListener) {
        mAppUpgradeDialogViewVO.getRightBtn().setOnClickListener(mOnClickListener);
    }

    public void setLeftButtonText(String text) {
        mAppUpgradeDialogViewVO.getLeftBtn().setVisibility(View.VISIBLE);
        mAppUpgradeDialogViewVO.getLeftBtn().setText(text);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener mOnClickListener) {
        mAppUpgradeDialogViewVO.getLeftBtn().setOnClickListener(mOnClickListener);
    }

    public void setCenterButtonText(String text) {
        mAppUpgradeDialogViewVO.getCenterBtn().setVisibility(View.VISIBLE);
        mAppUpgradeDialogViewVO.getCenterBtn().setText(text);
    }

    public void setCenterButtonOnClickListener(View.OnClickListener mOnClickListener) {
        mAppUpgradeDialogViewVO.getCenterBtn().setOnClickListener(mOnClickListener);
    }

    /**
     * A value of 250, for example, becomes mMaxProgress, and -1 leaves the bar unchanged.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            return;
        }
        if (progress > mMaxProgress) {
            progress = mMaxProgress;
        }
        mProgressBarHandler.setProgress(mAppUpgradeDialogViewVO.getProgressBar(), progress);
    }

    /**
     * The content view is set after show() because the window of the inner dialog is only ready to
     * take custom content once it has been shown.
     */
    @Override
    public void show() {
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(mAppUpgradeDialogViewVO.getDialogView());
    }

    @Override
    public void dismiss() {
        alertDialog.dismiss();
    }

    /**
     * For "apk" this gives the platform's mapped type; an unknown extension returns null, which
     * downloadDone leaves out of the config.
     */
    private String getMimeType(String extension) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Stores the status, widget data and thread that the download and the button listeners use
     * later, and must run before any of them; the download then starts at once.
     */
    public void initDownloadUpgradePkg(Context context, EMMStartReportResVO emmStatus, EMMWWidgetData mWData,
                                       EMMThread eMMThread) {
        this.mContext = context;
        this.emmStatus = emmStatus;
        this.mWidgetData = mWData;
        this.mEMMThread = eMMThread;

        downloadUpgradePkg(context);

    }

    private void downloadUpgradePkg(Context context) {

        // Switches the dialog to its downloading state before the thread starts, so the progress
        // bar is on screen when the first percentage arrives.
        updateDialogUI(context, 0, null);

        final String url = emmStatus.newAppUrl;
        final Context finalContext = context;
        // The saved record gives the size and position of any earlier attempt at this URL, which
        // decide between reusing the file, resuming the transfer or starting over.
        final EMMUpgradeUtils.UpdateVO info = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, emmStatus.newAppUrl);
        mTotalSize = info.totalSize;
        downLoaderSize = info.downloaded;

        new Thread() {
            @Override
            public void run() {
                try {
                    String sdcardStatus = Environment.getExternalStorageState();
                    // Without mounted external storage the dialog closes and a toast explains why;
                    // the finally block still saves the current state.
                    if (!sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
                        mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-2,
                                EUExUtil.getString("plugin_uexemm_no_sd_card")));
                        return;
                    }
                    // For example a saved record of 5000 of 5000 bytes skips the network and goes
                    // straight to install with the saved file; 0 of 0 means nothing was saved and
                    // falls through to a fresh request.
                    if (downLoaderSize == mTotalSize && downLoaderSize != 0) {// already downloaded: offer install at once
                        mTmpFile = new File(info.filePath);
                        sendFullProgross(FileUtils.getFileExtension(url, "apk"));
                        if (wifi != null) {
                            SendBroadcast.unregisterReceiver(finalContext, wifi);
                        }
                        return;
                    }
                    mHttpConnection = EMMHttpURLConnection.getHttpURLConnection(finalContext, url,
                            40000, false);
                    mHttpConnection.setRequestMethod("GET");
                    mHttpConnection.addRequestProperty("Connection", "Keep-Alive");
                    mHttpConnection.addRequestProperty("Charset", "utf-8");
                    mHttpConnection.addRequestProperty("User-Agent", FROYO_USERAGENT);
                    // This is a static call, so it changes redirect following for every
                    // HttpURLConnection in the process, not just this request.
                    HttpURLConnection.setFollowRedirects(true);

                    // resume a partially downloaded package
                    if (downLoaderSize != 0) {
                        // A saved position of 400 gives "bytes=400-", asking only for the missing
                        // tail.
                        mHttpConnection.addRequestProperty("RANGE", "bytes=" + downLoaderSize + "-");
                    }
                    // Cookies from the app's WebView cookie store go with the request, so a
                    // download from a server that needs a login uses the same session.
                    String cookie = getCookie(url);
                    if (cookie != null) {
                        mHttpConnection.setRequestProperty("Cookie", cookie);
                    }
                    LogUtils.logDebug("requestUrl: " + url);
                    mHttpConnection.connect();
                    int responseCode = mHttpConnection.getResponseCode();
                    LogUtils.logDebug("responseCode: " + responseCode);
                    // Any status outside 2xx shows the retry dialog with a connection error.
                    if (responseCode < 200 || responseCode >= 300) {
                        mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                                EUExUtil.getString("plugin_uexemm_connect_error")));
                    } else {
                        String contentRangeStr = "";
                        // Only a 206 reply with a Content-Range header counts as a resumed
                        // transfer; a plain 200 means the server sent the whole file.
                        if (HttpURLConnection.HTTP_PARTIAL == responseCode) {
                            contentRangeStr = mHttpConnection.getHeaderField("Content-Range");
                        }
                        if (TextUtils.isEmpty(contentRangeStr)) {
                            // Resetting to 0 makes saveToFile write from the start of the file and
                            // count the full body, so an ignored Range header cannot corrupt the
                            // file.
                            downLoaderSize = 0;
                            LogUtils.logDebugO("Server doesn't support Resuming Broken Transfer!");
                        } else {
                            LogUtils.logDebugO("Content-Range = " + contentRangeStr);
                        }
                        saveToFile(finalContext, mHttpConnection, url,info);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                            EUExUtil.getString("plugin_uexemm_download_error")));
                } finally {
                    // Runs after success, failure or the early returns. It saves the path, size
                    // and position reached, so a retry or a later launch can resume, and then it
                    // clears the in-memory position.
                    String newTmpFileName="";
                    if(mTmpFile!=null){
                        newTmpFileName=mTmpFile.getAbsolutePath();
                    }
                    EMMUpgradeUtils.updateUpdateVO(mContext,newTmpFileName,
                            emmStatus.pkgType, url,mTotalSize,downLoaderSize);
                    downLoaderSize=0;
                }
            }
        }.start();
    }

    private String getCookie(String inUrl) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(inUrl);
    }

    /**
     * Streams the response into mTmpFile, starting at the current position and sending a
     * percentage after each read. It reports completion or failure through mProgressHandler and
     * always closes the file and the connection.
     */
    private void saveToFile(Context context, HttpURLConnection connection, String url, EMMUpgradeUtils.UpdateVO info) {
        long contentLength;

        LogUtils.logDebug("saveToFile");
        try {
            mInStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                    EUExUtil.getString("plugin_uexemm_download_error")));
        }
        // When the stream could not be opened, the failure has already been posted, so nothing
        // more is done.
        if (mInStream == null) {
            return;
        }

        contentLength = connection.getContentLength();
        LogUtils.logDebug("contentLength:" + contentLength + " downLoaderSize:" + downLoaderSize);
        // For a resume from 400 bytes with a content length of 600, the total is 1000; an unknown
        // length of -1 with no prior bytes gives -1.
        mTotalSize = (int) contentLength + downLoaderSize;

        String extensionFromName = FileUtils.getFileExtension(url, "apk");
        RandomAccessFile oSavedFile = null;
        try {
            String newTmpFileName = EMMUpgradeUtils.getUpgradeTempFileName(context);
            // A new file is named from the upgrade temp name plus the URL's extension, with "apk"
            // as the default; a saved path is reused so a resumed transfer appends to the same
            // file.
            if(TextUtils.isEmpty(info.filePath)){
                mTmpFile = new File(newTmpFileName + "." + extensionFromName);
            }else {
                mTmpFile = new File(info.filePath);
            }

            oSavedFile = new RandomAccessFile(mTmpFile, "rw");
            // Seeking to the current position places resumed bytes after the earlier part; at 0
            // the file is overwritten from the start.
            oSavedFile.seek(downLoaderSize);

            int size = 3072;
            byte[] buffer = new byte[size];

            while (true) {
                int numread = mInStream.read(buffer);
                if (numread == -1) {
                    break;
                }
                oSavedFile.write(buffer, 0, numread);

                // With no known content length the position is not advanced and no percentage is
                // sent; completion is then handled after the loop by the size check.
                if (contentLength > 0) {
                    downLoaderSize += numread;
                    // With 600 of 1000 bytes this gives 60; the int cast drops fractions, so a
                    // partly done file reports below 100.
                    int progress = (int) (((float) downLoaderSize / mTotalSize) * 100);
                    if (progress != 100) {
                        mProgressHandler.sendEmptyMessage(progress);
                    } else {
                        // When progress reaches 100 the completion message is sent, and the
                        // network receiver is dropped so later network changes no longer act on
                        // this download.
                        sendFullProgross(extensionFromName);
                        if (wifi != null) {
                            SendBroadcast.unregisterReceiver(context, wifi);
                        }
                    }
                }
            }
            // A stream that ends before the expected size is treated as a failed download, and the
            // bytes written so far stay on disk.
            if (downLoaderSize < mTotalSize) {
                LogUtils.logError("downLoader apk error, numread == -1!");
                mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                        EUExUtil.getString("plugin_uexemm_download_error")));
            }

            LogUtils.logDebug("saveToFile done!");
        } catch (IOException e) {
            e.printStackTrace();
            // the part already written is kept, so "download again" resumes from it
            mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                    EUExUtil.getString("plugin_uexemm_download_error")));
            return;
        } finally {
            if (null != oSavedFile) {
                try {
                    oSavedFile.close();
                } catch (IOException e) {

                }
            }
            // The connection and stream are released on every path, including the early return
            // from the catch block.
            stopDownload();
        }

        // A total of 0 or less means the size was unknown, so the end of the stream itself is
        // taken as completion.
        if (mTotalSize <= 0) {
            LogUtils.logDebug("download finish --- downLoaderSise: " + downLoaderSize);
            sendFullProgross(extensionFromName);
        }
    }

    private void sendFullProgross(String extensionFromUrlStr) {
        Message message = mProgressHandler.obtainMessage(100, extensionFromUrlStr);
        mProgressHandler.sendMessage(message);
    }

    /**
     * Only the "upgrade" package type, in any letter case, shows the finished state and launches
     * the installer; for other types the message changes nothing.
     */
    private void downloadDone(Context context, String extension) {
        LogUtils.logDebug("downloadDone");
        UpdateDialogUIConfig config = new UpdateDialogUIConfig();
        config.forceUpdate = Boolean.parseBoolean(emmStatus.forceUpdate);

        if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
            String mimeType = getMimeType(extension);

            if (!TextUtils.isEmpty(mimeType)) {
                config.mimetype = mimeType;
            }
            updateDialogUI(context, 1, config);

            installAPK(mTmpFile, mContext, config);
        }

    }

    /**
     * From Android N on, the file is offered through a FileProvider content URI with a read grant,
     * because the installer cannot open a plain file URI from this app. Older versions get a file
     * URI directly.
     */
    private void installAPK(File apkFile, Context context, UpdateDialogUIConfig config) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(context, "org.sytavik.wbpalmstar.widgetone.uex11210956.fileprovider", apkFile);
            intent.setDataAndType(apkUri, config.mimetype);
        }else {
            intent.setDataAndType(Uri.fromFile(apkFile), config.mimetype);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("installAPK", "installAPK===>>" + e);
            mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
                    EUExUtil.getString("plugin_uexemm_not_found_app")));
        }
    }

    /**
     * Also runs on the -3 and -4 messages; fields are nulled after closing, so a second call does
     * nothing.
     */
    private void stopDownload() {
        LogUtils.logDebug("stopDownload");
        try {
            if (null != mHttpConnection) {
                mHttpConnection.disconnect();
                mHttpConnection = null;
            }
            if (null != mInStream) {
                mInStream.close();
                mInStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings for updateDialogUI: forceUpdate turns the secondary button into exit, pkgType picks
     * how the retry restarts, and msg is the failure text.
     */
    public static class UpdateDialogUIConfig {
        public String mimetype;
        public boolean forceUpdate;
        public String msg;
        public String pkgType;
    }

    /**
     * @param updateStatus 0 download started, 1 download finished, 2 download failed
     */
    public void updateDialogUI(final Context context, int updateStatus, final UpdateDialogUIConfig config) {
        String rightBtnText;
        String leftBtnText;
        // State 0 only switches the view to downloading; states 1 and 2 read forceUpdate from
        // config, so they need a non-null config.
        switch (updateStatus) {
            case 0:
                mProgressBarHandler.downloadNewAppBegin(mAppUpgradeDialogViewVO);
                break;
            case 1:
                rightBtnText = EUExUtil.getString("plugin_uexemm_install_upgrade");
                if (config.forceUpdate) {
                    leftBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                } else {
                    leftBtnText = EUExUtil.getString("plugin_uexemm_upgrade_later");
                }
                mProgressBarHandler.downloadNewAppFinish(context, mAppUpgradeDialogViewVO,
                        EUExUtil.getString("plugin_uexemm_download_completed"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing also wakes the EMMThread waiting on its monitor; with
                                // a forced update the process is then ended instead of carrying on
                                // with the old version.
                                if (config != null) {
                                    dismiss();
                                    synchronized (mEMMThread) {
                                        mEMMThread.notify();
                                    }
                                    if (config.forceUpdate) {
                                        mEMMThread.killMyPid();
                                        return;
                                    }
                                }
                            }
                        }, leftBtnText, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (config != null) {
                                    // Installing again recomputes the extension from the saved
                                    // file and runs the whole install step, so the dialog can
                                    // offer the installer more than once.
                                    String extensionFromName = FileUtils.getFileExtension(mTmpFile.getAbsolutePath(),
                                            "apk");
                                    downloadDone(context, extensionFromName);
                                }
                            }
                        }, rightBtnText);
                break;
            case 2:
                String message;
                rightBtnText = EUExUtil.getString("plugin_uexemm_download_again");
                // A null config falls back to the generic failure text.
                if (config != null) {
                    message = config.msg;
                } else {
                    message = EUExUtil.getString("plugin_uexemm_download_fail");
                }
                if (config.forceUpdate) {
                    leftBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                } else {
                    leftBtnText = EUExUtil.getString("plugin_uexemm_upgrade_later");
                }
                mProgressBarHandler.downloadNewAppFinish(context, mAppUpgradeDialogViewVO, message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (config != null) {
                                    dismiss();
                                    synchronized (mEMMThread) {
                                        mEMMThread.notify();
                                    }
                                    if (config.forceUpdate) {
                                        mEMMThread.killMyPid();
                                        return;
                                    }
                                }
                            }
                        }, leftBtnText, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (config != null) {
                                    // Retry picks its path from pkgType: "upgrade" restarts the
                                    // resumable download, and "patch" restarts the patch task.
                                    if ("upgrade".equals(config.pkgType)) {
                                        downloadUpgradePkg(context);
                                    } else if ("patch".equals(config.pkgType)) {
                                        downloadPatchPkg();
                                    }
                                }

                            }
                        }, rightBtnText);
                break;

            default:
                break;

        }
    }

    /**
     * The dialog passed in is kept in a static field and handed to the patch task, which can then
     * report back to this dialog.
     */
    public void downloadPatchPkg(Context context, EMMStartReportResVO emmStatus, EMMWWidgetData mWData,
                                 EMMThread eMMThread, AppUpgradeDialog appUpgradeDialog) {
        this.mContext = context;
        this.emmStatus = emmStatus;
        this.mWidgetData = mWData;
        this.mEMMThread = eMMThread;
        mAppUpgradeDialog = appUpgradeDialog;

        downloadPatchPkg();

    }

    private void downloadPatchPkg() {
        if (netAsyncTask != null) {
            // Cancelling a running task makes sure two patch downloads never write at the same
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                netAsyncTask.cancel(true);
            }
            netAsyncTask = null;
        }

        // The saved record for the patch URL decides whether the task starts fresh or resumes.
        EMMUpgradeUtils.UpdateVO info = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, emmStatus.newAppUrl);

        updateDialogUI(mContext, 0, null);
        netAsyncTask = new WidgetPatchDownloadTask(mContext, emmStatus, mEMMThread, mAppUpgradeDialog, mWidgetData);

        if (!info.isContinue) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                netAsyncTask.execute(emmStatus.newAppUrl);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                // For a resume, the task gets the saved byte position and total size after the
                // URL.
                netAsyncTask.execute(emmStatus.newAppUrl, info.downloaded, info.totalSize);
            }
        }
    }
}
