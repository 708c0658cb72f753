/*
 * Handles the installer status broadcast for the session that AndroidSelfUpdater.requestInstall
 * stored in the "android_update_installer" preferences. A status needing user action opens the
 * system confirmation screen; any other clears the stored session and saves it as lastStatus.
 */
package com.norveria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public final class AndroidUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !(context.getPackageName() + ".UPDATE_STATUS").equals(intent.getAction())) return;
        SharedPreferences preferences = context.getSharedPreferences("android_update_installer",
                Context.MODE_PRIVATE);
        int pendingSession = preferences.getInt("session", -1);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Action, session id extra and data URI must all match the stored session, otherwise the
        // intent is ignored.
        if (pendingSession < 0 || sessionId != pendingSession || intent.getData() == null
                || !("akiyama-update://session/" + pendingSession).equals(intent.getData().toString())) return;

        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Uma ação pendente não encerra a sessão.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // A receiver context has no task, so NEW_TASK is needed.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmation);
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }
        preferences.edit().remove("session").putInt("lastStatus", status).commit();
    }
}
