package com.norveria.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norveria.AkiyamaBootActivity;
import com.norveria.NorveRia;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): runs the app in the Robolectric host, which stands in for the device, the
 * way the launcher starts it, and prints what a user would see, step by step. The engine's first
 * frame is reported here as the engine would, since the engine stand-in draws nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AkiyamaStart {
    private static void step(String text) {
        System.out.println("» " + text);
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        step("Launcher opens " + app.getPackageManager().getApplicationLabel(app.getApplicationInfo())
                + ": " + launcher.getComponent().getClassName());
        Activity boot = Robolectric.buildActivity(AkiyamaBootActivity.class, launcher).setup().get();
        step("Screen shows: " + texts(boot.getWindow().getDecorView()));

        step("Seed prepared in the background…");
        long end = System.currentTimeMillis() + 30_000L;
        while (shadowOf(boot).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No hand-off; screen shows: " + texts(boot.getWindow().getDecorView()));
            }
            Thread.sleep(10);
            shadowMainLooper().idle();
        }
        File data = new File(app.getFilesDir(), "data.zip");
        byte[] asset;
        try (InputStream input = app.getAssets().open("data.zip")) {
            asset = input.readAllBytes();
        }
        step("Installed " + data + ": " + data.length() + " bytes, equal to the bundled asset: "
                + Arrays.equals(asset, Files.readAllBytes(data.toPath())));

        Intent handOff = shadowOf(boot).getNextStartedActivity();
        step("Hand-off: " + handOff + (boot.isFinishing() ? "; splash finished" : ""));
        ActivityController<NorveRia> session = Robolectric.buildActivity(NorveRia.class, handOff).setup();
        Dialog cover = ShadowDialog.getLatestDialog();
        step("NorveRia resumed; screen shows: " + texts(cover.getWindow().getDecorView()));

        session.get().onFirstUiFrame();
        shadowMainLooper().idle();
        step("Engine's first frame; loading screen "
                + (cover.isShowing() ? "still shown" : "closed") + ", the game has the screen");
        session.pause().stop().destroy();
    }
}
