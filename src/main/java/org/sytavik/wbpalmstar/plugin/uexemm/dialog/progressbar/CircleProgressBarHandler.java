/*
 * Creates a CircleProgressBar in the dialog's progress slot and drives it through
 * RoundBaseProgressBar. Subclasses change only the draw style, by overriding getStyle.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

/**
 * 样式1：圆环进度条，中间显示百分比
 */
public class CircleProgressBarHandler extends StraightProgressBarHandler {

    @Override
    public View getProgressBar(Context ctx, View parent) {
        CircleProgressBar bar = new CircleProgressBar(ctx);
        bar.style = getStyle();
        // The bar is 120 dp, converted to pixels: a density of 2.0 gives 240, which addToDialog
        // uses for both width and height.
        return addToDialog(parent, bar, (int) (120 * ctx.getResources().getDisplayMetrics().density));
    }

    /**
     * 圆形进度条的绘制样式
     */
    protected int getStyle() {
        return RoundBaseProgressBar.STROKE;
    }

    @Override
    public int getMaxProgress(View progressBar) {
        // The cast assumes the view came from getProgressBar of a circle handler.
        return ((RoundBaseProgressBar) progressBar).getMax();
    }

    @Override
    public void setProgress(View progressBar, int curProgress) {
        ((RoundBaseProgressBar) progressBar).setProgress(curProgress);
    }
}
