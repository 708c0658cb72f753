/*
 * Validates a signed update description and the APK it points to, for the website update channel.
 * parse splits the wire bytes into a payload and a trailing 64-byte signature and checks the
 * signature through the supplied Verifier. It then requires a fixed nine-line ASCII layout: the
 * fixed fields must match the constants, and the variable fields become a Metadata. That Metadata
 * drives the later checks, where copyVerified and fileMatches compare a stream or file with its
 * size and SHA-256, requireNewer rejects non-upgrades, and requirePackage compares a package
 * identity with it. deadline and bounded wrap network streams with a time limit and a size cap.
 */
package com.norveria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class AndroidUpdatePolicy {
    public static final boolean WEBSITE_CHANNEL = true;
    public static final String APP_ID = "com.akiyama.ot";
    public static final String ABI = "arm64-v8a";
    public static final String META_URL = "https://downloads.example/android/latest.akandroid";
    public static final String APK_URL = "https://downloads.example/android/Client-arm64.apk";

    /**
     * Checks a detached signature over the payload bytes; parse treats a false result, a
     * RuntimeException or a LinkageError from it all as the same SIGNATURE failure.
     */
    public interface Verifier {
        boolean verify(byte[] message, byte[] signature);
    }

    /**
     * Facts about a package that requirePackage compares with Metadata: certificate must equal
     * certificateHash and signerCount must be exactly one.
     */
    public static final class PackageIdentity {
        public final String appId;
        public final int version;
        public final String certificate;
        public final int signerCount;

        public PackageIdentity(String appId, int version, String certificate, int signerCount) {
            this.appId = appId;
            this.version = version;
            this.certificate = certificate;
            this.signerCount = signerCount;
        }
    }

    /**
     * The constructor is private, so instances come only from parse after the signature and format
     * checks; both hashes are 64 lowercase hex characters and size is between 1 and 300 MiB.
     */
    public static final class Metadata {
        public final int version;
        public final long size;
        public final String apkHash;
        public final String certificateHash;

        private Metadata(int version, long size, String hash, String certificate) {
            this.version = version;
            this.size = size;
            this.apkHash = hash;
            this.certificateHash = certificate;
        }
    }

    private AndroidUpdatePolicy() {
    }

    public static Metadata parse(byte[] wire, Verifier verifier) throws IOException {
        // Accepted lengths are 65 to 2112 bytes, that is a non-empty payload of up to 2048 bytes
        // plus the 64-byte signature.
        if (wire == null || wire.length <= 64 || wire.length > 2112 || verifier == null) {
            throw new IOException("WIRE");
        }
        // The signed payload is followed by a 64-byte signature.
        byte[] payload = Arrays.copyOf(wire, wire.length - 64);
        byte[] signature = Arrays.copyOfRange(wire, wire.length - 64, wire.length);
        if (payload.length > 2048) {
            throw new IOException("SIGNATURE");
        }
        boolean valid;
        try {
            valid = verifier.verify(payload, signature);
        } catch (RuntimeException error) {
            throw new IOException("SIGNATURE");
        } catch (LinkageError error) {
            throw new IOException("SIGNATURE");
        }
        if (!valid) {
            throw new IOException("SIGNATURE");
        }

        // A negative Java byte means a value above 0x7F; together with NUL and CR these are
        // rejected, so the text is plain ASCII with LF-only line ends.
        for (byte value : payload) {
            if (value < 0 || value == 0 || value == '\r') {
                throw new IOException("ASCII");
            }
        }
        String text = new String(payload, Charset.forName("US-ASCII"));
        // The -1 limit keeps trailing empty strings, so eight fields each ending in a newline give
        // nine elements with an empty last one; a missing final newline or an extra line fails the
        // count below.
        String[] lines = text.split("\n", -1);
        if (lines.length != 9 || !lines[8].isEmpty()
                || !lines[0].equals("AKANDROID1")
                || !lines[2].equals("abi=" + ABI)
                || !lines[3].equals("appId=" + APP_ID)
                || !lines[7].equals("url=" + APK_URL)) {
            throw new IOException("FIELDS");
        }
        // The substring offsets below equal these key lengths, for example "versionCode=" has 12
        // characters, so substring(12) is the bare number.
        if (!lines[1].startsWith("versionCode=") || !lines[4].startsWith("apkSize=")
                || !lines[5].startsWith("apkSHA256=") || !lines[6].startsWith("certificateSHA256=")) {
            throw new IOException("ORDER");
        }
        // The cap of Integer.MAX_VALUE keeps the int cast from wrapping; apkSize is capped at 300
        // * 1024 * 1024 = 314572800 bytes.
        return new Metadata((int) decimal(lines[1].substring(12), Integer.MAX_VALUE),
                decimal(lines[4].substring(8), 300L * 1024L * 1024L),
                hash(lines[5].substring(10)),
                hash(lines[6].substring(18)));
    }

    /**
     * The pattern allows 1 to 10 digits with no leading zero, so zero, signs, spaces and padding
     * all fail with FORMAT; ten digits always fit in a long. For example, "2147483648" matches but
     * exceeds Integer.MAX_VALUE and fails with BOUND.
     */
    static long decimal(String value, long maximum) throws IOException {
        if (!value.matches("[1-9][0-9]{0,9}")) {
            throw new IOException("FORMAT");
        }
        try {
            long parsed = Long.parseLong(value);
            if (parsed > maximum) {
                throw new IOException("BOUND");
            }
            return parsed;
        } catch (NumberFormatException ignored) {
            throw new IOException("BOUND");
        }
    }

    /**
     * Only exactly 64 lowercase hex characters pass, the same form hex produces for a SHA-256
     * digest, so the later string comparisons line up.
     */
    static String hash(String value) throws IOException {
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IOException("HASH");
        }
        return value;
    }

    /**
     * The check runs before each read and fails once millis have passed since this call or the
     * thread is interrupted. A read that is already blocked is not cut short here, so it depends
     * on the connection's own read timeout.
     */
    public static InputStream deadline(final InputStream delegate, long millis) {
        final long end = System.nanoTime() + millis * 1_000_000L;
        return new FilterInputStream(delegate) {
            private void check() throws IOException {
                if (System.nanoTime() > end || Thread.currentThread().isInterrupted()) {
                    throw new IOException("TIMEOUT");
                }
            }

            @Override
            public int read() throws IOException {
                check();
                return in.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                check();
                return in.read(buffer, offset, length);
            }
        };
    }

    /**
     * Reads to end of stream and throws BOUND as soon as the total would pass maximum, so no more
     * than maximum bytes are ever kept; an empty stream gives an empty array.
     */
    public static byte[] bounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > maximum) {
                throw new IOException("BOUND");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Writes two lowercase digits per byte; the 0xff mask turns byte -1 into 255, which prints as
     * "ff".
     */
    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Counts and hashes each chunk before writing it and fails with SIZE once more than
     * metadata.size bytes arrive. After end of stream, both the exact size and the hash must
     * match. A failure leaves the partly written file in place for the caller to handle.
     */
    public static void copyVerified(InputStream input, File output, Metadata metadata)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("CANCEL");
                }
                copied += count;
                if (copied > metadata.size) {
                    throw new IOException("SIZE");
                }
                digest.update(buffer, 0, count);
                stream.write(buffer, 0, count);
            }
            if (copied != metadata.size || !hex(digest.digest()).equals(metadata.apkHash)) {
                throw new IOException("INTEGRITY");
            }
            // Forces the data to storage only after the integrity check passed and before the
            // stream closes.
            stream.getFD().sync();
        }
    }

    /**
     * A wrong size returns false without hashing; a mismatch returns false, while an interrupt
     * still throws CANCEL.
     */
    public static boolean fileMatches(File file, Metadata metadata) throws Exception {
        if (!file.isFile() || file.length() != metadata.size) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("CANCEL");
                }
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest()).equals(metadata.apkHash);
    }

    /**
     * The version must be above installedCode and not below installedMinimum, and at exactly
     * installedMinimum the APK hash must equal installedMinimumHash (&& binds tighter than ||).
     * Example with installed 10, minimum 12 and hash H: 11 fails, 12 passes only with hash H, and
     * 13 passes.
     */
    public static void requireNewer(Metadata metadata, int installedCode, int installedMinimum,
                                    String installedMinimumHash) throws IOException {
        if (metadata.version <= installedCode || metadata.version < installedMinimum
                || metadata.version == installedMinimum
                && !metadata.apkHash.equals(installedMinimumHash)) {
            throw new IOException("DOWNGRADE");
        }
    }

    /**
     * identicalRepair requires the same version as the metadata; otherwise the identity must be
     * older, so identity 9 passes against metadata 10 and identity 10 fails.
     */
    public static void requirePackage(Metadata metadata, PackageIdentity identity,
                                      boolean identicalRepair) throws IOException {
        if (identity == null || !APP_ID.equals(identity.appId) || identity.signerCount != 1
                || !metadata.certificateHash.equals(identity.certificate)
                || (identicalRepair ? identity.version != metadata.version
                : identity.version >= metadata.version)) {
            throw new IOException("PACKAGE");
        }
    }
}
