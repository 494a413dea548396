/*
 * Implements the progress bar handler with no UI at all: no view is made, the begin, progress and
 * finish calls do nothing, and the maximum is fixed.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * 静默下载补丁包：不显示进度条
 */
public class NoViewProgressBarHandler implements ProgressBarHandler {

    @Override
    public View getProgressBar(Context ctx, View parent) {
        // Callers get null as the progress view. Every other method here ignores the view, so
        // passing that null back is harmless.
        return null;
    }

    @Override
    public void downloadNewAppBegin(AppUpgradeDialogViewVO viewVO) {
    }

    @Override
    public int getMaxProgress(View progressBar) {
        // Returns a constant 100, because there is no view to ask for its maximum.
        return 100;
    }

    @Override
    public void setProgress(View progressBar, int curProgress) {
    }

    @Override
    public void downloadNewAppFinish(Context ctx, AppUpgradeDialogViewVO viewVO,
            String msg, View.OnClickListener leftClickListener,
            String leftTitle, View.OnClickListener rightClickListener, String rightTitle) {
    }
}
