package com.norveria.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game engine's side of NorveRia's native methods (the engine itself is
 * not in this repository). stubs/engine/norveria.c forwards each call here, and this class keeps
 * what it received so that a run can read it back. nativeVerifyAndroidUpdate checks an Ed25519
 * signature against the public key in the certificate named by the system property
 * norveria.updateKey.
 */
public final class EngineStandIn {
    private static final List<Object[]> CALLS = new ArrayList<>();

    private EngineStandIn() {
    }

    private static synchronized void record(Object... call) {
        CALLS.add(call);
    }

    /** The arguments of each call received under this name, oldest first. */
    public static synchronized List<Object[]> received(String name) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] call : CALLS) {
            if (call[0].equals(name)) {
                Object[] arguments = new Object[call.length - 1];
                System.arraycopy(call, 1, arguments, 0, arguments.length);
                result.add(arguments);
            }
        }
        return result;
    }

    public static synchronized void clear() {
        CALLS.clear();
    }

    static void commitText(String text) {
        record("commitText", text);
    }

    static void nativeInlineViewport(int left, int top, int right, int bottom, boolean keyboard) {
        record("nativeInlineViewport", left, top, right, bottom, keyboard);
    }

    static void updateInlineText(String text, int start, int end, long session, boolean terminal) {
        record("updateInlineText", text, start, end, session, terminal);
    }

    static void nativeCaptureRevoked() {
        record("nativeCaptureRevoked");
    }

    static void nativeAccountList(String snapshot) {
        record("nativeAccountList", snapshot);
    }

    static void nativeAccountSelected(String account, String password) {
        record("nativeAccountSelected", account, password);
    }

    static void nativeAccountError(String code) {
        record("nativeAccountError", code);
    }

    static boolean nativeVerifyAndroidUpdate(byte[] metadata, byte[] signature) {
        record("nativeVerifyAndroidUpdate", metadata, signature);
        String keyFile = System.getProperty("norveria.updateKey");
        if (metadata == null || signature == null || keyFile == null) {
            return false;
        }
        try (InputStream input = new FileInputStream(keyFile)) {
            PublicKey key = CertificateFactory.getInstance("X.509")
                    .generateCertificate(input).getPublicKey();
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(metadata);
            return verifier.verify(signature);
        } catch (Exception error) {
            return false;
        }
    }
}
