/*
 * Helpers shared by the tests. await drains the Robolectric main looper in a loop until a
 * condition holds or 15 seconds pass, which lets the app's worker threads post results back. texts
 * collects every text under a view for screen assertions. signed appends an Ed25519 signature to
 * metadata, using a key from a PKCS12 store located through a system property.
 */
package com.norveria;

import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's worker threads, and reading what a screen shows. */
final class Host {
    private Host() {
    }

    /** Runs the main looper until the condition holds, while the app's own threads go on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass drains the main looper before checking, so work posted by other threads is
        // seen. It sleeps 5 ms between passes to let those threads run, and fails with "timed out"
        // after 15 seconds.
        long end = System.currentTimeMillis() + 15_000L;
        while (true) {
            shadowMainLooper().idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    /** The metadata followed by its Ed25519 signature, under the key made at build time. */
    static byte[] signed(byte[] metadata) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The store is found next to the file named by the norveria.updateKey system property,
        // under a fixed file name.
        File file = new File(new File(System.getProperty("norveria.updateKey")).getParentFile(),
                "update-signing.p12");
        try (InputStream input = new FileInputStream(file)) {
            keys.load(input, "stand-in".toCharArray());
        }
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign((PrivateKey) keys.getKey("update-signing", "stand-in".toCharArray()));
        signer.update(metadata);
        byte[] signature = signer.sign();
        // copyOf makes the array long enough for both parts, padding the tail with zeros;
        // arraycopy then fills that tail with the signature, so the output is the metadata
        // followed directly by its signature.
        byte[] wire = java.util.Arrays.copyOf(metadata, metadata.length + signature.length);
        System.arraycopy(signature, 0, wire, metadata.length, signature.length);
        return wire;
    }

    /** Every text under the view, shown or not, in layout order. */
    static List<String> texts(View view) {
        // Collects texts depth-first, a view before its children, and includes hidden views, so
        // assertions also match text that is not currently shown.
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
