/*
 * Tests runtime diagnostics from several sides. The dialog the activity opens shows a JSON report
 * of the current run and of the previous one, and its positive button copies that report. Its
 * neutral settings button is offered only while a restriction is confirmed. The suite also covers
 * RuntimeNetworkState.confirmedRestriction on its own and RuntimeDiagnostics.validate on
 * hand-built snapshots. The 64-event ring is driven through an injected Clock and an in-memory
 * Storage, with awaitIdleForTests used to wait for its asynchronous writes.
 */
package com.norveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the diagnostics dialog and returns it with its report text. */
    private static AlertDialog open(NorveRia activity) {
        // Every call to open asserts that the dialog is showing and has the expected title, so
        // callers only need to read the report.
        activity.showRuntimeDiagnostics();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Akiyama OT — Diagnóstico V23", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static String report(AlertDialog dialog) {
        // Joins every text under the dialog's view with newlines; the copied clipboard text must
        // equal exactly this string.
        return String.join("\n", Host.texts(shadowOf(dialog).getView()));
    }

    @Test
    public void dialogShowsThisRunThenAsPreviousRun() throws Exception {
        ActivityController<NorveRia> first = Robolectric.buildActivity(NorveRia.class).setup();
        first.get().recordNativeDiagnostic(31, 7, 1234);
        AlertDialog dialog = open(first.get());
        String report = report(dialog);
        assertTrue(report.contains("{\"current\":{\"v\":1,"));
        // The recorded event appears with a fourth number appended after the three that were
        // passed in.
        assertTrue(report.contains("[31,7,1234,"));
        // A first run has no stored earlier snapshot, so previous is null.
        assertTrue(report.contains("\"previous\":null"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true makes Host.await drain the main looper once, so work
        // posted by the click runs.
        Host.await(() -> true);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.dismiss();
        first.pause().stop().destroy();

        File current = new File(app.getNoBackupFilesDir(), "runtime-diagnostics-v1/current.json");
        // Waits until the destroyed run has written current.json with an event [7,0,0,...], so the
        // second activity reports a finished snapshot as previous.
        Host.await(() -> current.exists() && read(current).contains("[7,0,0,"));
        ActivityController<NorveRia> second = Robolectric.buildActivity(NorveRia.class).setup();
        String previous = report(open(second.get()));
        // Only the text after "previous": is searched, so the event must come from the earlier
        // run's snapshot and not from the current one.
        assertTrue(previous.substring(previous.indexOf("\"previous\":")).contains("[31,7,1234,"));
        second.pause().stop().destroy();
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so Host.await keeps polling
     * instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        } catch (Exception error) {
            return "";
        }
    }

    @Test
    public void settingsButtonOnlyUnderRestriction() throws Exception {
        ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
        AlertDialog dialog = open(controller.get());
        // With no restriction the neutral button has empty text, meaning settings are not offered.
        assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().length());
        dialog.dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tells every registered network callback that the network is blocked, as the system
        // would.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onBlockedStatusChanged(null, true);
        }
        dialog = open(controller.get());
        assertEquals("Configurações do app", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await(() -> true);
        // The settings button opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onBlockedStatusChanged(null, false);
        }
        // After unblocking, the background restriction alone must bring the button back; pause and
        // resume make the activity read it again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        controller.pause().resume();
        dialog = open(controller.get());
        assertEquals("Configurações do app", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void restrictionCases() {
        // The third argument alone confirms. 1 in the first argument confirms even with 0 in the
        // second, and 16 confirms with 3 but not with 2. The combination 2|4|32 does not confirm
        // even with 3.
        assertTrue(RuntimeNetworkState.confirmedRestriction(0, 0, true));
        assertTrue(RuntimeNetworkState.confirmedRestriction(1, 0, false));
        assertTrue(RuntimeNetworkState.confirmedRestriction(16, 3, false));
        assertFalse(RuntimeNetworkState.confirmedRestriction(16, 2, false));
        assertFalse(RuntimeNetworkState.confirmedRestriction(2 | 4 | 32, 3, false));
    }

    /**
     * Fixed header fields; validate appends the events and closes the array and object, so each
     * case varies only the event list.
     */
    private static final String HEAD = "{\"v\":1,\"generation\":\"0123456789abcdef0123456789abcdef\",\"pid\":42,"
            + "\"wall\":1000,\"elapsed\":5,\"events\":[";

    private static String validate(String events) {
        return RuntimeDiagnostics.validate((HEAD + events + "]}").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void validateAcceptsOnlyWellFormedSnapshots() {
        // An empty event list is valid, and 40, 65535 and 3600000 are accepted as the largest
        // values in the first three positions.
        assertNotNull(validate(""));
        assertNotNull(validate("[1,0,0,0],[40,65535,3600000,0]"));
        // The fourth numbers may not decrease, going 5 then 4 is refused, and 41 or 3600001 is one
        // past what is allowed.
        assertNull(validate("[1,0,0,5],[2,0,0,4]"));
        assertNull(validate("[41,0,0,0]"));
        assertNull(validate("[1,0,3600001,0]"));
        // A trailing comma or a trailing space makes the snapshot invalid; parsing admits nothing
        // beyond the exact shape.
        assertNull(validate("[1,0,0,0],"));
        assertNull(validate("[1,0,0,0] "));
        assertNull(validate("[1,0,0,0]".replace('1', 'é')));
        // A pid of 2147483648, one above the largest int, is refused, and so is empty input.
        assertNull(RuntimeDiagnostics.validate(HEAD.replace("42", "2147483648").concat("]}").getBytes()));
        assertNull(RuntimeDiagnostics.validate(new byte[0]));
        // One event plus 64 more makes 65, one more than the ring holds, so validate refuses it.
        StringBuilder many = new StringBuilder("[1,0,0,0]");
        for (int i = 1; i < 65; i++) many.append(",[1,0,0,0]");
        assertNull(validate(many.toString()));
    }

    @Test
    public void ringKeepsNewestSixtyFourEvents() throws Exception {
        // Elapsed time starts at 100 and each record below advances it by one, so event i is
        // recorded at 100 + i.
        final long[] now = {100};
        RuntimeDiagnostics.Clock clock = new RuntimeDiagnostics.Clock() {
            public long wall() { return 1000; }
            public long elapsed() { return now[0]; }
        };
        // files[0] holds the current snapshot and files[1] the previous one, in memory in place of
        // disk.
        final byte[][] files = new byte[2][];
        RuntimeDiagnostics.Storage storage = new RuntimeDiagnostics.Storage() {
            public byte[] current() { return files[0]; }
            public byte[] previous() { return files[1]; }
            public void current(byte[] data) { files[0] = data; }
            public void previous(byte[] data) { files[1] = data; }
        };
        RuntimeDiagnostics diagnostics = new RuntimeDiagnostics(storage, clock, 42,
                "0123456789abcdef0123456789abcdef");
        // Seventy events pass through a ring of 64, so events 1 to 6 are dropped. Event i shows as
        // [20,i,0,i]: its fourth number is the elapsed time 100 + i less the 100 at construction.
        for (int i = 1; i <= 70; i++) {
            now[0]++;
            diagnostics.record(20, i, 0);
        }
        // Code 41 is outside what validate accepts, and the snapshot below still ends with event
        // 70, so this event is not stored.
        diagnostics.record(41, 0, 0);
        // Writes to storage happen off the calling thread, so the test waits up to 5000 ms for
        // them before reading files[0].
        assertTrue(diagnostics.awaitIdleForTests(5000));
        String current = RuntimeDiagnostics.validate(files[0]);
        assertNotNull(current);
        assertTrue(current.contains("\"events\":[[20,7,0,7],"));
        assertTrue(current.endsWith("[20,70,0,70]]}"));
        // Splitting on "[20," and subtracting one counts the events in the snapshot.
        assertEquals(64, current.split("\\[20,").length - 1);
        diagnostics.shutdownForTests();
    }
}
