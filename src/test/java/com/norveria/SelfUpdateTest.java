/*
 * Tests the self-updater end to end and its policy step by step. Before each test the device has
 * version 10 of com.akiyama.ot signed by CERTIFICATE, and apk is a small zip with one arm64-v8a
 * library whose length and SHA-256 go into the metadata. The metadata is a set of fixed ASCII
 * lines followed by a 64-byte signature, served with the APK by UpdateServerStandIn. Policy
 * refusals are told apart by the message of the IOException they throw.
 */
package com.norveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;

import com.norveria.stubs.UpdateServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * The same bytes sign the installed package and the staged archive and feed the
     * certificateSHA256 field, so all three agree unless a test alters one.
     */
    private static final byte[] CERTIFICATE = "akiyama-release-certificate".getBytes(StandardCharsets.US_ASCII);
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] apk;

    /** The device as it is: version 10 installed, signed by CERTIFICATE; installs allowed. */
    @Before
    public void installedVersion() throws Exception {
        // Robolectric's own record for the app is edited in place, so the updater reads version 10
        // as installed.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.akiyama.ot");
        installed.versionCode = 10;
        installed.signatures = new Signature[] {new Signature(CERTIFICATE)};
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libotclientv8.so"));
            zip.write("engine".getBytes(StandardCharsets.US_ASCII));
        }
        apk = bytes.toByteArray();
    }

    private static String sha256(byte[] value) throws Exception {
        return AndroidUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private String metadata(int version) throws Exception {
        // Field order is fixed and every line ends in a newline; for version 11 the text begins
        // "AKANDROID1\nversionCode=11\nabi=arm64-v8a\n".
        return "AKANDROID1\nversionCode=" + version + "\nabi=arm64-v8a\nappId=com.akiyama.ot\napkSize="
                + apk.length + "\napkSHA256=" + sha256(apk) + "\ncertificateSHA256=" + sha256(CERTIFICATE)
                + "\nurl=" + AndroidUpdatePolicy.APK_URL + "\n";
    }

    /** What Android's parser would read from the downloaded APK. */
    private void archiveInfo(int version) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.akiyama.ot";
        archive.versionCode = version;
        archive.signatures = new Signature[] {new Signature(CERTIFICATE)};
        // Robolectric gives this info only for that exact path, which is where the updater stages
        // a verified download.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getNoBackupFilesDir(),
                "android_update/verified.apk").getAbsolutePath(), archive);
    }

    private static AlertDialog updatePrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the prompt only while it is showing with the update title, so a closed prompt or
        // any other dialog reads as null.
        return dialog != null && dialog.isShowing()
                && "Atualizar Akiyama OT".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    private void sendStatus(int session, int status, Intent confirmation) throws Exception {
        // FLAG_NO_CREATE looks up the updater's PendingIntent for this session by request code,
        // action and data URI instead of making a new one, and FLAG_MUTABLE lets send fill in the
        // status extras.
        PendingIntent pending = PendingIntent.getBroadcast(app, session,
                new Intent(app, AndroidUpdateInstallReceiver.class).setAction("com.akiyama.ot.UPDATE_STATUS")
                        .setData(Uri.parse("akiyama-update://session/" + session)),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pending.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
        Host.await(() -> true);
    }

    @Test
    public void newerSignedVersionIsStagedOfferedAndInstalled() throws Exception {
        archiveInfo(11);
        try (UpdateServerStandIn server = new UpdateServerStandIn(
                Host.signed(metadata(11).getBytes(StandardCharsets.US_ASCII)), apk)) {
            ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
            // Staging finishes during setup, yet the prompt waits for the first UI frame.
            Host.await(() -> AndroidSelfUpdater.get(app, null).stagedVersion() == 11);
            assertNull(updatePrompt());
            controller.get().onFirstUiFrame();
            Host.await(() -> updatePrompt() != null);

            // Accepting opens and commits one PackageInstaller session whose id is kept under
            // "session"; a value of -1 there means no session.
            updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SharedPreferences state = app.getSharedPreferences("android_update_installer", 0);
            // The host's installer answers a commit at once, with no status extras.
            Host.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
            int session = state.getInt("session", -1);
            assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // Pending user action starts the confirmation activity and keeps the session, since
            // the install has not finished.
            sendStatus(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
            assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
            assertEquals(session, state.getInt("session", -1));
            // Success is kept as lastStatus and clears the session, so a later FAILURE for the
            // same id changes nothing.
            sendStatus(session, PackageInstaller.STATUS_SUCCESS, null);
            assertEquals(PackageInstaller.STATUS_SUCCESS, state.getInt("lastStatus", -1));
            assertEquals(-1, state.getInt("session", -1));
            sendStatus(session, PackageInstaller.STATUS_FAILURE, null);
            assertEquals(PackageInstaller.STATUS_SUCCESS, state.getInt("lastStatus", -1));
            controller.pause().stop().destroy();
        }
    }

    /** Runs one check on a fresh updater with the engine's verifier and returns its result. */
    private int check(byte[] wire) throws Exception {
        List<Integer> results = new ArrayList<>();
        try (UpdateServerStandIn server = new UpdateServerStandIn(wire, apk);
             AndroidSelfUpdater updater = new AndroidSelfUpdater(app, NorveRia::nativeVerifyAndroidUpdate)) {
            assertTrue(updater.checkAndStage((result, version) -> results.add(result)));
            Host.await(() -> !results.isEmpty());
            // Neither a failure nor a no-update result leaves anything staged, so stagedVersion
            // reads 0.
            assertEquals(0, updater.stagedVersion());
        }
        return results.get(0);
    }

    @Test
    public void alteredMetadataStagesNothingAndInstalledVersionIsNoUpdate() throws Exception {
        archiveInfo(11);
        byte[] altered = Host.signed(metadata(11).getBytes(StandardCharsets.US_ASCII));
        // Byte 20 falls inside "versionCode" on the second line, so the signed text changes,
        // verification fails and nothing is staged.
        altered[20] ^= 1;
        assertEquals(AndroidSelfUpdater.FAILED, check(altered));
        assertTrue(!new File(app.getNoBackupFilesDir(), "android_update/verified.apk").exists());
        // Metadata for the installed version 10 gives NO_UPDATE, not FAILED.
        assertEquals(AndroidSelfUpdater.NO_UPDATE,
                check(Host.signed(metadata(10).getBytes(StandardCharsets.US_ASCII))));
    }

    /**
     * Any other exception type escapes and fails the test.
     */
    private static void refused(String reason, ThrowingRunnable step) throws Exception {
        try {
            step.run();
            fail("accepted, expected " + reason);
        } catch (IOException error) {
            assertEquals(reason, error.getMessage());
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static AndroidUpdatePolicy.Metadata parse(String text) throws Exception {
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
        // The verifier lambda accepts anything, so 64 zero bytes can fill the signature's place
        // after the payload.
        byte[] wire = java.util.Arrays.copyOf(payload, payload.length + 64);
        return AndroidUpdatePolicy.parse(wire, (message, signature) -> true);
    }

    @Test
    public void parseChecksFieldsOrderMagicAndBounds() throws Exception {
        String good = metadata(11);
        assertEquals(11, parse(good).version);
        assertEquals(apk.length, parse(good).size);
        // A wrong magic line, a missing final newline and a trailing empty line all count as
        // FIELDS.
        refused("FIELDS", () -> parse(good.replace("AKANDROID1", "AKANDROID2")));
        refused("FIELDS", () -> parse(good.substring(0, good.length() - 1)));
        refused("FIELDS", () -> parse(good + "\n"));
        refused("ORDER", () -> parse(good.replace("apkSize=", "apkSize:")));
        // CRLF line ends, leading zeros and an apkSize of 314572801 (one byte past 300 MiB) each
        // get their own refusal.
        refused("ASCII", () -> parse(good.replace("\n", "\r\n")));
        refused("FORMAT", () -> parse(good.replace("versionCode=11", "versionCode=011")));
        refused("BOUND", () -> parse(good.replace("apkSize=" + apk.length, "apkSize=314572801")));
        // A 64-byte wire, whose payload is empty, and a 2113-byte wire are both refused as WIRE.
        refused("WIRE", () -> AndroidUpdatePolicy.parse(new byte[64], (message, signature) -> true));
        refused("WIRE", () -> AndroidUpdatePolicy.parse(new byte[2113], (message, signature) -> true));
        refused("SIGNATURE", () -> AndroidUpdatePolicy.parse(Host.signed(good.getBytes()),
                (message, signature) -> false));
    }

    @Test
    public void versionAndPackageRulesAtTheirEdges() throws Exception {
        AndroidUpdatePolicy.Metadata twelve = parse(metadata(12));
        // requireNewer passes only when the offered version is above the second argument and,
        // against the third, either above it or equal with the fourth argument matching the APK
        // hash. So 12 over an installed 12 fails, a third argument of 13 fails, and 12 against 12
        // needs the hash.
        refused("DOWNGRADE", () -> AndroidUpdatePolicy.requireNewer(twelve, 12, 0, ""));
        refused("DOWNGRADE", () -> AndroidUpdatePolicy.requireNewer(twelve, 10, 13, ""));
        refused("DOWNGRADE", () -> AndroidUpdatePolicy.requireNewer(twelve, 10, 12, "0".repeat(64)));
        AndroidUpdatePolicy.requireNewer(twelve, 10, 12, twelve.apkHash);
        AndroidUpdatePolicy.requireNewer(twelve, 11, 11, "");

        String certificate = twelve.certificateHash;
        // With false, an identity of version 11 passes and one of version 12 fails; with true, 12
        // passes and 11 fails. A last field of 2, another certificate hash or another package name
        // each fail.
        AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 11, certificate, 1), false);
        AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 12, certificate, 1), true);
        refused("PACKAGE", () -> AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 12, certificate, 1), false));
        refused("PACKAGE", () -> AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 11, certificate, 1), true));
        refused("PACKAGE", () -> AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 11, certificate, 2), false));
        refused("PACKAGE", () -> AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.akiyama.ot", 11, "0".repeat(64), 1), false));
        refused("PACKAGE", () -> AndroidUpdatePolicy.requirePackage(twelve,
                new AndroidUpdatePolicy.PackageIdentity("com.other", 11, certificate, 1), false));
    }

    @Test
    public void bodiesAreBoundedAndVerified() throws Exception {
        // bounded allows exactly the limit: 100 bytes at a limit of 100 pass, and 101 bytes give
        // BOUND.
        assertEquals(100, AndroidUpdatePolicy.bounded(new ByteArrayInputStream(new byte[100]), 100).length);
        refused("BOUND", () -> AndroidUpdatePolicy.bounded(new ByteArrayInputStream(new byte[101]), 100));

        AndroidUpdatePolicy.Metadata metadata = parse(metadata(11));
        File output = new File(app.getCacheDir(), "download.tmp");
        // copyVerified writes output and checks it against apkSize and apkSHA256, and fileMatches
        // checks the written file against the same fields.
        AndroidUpdatePolicy.copyVerified(new ByteArrayInputStream(apk), output, metadata);
        assertTrue(AndroidUpdatePolicy.fileMatches(output, metadata));
        // One byte short gives INTEGRITY, one byte over gives SIZE, and a flipped bit at full
        // length gives INTEGRITY again.
        refused("INTEGRITY", () -> AndroidUpdatePolicy.copyVerified(
                new ByteArrayInputStream(apk, 0, apk.length - 1), output, metadata));
        byte[] longer = java.util.Arrays.copyOf(apk, apk.length + 1);
        refused("SIZE", () -> AndroidUpdatePolicy.copyVerified(new ByteArrayInputStream(longer), output, metadata));
        byte[] altered = apk.clone();
        altered[10] ^= 1;
        refused("INTEGRITY", () -> AndroidUpdatePolicy.copyVerified(new ByteArrayInputStream(altered), output, metadata));
        assertNotNull(output);
    }
}
