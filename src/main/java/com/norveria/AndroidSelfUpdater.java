/*
 * Checks a remote source for a newer build of this same app, downloads and verifies it into a
 * no-backup directory, and on request hands it to the Android package installer. checkAndStage
 * runs on the single worker thread. It parses metadata through the verifier and compares it with
 * the installed version and a persisted highest-accepted floor. It then downloads to a temp file,
 * renames it into place, and checks hash, package identity, certificate and native library before
 * remembering the result as staged. requestInstall needs that stage; it repeats the checks,
 * streams the APK into a PackageInstaller session, records the session id and commits with a
 * broadcast to AndroidUpdateInstallReceiver.
 */
package com.norveria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AndroidSelfUpdater implements AutoCloseable {
    /**
     * Result codes for Callback.onResult; FAILED also covers a missing stage and a rejected worker
     * task.
     */
    public static final int NO_UPDATE = 1, STAGED = 2, FAILED = 3, INSTALLER_STARTED = 4;
    /**
     * Static so that a replacement instance made by get after close still serializes disk work
     * with a worker of the closed instance, since shutdownNow does not wait for it to stop.
     */
    private static final Object DISK_LOCK = new Object();
    private static AndroidSelfUpdater singleton;

    /**
     * Returns the shared instance, building a new one only when none exists or the current one is
     * closed; while it is open, the verifier passed in later calls is ignored.
     */
    public static synchronized AndroidSelfUpdater get(Context context, AndroidUpdatePolicy.Verifier verifier) {
        if (singleton == null || singleton.closed) singleton = new AndroidSelfUpdater(context, verifier);
        return singleton;
    }

    public interface Callback {
        void onResult(int result, int versionCode);
    }

    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One operation at a time: checkAndStage and the install worker both claim this flag and
     * release it when done.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AndroidUpdatePolicy.Verifier verifier;
    private final AndroidUpdateTransport transport = new AndroidUpdateTransport();
    private final File dir;
    private final File apk;
    /**
     * Written by close and read from the worker and main threads; workers check it between steps
     * to abandon work.
     */
    private volatile boolean closed;
    /**
     * Metadata of the APK that passed every check in checkAndStage; it lives only in memory, so a
     * new instance has nothing staged even if verified.apk is on disk.
     */
    private volatile AndroidUpdatePolicy.Metadata staged;

    public AndroidSelfUpdater(Context context, AndroidUpdatePolicy.Verifier verifier) {
        this.context = context.getApplicationContext();
        this.verifier = verifier;
        dir = new File(this.context.getNoBackupFilesDir(), "android_update");
        apk = new File(dir, "verified.apk");
    }

    /**
     * Hex SHA-256 of the single signing certificate; zero or several signatures throw CERT, so
     * requirePackage always compares exactly one fingerprint.
     */
    private static String certificate(PackageInfo info) throws Exception {
        if (info == null || info.signatures == null || info.signatures.length != 1) throw new IOException("CERT");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
        return AndroidUpdatePolicy.hex(digest);
    }

    private PackageInfo installed() throws Exception {
        return context.getPackageManager().getPackageInfo(AndroidUpdatePolicy.APP_ID,
                PackageManager.GET_SIGNATURES);
    }

    /**
     * Reads the highest accepted version and APK hash, stored as "version\nhash\n". With neither
     * the base file nor AtomicFile's .bak backup present it returns version "0" and an empty hash.
     * A present but malformed file throws instead of resetting, so the floor is not silently
     * lowered.
     */
    private String[] floor() throws Exception {
        AtomicFile file = new AtomicFile(new File(dir, "highest"));
        if (!file.getBaseFile().exists() && !new File(dir, "highest.bak").exists()) return new String[] {"0", ""};
        byte[] raw;
        try (InputStream input = file.openRead()) {
            raw = AndroidUpdatePolicy.bounded(input, 100);
        }
        // Limit -1 keeps trailing empty strings, so "5\nab\n" splits into ["5","ab",""]; requiring
        // three parts with an empty last one proves the text ends right after the second newline.
        String[] parts = new String(raw, "US-ASCII").split("\n", -1);
        if (parts.length != 3 || !parts[2].isEmpty()) throw new IOException("FLOOR");
        // Validation only: the strings themselves are returned, and callers parse parts[0] with
        // Integer.parseInt.
        AndroidUpdatePolicy.decimal(parts[0], Integer.MAX_VALUE);
        AndroidUpdatePolicy.hash(parts[1]);
        return parts;
    }

    /**
     * Writes through AtomicFile, so an interrupted write leaves either the old or the new floor,
     * then rereads the file and compares it to confirm the commit.
     */
    private void saveFloor(AndroidUpdatePolicy.Metadata metadata) throws Exception {
        AtomicFile file = new AtomicFile(new File(dir, "highest"));
        FileOutputStream output = file.startWrite();
        try {
            output.write((metadata.version + "\n" + metadata.apkHash + "\n").getBytes("US-ASCII"));
        } catch (Exception ex) {
            file.failWrite(output);
            throw ex;
        }
        file.finishWrite(output);
        String[] committed = floor();
        if (!committed[0].equals(Integer.toString(metadata.version))
                || !committed[1].equals(metadata.apkHash)) throw new IOException("FLOOR_COMMIT");
    }

    public int stagedVersion() {
        AndroidUpdatePolicy.Metadata value = staged;
        return value == null ? 0 : value.version;
    }

    /**
     * Checks the running package name and then the installed app's name, version code, certificate
     * and signature count against the metadata; the false flag selects the installed-app mode of
     * requirePackage, while archive passes true.
     */
    private void requireInstalled(AndroidUpdatePolicy.Metadata metadata) throws Exception {
        PackageInfo current = installed();
        if (!AndroidUpdatePolicy.APP_ID.equals(context.getPackageName()))
            throw new IOException("IDENTITY");
        AndroidUpdatePolicy.requirePackage(metadata, new AndroidUpdatePolicy.PackageIdentity(
                current.packageName, current.versionCode, certificate(current), current.signatures.length), false);
    }

    /**
     * Gate run before staging and before installing: hash match, the archive's own package
     * identity, a non-empty native library for the current ABI, then the installed app against the
     * same metadata.
     */
    private void archive(AndroidUpdatePolicy.Metadata metadata) throws Exception {
        if (!AndroidUpdatePolicy.fileMatches(apk, metadata)) throw new IOException("INTEGRITY");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null) throw new IOException("ARCHIVE");
        AndroidUpdatePolicy.requirePackage(metadata, new AndroidUpdatePolicy.PackageIdentity(
                archive.packageName, archive.versionCode, certificate(archive), archive.signatures.length), true);
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry library = zip.getEntry("lib/" + AndroidUpdatePolicy.ABI + "/libotclientv8.so");
            // ZipEntry.getSize returns -1 when the size is unknown, so such an entry is rejected
            // too.
            if (library == null || library.getSize() <= 0) throw new IOException("ABI");
        }
        requireInstalled(metadata);
    }

    /**
     * Posts onto the main looper and checks closed at delivery time, so a result queued just
     * before close is dropped.
     */
    private void notifyResult(final Callback callback, final int result, final int version) {
        if (callback == null) return;
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) callback.onResult(result, version);
            }
        });
    }

    // Verifica e baixa em segundo plano. Não instala nada.
    public boolean checkAndStage(final Callback callback) {
        // A second call while a check or install is running returns false and never invokes the
        // callback.
        if (closed || !busy.compareAndSet(false, true)) return false;
        try {
            worker.execute(new Runnable() {
                public void run() {
                    File downloading = new File(dir, "download.tmp");
                    int result = FAILED;
                    int version = 0;
                    try {
                        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("DIR");
                        AndroidUpdatePolicy.Metadata candidate = AndroidUpdatePolicy.parse(transport.metadata(), verifier);
                        version = candidate.version;
                        synchronized (DISK_LOCK) {
                            PackageInfo current = installed();
                            // An equal or older candidate ends with NO_UPDATE without touching the
                            // floor or files; its version is still reported.
                            if (candidate.version <= current.versionCode) {
                                result = NO_UPDATE;
                            } else {
                                requireInstalled(candidate);
                                String[] floor = floor();
                                // Compares the candidate with the installed version code and with
                                // the stored floor version and hash.
                                AndroidUpdatePolicy.requireNewer(candidate, current.versionCode,
                                        Integer.parseInt(floor[0]), floor[1]);
                                // Raising the floor before downloading keeps it raised even if the
                                // download or later checks fail.
                                saveFloor(candidate);
                                // A verified.apk already matching this candidate is reused and the
                                // download is skipped.
                                if (!AndroidUpdatePolicy.fileMatches(apk, candidate)) {
                                    transport.download(candidate, downloading);
                                    // Checked before the rename so that a closed or interrupted
                                    // updater does not replace verified.apk.
                                    if (closed || Thread.currentThread().isInterrupted()) throw new IOException("CANCEL");
                                    if (!downloading.renameTo(apk)) throw new IOException("COMMIT");
                                }
                                archive(candidate);
                                saveFloor(candidate);
                                if (closed) throw new IOException("CANCEL");
                                staged = candidate;
                                result = STAGED;
                            }
                        }
                    } catch (Exception ex) {
                        // Every exception, including CANCEL and metadata failures, becomes FAILED;
                        // version keeps the candidate's number if parsing got that far, otherwise
                        // 0.
                        result = FAILED;
                    } finally {
                        // Runs on every outcome; after a successful rename the temp file no longer
                        // exists.
                        downloading.delete();
                        busy.set(false);
                        notifyResult(callback, result, version);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException ex) {
            // Thrown once the worker is shut down; the flag is released and no callback is made.
            busy.set(false);
            return false;
        }
    }

    /**
     * Installs the staged APK. With nothing staged it reports FAILED. On Android 8+ without
     * install permission it only shows a dialog leading to the unknown-sources settings, with no
     * callback, so the user must tap again.
     */
    public void requestInstall(final Activity activity, final Callback callback) {
        if (closed || staged == null) {
            notifyResult(callback, FAILED, 0);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Atualizar Akiyama OT")
                    .setMessage("Autorize esta fonte nas configurações do Android. Depois toque em Atualizar novamente.")
                    .setNegativeButton("Agora não", null)
                    .setPositiveButton("Abrir configurações", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                activity.startActivity(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + context.getPackageName())));
                            } catch (RuntimeException ex) {
                            }
                        }
                    })
                    .show();
            return;
        }
        // A running operation makes this return silently, without a callback.
        if (!busy.compareAndSet(false, true)) return;
        try {
            worker.execute(new Runnable() {
                public void run() {
                    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                    int sessionId = -1;
                    try {
                        synchronized (DISK_LOCK) {
                            AndroidUpdatePolicy.Metadata metadata = staged;
                            if (metadata == null || closed) throw new IOException("CANCEL");
                            // Repeats every check under DISK_LOCK because verified.apk may have
                            // been replaced after staging.
                            archive(metadata);
                            String[] floor = floor();
                            AndroidUpdatePolicy.requireNewer(metadata, installed().versionCode,
                                    Integer.parseInt(floor[0]), floor[1]);
                            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                            params.setAppPackageName(AndroidUpdatePolicy.APP_ID);
                            params.setSize(metadata.size);
                            // On Android 12+ the system always asks the user to confirm instead of
                            // updating silently.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
                                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                            sessionId = installer.createSession(params);
                            PackageInstaller.Session session = installer.openSession(sessionId);
                            try {
                                try (InputStream input = new FileInputStream(apk);
                                        OutputStream output = session.openWrite("base.apk", 0, metadata.size)) {
                                    byte[] buffer = new byte[65536];
                                    int read;
                                    while ((read = input.read(buffer)) != -1) {
                                        // Cancellation is checked per 64 KiB chunk.
                                        if (closed || Thread.currentThread().isInterrupted()) throw new IOException("CANCEL");
                                        output.write(buffer, 0, read);
                                    }
                                    session.fsync(output);
                                }
                                requireInstalled(metadata);

                                // The session id is saved synchronously before commit so that the
                                // receiver can match even an immediate status broadcast.
                                if (!context.getSharedPreferences("android_update_installer", Context.MODE_PRIVATE)
                                        .edit().putInt("session", sessionId).commit()) throw new IOException("STATE");
                                // O broadcast explícito impede que outro app receba o resultado.
                                Intent status = new Intent(context, AndroidUpdateInstallReceiver.class)
                                        .setAction(context.getPackageName() + ".UPDATE_STATUS")
                                        .setData(Uri.parse("akiyama-update://session/" + sessionId));
                                // Android 12+ requires an explicit mutability flag; a mutable
                                // intent lets the installer add its status extras.
                                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                        : PendingIntent.FLAG_UPDATE_CURRENT;
                                // Using sessionId as request code and in the data URI keeps each
                                // session's PendingIntent distinct.
                                PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, status, flags);
                                session.commit(pending.getIntentSender());
                                // After commit the session belongs to the system; resetting the id
                                // stops the catch block from abandoning it.
                                sessionId = -1;
                                notifyResult(callback, INSTALLER_STARTED, metadata.version);
                            } finally {
                                session.close();
                            }
                        }
                    } catch (Exception ex) {
                        if (sessionId >= 0) {
                            try {
                                installer.abandonSession(sessionId);
                            } catch (RuntimeException ignored) {
                            }
                        }
                        notifyResult(callback, FAILED, 0);
                    } finally {
                        busy.set(false);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            busy.set(false);
            notifyResult(callback, FAILED, 0);
        }
    }

    @Override
    public void close() {
        // Stops new work, clears the stage, interrupts the worker and drops queued callbacks; a
        // later get builds a fresh instance.
        closed = true;
        staged = null;
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }
}
