/*
 * Circle handler variant whose bar draws with the gradient style. It reuses all of its parent's
 * placement and progress handling.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

/**
 * 样式3：渐变色圆环进度条
 */
public class CircleGradualProgressBarHandler extends CircleProgressBarHandler {

    @Override
    protected int getStyle() {
        return RoundBaseProgressBar.GRADUAL;
    }
}
