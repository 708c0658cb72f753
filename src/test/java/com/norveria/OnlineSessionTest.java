/*
 * Checks the game session that NorveRia runs in GameSessionService. Robolectric only records the
 * start intent the activity sends, so each test hands that intent to a built service and then
 * reads the service's foreground notification, self-stop and running flag. SessionGate numbers
 * starts with epochs, so a stop from an older notification, or a stop taken before its start
 * arrives, acts only on the request it belongs to.
 */
package com.norveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The start the activity asked for, delivered to the service as the host would. */
    private static ServiceController<GameSessionService> deliver(Intent start) {
        assertEquals("com.akiyama.ot.GAME_SESSION_START", start.getAction());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 on the freshly
        // created service.
        return Robolectric.buildService(GameSessionService.class, start).create().startCommand(0, 1);
    }

    private static Intent stopAction(Notification notification) {
        assertEquals("Parar segundo plano", notification.actions[1].title.toString());
        // actions[1] is the stop button; the intent saved in its PendingIntent is copied so it can
        // be replayed later, after newer notifications have replaced it.
        return new Intent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
    }

    @Test
    public void sessionRunsInForegroundUntilItsOwnStopAction() throws Exception {
        ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
        controller.get().startOnlineSession();
        // Asking for POST_NOTIFICATIONS does not hold back the start intent taken next.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        ServiceController<GameSessionService> service = deliver(shadowOf(app).getNextStartedService());
        assertTrue(GameSessionService.isRunning());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, GameSessionService.class), 0)
                .getForegroundServiceType());
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Nimbus Online", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getApplicationInfo().icon, first.getSmallIcon().getResId());
        assertEquals("Voltar ao jogo", first.actions[0].title.toString());
        Intent olderStop = stopAction(first);

        controller.get().startOnlineSession();
        deliver(shadowOf(app).getNextStartedService());
        // The second start began a newer epoch, so the stop from the first notification is refused
        // and the service keeps running.
        service.withIntent(olderStop).startCommand(0, 2);
        assertTrue(GameSessionService.isRunning());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        Intent currentStop = stopAction(shadowOf(service.get()).getLastForegroundNotification());
        // The newest stop matches the current epoch, so the service leaves foreground, stops
        // itself and clears isRunning.
        service.withIntent(currentStop).startCommand(0, 3);
        assertFalse(GameSessionService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        controller.get().startOnlineSession();
        deliver(shadowOf(app).getNextStartedService());
        // Ending the activity while a session runs asks the service to stop.
        controller.pause().stop().destroy();
        assertEquals(GameSessionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void stopBeforeTheStartArrivesReachesForegroundFirst() throws Exception {
        ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
        controller.get().startOnlineSession();
        Intent start = shadowOf(app).getNextStartedService();
        // A stop before the service has seen the start sends no stopService. Once the start
        // arrives, the service still posts notification 23010 in foreground and only then stops
        // itself.
        controller.get().stopOnlineSession();
        assertNull(shadowOf(app).getNextStoppedService());
        ServiceController<GameSessionService> service = deliver(start);
        assertEquals(23010, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(GameSessionService.isRunning());
        controller.pause().stop().destroy();
    }

    @Test
    public void startsWhilePausedOrBeforeAStopAreDropped() throws Exception {
        ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
        controller.pause();
        // While the activity is paused, a start is dropped.
        controller.get().startOnlineSession();
        assertNull(shadowOf(app).getNextStartedService());

        controller.resume();
        // A start and its stop, both sent from another thread, leave no start intent once the main
        // thread has caught up.
        Thread engine = new Thread(() -> {
            controller.get().startOnlineSession();
            controller.get().stopOnlineSession();
        });
        engine.start();
        engine.join();
        Host.await(() -> true);
        assertNull(shadowOf(app).getNextStartedService());
        controller.pause().stop().destroy();
    }

    @Test
    public void gateEpochs() {
        GameSessionService.SessionGate gate = new GameSessionService.SessionGate();
        long first = gate.begin();
        long second = gate.begin();
        // Each begin supersedes the one before, so only the latest epoch is permitted.
        assertFalse(gate.permits(first));
        assertTrue(gate.permits(second));
        // Cancelling a superseded epoch leaves the current request standing.
        gate.cancel(first);
        assertTrue(gate.hasRequest());
        // A user stop counts only for the current epoch; it then clears the request and that
        // epoch's permit.
        assertFalse(gate.userStop(first));
        assertTrue(gate.userStop(second));
        assertFalse(gate.hasRequest());
        assertFalse(gate.permits(second));

        long third = gate.begin();
        assertTrue(gate.permits(third));
        // end withdraws the current permit, and cancelling the current epoch clears its request.
        gate.end();
        assertFalse(gate.permits(third));
        gate.cancel(gate.begin());
        assertFalse(gate.hasRequest());
    }
}
