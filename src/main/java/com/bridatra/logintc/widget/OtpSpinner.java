/*
 * Paints a wedge of a circle inside the padded view, starting at twelve o'clock and running
 * clockwise in proportion to a percent value. setProgress stores the value and asks for a redraw.
 * animateProgress tweens from the current value to the target with a ValueAnimator that calls
 * setProgress on each frame.
 */
package com.bridatra.logintc.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bridatra.logintc.R;

/**
 * Draws the share of the code's time window still left, in percent, as a filled arc.
 */
public class OtpSpinner extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * A percent, where 100 is the full circle. It starts at 0, so nothing is drawn before the
     * first set.
     */
    private float progress = 0;

    public OtpSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.logintc_blue, null));
    }

    public void setProgress(float percent) {
        progress = percent;
        invalidate();
    }

    public void animateProgress(float percent, long millis) {
        animateProgress(percent, millis, null);
    }

    public void animateProgress(float percent, long millis, Animator.AnimatorListener listener) {
        // The animation starts from the current progress, so it continues smoothly from wherever
        // the wedge is now.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, percent);
        animator.setDuration(millis);
        animator.addUpdateListener(a -> setProgress((Float) a.getAnimatedValue()));
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw, so changes in size or padding are picked up without other
        // hooks.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // -90 degrees is the top. For example, progress 25 gives a 90-degree sweep ending at three
        // o'clock. useCenter true closes the arc through the center into a filled wedge.
        canvas.drawArc(bounds, -90, 360 * progress / 100, true, paint);
    }
}
