/*
 * Draws a circular progress indicator over the base round bar: each draw sizes the arc's bounding
 * box once, paints a white disc, optionally prints a percentage, then draws the progress arc with
 * round caps at its start and end. setProgress stores the value through the superclass and queues
 * a redraw, so onDraw reads the latest progress and maxValue.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.CoordinateVO;

public class CircleProgressBar extends RoundBaseProgressBar {

    /**
     * 构造
     *
     * @param context
     */
    public CircleProgressBar(Context context) {
        super(context, null);
    }

    /**
     * 构造
     *
     * @param context
     * @param attrs
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // postInvalidate queues the redraw, so this may be called from a background thread as well
        // as the UI thread.
        postInvalidate();
    }

    @Override
    protected void drawProgressText(Canvas canvas, Paint paint,
            float centre, float radius, int progress, float textSize,
            int textColor) {
        super.drawProgressText(canvas, paint, centre, radius, progress,
                textSize, textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built on the first draw only, then reused; e.g. centre 100 and progressWidth 10 give
        // radius 95, progressRadius 80 and the box (20, 20, 180, 180).
        if (progressOval == null) {
            radius = (int) (centre - progressWidth / 2f);
            progressRadius = (int) (centre * 0.85 - progressWidth / 2f);
            progressOval = new RectF(centre - progressRadius, centre
                    - progressRadius, centre + progressRadius, centre
                    + progressRadius);
        }
        drawCircle(canvas, paint, new CoordinateVO(centre, centre), centre, Color.WHITE,
                centre, Paint.Style.FILL);

        if (textIsDisplayable && style == STROKE) {
            // Scales progress to a percentage before truncation, e.g. progress 30 of maxValue 200
            // shows 15.
            drawProgressText(canvas, paint, centre, radius, (int) (((float) progress
                    / (float) maxValue) * 100), textSize, textColor);
        }

        // Degrees of the arc, e.g. progress 50 of maxValue 100 sweeps 180.
        double sweepAngle = progress * 360 / maxValue;
        if (hasSpecialEffects) {
            drawArc(canvas, paint, style, roundProgressColor, progressWidth,
                    startAngle, (float) sweepAngle, progressOval, progress);
        }

        if (hasSpecialEffects) {
            float spcERadius = progressWidth / 2f;
            // Top of the progress circle, since screen y grows downward.
            CoordinateVO coordinateStart = new CoordinateVO(centre, centre - progressRadius);
            CoordinateVO coordinateEnd = getCircleCenterVO(sweepAngle);

            // Draw order picks the cap on top: above 20 the coloured end cap is drawn last;
            // otherwise the white start cap covers it, and at 0 both caps are white.
            if (progress > 20) {
                drawCircle(canvas, paint, coordinateStart, spcERadius, Color.WHITE, 0,
                        Paint.Style.FILL);
                drawCircle(canvas, paint, coordinateEnd, spcERadius, roundProgressColor, 0,
                        Paint.Style.FILL);
            } else {
                int color = roundProgressColor;
                if (progress == 0) {
                    color = Color.WHITE;
                }
                drawCircle(canvas, paint, coordinateEnd, spcERadius, color, 0,
                        Paint.Style.FILL);
                drawCircle(canvas, paint, coordinateStart, spcERadius, Color.WHITE, 0,
                        Paint.Style.FILL);
            }
        }

    }
}
