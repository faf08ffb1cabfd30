/*
 * Draws a circular progress ring. It paints a filled back circle, then a gradient wedge whose
 * sweep follows the progress, then a smaller filled circle on top that hides the wedge's centre so
 * only a band remains. The constructor sizes the view to 100dp and builds the three paints, and
 * onMeasure may enlarge the drawing size. setProgress and incrementProgressBy change the value and
 * trigger onDraw through invalidate, and a registered OnProgressBarListener is told about
 * increments only.
 */
package com.garrolin.apps.gsds.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.garrolin.apps.gsds.R;

public class CircleProgressBar extends View {
    private Paint backPaint, circlePaint;
    private Paint paint;
    private LinearGradient linearGradient;
    private int maxProgress = 100;
    private int currentProgress;
    private OnProgressBarListener listener;
    /**
     * Although named radius, this value is used as the full diameter of the drawn circle; it
     * starts at the 100dp default and only grows in measure.
     */
    private int radius;
    private RectF oval;
    private int default_width, default_height;


    /**
     * Width in pixels of the visible band, because the covering circle is this much smaller than
     * the outer one.
     */
    private float circleOffset = 30f;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // At density 2, dp2px(100) gives 200.5, which the cast turns into 200 pixels.
        default_width = (int) dp2px(100);
        default_height = (int) dp2px(100);

        radius = 0;
        setRadius(Math.max(default_width, default_height));

        initGradientPaint();
        initCirclePaint();
        initBackPaint();

    }

    private void initGradientPaint() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        oval = new RectF();

        // The gradient runs top to bottom over twice the value radius holds now and is built only
        // here, so later growth of radius in measure does not stretch it.
        linearGradient = new LinearGradient(0, 0, 0, radius * 2, new int[]{
                Color.parseColor("#a61dff"),
                Color.parseColor("#45cef1"),
                Color.parseColor("#43efda")
        }, null, Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);

    }

    private void initCirclePaint() {
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.appBackground));
        circlePaint.setAntiAlias(true);
    }

    private void initBackPaint() {
        backPaint = new Paint();
        backPaint.setColor(getResources().getColor(R.color.blue_grey_1));
        backPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius / 2, radius / 2, radius / 2, backPaint);

        oval.left = 0.0f;
        oval.top = 0.0f;
        oval.right = radius;
        oval.bottom = radius;

        // The sweep starts at 0 degrees (the right side) and goes clockwise, and useCenter makes
        // it a pie wedge; for example, progress 25 gives 360 * 0.25 = 90 degrees.
        canvas.drawArc(oval, 0, (int) (360 * (getProgress() / 100f)), true, paint);
        // This circle is drawn last so it covers the middle of the wedge, leaving a band
        // circleOffset pixels wide.
        canvas.drawCircle(radius / 2, radius / 2, radius / 2 - circleOffset, circlePaint);
    }

    /**
     * 获取当前进度
     *
     * @return 当前进度
     */
    public int getProgress() {
        return currentProgress;
    }

    private void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return default_height;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return default_width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measure(widthMeasureSpec, true), measure(
                heightMeasureSpec, false));
    }

    private int measure(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? (getPaddingLeft() + getPaddingRight())
                : (getPaddingTop() + getPaddingBottom());
        // EXACTLY takes the parent's size as is. Otherwise the result is the 100dp minimum plus
        // padding, capped by the limit under AT_MOST; for example, 200 plus 20 padding under a 150
        // limit gives 150.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth() + padding
                    : getSuggestedMinimumHeight() + padding;
            if (mode == MeasureSpec.AT_MOST) {
                // In AT_MOST mode, width and height both take the smaller of minimum and limit.
                result = Math.min(result, size);
            }
        }
        // Width and height both pass through here, so the drawing size becomes the largest
        // measured value seen and never shrinks.
        setRadius(Math.max(radius, result));
        return result;
    }

    public float dp2px(float dp_value) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // The added 0.5 rounds to the nearest pixel when callers cast the result to int.
        return dp_value * scale + 0.5f;
    }

    /**
     * 获取最大进度
     *
     * @return 最大进度
     */
    public int getMax() {
        return maxProgress;
    }

    /**
     * 设置当前进度
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        // Values outside 0 to getMax are ignored, with no redraw and no error.
        if (progress > getMax() || progress < 0) {
            return;
        }
        this.currentProgress = progress;
        invalidate();
    }

    public void incrementProgressBy(int by) {
        setProgress(getProgress() + by);
        // The listener runs after every increment, even when setProgress rejected the new value
        // and the progress stayed the same.
        if (listener != null) {
            listener.onProgressChange(getProgress(), getMax());
        }
    }

    public void setOnProgressBarListener(OnProgressBarListener listener) {
        this.listener = listener;
    }
}
