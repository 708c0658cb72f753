/*
 * Builds an opaque full-screen cover with a logo, a loading bar and a status label. It is hosted
 * in a secure, non-focusable dialog for a NativeActivity and added to the content view otherwise.
 * A 90-second timeout counts only resumed time: pause charges elapsed time to a remaining budget
 * and resume reposts the rest. fail turns the cover into an error screen with a copy button, and
 * close tears everything down. The public entry points that may be called off the main thread
 * re-post themselves to the main-thread handler, and failed and closed are one-way flags.
 */
package com.norveria;

import android.app.Activity;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AkiyamaLoadingOverlay {
    /**
     * Total budget of resumed time before the overlay fails with code 3.
     */
    private static final long LOADING_TIMEOUT_MS = 90_000L;

    private final Activity activity;
    /**
     * Main-thread handler used for the timeout and for moving calls onto the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout cover;
    private LinearLayout content;
    private ImageView logo;
    private TextView label;
    private AkiyamaLoadingBar bar;

    /**
     * One-way flags: closed is set only by close and failed only by fail.
     */
    private boolean closed;
    private boolean failed;

    /**
     * True while the timeout runnable is posted; timeoutStartedMs is when that posting began.
     */
    private boolean timeoutActive;
    private long timeoutRemainingMs = LOADING_TIMEOUT_MS;
    private long timeoutStartedMs;
    private Dialog nativeCoverDialog;

    // Fails with code 3 once the remaining budget is used up, otherwise waits for the rest.
    private final Runnable timeout = new Runnable() {
        public void run() {
            if (!timeoutActive || closed || failed) {
                return;
            }
            // Charging the time since the last resume first means a run that arrives on schedule
            // brings the remaining budget to zero.
            suspendTimeout();
            if (timeoutRemainingMs <= 0L) {
                fail(3);
            } else {
                resumeTimeout();
            }
        }
    };

    public AkiyamaLoadingOverlay(Activity activity) {
        this.activity = activity;
    }

    private void suspendTimeout() {
        ui.removeCallbacks(timeout);
        if (!timeoutActive) {
            return;
        }
        // Example: remaining 90000, resumed at 1000, suspended at 31000, leaves 60000, and the
        // next resume posts a 60000 ms delay. Both max calls keep the values from going negative.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - timeoutStartedMs);
        timeoutRemainingMs = Math.max(0L, timeoutRemainingMs - elapsed);
        timeoutActive = false;
    }

    private void resumeTimeout() {
        // cover is null before show and after close, so no timeout runs without a visible overlay;
        // show starts it itself.
        if (timeoutActive || closed || failed || cover == null) {
            return;
        }
        timeoutStartedMs = SystemClock.elapsedRealtime();
        timeoutActive = true;
        ui.postDelayed(timeout, timeoutRemainingMs);
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.5, dp(12) is 30.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(new Runnable() {
                public void run() {
                    show();
                }
            });
            return;
        }
        // Repeated calls, calls after close and calls on a finishing activity do nothing.
        if (closed || cover != null || activity.isFinishing()) {
            return;
        }
        cover = new FrameLayout(activity);
        cover.setBackgroundColor(Color.rgb(15, 12, 14));
        // A clickable, focusable cover consumes touches so they do not reach views underneath.
        cover.setClickable(true);
        cover.setFocusable(true);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        logo = new ImageView(activity);
        // getIdentifier returns 0 when the drawable does not exist, and the logo then stays empty.
        int logoResource = activity.getResources().getIdentifier(
                "akiyama_loading_full_logo", "drawable", activity.getPackageName());
        if (logoResource != 0) {
            logo.setImageResource(logoResource);
        }
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("Akiyama OT");
        // 1×1 placeholder; updateLogoBounds sets the real size now and on every layout change.
        content.addView(logo, new LinearLayout.LayoutParams(1, 1));
        cover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                updateLogoBounds(right - left, bottom - top);
                updateBarBounds(right - left);
            }
        });
        // The screen size is used until the cover has its first real layout.
        updateLogoBounds(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);

        bar = new AkiyamaLoadingBar(activity);
        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
                Math.max(1, Math.min(dp(240),
                        activity.getResources().getDisplayMetrics().widthPixels - dp(64))),
                dp(6));
        barLayout.topMargin = dp(12);
        content.addView(bar, barLayout);

        label = new TextView(activity);
        label.setText(AkiyamaLoadingBar.initialStage(
                activity instanceof NativeActivity));
        label.setTextColor(Color.rgb(220, 220, 220));
        label.setTextSize(12.0f);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(16), dp(12), dp(16), dp(8));
        content.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams contentLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        cover.addView(content, contentLayout);
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings, and
        // FLAG_NOT_FOCUSABLE leaves key focus with the activity window.
        if (activity instanceof NativeActivity) {
            nativeCoverDialog = new Dialog(activity);
            nativeCoverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            nativeCoverDialog.setCancelable(false);
            nativeCoverDialog.setContentView(cover);
            Window window = nativeCoverDialog.getWindow();
            if (window == null) {
                // The exception reaches the caller of show before the cover appears.
                throw new IllegalStateException("AK-LOAD-WINDOW");
            }
            window.setBackgroundDrawable(new ColorDrawable(Color.rgb(15, 12, 14)));
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            nativeCoverDialog.show();
            // Sized after show so the dialog window fills the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // If the secure flag did not take effect, the dialog is dismissed and show throws.
            requireSecureDialog();
        } else {
            activity.addContentView(cover, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cover.bringToFront();
        }
        resumeTimeout();
        bar.setRunning(true);
    }

    private void updateLogoBounds(int width, int height) {
        if (logo == null || width <= 0 || height <= 0) {
            return;
        }
        // The logo keeps its 824×490 shape, fits within width − 32dp and height − 132dp, and is
        // never enlarged. For 600×900 px at density 2, the scale is min(536/824, 636/490) ≈ 0.65,
        // giving 536×319.
        float scale = Math.min(1.0f, Math.min(Math.max(1, width - dp(32)) / 824.0f,
                Math.max(1, height - dp(132)) / 490.0f));
        int logoWidth = Math.max(1, Math.round(824.0f * scale));
        int logoHeight = Math.max(1, Math.round(490.0f * scale));
        ViewGroup.LayoutParams layout = logo.getLayoutParams();
        // Skipping unchanged sizes stops the layout listener from requesting layouts over and
        // over.
        if (layout != null && layout.width == logoWidth && layout.height == logoHeight) {
            return;
        }
        logo.setLayoutParams(new LinearLayout.LayoutParams(logoWidth, logoHeight));
    }

    private void updateBarBounds(int width) {
        if (bar == null || width <= 0) {
            return;
        }
        ViewGroup.LayoutParams layout = bar.getLayoutParams();
        if (layout == null) {
            return;
        }
        int barWidth = Math.max(1, Math.min(dp(240), width - dp(64)));
        if (layout.width == barWidth) {
            return;
        }
        layout.width = barWidth;
        bar.setLayoutParams(layout);
    }

    private void requireSecureDialog() {
        if (nativeCoverDialog == null) {
            return;
        }
        Window window = nativeCoverDialog.getWindow();
        if (window == null
                || (window.getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
            nativeCoverDialog.dismiss();
            throw new IllegalStateException("AK-LOAD-PROTECTION");
        }
    }

    /**
     * Stops the bar, charges the elapsed time to the budget, and hides the dialog while the
     * activity is paused.
     */
    public void pause() {
        if (bar != null) {
            bar.setRunning(false);
        }
        suspendTimeout();
        if (nativeCoverDialog != null && !closed) {
            nativeCoverDialog.hide();
        }
    }

    public void resume() {
        // Showing the dialog again re-checks the secure flag, so resume can throw like show.
        if (nativeCoverDialog != null && !closed && !activity.isFinishing()
                && !activity.isDestroyed()) {
            nativeCoverDialog.show();
            requireSecureDialog();
        }
        resumeTimeout();
        // A failed overlay has hidden its bar, so it is not restarted.
        if (bar != null && !closed && !failed) {
            bar.setRunning(true);
        }
    }

    public void onFirstUiFrame() {
        // close always runs on a later main-loop pass, even when this is called on the main
        // thread.
        ui.post(new Runnable() {
            public void run() {
                close();
            }
        });
    }

    public void fail(final int code) {
        // Codes outside 1 to 3 are ignored.
        if (code < 1 || code > 3) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(new Runnable() {
                public void run() {
                    fail(code);
                }
            });
            return;
        }
        // Only the first failure is shown; calls before show or after close do nothing.
        if (closed || failed || cover == null) {
            return;
        }
        suspendTimeout();
        failed = true;
        bar.setRunning(false);
        bar.setVisibility(View.GONE);
        label.setText("Não foi possível iniciar. Código AK-LOAD-"
                + code
                + ". Feche e abra o aplicativo.");
        // The button copies "AK-LOAD-" plus the code as plain text; clipboard errors are ignored.
        Button copy = new Button(activity);
        copy.setText("Copiar diagnóstico");
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData
                                .newPlainText("Akiyama OT", "AK-LOAD-" + code));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        });
        content.addView(copy, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
    }

    /**
     * Also true after close, so callers treat a closed overlay like a failed one.
     */
    public boolean hasFailed() {
        return failed || closed;
    }

    public void close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(new Runnable() {
                public void run() {
                    close();
                }
            });
            return;
        }
        if (closed) {
            return;
        }
        if (bar != null) {
            bar.setRunning(false);
        }
        suspendTimeout();
        closed = true;
        // Drops every pending post on this handler, including queued show, fail or close calls and
        // the timeout.
        ui.removeCallbacksAndMessages(null);
        if (nativeCoverDialog != null) {
            nativeCoverDialog.dismiss();
            nativeCoverDialog = null;
        }
        if (cover != null) {
            // Applies to the content-view case; the dialog case has already been dismissed above.
            if (cover.getParent() instanceof ViewGroup) {
                ((ViewGroup) cover.getParent()).removeView(cover);
            }
        }
        // References are cleared, so later calls that check cover, bar or label find nothing to
        // act on.
        cover = null;
        content = null;
        bar = null;
        label = null;
        logo = null;
    }
}
