/*
 * Drives the NorveRia methods that the engine calls, each test on a fresh activity with cleared
 * EngineStandIn recordings. It covers several paths: the capture permission and the FLAG_SECURE
 * window flag, inline text edits pushed back through updateInlineText, the fatal-error dialog that
 * blocks its caller, openUrl's scheme handling and the loading cover's timeout. The timeout counts
 * only resumed time. normalizeInlineViewport's arithmetic and CapturePolicyController are tested
 * on their own. The controller runs against a FakeWindow that runs posts only when the test does.
 * Calls that block until the UI thread acts are started with engine() while Host.await drains the
 * looper.
 */
package com.norveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norveria.stubs.EngineStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<NorveRia> controller;
    private NorveRia activity;

    @Before
    public void start() {
        EngineStandIn.clear();
        controller = Robolectric.buildActivity(NorveRia.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Runs a call on a thread of its own, as the engine does, while the UI thread goes on. */
    private static Thread engine(Runnable call) throws Exception {
        // The thread is returned so that callers can join it or poll isAlive while the main looper
        // runs.
        Thread thread = new Thread(call);
        thread.start();
        return thread;
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void serverCapturePermissionDrivesTheSecureWindow() throws Exception {
        // The window starts out secure, before any permission has arrived.
        assertTrue(secure());
        AtomicInteger answer = new AtomicInteger(-2);
        // The grant comes from a non-UI thread, so it returns only once the UI thread has applied
        // it. Host.await runs the looper until then, and the answer is 1.
        Thread call = engine(() -> answer.set(activity.applyServerCapturePermission(true)));
        Host.await(() -> !call.isAlive());
        assertEquals(1, answer.get());
        assertFalse(secure());
        // On the UI thread the call applies directly: a revoke returns 0 and a grant returns 1.
        assertEquals(0, activity.applyServerCapturePermission(false));
        assertTrue(secure());
        assertEquals(1, activity.applyServerCapturePermission(true));
        int revoked = EngineStandIn.received("nativeCaptureRevoked").size();
        // Pausing secures the window again and reports exactly one nativeCaptureRevoked. While
        // paused, a grant returns 0 and the window stays secure.
        controller.pause();
        assertTrue(secure());
        assertEquals(revoked + 1, EngineStandIn.received("nativeCaptureRevoked").size());
        assertEquals(0, activity.applyServerCapturePermission(true));
        controller.resume();
    }

    private EditText inlineInput() {
        // Null until an inline edit has been shown, which is what the wait below polls on.
        return find(activity.getWindow().getDecorView(), EditText.class, null);
    }

    /** The first view of that type under the view, with that text unless the text is null. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // Depth-first, the view itself before its children, returning the first match.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Object[]> pushes() {
        return EngineStandIn.received("updateInlineText");
    }

    @Test
    public void inlineTextReachesTheEngine() throws Exception {
        // The last argument, 7, comes back as the long 7L in every push for this edit. Showing the
        // edit puts the cursor at the end (3) and gives focus. It reports a viewport but pushes no
        // text.
        engine(() -> activity.showTextEdit("Conta", "", "abc", 0, 50, 7)).join();
        Host.await(() -> inlineInput() != null);
        EditText input = inlineInput();
        assertEquals("abc", input.getText().toString());
        assertEquals(3, input.getSelectionStart());
        assertTrue(input.hasFocus());
        assertTrue(pushes().isEmpty());
        assertFalse(EngineStandIn.received("nativeInlineViewport").isEmpty());

        // Both appends are folded into a single push once the looper idles. The emoji is two
        // UTF-16 units, so the cursor is 4 + 2 = 6.
        input.getText().append("d");
        input.getText().append("\uD83D\uDE00");
        shadowMainLooper().idle();
        assertEquals(1, pushes().size());
        assertArrayEquals(new Object[] {"abcd\uD83D\uDE00", 6, 6, 7L, false}, pushes().get(0));

        // With 6 as the second argument the text stays unchanged; with 7 the emoji's two units go
        // and a push follows with the cursor at 4.
        activity.deleteInlineText(false, 6);
        shadowMainLooper().idle();
        assertEquals("abcd\uD83D\uDE00", input.getText().toString());
        activity.deleteInlineText(false, 7);
        shadowMainLooper().idle();
        assertEquals("abcd", input.getText().toString());
        assertArrayEquals(new Object[] {"abcd", 4, 4, 7L, false}, pushes().get(pushes().size() - 1));
        // A change of selection alone, with no text change, also produces a push.
        input.setSelection(1, 3);
        shadowMainLooper().idle();
        assertArrayEquals(new Object[] {"abcd", 1, 3, 7L, false}, pushes().get(pushes().size() - 1));

        // Flags 2|4|8 on the same field select the whole text (0 to 7), switch to the password
        // variation and show the keyboard. The done action then pushes with a final true and hides
        // the keyboard.
        activity.showTextEdit("Senha", "", "segredo", 2 | 4 | 8, 0, 8);
        shadowMainLooper().idle();
        assertEquals(0, input.getSelectionStart());
        assertEquals(7, input.getSelectionEnd());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                input.getInputType() & InputType.TYPE_MASK_VARIATION);
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowMainLooper().idle();
        assertArrayEquals(new Object[] {"segredo", 0, 7, 8L, true}, pushes().get(pushes().size() - 1));
        assertFalse(shadowOf(ime).isSoftInputVisible());

        // Flag 1 turns on multi-line input.
        activity.showTextEdit("Mensagem", "", "", 1, 0, 9);
        shadowMainLooper().idle();
        assertTrue((input.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // Showing the keyboard after hiding it must bring it back.
        activity.hideKeyboard();
        activity.showKeyboard();
        assertTrue(shadowOf(ime).isSoftInputVisible());
    }

    @Test
    public void fatalErrorBlocksTheEngineUntilClose() throws Exception {
        // displayFatalError does not return while the dialog is open, so it runs on its own
        // thread.
        Thread call = engine(() -> activity.displayFatalError("falha no motor"));
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NorveRia Fatal Error", shadowOf(dialog).getTitle().toString());
        // The neutral button copies the message but leaves the dialog open and the caller still
        // blocked; only the positive button releases both.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowMainLooper().idle();
        assertEquals("falha no motor", clipboard());
        assertTrue(dialog.isShowing());
        assertTrue(call.isAlive());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !call.isAlive());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openUrlAddsTheMissingScheme() {
        activity.openUrl("akiyama.example/loja");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://akiyama.example/loja", view.getDataString());
        activity.openUrl("https://akiyama.example");
        assertEquals("https://akiyama.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadingOverlayTimesOutOnResumedTimeAndClosesOnFirstFrame() {
        // The cover dialog is shown during setup, with a 90-second budget that counts only resumed
        // time.
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(cover.getWindow().getDecorView()).contains("Iniciando o cliente…"));
        // 60 s resumed, then 120 s paused that must not count, then resumed again.
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        controller.pause();
        shadowMainLooper().idleFor(Duration.ofSeconds(120));
        controller.resume();
        // 80 s of the 90 s budget are used (a little more for the start itself), the pause not.
        shadowMainLooper().idleFor(Duration.ofSeconds(20));
        assertFalse(Host.texts(cover.getWindow().getDecorView()).toString().contains("AK-LOAD-3"));
        // Ten more seconds bring resumed time past 90 s, so the failure text with AK-LOAD-3
        // appears, and the copy button copies only the code.
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        List<String> texts = Host.texts(cover.getWindow().getDecorView());
        assertTrue(texts.contains("Não foi possível iniciar. Código AK-LOAD-3. Feche e abra o aplicativo."));
        find(cover.getWindow().getDecorView(), Button.class, "Copiar diagnóstico").performClick();
        assertEquals("AK-LOAD-3", clipboard());

        // A fresh activity's cover is closed by onFirstUiFrame once the looper runs.
        ActivityController<NorveRia> next = Robolectric.buildActivity(NorveRia.class).setup();
        Dialog nextCover = ShadowDialog.getLatestDialog();
        assertTrue(nextCover.isShowing());
        next.get().onFirstUiFrame();
        shadowMainLooper().idle();
        assertFalse(nextCover.isShowing());
        next.pause().stop().destroy();
    }

    @Test
    public void viewportEdges() {
        // A zero width in the first box, a zero height in the third box, or 0 as the thirteenth
        // argument all make the result null.
        assertNull(NorveRia.normalizeInlineViewport(0, 0, 0, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 2400,
                Integer.MAX_VALUE, true));
        assertNull(NorveRia.normalizeInlineViewport(0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 100, 1080, 100,
                Integer.MAX_VALUE, true));
        assertNull(NorveRia.normalizeInlineViewport(0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 2400,
                0, true));
        // Results are scaled to 100000. 1400 of 2400 gives 1400 * 100000 / 2400 = 58333.3,
        // truncated to 58333, with a final 1.
        assertArrayEquals(new int[] {0, 0, 100000, 58333, 1}, NorveRia.normalizeInlineViewport(
                0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 2400, 1400, true));
        // A bottom of 2000 gives 83333 with a final 0. A bottom of 1999 gives 83291.6, truncated
        // to 83291, with a final 1 when the last argument is true and 0 when it is false.
        assertArrayEquals(new int[] {0, 0, 100000, 83333, 0}, NorveRia.normalizeInlineViewport(
                0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 2000, Integer.MAX_VALUE, true));
        assertArrayEquals(new int[] {0, 0, 100000, 83291, 1}, NorveRia.normalizeInlineViewport(
                0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 1999, Integer.MAX_VALUE, true));
        assertArrayEquals(new int[] {0, 0, 100000, 83291, 0}, NorveRia.normalizeInlineViewport(
                0, 0, 1080, 2400, 0, 0, 1080, 2400, 0, 0, 1080, 1999, Integer.MAX_VALUE, false));
    }

    /** A window whose flag the tests read, and a UI thread that runs posts only when told. */
    private static final class FakeWindow implements CapturePolicyController.WindowAdapter,
            CapturePolicyController.UiDispatcher {
        /**
         * Posted work is only collected, so the test decides when the UI thread runs it, and in
         * which order.
         */
        boolean secure;
        boolean uiThread = true;
        final List<Runnable> posted = new ArrayList<>();

        public void setSecure(boolean value) { secure = value; }
        public boolean isSecure() { return secure; }
        public boolean isUiThread() { return uiThread; }
        public void post(Runnable work) { posted.add(work); }
    }

    @Test
    public void capturePolicyGenerationsAndTimeout() throws Exception {
        FakeWindow window = new FakeWindow();
        // The third argument is how long a request made off the UI thread waits for its post to
        // run.
        CapturePolicyController policy = new CapturePolicyController(window, window, 50L);
        // Before resumeSecure the grant is accepted, yet capture stays off and the window stays
        // secure; after resumeSecure the same call clears the flag.
        assertTrue(policy.apply(true));
        assertFalse(policy.isCaptureAllowed());
        assertTrue(window.secure);

        assertTrue(policy.resumeSecure());
        assertTrue(policy.apply(true));
        assertTrue(policy.isCaptureAllowed());
        assertFalse(window.secure);

        // Off the UI thread, a request that the UI thread never runs times out and is secured.
        window.uiThread = false;
        // Off the UI thread the call posts twice and returns false after the wait runs out.
        // Running the second post secures the window.
        assertFalse(policy.apply(true));
        assertEquals(2, window.posted.size());
        window.posted.get(1).run();
        assertTrue(window.secure);
        assertFalse(policy.isCaptureAllowed());
        // The late request finds a newer generation and falls back to secure.
        window.posted.get(0).run();
        assertTrue(window.secure);
        assertFalse(policy.isCaptureAllowed());

        window.uiThread = true;
        // Back on the UI thread, a lifecycle revoke followed by a refusal leaves the window
        // secure.
        assertTrue(policy.revokeForLifecycle());
        assertTrue(policy.apply(false));
        assertTrue(window.secure);
    }
}
