/*
 * Base view for round progress bars. It holds the paint, colors, sizes, maximum and current
 * progress, and gives helpers that draw a circle, an arc or a sector, and the percentage text,
 * plus one that finds the arc's end point. onDraw here only computes the center from the width;
 * subclasses set the radii and the oval and call the helpers. All helpers share one Paint, so each
 * sets the shader and style it needs before drawing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.CoordinateVO;

/**
 * 圆形进度条基类：保存绘制参数，提供画圆、画弧、画进度文字的方法
 */
public class RoundBaseProgressBar extends View {
    /** 空心圆弧 */
    public static final int STROKE = 0;
    /** 实心扇形 */
    public static final int FILL = 1;
    /** 渐变色圆弧 */
    public static final int GRADUAL = 2;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int roundProgressColor = Color.rgb(0x21, 0x96, 0xF3);
    protected int textColor = Color.DKGRAY;
    /**
     * In pixels, since the value is passed straight to Paint.setTextSize.
     */
    protected float textSize = 36;
    /**
     * Stroke width in pixels for the progress arc.
     */
    protected float progressWidth = 12;
    protected int maxValue = 100;
    protected int progress = 0;
    protected boolean textIsDisplayable = true;
    protected boolean hasSpecialEffects = true;
    protected int style = STROKE;
    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
     */
    protected float startAngle = -90;
    /**
     * Set to half the width in onDraw and used for both x and y, so the drawing assumes a square
     * view.
     */
    protected float centre;
    protected int radius;
    protected int progressRadius;
    protected RectF progressOval;

    public RoundBaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMax() {
        return maxValue;
    }

    public synchronized void setProgress(int progress) {
        // The value is stored as given, with no range check against maxValue.
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        centre = getWidth() / 2f;
    }

    protected void drawProgressText(Canvas canvas, Paint paint, float centre, float radius,
            int progress, float textSize, int textColor) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // Drawn as the raw progress number plus a percent sign; the maximum is not used to scale
        // it.
        String text = progress + "%";
        // Centered horizontally by subtracting half the measured text width. The baseline sits
        // textSize/3 below the center, so with a size of 36 it is 12 px down, which roughly
        // centers the digits vertically.
        canvas.drawText(text, centre - paint.measureText(text) / 2, centre + textSize / 3, paint);
    }

    protected void drawCircle(Canvas canvas, Paint paint, CoordinateVO coordinate, float radius,
            int color, float strokeWidth, Paint.Style style) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(coordinate.x, coordinate.y, radius, paint);
    }

    protected void drawArc(Canvas canvas, Paint paint, int style, int color, float width,
            float startAngle, float sweepAngle, RectF oval, int progress) {
        // Zero or negative progress draws nothing, so an empty bar shows no arc.
        if (progress <= 0) {
            return;
        }
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(style == FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        // The GRADUAL style sweeps from white to the given color around the oval's center; other
        // styles clear the shader.
        paint.setShader(style == GRADUAL ? new SweepGradient(oval.centerX(), oval.centerY(),
                Color.WHITE, color) : null);
        // useCenter is true only for FILL, which draws a pie wedge instead of an open arc.
        canvas.drawArc(oval, startAngle, sweepAngle, style == FILL, paint);
        // The shader is cleared so later drawing with the shared paint is not tinted.
        paint.setShader(null);
    }

    /**
     * 进度弧终点（圆角帽）的圆心
     */
    protected CoordinateVO getCircleCenterVO(double sweepAngle) {
        // Example: a sweep of 90 gives -90 + 90 = 0 radians, so the point is (centre +
        // progressRadius, centre), at 3 o'clock. A sweep of 0 gives the top point (centre, centre
        // - progressRadius).
        double angle = Math.toRadians(startAngle + sweepAngle);
        return new CoordinateVO((float) (centre + progressRadius * Math.cos(angle)),
                (float) (centre + progressRadius * Math.sin(angle)));
    }
}
