package ua.peltano.timeofbirth.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ua.peltano.timeofbirth.R;

/**
 * Round dial: a faint full circle as the track and an arc from the top for the progress. 100 is a
 * full turn clockwise; a negative value turns the arc the other way, so -100 to 100 and 0 to 100
 * both show.
 */
public class CircleProgressBar extends View {
    private static final int ANIMATION_DURATION = 1000;

    private float progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        super(context);
        init(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int color = a.getColor(0, Color.rgb(255, 64, 129));
        a.recycle();
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(color);
        trackPaint.setAlpha(60);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(color);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Runs the dial from the value shown now to the given one; when the run ends the given value is
     * set. A new call stops a running one and starts from where it stopped.
     */
    public void setProgressWithAnimation(final float value) {
        ValueAnimator old = animator;
        animator = ValueAnimator.ofFloat(progress, value);
        if (old != null) old.cancel();
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled run that was replaced leaves the value to its successor.
                if (animation == animator) {
                    setProgress(value);
                    animator = null;
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = arcPaint.getStrokeWidth() / 2;
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float size = Math.min(width, height);
        left += (width - size) / 2;
        top += (height - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawOval(oval, trackPaint);
        float sweep = progress / 100 * 360;
        // Drawn from the top: clockwise for a positive value, counter-clockwise for a negative one.
        if (sweep >= 0) {
            canvas.drawArc(oval, -90, sweep, false, arcPaint);
        } else {
            canvas.drawArc(oval, -90 + sweep, -sweep, false, arcPaint);
        }
    }
}
