/*
 * Decides how the app starts: if a live session activity exists it is brought forward and this
 * activity finishes, otherwise a loading overlay is shown and seed preparation runs on a
 * background thread. The result of that work returns on the UI thread and sets prepared, and
 * onResume sets resumed; both paths call launchIfReady. Failures end in the overlay's error screen
 * with code 1 (preparation threw) or 2 (an activity start threw), and nothing launches after that.
 */
package com.norveria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Splash screen. It hands off to NorveRia only after seed preparation has succeeded and the
 * activity is resumed, whichever of the two happens last.
 */
public final class AkiyamaBootActivity extends Activity {
    /**
     * One background thread runs preparation off the UI thread; onDestroy calls shutdownNow, which
     * interrupts a task still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AkiyamaLoadingOverlay loading;
    private boolean resumed;
    private boolean prepared;
    private boolean launched;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If this throws, preparation never starts, so prepared stays false and the overlay
            // keeps showing code 2.
            if (AkiyamaSessionEntry.resumeExisting(this)) {
                return;
            }
        } catch (RuntimeException error) {
            loading = new AkiyamaLoadingOverlay(this);
            loading.show();
            loading.fail(2);
            return;
        }
        loading = new AkiyamaLoadingOverlay(this);
        loading.show();
        final Context appContext = getApplicationContext();
        worker.execute(new Runnable() {
            public void run() {
                boolean ready = false;
                try {
                    AkiyamaSeedPreparation.prepare(appContext);
                    ready = true;
                } catch (Exception ignored) {
                }
                // Copied into a final local because the inner Runnable can only capture final
                // values.
                final boolean preparationReady = ready;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The callback can arrive after onDestroy, when the overlay is already
                        // closed.
                        if (destroyed) {
                            return;
                        }
                        if (!preparationReady) {
                            loading.fail(1);
                            return;
                        }
                        prepared = true;
                        launchIfReady();
                    }
                });
            }
        });
    }

    private void launchIfReady() {
        // hasFailed is also true once the overlay is closed, so a failed or torn-down splash never
        // launches.
        if (!resumed || !prepared || launched || destroyed || loading.hasFailed()) {
            return;
        }
        // Set before starting the activity so a re-entrant call cannot start a second one.
        launched = true;
        try {
            startActivity(new Intent(this, NorveRia.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // Zero animations make the switch from the splash instant.
            overridePendingTransition(0, 0);
            finish();
        } catch (RuntimeException error) {
            // The flag is cleared, but fail(2) makes hasFailed true, so later resumes do not
            // retry.
            launched = false;
            loading.fail(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The overlay's timeout counts only resumed time, as in NorveRia.
        if (loading != null) {
            loading.resume();
        }
        launchIfReady();
    }

    @Override
    protected void onPause() {
        // Cleared before super so a preparation result arriving while paused waits for the next
        // onResume.
        resumed = false;
        if (loading != null) {
            loading.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        worker.shutdownNow();
        if (loading != null) {
            loading.close();
        }
        super.onDestroy();
    }
}
