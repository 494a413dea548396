/*
 * Handles the two buttons of the upgrade dialog and tells them apart by btnId. Id 0 sets up a
 * network-change receiver whose callback, once a connection is reported, downloads either a full
 * upgrade package or a patch through the shared AppUpgradeDialog. Id 1 closes the dialog and wakes
 * the EMMThread waiting on its monitor. It then kills the process for a forced update, or records
 * the skipped gray-release version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.networkstatus.CallBack;
import org.sytavik.wbpalmstar.plugin.uexemm.networkstatus.SendBroadcast;
import org.sytavik.wbpalmstar.plugin.uexemm.networkstatus.WifiOr4G3GConnectChangedReceiver;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class NewAppButtonClick implements View.OnClickListener {
    private int btnId;
    private Context mContext;
    private EMMWWidgetData mCurWData;
    private EMMThread mEMMThread;
    private AppUpgradeDialog alertDialog;
    private EMMStartReportResVO emmStatus;

    public NewAppButtonClick(int btnId, Context context,
                             EMMWWidgetData curWData, EMMStartReportResVO emmStatus,
                             EMMThread thread, AppUpgradeDialog alertDialog) {
        this.btnId = btnId;
        this.mContext = context;
        this.mCurWData = curWData;
        this.emmStatus = emmStatus;
        this.mEMMThread = thread;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // The download waits for a connection callback instead of starting at once; a callback
        // reporting false does nothing.
        if (btnId == 0) {
            WifiOr4G3GConnectChangedReceiver receiver = new WifiOr4G3GConnectChangedReceiver(
                    new CallBack() {
                        @Override
                        public void callBack(boolean connected) {
                            if (connected) {
                                // pkgType "upgrade", in any letter case, picks the full package;
                                // every other value, null included, takes the patch path.
                                if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
                                    alertDialog.initDownloadUpgradePkg(mContext, emmStatus, mCurWData, mEMMThread);
                                } else {
                                    alertDialog.downloadPatchPkg(mContext, emmStatus, mCurWData, mEMMThread, alertDialog);
                                }
                            }
                        }
                    });
            if (receiver != null) {
                // The dialog keeps the receiver before it is handed to SendBroadcast.send together
                // with the context.
                alertDialog.initData(receiver);
                SendBroadcast.send(mContext, receiver);
            }
        } else if (1 == btnId) {
            alertDialog.dismiss();
            // notify needs the thread's monitor to be held; it wakes one thread waiting on
            // mEMMThread so that flow can resume.
            synchronized (mEMMThread) {
                mEMMThread.notify();
            }
            if ("true".equals(emmStatus.forceUpdate)) {
                mEMMThread.killMyPid();
            } else {
                GrayRelease.freeGrayReleaseVersion(mContext, mCurWData, emmStatus);
            }
        }
    }

}
