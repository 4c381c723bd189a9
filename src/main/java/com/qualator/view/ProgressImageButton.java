package com.qualator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualator.R;

/**
 * An image button disguised as a progress bar.
 */
public class ProgressImageButton extends ImageButton {

    /* * * * * * * * * * * * *
     * Constants
     * * * * * * * * * * * * */

    /**
     * Time to wait before trickling the progress
     */
    private final static int TRICKLE_DELAY = 100;
    /**
     * The minimum progress required to trickle
     */
    private static final float TRICKLE_MIN = 0.01f;
    /**
     * The maximum progress allowed to trickle
     */
    private static final float TRICKLE_MAX = 0.96f;
    /**
     * The progress to increment on trickle
     */
    private static final float TRICKLE = 1 / 600f;
    /**
     * Angle to start the filled arc
     */
    private static final float START_ANGLE = -90;

    /* * * * * * * * * * * * *
     * Attributes
     * * * * * * * * * * * * */

    /**
     * Width of line (in px) to draw the progress + background
     */
    private final int width;
    /**
     * Paint to draw the progress on the background arc
     */
    protected final Paint fgPaint = new Paint();
    /**
     * Paint to draw the background arc
     */
    protected final Paint bgPaint = new Paint();
    /**
     * Handler used for trickling the progress
     */
    private final Handler handler = new Handler();
    /**
     * Runnable containing the trickle functionality
     */
    private final Runnable trickleRunnable = new TrickleRunnable();
    /**
     * The background arc color
     */
    protected int bgColor;
    /**
     * The filled arc color
     */
    protected int fgColor;
    /**
     * The current progress of the filled arc
     */
    private float progress = 0f;
    /**
     * Area to draw the arcs
     */
    private RectF area;
    /**
     * Should we have auto trickle
     */
    private boolean trickle;

    public ProgressImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.CENTER);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressImageButton, defStyle, 0);
        // A width of 0 makes the strokes hairlines.
        width = ta.getDimensionPixelSize(R.styleable.ProgressImageButton_strokeWidth, 0);
        bgColor = getResources().getColor(R.color.grey);
        fgColor = ta.getColor(R.styleable.ProgressImageButton_color, getResources().getColor(android.R.color.transparent));
        trickle = ta.getBoolean(R.styleable.ProgressImageButton_trickle, false);
        ta.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on attach because setup reads getLayoutParams(). Those must hold fixed pixel sizes,
        // since MATCH_PARENT or WRAP_CONTENT would give a negative area.
        setup();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the runnable, which otherwise keeps reposting itself.
        handler.removeCallbacks(trickleRunnable);
    }

    protected void setup() {
        fgPaint.setColor(fgColor);
        fgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(width);

        bgPaint.setColor(bgColor);
        bgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(width);
        // Alpha is set after setColor because setColor also sets alpha from the color. The result
        // is 44 of 255.
        bgPaint.setAlpha(44);

        // Inset by one stroke width on each side, inside the padding.
        area = new RectF(
            getPaddingLeft() + width,
            getPaddingTop() + width,
            getLayoutParams().width - getPaddingRight() - width,
            getLayoutParams().height - getPaddingBottom() - width);

        // Clearing first stops repeated setup calls from stacking runnables.
        handler.removeCallbacks(trickleRunnable);
        if (trickle) {
            handler.postDelayed(trickleRunnable, TRICKLE_DELAY);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background
        canvas.drawArc(area, 0f, 360f, false, bgPaint);
        // Progress
        canvas.drawArc(area, START_ANGLE, 360f * progress, false, fgPaint);
    }

    /**
     * Used to update the progress.
     *
     * @param progress Value from 0 to 1 represent the progress of the filled arc.
     */
    public void setProgress(float progress) {
        // Not clamped; onDraw uses the value as is.
        this.progress = progress;

        invalidate();
    }

    /**
     * @return The progress of the progress bar (float value from 0 to 1).
     */
    public Float getProgress() {
        return this.progress;
    }

    /**
     * Increment the progress by the value given.
     *
     * @param progress How much to increment the progress.
     */
    public void addProgress(float progress) {
        this.progress += progress;

        invalidate();
    }

    /**
     * Set whether the progress bar should trickle.
     *
     * @param trickle If true then auto increment progress.
     */
    public void setTrickle(boolean trickle) {
        this.trickle = trickle;

        // setup restarts or stops the trickle runnable to match the new flag.
        setup();
    }

    /**
     * Set the color of the arcs
     *
     * @param bg Color of the background arc.
     * @param fg Color of the filled arc.
     */
    public void setColor(int bg, int fg) {
        this.bgColor = bg;
        this.fgColor = fg;

        setup();
    }

    /**
     * Ensures that the progress trickle at a reasonable rate
     */
    private class TrickleRunnable implements Runnable {

        @Override
        public void run() {
            // Only advances between 0.01 and 0.96, so progress must first be pushed above 0.01. At
            // 1/600 every 100 ms, the climb takes about 570 ticks, roughly 57 s. The runnable
            // reposts even when trickle is off, until it is removed.
            if (trickle && progress > TRICKLE_MIN && progress < TRICKLE_MAX) {
                progress += TRICKLE;

                invalidate();
            }

            handler.postDelayed(this, TRICKLE_DELAY);
        }
    }
}
