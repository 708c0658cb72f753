/*
 * Switches a window between secure and capture-allowed states, falling back to secure whenever a
 * change can't be confirmed. Every request bumps a shared generation counter. applyOnUi runs on
 * the UI thread, either directly or through post, and commits only if the counter still holds its
 * request's value, so newer requests and revokes cancel older ones. closing starts true, so
 * capture stays blocked until resumeSecure runs.
 */
package com.norveria;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class CapturePolicyController {
    interface WindowAdapter {
        void setSecure(boolean secure);

        boolean isSecure();
    }

    interface UiDispatcher {
        boolean isUiThread();
        void post(Runnable work);
    }

    private final WindowAdapter window;
    private final UiDispatcher ui;
    private final AtomicLong generation = new AtomicLong();
    private final long timeoutMs;
    /**
     * While true, any request to allow capture becomes a secure request.
     */
    private volatile boolean closing = true;
    private volatile boolean secureConfirmed = false;
    private volatile boolean captureAllowed = false;

    CapturePolicyController(WindowAdapter window, UiDispatcher ui, long timeoutMs) {
        this.window = window;
        this.ui = ui;
        this.timeoutMs = timeoutMs;
    }

    boolean isCaptureAllowed() {
        return captureAllowed;
    }

    /**
     * Clears captureAllowed first so a failure never leaves capture reported as allowed; it
     * returns whether the window read back as secure.
     */
    private boolean forceSecure() {
        captureAllowed = false;
        secureConfirmed = false;
        try {
            window.setSecure(true);
            secureConfirmed = window.isSecure();
        } catch (RuntimeException error) {
            secureConfirmed = false;
        }
        return secureConfirmed;
    }

    boolean revokeForLifecycle() {
        closing = true;
        generation.incrementAndGet();
        return forceSecure();
    }

    /**
     * Securing before clearing closing means the window is already secure when allow requests
     * start being honoured.
     */
    boolean resumeSecure() {
        generation.incrementAndGet();
        boolean confirmed = forceSecure();
        closing = false;
        return confirmed;
    }

    /**
     * A stale request secures the window instead of applying. After writing, the flag is read back
     * and the generation is rechecked, and a mismatch in either falls back to secure.
     */
    private boolean applyOnUi(boolean allowed, long expected) {
        if (generation.get() != expected || (allowed && closing)) {
            return forceSecure();
        }
        try {
            secureConfirmed = false;
            window.setSecure(!allowed);
            boolean confirmed = window.isSecure();
            if (confirmed != !allowed || generation.get() != expected) {
                forceSecure();
                return false;
            }
            secureConfirmed = confirmed;
            captureAllowed = allowed;
            return true;
        } catch (RuntimeException error) {
            forceSecure();
            return false;
        }
    }

    boolean apply(boolean reportedAllowed) {
        boolean allowed = reportedAllowed && !closing;
        // When closing with the window already confirmed secure, nothing needs doing, so it
        // reports success.
        if (!allowed && closing && secureConfirmed) {
            return true;
        }
        final long expected = generation.incrementAndGet();
        if (ui.isUiThread()) {
            return applyOnUi(allowed, expected);
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        try {
            final boolean requestedAllowed = allowed;
            ui.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        success.set(applyOnUi(requestedAllowed, expected));
                    } finally {
                        done.countDown();
                    }
                }
            });
        } catch (RuntimeException error) {
            // A failed post bumps the generation, so a task that still runs later secures the
            // window instead of applying.
            generation.incrementAndGet();
            return false;
        }
        try {
            if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return success.get();
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // On a timeout or an interrupt, a late task sees the new generation and secures the
        // window, and a separate forceSecure is queued as well.
        generation.incrementAndGet();
        try {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    forceSecure();
                }
            });
        } catch (RuntimeException ignored) {
        }
        return false;
    }
}
