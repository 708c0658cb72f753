/*
 * Tracks the current session activity through a weak reference. resumeExisting uses it to bring
 * NorveRia forward instead of starting a new one.
 */
package com.norveria;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

final class AkiyamaSessionEntry {
    private static WeakReference<Activity> current =
            new WeakReference<Activity>(null);

    static void attach(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    static void detach(Activity activity) {
        // Only the instance still recorded is cleared, so an older instance's detach cannot erase
        // a newer attach.
        if (current.get() == activity) {
            current.clear();
        }
    }

    static boolean resumeExisting(Activity requester) {
        Activity activity = current.get();
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            return false;
        }
        Intent intent = new Intent(requester, NorveRia.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Started from the live activity while the intent is built on the requester, which then
        // finishes without animation.
        activity.startActivity(intent);
        requester.overridePendingTransition(0, 0);
        requester.finish();
        return true;
    }
}
