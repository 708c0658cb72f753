/*
 * Keeps a foreground service with an ongoing notification alive while a game session is requested,
 * with static start and stop entry points. SessionGate gives each start a new epoch, which travels
 * in the start intent and in the notification's stop action, so onStartCommand can ignore stale
 * starts and stale stop taps. The static fields running, lastStatus and diagnostics report state
 * to callers, and emit records a status code at each transition. stop only calls stopService once
 * the service has reached the foreground; earlier starts are settled inside onStartCommand.
 */
package com.norveria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class GameSessionService extends Service {
    private static final String CHANNEL = "akiyama_live_session_v1";
    private static final String START = "com.akiyama.ot.GAME_SESSION_START";
    private static final String STOP = "com.akiyama.ot.GAME_SESSION_STOP";
    private static final String EPOCH = "sessionEpoch";
    private static final int NOTIFICATION = 23010;
    private static volatile boolean running;
    private static volatile int lastStatus;
    private static final SessionGate GATE = new SessionGate();
    /**
     * Epoch of the start now in the foreground, or -1 when there is none.
     */
    private long activeEpoch = -1;
    private static volatile RuntimeDiagnostics diagnostics;

    /**
     * Holds the latest start epoch and whether a session is still wanted. All its methods lock the
     * gate, so the three fields change together. stoppedByUser blocks permits and hasRequest until
     * the next begin.
     */
    static final class SessionGate {
        private long epoch;
        private boolean requested;
        private boolean stoppedByUser;

        synchronized long begin() {
            // Wraps to 1 instead of overflowing, so epochs stay positive and never equal the -1
            // used for a missing extra.
            epoch = epoch == Long.MAX_VALUE ? 1 : epoch + 1;
            requested = true;
            stoppedByUser = false;
            return epoch;
        }

        synchronized boolean hasRequest() {
            return requested && !stoppedByUser;
        }

        synchronized boolean permits(long requestEpoch) {
            return requested && !stoppedByUser && requestEpoch == epoch;
        }

        /**
         * Withdraws the request only if no newer start has begun, so an old failed start can't
         * cancel a newer one.
         */
        synchronized void cancel(long requestEpoch) {
            if (requestEpoch == epoch) {
                requested = false;
            }
        }

        synchronized void end() {
            requested = false;
        }

        synchronized void userStop() {
            requested = false;
            stoppedByUser = true;
        }

        /**
         * Honours a notification stop only for the current epoch while a request is live; an older
         * notification's action returns false and changes nothing.
         */
        synchronized boolean userStop(long requestEpoch) {
            if (!permits(requestEpoch)) {
                return false;
            }
            userStop();
            return true;
        }
    }

    /**
     * Class-level locking keeps begin and sending the intent from interleaving with stop's end. If
     * sending fails, only this epoch's request is withdrawn.
     */
    public static synchronized void start(Context context) {
        if (context == null) return;
        final long requestEpoch = GATE.begin();
        emit(1);
        try {
            Context application = context.getApplicationContext();
            if (application != null) context = application;
            Intent intent = new Intent(context, GameSessionService.class)
                    .setAction(START).putExtra(EPOCH, requestEpoch);
            // On O and later the service must call startForeground soon after this; onStartCommand
            // does so, also for a start that it refuses and stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException error) {
            GATE.cancel(requestEpoch);
            emit(5);
        }
    }

    public static synchronized void stop(Context context) {
        // Ending the request first makes onStartCommand refuse or finish any start still on its
        // way.
        GATE.end();
        emit(4);
        if (context == null) return;
        // A start not yet in the foreground is left to onStartCommand, which refuses it after
        // startForeground: on O and later, stopping the service before that crashes the app.
        if (!running) return;
        try {
            Context application = context.getApplicationContext();
            if (application != null) context = application;
            context.stopService(new Intent(context, GameSessionService.class));
        } catch (RuntimeException error) {
            emit(5);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static int getLastStatus() {
        return lastStatus;
    }

    public static synchronized void setDiagnostics(RuntimeDiagnostics value) {
        diagnostics = value;
    }

    /**
     * Clears the sink only if it is still the registered one, so an older owner can't remove a
     * newer sink.
     */
    public static synchronized void clearDiagnostics(RuntimeDiagnostics value) {
        if (diagnostics == value) diagnostics = null;
    }

    /**
     * Reads the sink once into a local and swallows its exceptions, so reporting never breaks a
     * start or a stop.
     */
    private static void emit(int status) {
        lastStatus = status;
        RuntimeDiagnostics sink = diagnostics;
        if (sink != null) {
            try {
                sink.record(34, status, 0);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an absent extra gives -1, which never matches an epoch because begin
        // starts at 1.
        long requestEpoch = intent != null ? intent.getLongExtra(EPOCH, -1) : -1;
        if (intent != null && STOP.equals(intent.getAction())) {
            long stopEpoch = intent.getLongExtra(EPOCH, -1);
            if (GATE.userStop(stopEpoch)) {
                emit(3);
                finishSession();
            }
            return START_NOT_STICKY;
        }
        if (intent == null || !START.equals(intent.getAction())
                || !GATE.permits(requestEpoch)) {
            // If a request is live for another epoch, the service is left alone; it stops only
            // when nothing at all is requested.
            if (!GATE.hasRequest()) {
                // A refused START came from startForegroundService, so startForeground runs
                // before the service stops.
                if (intent != null && START.equals(intent.getAction())
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        startForeground(NOTIFICATION, notification(requestEpoch));
                    } catch (RuntimeException ignored) {
                    }
                }
                finishSession();
            }
            return START_NOT_STICKY;
        }
        try {
            Notification notification = notification(requestEpoch);
            // From API 34 the call also names the special-use foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // running is set only after startForeground succeeds, and stop checks it before
            // calling stopService.
            activeEpoch = requestEpoch;
            running = true;
            emit(2);
            // A stop() that found the service not yet running left this start to end here.
            if (!GATE.hasRequest()) finishSession();
        } catch (RuntimeException error) {
            GATE.cancel(requestEpoch);
            emit(5);
            finishSession();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(long requestEpoch) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Sessão de jogo",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Sessão online solicitada pelo jogador e Auxiliar do Nimbus Online.");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE exists from API 23 onward. FLAG_UPDATE_CURRENT replaces the extras of a
        // matching PendingIntent, so the stop action carries the newest epoch.
        int immutable = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent open = PendingIntent.getActivity(this, 23011,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(getPackageName(), "com.norveria.NorveRia")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                immutable);
        PendingIntent stop = PendingIntent.getService(this, 23012,
                new Intent(this, GameSessionService.class).setAction(STOP)
                        .putExtra(EPOCH, requestEpoch), immutable);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(getApplicationInfo().icon).setContentTitle("Nimbus Online")
                .setContentText("Sessão de jogo ativa • Auxiliar disponível")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_LOW)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(android.R.drawable.ic_menu_view, "Voltar ao jogo", open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Parar segundo plano", stop)
                .build();
    }

    /**
     * Failures from stopForeground are swallowed so that stopSelf still runs.
     */
    private void finishSession() {
        running = false;
        activeEpoch = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (RuntimeException ignored) {
        }
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task counts as a user stop, so no start is permitted again until the next
        // start() call.
        GATE.userStop();
        emit(6);
        finishSession();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Only running is cleared here; the gate keeps whatever request state it had.
        running = false;
        emit(7);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
