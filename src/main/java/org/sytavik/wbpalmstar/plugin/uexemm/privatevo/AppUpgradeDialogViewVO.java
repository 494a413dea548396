/*
 * Holds the views of one upgrade dialog so the code that builds the dialog can pass them around as
 * a single object. Every reference is set once in the constructor and only read back through
 * getters; there are no setters.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 升级对话框中的各个组件
 */
public class AppUpgradeDialogViewVO {
    private View dialogView;
    private ImageView ivIcon;
    private TextView tvTitle;
    /**
     * Typed as a plain View, so callers can show or hide it directly but must cast it to use any
     * progress-specific methods.
     */
    private View progressBar;
    private TextView tvMsg;
    private Button rightBtn;
    private Button leftBtn;
    private Button centerBtn;

    /**
     * Stores each view as given with no null checks, so a getter returns null for any view that
     * was passed as null.
     */
    public AppUpgradeDialogViewVO(View dialogView, RelativeLayout rlmMain, ImageView ivIcon, TextView tvTitle,
            View progressBar, TextView tvMsg, Button rightBtn, Button leftBtn, Button centerBtn) {
        this.dialogView = dialogView;
        this.ivIcon = ivIcon;
        this.tvTitle = tvTitle;
        this.progressBar = progressBar;
        this.tvMsg = tvMsg;
        this.rightBtn = rightBtn;
        this.leftBtn = leftBtn;
        this.centerBtn = centerBtn;
    }

    public View getDialogView() {
        return dialogView;
    }

    public ImageView getIvIcon() {
        return ivIcon;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public View getProgressBar() {
        return progressBar;
    }

    public TextView getTvMsg() {
        return tvMsg;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    public Button getCenterBtn() {
        return centerBtn;
    }
}
