/*
 * Starts NorveRia under Robolectric with the single-top, reorder-to-front hand-off intent. Through
 * the calls EngineStandIn recorded, it checks that create sends nativeCaptureRevoked once and
 * resume sends it a second time, and that the latest dialog is showing the starting text.
 */
package com.norveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norveria.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NorveRiaStartTest {
    @Test
    public void norveRiaStartsOnTheEngineStandIn() {
        // The record is static and lasts for the whole process, so it is emptied first; otherwise
        // calls from earlier tests would raise the counts checked below.
        EngineStandIn.clear();
        Intent handOff = new Intent(RuntimeEnvironment.getApplication(), NorveRia.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ActivityController<NorveRia> controller =
                Robolectric.buildActivity(NorveRia.class, handOff).create();
        assertEquals(1, EngineStandIn.received("nativeCaptureRevoked").size());
        controller.start().resume();
        // onResume confirms the secure window, tells the engine and resumes the overlay.
        assertEquals(2, EngineStandIn.received("nativeCaptureRevoked").size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Iniciando o cliente…"));
        controller.pause().stop().destroy();
    }
}
