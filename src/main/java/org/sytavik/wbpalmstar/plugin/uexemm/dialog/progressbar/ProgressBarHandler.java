package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * 下载新安装包的过程进度条处理接口
 *
 */
public interface ProgressBarHandler {
    /**
     * 获取进度条组件
     *
     * @param ctx
     * @param parent
     * @return
     */
    public View getProgressBar(Context ctx, View parent);

    /**
     * 下载前，初始化组件相关
     *
     * @param viewVO
     */
    public void downloadNewAppBegin(AppUpgradeDialogViewVO viewVO);

    /**
     * 获取当前进度条的最大值
     *
     * @param progressBar
     * @return
     */
    public int getMaxProgress(View progressBar);

    /**
     * 设置当前进度条的进度
     *
     * @param progressBar
     * @param curProgress
     */
    public void setProgress(View progressBar, int curProgress);

    /**
     * 设置已完成时的状态：如安装按钮
     */
    public void downloadNewAppFinish(Context ctx, AppUpgradeDialogViewVO viewVO,
            String msg, View.OnClickListener leftClickListener,
            String leftTitle, View.OnClickListener rightClickListener,
            String rightTitle);
}
