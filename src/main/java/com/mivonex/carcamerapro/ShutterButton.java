/*
 * Draws a round record control that animates between two looks: at idle, a disc with a smaller
 * inner disc; while recording, a centre disc that grows to full radius and a square that expands
 * from the centre point. Geometry and state live in static fields, so every instance shares them,
 * and the first onMeasure fixes the size for all later measures. Each animate method tweens the
 * shapes from their current values to its targets over 500 ms and cancels the previous animation.
 * onDraw paints the ring and then the centre from those fields.
 */
package com.mivonex.carcamerapro;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;

public class ShutterButton extends View {

    /**
     * The two values of state that getCurrentState returns.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;


    private Paint innerPaint;
    private Paint outerPaint;
    private Paint rectPaint;
    private Paint centerPaint;
    /**
     * Live edges of the stop square, written by the animators and read by drawCenter.
     */
    private static int rectLeft = 0;
    private static int rectRight = 0;
    private static int rectTop = 0;
    private static int rectBottom = 0;
    private static int innerRadius = 0;
    private static int circleRadius = 0;
    /**
     * Edges of the full-size square, which is the recording target, fixed in onMeasure.
     */
    private static int baseLeft = 0;
    private static int baseRight = 0;
    private static int baseTop = 0;
    private static int baseBottom = 0;
    /**
     * Full radius of the centre disc, equal to half the view height.
     */
    private static int maxRadius = 0;
    /**
     * Guards the one-time geometry setup; because it is static, it stays set across instances.
     */
    private static boolean sizeInitialized = false;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Updated when an animation starts, not when it ends, so it reports the target state.
     */
    private static int state = STATE_IDLE;
    /**
     * The last animation started; a new one cancels it so that only one writes the shapes.
     */
    private AnimatorSet runningAnimation;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ShutterButton(Context context) {
        super(context);
        initPaints();
    }

    public int getCurrentState() {
        return state;
    }

    /**
     * Ring first and centre second, so the growing disc and the square paint over the ring.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRing(canvas);
        drawCenter(canvas);

    }

    /**
     * Only the first call reads the specs; later calls reuse the stored size whatever specs they
     * are given.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!sizeInitialized) {

            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            int halfWidth = viewWidth / 2;
            int halfHeight = viewHeight / 2;

            // The square spans a third of each side around the middle: a 120x120 view gives 60 ±
            // 20, so edges at 40 and 80.
            rectLeft = halfWidth - (viewWidth / 6);
            rectRight = halfWidth + (viewWidth / 6);
            rectTop = halfHeight - (viewHeight / 6);
            rectBottom = halfHeight + (viewHeight / 6);

            // Saved as the recording target before the live edges collapse to the centre point,
            // the idle look.
            baseLeft = rectLeft;
            baseRight = rectRight;
            baseTop = rectTop;
            baseBottom = rectBottom;

            // the stop square starts collapsed to the center point
            rectLeft = viewWidth / 2;
            rectRight = viewWidth / 2;
            rectTop = viewHeight / 2;
            rectBottom = viewHeight / 2;

            // The inner disc radius is an eighth of the width, 15 px for a view 120 px wide.
            innerRadius = viewWidth / 8;

            // maxRadius takes half the height (60 for 120), and the live radius restarts at 0 for
            // idle.
            circleRadius = viewHeight / 2;
            maxRadius = circleRadius;
            circleRadius = 0;

            sizeInitialized = true;

        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * The inner and centre discs share one colour and the ring and square share another, so the
     * fully grown centre disc covers the ring in the inner colour.
     */
    private void initPaints() {

        int innerColor =
                ContextCompat.getColor(getContext(), R.color.map_current_location_marker);
        int rectColor = ContextCompat.getColor(getContext(), R.color.function_button_bitmap_tint);
        int outerColor = ContextCompat.getColor(getContext(), R.color.function_button_bitmap_tint);
        int circleColor = ContextCompat.getColor(getContext(), R.color.map_current_location_marker);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(innerColor);
        innerPaint.setStyle(Paint.Style.FILL);

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setColor(outerColor);
        innerPaint.setStyle(Paint.Style.FILL);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(rectColor);
        rectPaint.setStyle(Paint.Style.FILL);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(circleColor);
        centerPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Both discs are centred on the view; the outer radius is half the height.
     */
    private void drawRing(Canvas canvas) {
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewHeight / 2, outerPaint);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, innerRadius, innerPaint);
    }

    private void drawCenter(Canvas canvas) {
        // A new Rect is built on each draw from the live edges; while all four meet at the centre
        // it is empty, so no square shows.
        Rect stopRect = new Rect(rectLeft, rectTop, rectRight, rectBottom);


        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius, centerPaint);
        canvas.drawRect(stopRect, rectPaint);
    }

    /**
     * Tweens the square edges back to the centre point and the disc radius to 0. The start values
     * are the current fields, so a call made during a recording animation reverses from the
     * position it had reached.
     */
    public void animateToIdle() {

        ValueAnimator moveLeftAnimator = ValueAnimator.ofInt(rectLeft, viewWidth / 2);
        moveLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectLeft = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveRightAnimator = ValueAnimator.ofInt(rectRight, viewWidth / 2);
        moveRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectRight = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveTopAnimator = ValueAnimator.ofInt(rectTop, viewHeight / 2);
        moveTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectTop = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveBottomAnimator = ValueAnimator.ofInt(rectBottom, viewHeight / 2);
        moveBottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectBottom = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator scaleCircleAnimator = ValueAnimator.ofInt(circleRadius, 0);
        scaleCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                circleRadius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        // All five animators share one duration and interpolator and run together, so the shapes
        // move in step.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(Interpolators.DEFAULT);
        animatorSet.playTogether(moveLeftAnimator, moveRightAnimator, moveTopAnimator,
                moveBottomAnimator, scaleCircleAnimator);

        // The previous set is cancelled so that only one set writes the shared fields.
        if (runningAnimation != null) runningAnimation.cancel();
        runningAnimation = animatorSet;
        animatorSet.start();

        // Set at once, before the animation finishes.
        state = STATE_IDLE;

    }

    /**
     * Mirrors animateToIdle: the square grows to the base edges and the disc to maxRadius, whose
     * values come from onMeasure; until it runs, all targets are 0.
     */
    public void animateToRecording() {

        ValueAnimator moveLeftAnimator = ValueAnimator.ofInt(rectLeft, baseLeft);
        moveLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectLeft = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveRightAnimator = ValueAnimator.ofInt(rectRight, baseRight);
        moveRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectRight = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveTopAnimator = ValueAnimator.ofInt(rectTop, baseTop);
        moveTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectTop = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator moveBottomAnimator = ValueAnimator.ofInt(rectBottom, baseBottom);
        moveBottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                rectBottom = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator scaleCircleAnimator = ValueAnimator.ofInt(circleRadius, maxRadius);
        scaleCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                circleRadius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(Interpolators.DEFAULT);
        animatorSet.playTogether(moveLeftAnimator, moveRightAnimator, moveTopAnimator,
                moveBottomAnimator, scaleCircleAnimator);

        if (runningAnimation != null) runningAnimation.cancel();
        runningAnimation = animatorSet;
        animatorSet.start();

        state = STATE_RECORDING;

    }
}
