/*
 * Tracks whether the app's network access is restricted and logs the power and connectivity
 * conditions behind that as diagnostic events. start takes an initial snapshot and, from API 24,
 * registers a default-network callback whose events update the blocked flag and run snapshot
 * again. snapshot rebuilds a bit mask and the restricted flag, which hasRestriction reads from any
 * thread. close unregisters the callback so a later start can register it again.
 */
package com.norveria;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.PowerManager;

public final class RuntimeNetworkState {
  private final Context context; private final RuntimeDiagnostics diagnostics;
  private ConnectivityManager manager; private ConnectivityManager.NetworkCallback callback;
  private volatile boolean networkBlocked, restricted;

  public RuntimeNetworkState(Context context, RuntimeDiagnostics diagnostics) {
    this.context = context.getApplicationContext(); this.diagnostics = diagnostics;
  }

  /**
   * Diagnostics errors are swallowed so reporting cannot break tracking; value is always 0, so
   * only the event and reason are logged.
   */
  private void emit(int event, int reason) { try { if (diagnostics != null) diagnostics.record(event, reason, 0); } catch (Throwable ignored) {}
  }
  public synchronized void start() {
    // Registration happens at most once until close clears callback; below API 24 only the single
    // snapshot is taken.
    snapshot(); if (callback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
    try {
      manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return;
      callback = new ConnectivityManager.NetworkCallback() {
        // A new or lost default network clears the blocked flag until onBlockedStatusChanged
        // reports otherwise.
        public void onAvailable(Network network) { networkBlocked = false; emit(38, 1); snapshot(); }
        public void onLost(Network network) { networkBlocked = false; emit(38, 2); snapshot(); }
        public void onBlockedStatusChanged(Network network, boolean blocked) {
          emit(37, blocked ? 1 : 0); networkBlocked = blocked; snapshot();
        }
      };
      Api24.register(manager, callback);
    } catch (Throwable ignored) { callback = null; emit(35, 1 << 15); }
  }

  public synchronized void snapshot() {
    // Bits in flags: 1 background restricted, 2 power save, 4 device idle, 8 ignoring battery
    // optimizations, 16 metered, 32 interactive, 1<<15 a failed query; status is the
    // restrict-background status on API 24 and later, otherwise 0.
    int flags = 0, status = 0;
    try {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Each versioned call sits behind its SDK check and is reached through a holder class.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager != null && Api28.restricted(activityManager)) flags |= 1;
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (power != null) {
        if (power.isPowerSaveMode()) flags |= 2;
        if (power.isInteractive()) flags |= 32;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { if (Api23.idle(power)) flags |= 4;
          if (Api23.ignored(power, context.getPackageName())) flags |= 8; }
      }
      ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity != null) {
        if (connectivity.isActiveNetworkMetered()) flags |= 16;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) status = Api24.restriction(connectivity);
      }
    } catch (Throwable ignored) { flags |= 1 << 15; }
    // For example, flags 16 with status RESTRICT_BACKGROUND_STATUS_ENABLED gives true, while flags
    // 16 with any other status and no block gives false.
    restricted = confirmedRestriction(flags, status, networkBlocked);
    emit(35, flags); emit(36, status);
  }
  static boolean confirmedRestriction(int flags, int status, boolean blocked) {
    // Restricted when blocked, background-restricted, or data saver is enabled on a
    // metered network.
    return blocked || (flags & 1) != 0 || (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED && (flags & 16) != 0);
  }
  /**
   * Reads the volatile field without locking, returning the result of the latest completed
   * snapshot.
   */
  public boolean hasRestriction() { return restricted; }

  public synchronized void close() {
    // Unregister errors are ignored and the fields are cleared regardless, so a later start
    // registers afresh.
    if (manager != null && callback != null) try { manager.unregisterNetworkCallback(callback); } catch (Throwable ignored) {}
    callback = null; manager = null;
  }

  private static class Api24 {
    static void register(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
      manager.registerDefaultNetworkCallback(callback);
    }
    static int restriction(ConnectivityManager manager) { return manager.getRestrictBackgroundStatus(); }
  }
  private static class Api28 {
    static boolean restricted(ActivityManager manager) { return manager.isBackgroundRestricted(); }
  }
  private static class Api23 {
    static boolean idle(PowerManager power) { return power.isDeviceIdleMode(); }
    static boolean ignored(PowerManager power, String packageName) {
      return power.isIgnoringBatteryOptimizations(packageName);
    }
  }
}
