/*
 * Hosts a native game module inside a NativeActivity and supplies the Android services that module
 * uses. Lifecycle callbacks revoke or re-apply screen-capture protection through a
 * CapturePolicyController, and they record numbered events into RuntimeDiagnostics. Text entry
 * works through one hidden EditText that showTextEdit and deleteInlineText drive; edits and the
 * area of the window left free by the keyboard go back to native code. Saved accounts are read and
 * written on a single-thread executor and reported through native callbacks, and a self-updater
 * stages a signed update that the activity offers in a dialog only while no online session is
 * requested.
 */
package com.norveria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Because the class extends NativeActivity, the native library runs inside this activity. The
 * public methods are the Java side it can reach, and the static native methods at the end carry
 * results back to it.
 */
public class NorveRia extends NativeActivity {

    /**
     * Created at the very start of onCreate. While it is null, the apply and revoke paths treat
     * the call as a failure.
     */
    private CapturePolicyController capturePolicy;
    private AlertDialog activeDialog = null;
    /**
     * The semaphore starts with zero permits and is fair, so displayFatalError blocks its caller
     * until the Close button releases a permit.
     */
    private final Semaphore semaphore = new Semaphore(0,true);
    private EditText inlineInput;
    /**
     * True from showTextEdit until hideKeyboard. While true, hideSystemUI applies the inline
     * window mode instead of immersive flags, and the viewport code treats the keyboard as wanted.
     */
    private boolean inlineKeyboardRequested = false;
    /**
     * Computed bitmasks are never negative, so -1 guarantees that the first diagnostic is always
     * traced.
     */
    private int lastInlineDiagnostic = -1;
    /**
     * Holds the last array sent to nativeInlineViewport. showTextEdit resets it to null, so the
     * next layout pass resends the viewport even if nothing changed.
     */
    private int[] lastInlineViewport;
    private View inlineViewportContent;
    /**
     * Holds the decor height captured while no keyboard is requested. It serves as the reference
     * for spotting a frame that the keyboard has shrunk.
     */
    private int inlineFullDecorHeight;
    private RuntimeNetworkState runtimeNetworkState;
    /**
     * True while the edit field is being reconfigured. Text and selection callbacks fired by
     * setText or setSelection during that window are not pushed to native.
     */
    private boolean inlineLoading = false;
    /**
     * Bumped whenever the field is reset, so a push that was posted earlier sees the mismatch and
     * drops itself.
     */
    private long inlineGeneration = 0;
    /**
     * Folds a burst of text and selection changes into a single posted push.
     */
    private boolean inlinePushPending = false;
    /**
     * Session id supplied by native. It goes back with every pushed text, and deleteInlineText
     * compares against it to ignore requests for an older edit.
     */
    private long inlineSession = 0;
    /**
     * The single thread runs vault reads and writes one at a time, in the order they were
     * submitted. onDestroy shuts it down.
     */
    private final ExecutorService accountVaultExecutor = Executors.newSingleThreadExecutor();
    private AndroidAccountVault accountVault;
    private volatile RuntimeDiagnostics runtimeDiagnostics;
    /**
     * True between onResume and onPause, and cleared again in onDestroy. The session start and the
     * update offer both require it.
     */
    private volatile boolean sessionLaunchVisible;

    /**
     * onFirstUiFrame may set this before onCreate has built the loading overlay, which is why
     * onCreate checks the flag right after showing the overlay.
     */
    private volatile boolean startupFirstFrameReady;
    private AkiyamaLoadingOverlay startupLoading;
    private volatile boolean onlineSessionRequested;
    private boolean notificationPermissionAsked;
    /**
     * Every start and every stop increments this counter. A queued start runs only if no later
     * start or stop happened in the meantime.
     */
    private final AtomicLong sessionRequestEpoch = new AtomicLong();
    /**
     * onDestroy sets this before shutting down the executor. Each native callback on the vault
     * paths checks it first, so none of them fire after teardown.
     */
    private volatile boolean accountVaultClosed = false;

    /**
     * Static so that the process-wide crash handler can reach the current activity's diagnostics.
     * onDestroy clears it only while it still points at that activity's instance.
     */
    private static volatile RuntimeDiagnostics crashDiagnostics;
    /**
     * Read and written only under the class lock, so the default crash handler is wrapped at most
     * once per process.
     */
    private static boolean diagnosticCrashHandlerInstalled;
    /**
     * Created lazily by updaterFor from the application context and shared by every activity
     * instance.
     */
    private static AndroidSelfUpdater websiteUpdater;
    private AlertDialog updatePrompt;
    /**
     * Holds the version of a staged update; any value above zero means an update can be offered.
     * It is static, so a version staged for an earlier activity still counts here.
     */
    private static volatile int websiteReadyVersion;

    private void traceRuntime(int event, int detail, long value) {
        // The volatile field is read once into a local, so a concurrent onDestroy cannot null it
        // between the check and the use. Anything thrown while recording is swallowed, so tracing
        // never fails its caller.
        final RuntimeDiagnostics diagnostics = runtimeDiagnostics;
        if (diagnostics != null) {
            try {
                diagnostics.record(event, detail, value);
            } catch (Throwable ignored) {
            }
        }
    }

    public void recordNativeDiagnostic(int event, int detail, long value) {
        // Records through the same guarded path and does nothing until onCreate has created the
        // diagnostics.
        traceRuntime(event, detail, value);
    }

    public void startOnlineSession() {
        // Callable from any thread; the real work is posted to the UI thread. Example: a start
        // takes epoch 1, then a stop bumps it to 2 before the post runs; the runnable sees 1 != 2
        // and returns, so a stale start cannot launch the service after a stop.
        final long requestedEpoch = sessionRequestEpoch.incrementAndGet();
        onlineSessionRequested = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!onlineSessionRequested || requestedEpoch != sessionRequestEpoch.get()) {
                    return;
                }
                // If the activity is not resumed, or is finishing or destroyed, event 34 is
                // recorded and nothing starts for this request.
                if (!sessionLaunchVisible
                        || isFinishing() || isDestroyed()) {
                    traceRuntime(34, 8, 0);
                    return;
                }
                // On Android 13 and later, notification permission is requested at most once per
                // activity instance. The service start below goes ahead whether or not the
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !notificationPermissionAsked
                        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionAsked = true;
                    try {
                        requestPermissions(new String[] {
                                android.Manifest.permission.POST_NOTIFICATIONS
                        }, 610);
                    } catch (RuntimeException ignored) {
                        traceRuntime(34, 10, 0);
                    }
                }
                // A failure to start the service is recorded as event 34 and is not rethrown.
                try {
                    GameSessionService.start(NorveRia.this);
                } catch (Throwable ignored) {
                    traceRuntime(34, 9, 0);
                }
                // Takes a fresh network snapshot once the service has been asked to start.
                if (runtimeNetworkState != null) {
                    runtimeNetworkState.snapshot();
                }
            }
        });
    }

    public void stopOnlineSession() {
        // Unlike the start, this runs on the calling thread. Clearing the flag and bumping the
        // epoch cancel any start still queued on the UI thread.
        onlineSessionRequested = false;
        sessionRequestEpoch.incrementAndGet();
        GameSessionService.stop(this);
    }

    private void installDiagnosticCrashBreadcrumb() {
        // Every call points the static slot at this activity's diagnostics. The handler itself is
        // wrapped only once, and only if a default handler already exists; with none, the
        // installed flag stays false and the next call tries again.
        crashDiagnostics = runtimeDiagnostics;
        synchronized (NorveRia.class) {
            if (diagnosticCrashHandlerInstalled) {
                return;
            }
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            if (previous == null) {
                return;
            }
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    final RuntimeDiagnostics diagnostics = crashDiagnostics;
                    if (diagnostics != null) {
                        try {
                            // Event 11 is recorded before delegating, so the previous handler
                            // still runs its normal crash handling afterwards.
                            diagnostics.record(11, 0, 0);
                        } catch (Throwable ignored) {
                        }
                    }
                    previous.uncaughtException(thread, error);
                }
            });
            diagnosticCrashHandlerInstalled = true;
        }
    }

    public void showRuntimeDiagnostics() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown for an activity that is going away. Any failure while building
                // or showing the dialog is swallowed further down.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    final RuntimeDiagnostics diagnostics = runtimeDiagnostics;
                    // The legend maps event numbers to short Portuguese labels and must stay in
                    // step with the numbers passed to traceRuntime across this class.
                    final String report =
                            "V10 — sessão em segundo plano e diagnóstico local.\n"
                                    + "Sem conta, senha, IP, mensagens ou chaves.\n\n"
                            + "Eventos: 1cria\u00e7\u00e3o 2/3retorno 4/5pausa 6stop 7destroy "
                                    + "8capturaJava 9mem\u00f3ria 11falhaJava; 20init 21pausaNative "
                                    + "22stopNative 23destroyNative 24poll 25gapPoll 26timeout "
                                    + "27EOF 28reset 29abort 30socketOutro 31conectou 32fechou "
                                    + "33capturaNative;34servi\u00e7o 35pol\u00edticaFlags 36economiaDados "
                                    + "37redeBloqueada 38redeDispon\u00edvel 39viewportEntrada "
                                    + "40origemErro.\n\n"
                            + (diagnostics == null
                                    ? "DIAGNOSTICO_INDISPONIVEL" : diagnostics.summary());
                    final TextView text = new TextView(NorveRia.this);
                    text.setText(report);
                    text.setTextSize(12);
                    // The text is selectable, so parts of the report can be copied by hand as well
                    // as through the copy button.
                    text.setTextIsSelectable(true);
                    text.setPadding(20, 16, 20, 16);
                    final ScrollView scroll = new ScrollView(NorveRia.this);
                    scroll.addView(text);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NorveRia.this)
                            .setTitle("Akiyama OT — Diagnóstico V23")
                            .setView(scroll)
                            .setNegativeButton("Fechar", null)
                            .setPositiveButton("Copiar resumo", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ClipboardManager clipboard =
                                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                                "Akiyama diagnóstico", report));
                                    }
                                }
                            });
                    // The app-settings shortcut appears only when the network state reports a
                    // restriction.
                    if (runtimeNetworkState != null && runtimeNetworkState.hasRestriction()) {
                        builder.setNeutralButton("Configurações do app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            startActivity(new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + getPackageName())));
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                });
                    }
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The dialog has a window of its own, so the activity's capture flag does not
                    // cover it and is set on the dialog separately.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capture protection must be in its revoked state, and seed data prepared, before
        // super.onCreate hands control to native code. If either step fails, startup stops with an
        // exception.
        initializeCapturePolicy();
        // When nothing has been prepared in advance, preparation runs here on the UI thread and
        // its result is consumed straight away.
        if (!AkiyamaSeedPreparation.consumePrepared(this)) {
            try {
                AkiyamaSeedPreparation.prepare(this);
                AkiyamaSeedPreparation.consumePrepared(this);
            } catch (Exception e) {
                throw new RuntimeException("Unable to initialize Akiyama data", e);
            }
        }
        super.onCreate(savedInstanceState);
        AkiyamaSessionEntry.attach(this);
        startupLoading = new AkiyamaLoadingOverlay(this);
        startupLoading.show();
        // onFirstUiFrame may already have fired before the overlay existed, so it is replayed here
        // and the overlay does not wait for a frame that has already passed.
        if (startupFirstFrameReady) {
            startupLoading.onFirstUiFrame();
        }
        initializeSelfUpdater();
        // Diagnostics and network monitoring are optional. A failure here leaves those fields
        // null, and their users check for null.
        try {
            runtimeDiagnostics = new RuntimeDiagnostics(this);
            traceRuntime(1, 0, 0);
            installDiagnosticCrashBreadcrumb();
            GameSessionService.setDiagnostics(runtimeDiagnostics);
            runtimeNetworkState = new RuntimeNetworkState(this, runtimeDiagnostics);
            runtimeNetworkState.start();
        } catch (Throwable ignored) {
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From here on, every layout pass recomputes the inline viewport.
        installInlineViewportObserver();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onFirstUiFrame() {
        // The flag is set before posting, so both the update gate and a later onCreate see the
        // first frame as done.
        startupFirstFrameReady = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startupLoading != null) {
                    startupLoading.onFirstUiFrame();
                }
                // The update offer requires the first frame, so this is the earliest point at
                // which it can appear.
                maybeOfferStagedUpdate();
            }
        });
    }

    private void initializeCapturePolicy() {
        // The window adapter throws when the window is missing, so the controller sees a failure
        // rather than a silent no-op. The dispatcher reports the main looper as the UI thread and
        // posts through runOnUiThread.
        capturePolicy = new CapturePolicyController(
                new CapturePolicyController.WindowAdapter() {
                    @Override
                    public void setSecure(boolean secure) {
                        if (getWindow() == null) {
                            throw new IllegalStateException("Window unavailable");
                        }
                        if (secure) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }

                    @Override
                    public boolean isSecure() {
                        if (getWindow() == null) {
                            throw new IllegalStateException("Window unavailable");
                        }
                        return (getWindow().getAttributes().flags
                                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                    }
                },
                new CapturePolicyController.UiDispatcher() {
                    @Override
                    public boolean isUiThread() {
                        return Looper.myLooper() == Looper.getMainLooper();
                    }

                    @Override
                    public void post(Runnable action) {
                        runOnUiThread(action);
                    }
                },
                5000L
        );
        // Startup refuses to continue when protection cannot be put into its revoked state. On
        // success, native is told that capture is revoked.
        if (!capturePolicy.revokeForLifecycle()) {
            traceRuntime(8, 1, 0);
            throw new IllegalStateException("Unable to initialize Android capture protection");
        }
        nativeCaptureRevoked();
    }

    public int applyServerCapturePermission(boolean allowed) {
        // Returns -1 when the policy is missing or apply fails; otherwise 1 when capture ends up
        // allowed and 0 when it does not. Example: apply(true) succeeds and isCaptureAllowed
        // returns true, so the result is 1.
        if (capturePolicy == null || !capturePolicy.apply(allowed)) {
            return -1;
        }
        return capturePolicy.isCaptureAllowed() ? 1 : 0;
    }

    private void revokeAndroidCapture() {
        // Native is told about the revocation on both paths, and on failure it is told before the
        // exception propagates.
        if (capturePolicy == null || !capturePolicy.revokeForLifecycle()) {
            nativeCaptureRevoked();
            traceRuntime(8, 3, 0);
            throw new IllegalStateException("Unable to revoke Android capture protection");
        }
        nativeCaptureRevoked();
    }

    @Override
    protected void onResume() {
        // Marks the activity visible so that session starts and update offers may proceed.
        sessionLaunchVisible = true;
        if (runtimeNetworkState != null) {
            runtimeNetworkState.snapshot();
        }
        traceRuntime(2, 0, 0);
        super.onResume();
        // Protection is re-applied after super.onResume. If that fails, the activity throws
        // instead of continuing.
        if (capturePolicy == null || !capturePolicy.resumeSecure()) {
            nativeCaptureRevoked();
            traceRuntime(8, 2, 0);
            throw new IllegalStateException("Unable to resume Android capture protection");
        }
        nativeCaptureRevoked();
        traceRuntime(3, 0, 0);
        // The overlay's resume and the update offer both run only after protection is back in
        // place.
        if (startupLoading != null) {
            startupLoading.resume();
        }
        maybeOfferStagedUpdate();
    }

    @Override
    protected void onPause() {
        // Visibility is cleared first, so queued session starts and update offers stop before
        // capture is revoked and super.onPause runs.
        sessionLaunchVisible = false;
        if (startupLoading != null) {
            startupLoading.pause();
        }
        if (runtimeNetworkState != null) {
            runtimeNetworkState.snapshot();
        }
        traceRuntime(4, 0, 0);
        revokeAndroidCapture();
        super.onPause();
        traceRuntime(5, 0, 0);
    }

    @Override
    protected void onStop() {
        traceRuntime(6, 0, 0);
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        traceRuntime(10, 0, 0);
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is clamped to 0..65535 before it is recorded as the detail value.
        traceRuntime(9, Math.max(0, Math.min(65535, level)), 0);
        super.onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in order: prompt and overlay first, then the online session and network
        // monitor, then capture revocation and the vault executor. The finally block detaches
        // diagnostics even when revocation throws.
        AkiyamaSessionEntry.detach(this);
        if (updatePrompt != null) {
            updatePrompt.dismiss();
            updatePrompt = null;
        }
        if (startupLoading != null) {
            startupLoading.close();
        }
        sessionLaunchVisible = false;
        stopOnlineSession();
        if (runtimeNetworkState != null) {
            runtimeNetworkState.close();
        }
        traceRuntime(7, 0, 0);
        try {
            revokeAndroidCapture();
            // Setting the closed flag before shutdownNow means a task that is interrupted or still
            // running skips its native callbacks.
            accountVaultClosed = true;
            accountVaultExecutor.shutdownNow();
            super.onDestroy();
        } finally {
            RuntimeDiagnostics diagnostics = runtimeDiagnostics;
            if (diagnostics != null) {
                try {
                    GameSessionService.clearDiagnostics(diagnostics);
                    diagnostics.close();
                } catch (Throwable ignored) {
                }
            }
            // The static slot is cleared only if a newer activity has not already replaced it.
            if (crashDiagnostics == diagnostics) {
                crashDiagnostics = null;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Whenever focus returns, for example after a dialog closes, immersive mode or inline mode
        // is applied again.
        if( hasFocus ) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // While an inline edit is requested, the inline window mode is applied instead of the
        // full-screen immersive flags.
        if (inlineKeyboardRequested) {
            applyInlineWindowMode();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void showSystemUI() {
        // Keeps the layout flags but drops the fullscreen and hide-navigation flags, so the system
        // bars can show.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void showKeyboard() {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
    }	

    public void hideKeyboard() {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // The flag is cleared before the posted viewport update, so that update reports no
        // keyboard. The delayed runnable restores immersive mode after 180 ms unless a new edit
        // has set the flag again by then.
        inlineKeyboardRequested = false;
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                updateInlineViewport();
            }
        });
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!inlineKeyboardRequested) {
                    hideSystemUI();
                }
            }
        }, 180);
    }

    // Call to the activity from the native module
    public void displayFatalError(final String message) {
        // Blocks the calling thread until the user presses Close: the dialog is posted to the UI
        // thread while the caller waits on the semaphore. It must not be called on the UI thread,
        // because runOnUiThread would run inline and the blocked thread could never handle the
        // Close click.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NorveRia.this,
                        AlertDialog.THEME_HOLO_DARK);
                builder.setTitle("NorveRia Fatal Error");
                builder.setMessage(message);
                // The builder gets a null listener here, and a View listener replaces it after
                // show, because builder listeners dismiss the dialog. The View listener copies the
                // message and leaves the dialog open.
                builder.setNeutralButton("Copiar erro", null);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        semaphore.release();
                    }
                });
                // The dialog cannot be cancelled, so Back cannot dismiss it without the semaphore
                // being released.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View ignored) {
                                try {
                                    final ClipboardManager clipboard =
                                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                                "Akiyama erro", message));
                                    }
                                } catch (RuntimeException ignoredByHost) {
                                }
                            }
                        });
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
        }
    }

    private static final class InlineInsetsApi30 {
        /**
         * Returns Integer.MAX_VALUE when there are no insets or the IME is not visible, which the
         * viewport math treats as no bottom limit.
         */
        static int imeTop(Activity activity, View decorView) {
            final WindowInsets insets = decorView.getRootWindowInsets();
            if (insets == null || !insets.isVisible(WindowInsets.Type.ime())) {
                return Integer.MAX_VALUE;
            }
            final Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
            final Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            // Turns the bottom inset into a screen y coordinate. Example: window bounds bottom
            // 2400 and an IME inset of 900 give an IME top of 1500.
            return bounds.bottom - imeInsets.bottom;
        }
    }

    private void applyInlineWindowMode() {
        // Removes fullscreen and immersive flags and lets the decor fit system windows, so
        // ADJUST_RESIZE can shrink the content above the keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        }
    }

    private void traceInlineDiagnostic(int diagnostic) {
        // A value equal to the last one traced is dropped, so repeated layout passes do not flood
        // the diagnostics.
        if (diagnostic == lastInlineDiagnostic) return;
        lastInlineDiagnostic = diagnostic;
        traceRuntime(39, diagnostic, 0);
    }

    static int[] normalizeInlineViewport(
            int decorLeft,
            int decorTop,
            int decorWidth,
            int decorHeight,
            int contentLeft,
            int contentTop,
            int contentWidth,
            int contentHeight,
            int visibleLeft,
            int visibleTop,
            int visibleRight,
            int visibleBottom,
            int imeTop,
            boolean keyboardRequested
    ) {
        // Intersects the decor, content and visible-frame rectangles and caps the bottom at the
        // IME top. It returns {x0, y0, x1, y1, overlap}, with coordinates in 1/100000 of the decor
        // size, or null when any size is non-positive or the intersection is empty.
        if (decorWidth <= 0 || decorHeight <= 0 || contentWidth <= 0
                || contentHeight <= 0 || visibleRight <= visibleLeft
                || visibleBottom <= visibleTop) {
            return null;
        }

        // Example: decor and content at (0,0) with size 1080x2400, visible frame 0..1080 by
        // 0..2400, and imeTop 1500. That gives left 0, top 0, right 1080 and bottom 1500.
        final int left = Math.max(decorLeft, Math.max(contentLeft, visibleLeft));
        final int top = Math.max(decorTop, Math.max(contentTop, visibleTop));
        final int right = Math.min(decorLeft + decorWidth,
                Math.min(contentLeft + contentWidth, visibleRight));
        final int bottom = Math.min(decorTop + decorHeight,
                Math.min(contentTop + contentHeight, Math.min(visibleBottom, imeTop)));
        if (right <= left || bottom <= top) {
            return null;
        }

        // The products are computed in long because offset times 100000 overflows int from 21475
        // pixels up. In the example, x1 = 1080*100000/1080 = 100000 and y1 = 1500*100000/2400 =
        // 62500.
        int x0 = (int) (((long) (left - decorLeft) * 100000L) / decorWidth);
        int y0 = (int) (((long) (top - decorTop) * 100000L) / decorHeight);
        int x1 = (int) (((long) (right - decorLeft) * 100000L) / decorWidth);
        int y1 = (int) (((long) (bottom - decorTop) * 100000L) / decorHeight);

        // The keyboard counts as overlapping once more than a sixth of the decor is cut off at the bottom.
        boolean keyboardOverlap = keyboardRequested
                && bottom < decorTop + decorHeight - decorHeight / 6;
        // In the example, with the keyboard requested, 1500 < 2400 - 400 = 2000, so the overlap
        // flag is 1.
        return new int[]{x0, y0, x1, y1, keyboardOverlap ? 1 : 0};
    }

    private void updateInlineViewport() {
        // Nothing happens until installInlineViewportObserver has found the content view.
        if (inlineViewportContent == null) return;

        final View decorView = getWindow().getDecorView();
        final Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);

        final int[] decorLocation = new int[2];
        decorView.getLocationOnScreen(decorLocation);
        final int[] contentLocation = new int[2];
        inlineViewportContent.getLocationOnScreen(contentLocation);

        int imeTop = Integer.MAX_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imeTop = InlineInsetsApi30.imeTop(this, decorView);
        }
        // Diagnostic bits: 0x1 keyboard requested, 0x2 API 30 or later, 0x4 IME inset visible, 0x8
        // no viewport, 0x10 overlap, 0x20 frame shrunk.
        int diagnostic = 0;
        if (inlineKeyboardRequested) {
            diagnostic |= 0x1;
        } else {
            // The full height is refreshed only while no keyboard is requested, so during an edit
            // it stays as the pre-keyboard reference.
            inlineFullDecorHeight = decorView.getHeight();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) diagnostic |= 0x2;
        if (imeTop != Integer.MAX_VALUE) diagnostic |= 0x4;
        // Example: full height 2400 and current height 1900. 2400*5/6 = 2000, and 1900 < 2000, so
        // bit 0x20 is set.
        if (inlineFullDecorHeight > 0
                && decorView.getHeight() < inlineFullDecorHeight * 5 / 6) diagnostic |= 0x20;

        final int[] viewport = normalizeInlineViewport(
                decorLocation[0], decorLocation[1], decorView.getWidth(), decorView.getHeight(),
                contentLocation[0], contentLocation[1],
                inlineViewportContent.getWidth(), inlineViewportContent.getHeight(),
                visible.left, visible.top, visible.right, visible.bottom,
                imeTop, inlineKeyboardRequested
        );
        // When the rectangles do not overlap, only the diagnostic is traced; nothing goes to
        // native and lastInlineViewport is left unchanged.
        if (viewport == null) {
            diagnostic |= 0x8;
            traceInlineDiagnostic(diagnostic);
            return;
        }
        if (inlineKeyboardRequested && (imeTop != Integer.MAX_VALUE
                || inlineFullDecorHeight > 0 && decorView.getHeight()
                < inlineFullDecorHeight * 5 / 6)) {
            // A visible IME inset or a frame that shrank while the keyboard
            // was requested also counts as keyboard overlap.
            viewport[4] = 1;
        }
        diagnostic |= viewport[4] != 0 ? 0x10 : 0;
        traceInlineDiagnostic(diagnostic);
        // An array equal to the last one sent is skipped, so native is called only when the
        // viewport actually changes.
        if (Arrays.equals(viewport, lastInlineViewport)) return;
        lastInlineViewport = viewport;
        nativeInlineViewport(viewport[0], viewport[1], viewport[2], viewport[3],
                viewport[4] != 0);
    }

    private void installInlineViewportObserver() {
        // Does nothing if the content view is missing. Otherwise every global layout, including
        // keyboard-driven resizes, recomputes the viewport.
        inlineViewportContent = findViewById(android.R.id.content);
        if (inlineViewportContent == null) return;
        inlineViewportContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateInlineViewport();
                    }
                });
    }

    private void scheduleInlinePush() {
        // Example: several keystrokes within one frame each trigger this, but only the first posts
        // a push, which then sends the final text and selection once. A generation bump from
        // showTextEdit or an account selection makes an older post return early; the bump has
        // already cleared the pending flag.
        if (inlineLoading || inlineInput == null || inlinePushPending) return;
        inlinePushPending = true;
        final long generation = inlineGeneration;
        inlineInput.post(new Runnable() {
            @Override
            public void run() {
                if (generation != inlineGeneration) return;
                inlinePushPending = false;
                pushInline(false);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the hidden field has focus, delete keys go straight to it and are not passed to
        // super, so the field performs the deletion itself and a push follows.
        if (inlineInput != null
                && inlineInput.hasFocus()
                && (event.getKeyCode() == KeyEvent.KEYCODE_DEL
                || event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL)) {
            inlineInput.dispatchKeyEvent(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void pushInline(boolean terminal) {
        // Sends the full text, the selection and the current session id. It does nothing while the
        // field is being reconfigured.
        if (inlineLoading || inlineInput == null) return;
        updateInlineText(inlineInput.getText().toString(),
                inlineInput.getSelectionStart(),
                inlineInput.getSelectionEnd(), inlineSession, terminal);
    }

    public void showTextEdit(final String title, final String hint, final String text,
                             final int flags, final int cursor, final long session) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One hidden 1x1 EditText is reused for every edit and reconfigured from flags: 1
                // multi-line, 2 password input, 4 terminal push on done, 8 select the initial
                // text. inlineLoading stays true until the configuration below finishes, so
                // setText and setSelection do not push.
                inlineKeyboardRequested = true;
                lastInlineViewport = null;
                applyInlineWindowMode();
                inlineLoading = true;
                inlineGeneration++;
                inlinePushPending = false;
                if (inlineInput == null) {
                    // The field is created only on the first edit, and its listeners from that
                    // first creation stay attached for the activity's lifetime.
                    inlineInput = new EditText(NorveRia.this) {
                        @Override
                        protected void onSelectionChanged(int selStart, int selEnd) {
                            super.onSelectionChanged(selStart, selEnd);
                            scheduleInlinePush();
                        }

                        @Override
                        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                            // On key-up, Back hides the keyboard and drops focus. Returning false
                            // lets the event continue through normal dispatch.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP) {
                                hideKeyboard();
                                clearFocus();
                                return false;
                            }
                            return super.onKeyPreIme(keyCode, event);
                        }
                    };
                    // The field is invisible, excluded from autofill, and has saved state
                    // disabled, so its text is not restored when the activity is recreated.
                    inlineInput.setAlpha(0f);
                    inlineInput.setBackgroundColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        inlineInput.setImportantForAutofill(
                                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                    }
                    inlineInput.setSaveEnabled(false);
                    addContentView(inlineInput, new ViewGroup.LayoutParams(1, 1));
                    inlineInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            scheduleInlinePush();
                        }
                    });
                }

                inlineSession = session;
                final boolean protectedInput = (flags & 2) != 0;
                // The field is single-line unless flag 1 is set.
                inlineInput.setSingleLine((flags & 1) == 0);
                // Example: flags 3 give text input that is multi-line with the password variation;
                // flags 0 give single-line text with no suggestions.
                int inputType = InputType.TYPE_CLASS_TEXT
                        | ((flags & 1) != 0 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                        | (protectedInput ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                inlineInput.setInputType(inputType);
                inlineInput.setImeOptions(EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                inlineInput.setText(text);
                // Flag 8 with non-empty text selects everything. Otherwise the cursor is clamped
                // into 0..length; for example, cursor 50 on a 10-character text lands at 10.
                if ((flags & 8) != 0 && !text.isEmpty()) {
                    inlineInput.setSelection(0, text.length());
                } else {
                    inlineInput.setSelection(Math.max(0, Math.min(cursor, text.length())));
                }
                inlineInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // The editor accepts either the IME done action or an Enter key-up. The
                        // push is terminal only when flag 4 was set for this edit.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            pushInline((flags & 4) != 0);
                            hideKeyboard();
                            inlineInput.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                // Loading is cleared before focus, so edits made from now on are pushed.
                inlineLoading = false;
                inlineInput.requestFocus();
                final InputMethodManager manager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // restartInput makes the IME pick up the new input type and options. The show call
                // is posted so it runs after the focus change has taken effect.
                manager.restartInput(inlineInput);
                inlineInput.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.showSoftInput(inlineInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
    }

    public void deleteInlineText(final boolean forward, final long session) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requests for another session, or arriving while the field is reconfiguring, are
                // ignored. The selection bounds are clamped into the text, since they can be -1 or
                // out of range.
                if (inlineInput == null || inlineLoading || session != inlineSession) return;
                final Editable text = inlineInput.getText();
                final int start = Math.max(0, Math.min(inlineInput.getSelectionStart(), text.length()));
                final int end = Math.max(0, Math.min(inlineInput.getSelectionEnd(), text.length()));
                int min = Math.min(start, end);
                int max = Math.max(start, end);
                // With a caret, one code point is removed, so a surrogate pair goes as a whole.
                // Example: 'ab' followed by one emoji has length 4; a backward delete at 4 moves
                // min to 2 and deletes both units.
                if (min == max) {
                    if (forward && max < text.length()) {
                        max = Character.offsetByCodePoints(text, max, 1);
                    } else if (!forward && min > 0) {
                        min = Character.offsetByCodePoints(text, min, -1);
                    }
                }
                if (max > min) {
                    text.delete(min, max);
                }
                // The caret lands where the deleted range began, and the change is pushed to
                // native.
                inlineInput.setSelection(min);
                scheduleInlinePush();
            }
        });
    }

    public void openUrl(String url) {
        if(!url.contains("://")) {
            url = "http://"+url;
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private AndroidAccountVault accountVault() {
        // Created lazily. It is called only from tasks on the single vault thread, so it needs no
        // locking.
        if (accountVault == null) {
            accountVault = new AndroidAccountVault(this);
        }
        return accountVault;
    }

    // Runs on accountVaultExecutor.
    private void emitAccountList() throws Exception {
        // Only id and account label go into the snapshot sent to native; other fields from
        // listJson are dropped. Vault or JSON failures propagate to the calling task's catch.
        AndroidAccountVault vault = accountVault();
        JSONObject root = new JSONObject();
        root.put("available", vault.available());
        JSONArray accounts = new JSONArray();
        if (vault.available()) {
            JSONArray stored = new JSONArray(vault.listJson());
            for (int i = 0; i < stored.length(); ++i) {
                JSONObject source = stored.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("id", source.getString("id"));
                item.put("label", source.getString("account"));
                accounts.put(item);
            }
        }
        root.put("accounts", accounts);
        // The list is built even after close, but it is not delivered then.
        if (!accountVaultClosed) {
            nativeAccountList(root.toString());
        }
    }

    public void requestAccountList() {
        // Returns at once; the list, or the error code VAULT_UNAVAILABLE, arrives later through
        // native callbacks.
        if (accountVaultClosed) {
            return;
        }
        accountVaultExecutor.execute(new Runnable() {
            public void run() {
                try {
                    emitAccountList();
                } catch (Exception failure) {
                    if (!accountVaultClosed) {
                        nativeAccountError("VAULT_UNAVAILABLE");
                    }
                }
            }
        });
    }

    public void saveAccount(final String account, final String password) {
        if (accountVaultClosed) {
            return;
        }
        accountVaultExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // A successful save re-emits the full list, so native sees the new entry.
                    accountVault().save(account, password);
                    emitAccountList();
                } catch (Exception failure) {
                    if (!accountVaultClosed) {
                        nativeAccountError("VAULT_SAVE_FAILED");
                    }
                }
            }
        });
    }

    public void removeSavedAccount(final String id) {
        if (accountVaultClosed) {
            return;
        }
        accountVaultExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // When remove reports that the entry was the selected one, the inline edit is
                    // reset on the UI thread and native receives empty credentials.
                    final boolean selected = accountVault().remove(id);
                    emitAccountList();
                    if (selected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (accountVaultClosed) {
                                    return;
                                }
                                // Setting loading and bumping the generation discard any push of
                                // the old text that is still pending before focus is cleared.
                                inlineLoading = true;
                                inlineGeneration++;
                                inlinePushPending = false;
                                if (inlineInput != null) {
                                    inlineInput.clearFocus();
                                }
                                hideKeyboard();
                                inlineLoading = false;
                                nativeAccountSelected("", "");
                            }
                        });
                    }
                } catch (Exception failure) {
                    if (!accountVaultClosed) {
                        nativeAccountError("VAULT_REMOVE_FAILED");
                    }
                }
            }
        });
    }

    public void selectSavedAccount(final String id) {
        if (accountVaultClosed) {
            return;
        }
        accountVaultExecutor.execute(new Runnable() {
            public void run() {
                try {
                    final String[] selected = accountVault().select(id);
                    // A null result means the id was not found, and only an error code is
                    // reported.
                    if (selected == null) {
                        if (!accountVaultClosed) {
                            nativeAccountError("VAULT_ACCOUNT_NOT_FOUND");
                        }
                        return;
                    }
                    // The credentials reach native on the UI thread only after the inline edit has
                    // been cancelled, in the same order the remove path uses.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (accountVaultClosed) {
                                return;
                            }
                            inlineLoading = true;
                            inlineGeneration++;
                            inlinePushPending = false;
                            if (inlineInput != null) {
                                inlineInput.clearFocus();
                            }
                            hideKeyboard();
                            inlineLoading = false;
                            nativeAccountSelected(selected[0], selected[1]);
                            // Drop the references to the selected credentials.
                            Arrays.fill(selected, null);
                        }
                    });
                } catch (Exception failure) {
                    if (!accountVaultClosed) {
                        nativeAccountError("VAULT_SELECT_FAILED");
                    }
                }
            }
        });
    }

    private static synchronized AndroidSelfUpdater updaterFor(Context activity) {
        // The class lock ensures a single updater per process. Update metadata is verified by the
        // native library.
        if (websiteUpdater == null) {
            websiteUpdater = AndroidSelfUpdater.get(
                    activity.getApplicationContext(),
                    new AndroidUpdatePolicy.Verifier() {
                        @Override
                        public boolean verify(byte[] metadata, byte[] signature) {
                            return nativeVerifyAndroidUpdate(metadata, signature);
                        }
                    });
        }
        return websiteUpdater;
    }

    /**
     * Holds the activity weakly so the updater does not keep it alive. A staged version is stored
     * statically even when the activity is gone, so a later activity can still offer it.
     */
    private static final class WebsiteUpdateCallback
            implements AndroidSelfUpdater.Callback {
        private final WeakReference<NorveRia> owner;

        WebsiteUpdateCallback(NorveRia activity) {
            owner = new WeakReference<NorveRia>(activity);
        }

        @Override
        public void onResult(int result, int version) {
            if (result != AndroidSelfUpdater.STAGED) {
                return;
            }
            // Only STAGED results update the ready version; every other result is ignored.
            websiteReadyVersion = version;
            NorveRia activity = owner.get();
            if (activity != null) {
                activity.maybeOfferStagedUpdate();
            }
        }
    }

    private void initializeSelfUpdater() {
        // Runtime failures from the update check are ignored, so startup continues without
        // updates.
        try {
            updaterFor(this).checkAndStage(new WebsiteUpdateCallback(this));
        } catch (RuntimeException ignored) {
        }
    }

    private void maybeOfferStagedUpdate() {
        // The update is offered only after the first frame, while resumed, with no online session
        // requested, a staged version present and no prompt already showing. onResume,
        // onFirstUiFrame and the staging callback all call this.
        if (!startupFirstFrameReady || !sessionLaunchVisible || onlineSessionRequested
                || isFinishing() || isDestroyed() || websiteReadyVersion <= 0
                || updatePrompt != null && updatePrompt.isShowing()) {
            return;
        }
        updatePrompt = new AlertDialog.Builder(this)
                .setTitle("Atualizar Akiyama OT")
                .setMessage("Uma nova versão foi baixada e verificada. "
                        + "O Android pode pedir sua confirmação para instalar.")
                .setNegativeButton("Depois", null)
                .setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same conditions are checked again at click time, since a session may
                        // have started while the prompt was open.
                        if (onlineSessionRequested || !sessionLaunchVisible
                                || isFinishing() || isDestroyed()) {
                            return;
                        }
                        updaterFor(NorveRia.this).requestInstall(
                                NorveRia.this,
                                new AndroidSelfUpdater.Callback() {
                                    @Override
                                    public void onResult(int result, int version) {
                                        // Only FAILED results reach the user, as a toast, and only
                                        // while the activity is still alive.
                                        if (result != AndroidSelfUpdater.FAILED
                                                || isFinishing() || isDestroyed()) {
                                            return;
                                        }
                                        Toast.makeText(NorveRia.this,
                                                "Não foi possível iniciar a instalação.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                })
                .create();
        updatePrompt.show();
    }

    /**
     * Static methods implemented by the native library. The text and viewport methods are called
     * on the UI thread; the account list and error methods are called on the vault thread.
     */
    public static native void commitText(String text);
    private static native void nativeInlineViewport(int left, int top, int right,
                                                    int bottom, boolean keyboard);
    public static native void updateInlineText(String text, int start, int end,
                                               long session, boolean terminal);
    public static native void nativeCaptureRevoked();
    public static native void nativeAccountList(String snapshot);
    public static native void nativeAccountSelected(String account, String password);
    public static native void nativeAccountError(String code);
    public static native boolean nativeVerifyAndroidUpdate(byte[] metadata,
                                                           byte[] signature);


    static {
        // Loaded when the class initializes, so nativeCaptureRevoked is already bound when
        // initializeCapturePolicy calls it before super.onCreate.
        System.loadLibrary("norveria");
    }
}
