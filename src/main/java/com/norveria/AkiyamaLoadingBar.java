/*
 * Custom view that draws a rounded loading track with a moving highlight. setRunning records the
 * wish to animate, and an animator is created only while the view is attached and system
 * animations are enabled. Attach replays the last request and detach stops it. The animator drives
 * phase from 0 to 1 every 1600 ms, and onDraw turns phase into the highlight position.
 */
package com.norveria;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class AkiyamaLoadingBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean attached;
    /**
     * Remembers the latest setRunning value so onAttachedToWindow can restart the animation.
     */
    private boolean requested;
    /**
     * Highlight position from 0 to 1, written by the animator and read by onDraw.
     */
    private float phase;

    public AkiyamaLoadingBar(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static String initialStage(boolean nativeEntry) {
        return nativeEntry
                ? "Iniciando o cliente…"
                : "Preparando recursos…";
    }

    /**
     * On API 26 and later this asks ValueAnimator; older versions read the global animator
     * duration scale, where 0 means animations are off. Any exception yields false, which leaves a
     * static bar.
     */
    private boolean motionEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return ValueAnimator.areAnimatorsEnabled();
            }
            return Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0.0f;
        } catch (RuntimeException error) {
            return false;
        }
    }

    public void setRunning(boolean running) {
        requested = running;
        if (!running || !attached || !motionEnabled()) {
            stopAnimator();
            return;
        }
        // Avoids a second animator when already running.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1_600L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator value) {
                phase = (Float) value.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        // With the animator gone, onDraw draws no highlight, so this redraw shows the plain track.
        phase = 0.5f;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        setRunning(requested);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // The track uses the middle half of the view height, and a corner radius equal to the
        // height makes its ends fully round.
        float top = height * 0.25f;
        float bottom = height * 0.75f;
        paint.setShader(null);
        paint.setColor(Color.rgb(49, 15, 19));
        canvas.drawRoundRect(0.0f, top, width, bottom, height, height, paint);
        paint.setColor(Color.rgb(154, 24, 35));
        // The inner fill is inset 8% of the height at top and bottom, leaving a darker rim.
        float inset = height * 0.08f;
        canvas.drawRoundRect(0.0f, top + inset, width, bottom - inset,
                height, height, paint);
        if (animator != null) {
            float segment = width * 0.22f;
            // The highlight travels from fully off the left edge to fully off the right. With
            // width 200, segment is 44, and center runs from -44 at phase 0 to 244 at phase 1. The
            // gradient spans center±44, so it covers -88..0 at the start and 200..288 at the end.
            float center = -segment + phase * (width + segment * 2.0f);
            // CLAMP repeats the transparent end colours outside the gradient, so only the segment
            // around center is tinted.
            paint.setShader(new LinearGradient(center - segment, 0.0f,
                    center + segment, 0.0f,
                    new int[]{Color.argb(0, 255, 65, 75), Color.rgb(237, 91, 96),
                            Color.argb(0, 255, 65, 75)},
                    new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0.0f, top, width, bottom, height, height, paint);
            paint.setShader(null);
        }
    }
}
