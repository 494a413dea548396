/*
 * Default progress handler. It builds a horizontal platform ProgressBar, places it in the dialog's
 * progress slot, and switches the dialog between two states. While downloading, the buttons are
 * hidden, progress is reset to 0 and the slot is shown. When finished, the slot is hidden and the
 * message and both buttons are shown with the given titles and listeners. The circle handlers
 * subclass it, reuse addToDialog and these state changes, and override only bar creation and the
 * progress calls.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * 样式0：水平直线进度条；放在对话框布局的进度条位置中
 */
public class StraightProgressBarHandler implements ProgressBarHandler {

    @Override
    public View getProgressBar(Context ctx, View parent) {
        ProgressBar bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        // The MATCH_PARENT size gives a full-width bar; addToDialog turns its height into
        // WRAP_CONTENT.
        return addToDialog(parent, bar, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 把进度条放进布局中的进度条位置（plugin_uexemm_new_app_dialog_progress_fly）
     */
    protected View addToDialog(View parent, View bar, int size) {
        // The slot must be a ViewGroup in the parent's layout. If the id is not found,
        // findViewById returns null and addView throws.
        ViewGroup slot = parent.findViewById(
                EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_progress_fly"));
        // For MATCH_PARENT the bar is full width with wrapped height; any other size gives a
        // centered square, so 240 becomes 240×240.
        slot.addView(bar, new FrameLayout.LayoutParams(size, size == ViewGroup.LayoutParams.MATCH_PARENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : size, Gravity.CENTER));
        return bar;
    }

    @Override
    public void downloadNewAppBegin(AppUpgradeDialogViewVO viewVO) {
        // Both buttons are hidden while downloading, so the dialog cannot be acted on until finish
        // shows them again.
        viewVO.getLeftBtn().setVisibility(View.GONE);
        viewVO.getRightBtn().setVisibility(View.GONE);
        // Reset to 0 before the slot is shown, so a value left from an earlier download is not
        // seen.
        setProgress(viewVO.getProgressBar(), 0);
        ((View) viewVO.getProgressBar().getParent()).setVisibility(View.VISIBLE);
    }

    @Override
    public int getMaxProgress(View progressBar) {
        // The cast assumes the view is the ProgressBar that getProgressBar made.
        return ((ProgressBar) progressBar).getMax();
    }

    @Override
    public void setProgress(View progressBar, int curProgress) {
        ((ProgressBar) progressBar).setProgress(curProgress);
    }

    /**
     * 下载结束（完成或失败）：隐藏进度条，显示提示和左右两个按钮
     */
    @Override
    public void downloadNewAppFinish(Context ctx, AppUpgradeDialogViewVO viewVO, String msg,
            View.OnClickListener leftClickListener, String leftTitle,
            View.OnClickListener rightClickListener, String rightTitle) {
        ((View) viewVO.getProgressBar().getParent()).setVisibility(View.GONE);
        // Titles and listeners are replaced on every finish call, so the same dialog can show
        // different actions for success and failure.
        viewVO.getTvMsg().setText(msg);
        viewVO.getLeftBtn().setText(leftTitle);
        viewVO.getLeftBtn().setOnClickListener(leftClickListener);
        viewVO.getLeftBtn().setVisibility(View.VISIBLE);
        viewVO.getRightBtn().setText(rightTitle);
        viewVO.getRightBtn().setOnClickListener(rightClickListener);
        viewVO.getRightBtn().setVisibility(View.VISIBLE);
    }
}
