/*
 * Exercises the boot activity that installs the bundled data.zip asset into the files directory
 * and then hands off to NorveRia, together with AkiyamaSeedPreparation behind it. Each test
 * launches through the package's launch intent and waits with Host.await for the started-activity
 * intent. It then checks the file at the seed path. A foreign file or a symbolic link at that path
 * must be left as found, a directory there must show a failure code, and a live session must be
 * brought forward instead of a new one being started. The session started by a test is torn down
 * after it, so no NorveRia outlives its test.
 */
package com.norveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataSeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path the seed is installed to; tests pre-create, replace or delete it to set up each
     * case.
     */
    private final File data = new File(app.getFilesDir(), "data.zip");
    private ActivityController<NorveRia> session;

    @After
    public void closeSession() {
        if (session != null) session.pause().stop().destroy();
    }

    /**
     * The launcher intent starts the boot activity the way the home screen would.
     */
    private ActivityController<AkiyamaBootActivity> launch() {
        return Robolectric.buildActivity(AkiyamaBootActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    private byte[] asset() throws Exception {
        try (InputStream input = app.getAssets().open("data.zip")) {
            return input.readAllBytes();
        }
    }

    /** Waits for the boot activity to hand off, and returns the hand-off Intent. */
    private Intent handOff(Activity boot) throws Exception {
        // Peeking waits without taking the intent; getNextStartedActivity then removes it, so one
        // hand-off is read only once.
        Host.await(() -> shadowOf(boot).peekNextStartedActivity() != null);
        return shadowOf(boot).getNextStartedActivity();
    }

    @Test
    public void freshInstallHandsOffWithDataInstalled() throws Exception {
        Activity boot = launch().get();
        // The preparing text must already be on screen right after setup, before any hand-off.
        assertTrue(Host.texts(boot.getWindow().getDecorView()).contains("Preparando recursos…"));
        Intent intent = handOff(boot);
        assertEquals(NorveRia.class.getName(), intent.getComponent().getClassName());
        assertTrue(boot.isFinishing());
        // A fresh install must end with the file byte-for-byte equal to the bundled asset.
        assertArrayEquals(asset(), Files.readAllBytes(data.toPath()));
        // Starting NorveRia with the hand-off intent must not make it finish at once.
        session = Robolectric.buildActivity(NorveRia.class, intent).setup();
        assertFalse(session.get().isFinishing());
    }

    @Test
    public void splashLeftInBackgroundPastTheTimeoutStillHandsOff() throws Exception {
        ActivityController<AkiyamaBootActivity> boot;
        // Holding the seed's lock keeps preparation running while the splash is away.
        synchronized (AkiyamaSeedPreparation.class) {
            boot = launch().pause();
            // 91 seconds pass while the splash is paused and the lock still blocks preparation,
            // which is past the boot timeout; time spent away must not turn into a failed start.
            shadowMainLooper().idleFor(Duration.ofSeconds(91));
        }
        // The lock was released at the end of the block, so after resuming, preparation can finish
        // and hand off.
        boot.resume();
        assertEquals(NorveRia.class.getName(), handOff(boot.get()).getComponent().getClassName());
    }

    @Test
    public void unknownArchiveAndSymbolicLinkAreKept() throws Exception {
        // A file at the seed path with contents of unknown origin must still get a hand-off, and
        // must survive it byte for byte.
        Files.write(data.toPath(), "seed of another build".getBytes("UTF-8"));
        handOff(launch().get());
        assertEquals("seed of another build", new String(Files.readAllBytes(data.toPath()), "UTF-8"));

        // The file is moved aside and a symbolic link is put in its place; the link must not be
        // followed and written through, so both the link and the target's bytes stay as they were.
        Path target = new File(app.getFilesDir(), "elsewhere.zip").toPath();
        Files.move(data.toPath(), target);
        Files.createSymbolicLink(data.toPath(), target);
        handOff(launch().get());
        assertTrue(Files.isSymbolicLink(data.toPath()));
        assertEquals("seed of another build", new String(Files.readAllBytes(target), "UTF-8"));
    }

    @Test
    public void unreadableDataShowsFailureCode() throws Exception {
        // A directory at the seed path cannot be read as the archive. Boot must show code
        // AK-LOAD-1, start nothing and leave the directory where it is.
        assertTrue(data.mkdir());
        Activity boot = launch().get();
        Host.await(() -> Host.texts(boot.getWindow().getDecorView()).contains(
                "Não foi possível iniciar. Código AK-LOAD-1. Feche e abra o aplicativo."));
        assertNull(shadowOf(boot).getNextStartedActivity());
        assertTrue(data.isDirectory());
    }

    @Test
    public void consumePreparedIsOneShotAndRefusesChangedFile() throws Exception {
        // After one prepare, consumePrepared answers true once and then false.
        AkiyamaSeedPreparation.prepare(app);
        assertTrue(AkiyamaSeedPreparation.consumePrepared(app));
        assertFalse(AkiyamaSeedPreparation.consumePrepared(app));

        AkiyamaSeedPreparation.prepare(app);
        // Appending a single byte after preparing changes the file, so consumption refuses it.
        Files.write(data.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        assertFalse(AkiyamaSeedPreparation.consumePrepared(app));
    }

    @Test
    public void bootBringsLiveSessionForward() throws Exception {
        // A NorveRia session is already running; deleting the seed afterwards shows that the next
        // boot does not reinstall it.
        session = Robolectric.buildActivity(NorveRia.class, handOff(launch().get())).setup();
        Files.delete(data.toPath());
        Activity boot = launch().get();
        assertTrue(boot.isFinishing());
        // The forward intent is recorded on the running session's activity, and it carries
        // REORDER_TO_FRONT so that the existing instance is reused.
        Intent forward = shadowOf(session.get()).getNextStartedActivity();
        assertEquals(NorveRia.class.getName(), forward.getComponent().getClassName());
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(data.exists());
    }
}
