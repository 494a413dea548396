/*
 * Circle handler variant whose bar draws a filled sector that grows with progress.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

/**
 * 样式2：实心扇形随进度滚动展开
 */
public class RollProgressBarHandler extends CircleProgressBarHandler {

    @Override
    protected int getStyle() {
        return RoundBaseProgressBar.FILL;
    }
}
