/*
 * Installs a bundled data.zip asset into the app's files directory and records which file was
 * prepared, so a later call in the same process can confirm it is still that file. prepare hashes
 * any existing data.zip and marks it for replacement when its SHA-256 is in a fixed list, or when
 * knownPriorResourceArchive recognises it; a data.zip that resolves through a symbolic link is
 * kept. knownPriorResourceArchive first runs plainArchiveMetadata, which parses the ZIP end record
 * and central directory by hand, and only then opens the file with ZipFile. prepare writes the
 * snapshot in preparedPath, preparedLength and preparedModified, and consumePrepared reads and
 * clears it, so each successful prepare can be consumed at most once.
 */
package com.norveria;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Installs and consumes the bundled data seed. */
public final class AkiyamaSeedPreparation {
    /**
     * Lowercase hex SHA-256 that the copied asset must match before it is renamed into place; an
     * existing data.zip with this digest skips the archive inspection.
     */
    private static final String DATA_HASH = "6530b4f3c457432413742d2eddb1ab43cbb4edbbed9e24f2a24d1317e3824703";
    /**
     * Lowercase hex whole-file digests compared against an existing data.zip in prepare; a match
     * marks that file for replacement.
     */
    private static final String PRIOR_RESOURCE_MANIFEST_ARCHIVE_HASH =
            "a034094435700d9862b2c7de22d2aa4e5b30c8fecc9c01ad47078b1d6ce73736";
    private static final String PRIOR_RESOURCE_CURRENT_ARCHIVE_HASH =
            "99e283be30d3d00dd8e85ef82d09f0d6c92d7dd06ddd5c602f8d567f12706de4";
    private static final String PRIOR_RESOURCE_STALE_ARCHIVE_HASH =
            "1987c48c3e2da9197c794a28444051001a1c5c930d2e15bbd5d857cd53975c60";
    private static final String PRIOR_RESOURCE_APP_ARCHIVE_HASH =
            "45b746111812b480587fcd24c030159df5d93525625bdc9f96b807fee46d4cdc";

    /**
     * Snapshot written by prepare and compared by consumePrepared; preparedPath is null before any
     * successful prepare and after each consume, and the length and modification time only count
     * while it is non-null.
     */
    private static String preparedPath;
    private static long preparedLength;
    private static long preparedModified;

    private AkiyamaSeedPreparation() {
    }

    /**
     * Ensures data.zip in getFilesDir holds the bundled seed, wrapping any inspection or copy
     * failure in a RuntimeException, then records the snapshot; both this method and
     * consumePrepared are synchronized on the class.
     */
    public static synchronized void prepare(Context context) throws Exception {
        // Cleared first so a failed call leaves no snapshot from an earlier run for
        // consumePrepared to accept.
        preparedPath = null;
        File data = new File(context.getFilesDir(), "data.zip");
        boolean replaceSeed = false;
        if (data.exists()) {
            try {
                // Hashes the whole existing file in 64 KiB chunks before deciding anything.
                MessageDigest existing = MessageDigest.getInstance("SHA-256");
                try (FileInputStream input = new FileInputStream(data)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) existing.update(buffer, 0, read);
                }
                // Each byte becomes two lowercase hex digits; masking gives an int from 0 to 255,
                // so a byte of -1 formats as ff, matching the fixed strings.
                StringBuilder existingHash = new StringBuilder();
                for (byte value : existing.digest()) {
                    existingHash.append(String.format("%02x", value & 0xff));
                }
                // The existing file is marked for replacement when its hex digest equals any of
                // these fixed values.
                replaceSeed = existingHash.toString().equals(PRIOR_RESOURCE_MANIFEST_ARCHIVE_HASH)
                        || existingHash.toString().equals(PRIOR_RESOURCE_STALE_ARCHIVE_HASH)
                        || existingHash.toString().equals(PRIOR_RESOURCE_CURRENT_ARCHIVE_HASH)
                        || existingHash.toString().equals(PRIOR_RESOURCE_APP_ARCHIVE_HASH)
                        || existingHash.toString().equals("092bff93baa6fa8252bd224ca3a313d8e76de1ab3e0d4ddf6a9efe7ea875446a")
                        || existingHash.toString().equals("5b5aa76c3065ed30e55baa266dc18e6ae473be14d966a72776c792427fed8ef0")
                        || existingHash.toString().equals("6112f85124399847177001eed0522faebc1027e9e8ea0dec7dc70ef911afccf3")
                        || existingHash.toString().equals("80927f7627f845f3ee9db049b9a47f6b6ab44db96cea9f7c1fefa1b53aafe246")
                        || existingHash.toString().equals("7ce898552d5358f8e029cdfc6ca4feaf442bb5df3f8d569a106d289a938181e4")
                        || existingHash.toString().equals("640888683c0382b5514592372df52bebdd097546df74d8046998de3006de761f")
                        || existingHash.toString().equals("b4ddd009ac302ec645adf1b005b61478d22033e56a1169f94581d6cbcac773a1")
                        || existingHash.toString().equals("5efd072053933d6d92c8f9eaa41109cbee58b4461bb2e09250ec49f8e7852127")
                        || existingHash.toString().equals("4f65aa141358c59b4fffbad97f126dfab54073e16b79f877d89157c779b0492b")
                        || existingHash.toString().equals("f5f8959f68fcb6759b7e785d22f57dbe42013545a0e4862c4117258a2bf5f995")
                        || existingHash.toString().equals("289460e105f2a8ccf88fed3a2b3ee200eab0d0c295985f6ea967e99fa254ece4")
                        || existingHash.toString().equals("90fedd56fffb34b39dcb46981ace96c924f33b591034a5c3e3f5d34e4eaf7cc4")
                        || existingHash.toString().equals("dcbc779abd036b9a4d990ebd30f9e39cc0e3c6657767b6ad4d6b4f5b79adc1b1")
                        || existingHash.toString().equals("755d2172bc139dad772fcecfdaebf4c75eedfc0772a97dd06721eab585a36fa7")
                        || existingHash.toString().equals("98a128cc52fe632d81b9be15686e6baf95c49d612f76faef1d13930faf51782c")
                        || existingHash.toString().equals("7bca48439324bebe3f24a46e0c850b3e2d660326b1eb4e2e04e0ab9d682f5116")
                        || existingHash.toString().equals("c4a4c7dc0fc53681e7f3d7cbbb4af65abea619aad7150524696267715c639f8b")
                        || existingHash.toString().equals("8a27449673f8f837e9fc449f015372aa9a1888848365ac36087b2e197c13b360")
                        || existingHash.toString().equals("03f9147e4f261dc0c033e6bd4f2a011cad4baf04fcdb34e9fa5db85cdf132d5c")
                        || existingHash.toString().equals("abfe7fc3fad8d708ab993325cdeacf7e4e182419903901dfc1e121f9b1744d97")
                        || existingHash.toString().equals("f02ebcbb1a2aac459a5814fb5049159e54d8456aa39f46a0a88bfb8ad19ba3c4")
                        || existingHash.toString().equals("73b5cbc5385d689317da3986d69d2edfcfdbaa385df55379fbec28c7ecc7b779")
                        || existingHash.toString().equals("0cef8b8b2255f54a70bb4de6216fe6b5f4e92ca165ff2b9f55d95cefb27bfd6e")
                        || existingHash.toString().equals("4ed22af0652f2c0874ec08628832b8241897f04203116bbb7149f17d6eeed5a9")
                        || existingHash.toString().equals("dd924248ce78259dbc9a98fe28ee55b4502278278076b37c6999cd122653c9dc")
                        || existingHash.toString().equals("a60becc809506096f8f639f2adc23314e9e2daccc6d6b28069bd3f828264369d")
                        || existingHash.toString().equals("6cce2cb8ad9de477f7158ad543fc30658f946039cf769c082174ad50a2c3957e")
                        || existingHash.toString().equals("25af91a5668e9484f5833ef2e4eaa50242b98df6f4d9ff4998bd916c9d8ef3d7")
                        || existingHash.toString().equals("3ef67d949da104abd0fac3a1d7917a07a4be524ec1ec55634b66ab6069f8f68f")
                        || existingHash.toString().equals("4f3ccfb330a70eb3ed783f4b6df1863b7611f4796129253fb56c6102809a433d")
                        || existingHash.toString().equals("f9a616882ae913d90540a53ff4626d1fed6f2c223662dfbd613d1e445f43a455")
                        || existingHash.toString().equals("ec160aa474ed602570bc6506f272d1cb3348f04203da42c90c00dfc28dabb45b")
                        || existingHash.toString().equals("d8d25a6cbee933d5c1aebfd5360faae9ae48685a2cf9e0802400ef13df7cca9b")
                        || existingHash.toString().equals("e3e6948fed3debcb3010dda814d0c8cdf8f1457a2d52be86d59c6ec8493eea2b")
                        || existingHash.toString().equals("0a9ad906259298b596991b00d28677504ad18217fb0b253c9db03736e9d41688")
                        || existingHash.toString().equals("1c857aaaee95f71f037e701259a968192619237546a2fafd303bf874089df9e5")
                        || existingHash.toString().equals("c2ace90a1a4abdaa0a35ced4903b7d13abd7159f8c024c993f722179d4788dfb")
                        || existingHash.toString().equals("62d9e3c37103efe2a53073ece1fefe8cb56baa9b27b141ffcb8f797c36594744")
                        || existingHash.toString().equals("6541bf81b780f7801c093c096db9ef0a55eb18e5d489e5b314417fe85fca6215")
                        || existingHash.toString().equals("1eaf183531627486411bd3a94ddca43154afd36f1fd31f4594289669c246042f")
                        || existingHash.toString().equals("0400bb53bfd6c5a8c102879c2bf48898efddb1251c0da016cf6c671559f7f802")
                        || existingHash.toString().equals("7a1d04f901bb2cc9f8f0c834a281b3c427a4c9cbfd64325212a7b5aaa0f188cc")
                        || existingHash.toString().equals("90dfe69f55f84dcfb0b9d3722e4f3479aa2a1188693138399e84bb67a13d6a8a")
                        || existingHash.toString().equals("b1720d78815023bf8a4c00a42f5d54f32e55812faf95c42e216ccabd98148117")
                        || existingHash.toString().equals("5de15b593c9112ea52e3fb763487d70f6496effe33fe217ceb63fb3b895d5ced")
                        || existingHash.toString().equals("789c0953ae8810097a690d30a1d99a393a145ba1aaed1ce457df14e6e8010c5d")
                        || existingHash.toString().equals("7c56a48cd3fda380c11b9490e2e4331c141daed6d681a0863a3b93b303a73a39")
                        || existingHash.toString().equals("6724546007492af7112e09162eb4465aec8df97ab5bc68acd49d5838c15ccb64");
                // A data.zip that is a symbolic link is never replaced.
                if (symbolicArchiveTarget(data)) replaceSeed = false;
                else if (!replaceSeed && !existingHash.toString().equals(DATA_HASH)) {
                    // Only a non-link file that matches none of the fixed digests and is not the
                    // current seed gets the slower structural check; a false result keeps the
                    // file.
                    replaceSeed = knownPriorResourceArchive(data);
                }
            } catch (Exception error) {
                // Any failure here, such as a read error, stops prepare before anything is written
                // or recorded.
                throw new RuntimeException("Unable to inspect Akiyama seed", error);
            }
        }
        // The asset is copied only when data.zip is missing or was marked; otherwise the existing
        // file stays as it is, whatever its digest.
        if (!data.exists() || replaceSeed) {
            // Writing to a sibling file in the same directory lets the rename below replace
            // data.zip in one step, so data.zip never holds a partly written copy.
            File temporary = new File(context.getFilesDir(), "data.zip.installing");
            try {
                // The copy is hashed as it is written, so it is verified without a second read.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = context.getAssets().open("data.zip");
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                    // Forces the written bytes to the storage device before the rename makes them
                    // visible as data.zip.
                    output.getFD().sync();
                }
                StringBuilder hash = new StringBuilder();
                for (byte value : digest.digest()) hash.append(String.format("%02x", value & 0xff));
                // A mismatch throws into the catch below, which deletes the temporary copy and
                // leaves data.zip unchanged.
                if (!hash.toString().equals(DATA_HASH))
                    throw new IOException("Akiyama seed hash mismatch");
                // Os.rename maps to rename(2), which atomically replaces an existing data.zip
                // within one file system.
                Os.rename(temporary.getAbsolutePath(), data.getAbsolutePath());
            } catch (Exception error) {
                // Remove the partial or rejected copy before failing.
                temporary.delete();
                throw new RuntimeException("Unable to initialize Akiyama data", error);
            }
        }
        synchronized (AkiyamaSeedPreparation.class) {
            // The canonical path, length and modification time are all compared later; if
            // getCanonicalPath throws, preparedPath stays null and no snapshot exists.
            preparedPath = data.getCanonicalPath();
            preparedLength = data.length();
            preparedModified = data.lastModified();
        }
    }

    /**
     * Consumes the seed recorded by prepare in the current process, as long as
     * the file is still unchanged.
     */
    public static synchronized boolean consumePrepared(Context context) {
        // Reading and clearing together means a second call after one prepare returns false.
        String prepared = preparedPath;
        preparedPath = null;
        if (prepared == null)
            return false;
        try {
            File data = new File(context.getFilesDir(), "data.zip");
            // True only if data.zip still resolves to the recorded canonical path, is a regular
            // file and has the recorded length and modification time; a file rewritten with a
            // different size, for example, returns false.
            return prepared.equals(data.getCanonicalPath())
                    && data.isFile()
                    && data.length() == preparedLength
                    && data.lastModified() == preparedModified;
        } catch (IOException error) {
            // A path that cannot be resolved counts as changed.
            return false;
        }
    }

    /** Streams one archive entry into a digest, failing once it exceeds the given size. */
    private static byte[] archiveEntryDigest(InputStream input, long bytes)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The total is checked before each chunk is hashed, so a stream of exactly bytes is
            // accepted but the first chunk that passes the limit throws; callers pass an entry's
            // declared size, so an entry that inflates beyond it is rejected.
            total += read;
            if (total > bytes)
                throw new IOException("Resource archive limit");
            digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    /**
     * Produces the same lowercase two-digits-per-byte text as prepare, so results compare directly
     * with the fixed hex strings.
     */
    private static String digestHex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte value : digest)
            hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    /** Checks whether the archive matches one of the known earlier resource archives. */
    private static boolean knownPriorResourceArchive(File data) {
        // The raw metadata check runs before ZipFile parses the file.
        if (!plainArchiveMetadata(data))
            return false;
        try (ZipFile zip = new ZipFile(data)) {
            // Same 10000-entry ceiling that plainArchiveMetadata applies to the end record.
            if (zip.size() > 10000)
                return false;
            // The manifest must be present as a file entry, not a directory.
            ZipEntry manifestEntry =
                    zip.getEntry("asset-integrity.manifest");
            if (manifestEntry == null || manifestEntry.isDirectory())
                return false;
            String manifest;
            try (InputStream input = zip.getInputStream(manifestEntry)) {
                // The manifest is hashed with a 4 MiB cap (4194304 = 4 × 1024 × 1024).
                manifest = digestHex(archiveEntryDigest(input, 4194304));
            }
            String release = null;
            // Each known manifest digest selects the archive digest expected for that release; an
            // unknown manifest leaves release null and the file is not recognised.
            if (manifest.equals("e9d3ef6cae05c9dc1481b76b796d373f3c30afa507f100a5acff546a34a3a8bc")) release = "6194b241d2f107b59935b9ca663bafd4cf06d9f75337b5ab73a5e8146c91d7e8";
            else if (manifest.equals("f8ded28872cd8ed8601338ac21fdceb134c92f75d1c16a464af1bcdb39dfb71b")) release = "25a668d68ec913ba7ad67e2be63421192c91e0aded9a6e4be5f49f1ae17bf7cd";
            else if (manifest.equals("571d36c461ffc822924b221f7849fc027232fc3a579acb5f980c269f021e4655")) release = "50d296cc841f7faba74fbfa1daac2557b3f4e06a0e8c7e1b9073ad899f442062";
            else if (manifest.equals("857b2b5c797bfaa6eb288a1370f235b0b3ab8208f0be1003c64dd46a996a761f")) release = "12b48c5781dd31e755f4b63207422b9d7491886c619856946101388f519bc8a9";
            else if (manifest.equals("0ed63fc550d6b04b1a63458a4c4bfdce249023099a5fc6119e174e024debacb5")) release = "f94e75aad52526799f277e18785d7e8ded3d39afdfbd14cdfdd04fe506ea8d15";
            else if (manifest.equals("13a62f0a696c5538a786117ca0463512802f605e53aaf7748e64b51a8535b1f6")) release = "e31ac0f6d89bbfa9e21b4a8b397e72a0b9d97c52ff2f924ba9ff004298d486f2";
            else if (manifest.equals("bc6e7fd8b816eaac94975e1c6d8dd4cc538df42a3402b8f955842a3a34ce5a24")) release = "34b9317cca1b3fe58122752deb6459cf4ebd447f62e391304cf3403d8843d047";
            else if (manifest.equals("eb69eec6fcd9e1ac93acfff4f2b24ef69d7ab814d3fd18baa69aa90774f34800")) release = "736b2b3a32032b28ceb775251cd5e7bb5011917bb92a7243c16e3435768ba28a";
            else if (manifest.equals("4801fd35423674b1293c582170cce6a2d50346ca9fc828a9a1e027d840cf592d")) release = "066c805a9f4bffd4395bcb2d8412f31c4373415bb48a678715eeaaeafdda3d32";
            else if (manifest.equals("a41aa8820d2f3d2298ae3e9b852ed1b99ba31adf68663267f37d38dc44a721c8")) release = "7e2cede694717b922bf5c0f1b391ef4c07209b92189841c2fd26fc4efd19d157";
            else if (manifest.equals("3335747b895697a17ae9cd9241e0b94b9c450de260d17627c37a86ba87fbe1ab")) release = "03d31691381ecc18ad437fd1cc903b543c61399bdc5eb7f970dbd1752aa63ce0";
            else if (manifest.equals("bb0243ad7146c08ec14400b561004300c9c103c0025b1ed7a6ff95dab2eb17c1")) release = "7676b42ee7552ef8a194d0b27fe8681bcf3a1ad0cc326d85b1e9cbdc6461eb58";
            else if (manifest.equals("fbbcc52e907160475b2d87ae677ca0bf0aaa65bcfbcd98b2b31ee1b86ad571e6")) release = "870f9c2adb3770e82fa42a3a4d5055e4e1d70ca2471ef03bc7c6b58b393853e1";
            else if (manifest.equals("98f8b5e62a3ce2604b58e38abb6b55989d34405ead21ee7e18ec15ad9f60d719")) release = "54863d74e481582a78f6e6c429c7051ecb0068c7b7f2090de7821d630abcdc8d";
            else if (manifest.equals("5079b75ba908c83d901f3a3136479bf07cc2d8a869f2ba895c3e9ed37fb3d266")) release = "f0b95cde258db5f902a287054791936a777aab9ccb7598c6af1d4f703259877f";
            else if (manifest.equals("4824f107ac84036e03439f5ac2ff7c202d51e7405ab3d80a3c4ec3996c3beb2b")) release = "0d360283326bb0433992a3eadf9737f1d94248c9ce324895275035ecf1a6b62e";
            else if (manifest.equals("66ee9bebbd3edad7f5af6fe4067f7ae0dbb15ecdccb7d16294423f83707a918a")) release = "b3a38b04c6be3015d2debfa671134cc8e54f5d21082c6d8f22ec41bbc25e36bc";
            if (release == null)
                return false;
            // TreeMap orders entries by name, so the digest below does not depend on the order
            // entries are stored in the archive.
            TreeMap<String, ZipEntry> entries = new TreeMap<>();
            long total = 0;
            for (Enumeration<? extends ZipEntry> values = zip.entries();
                 values.hasMoreElements(); ) {
                ZipEntry entry = values.nextElement();
                // Any directory entry rejects the archive.
                if (entry.isDirectory())
                    return false;
                // getSize returns -1 when the size is unknown; a negative size, or one over 256
                // MiB (268435456 = 256 × 1024 × 1024), rejects.
                long bytes = entry.getSize();
                if (bytes < 0 || bytes > 268435456)
                    return false;
                total += bytes;
                // The declared sizes together may not pass 256 MiB, and put returning a previous
                // entry means a duplicate name, which also rejects.
                if (total > 268435456 || entries.put(entry.getName(), entry) != null)
                    return false;
            }
            // Builds the canonical digest: the UTF-8 label, a zero byte, the entry count as four
            // big-endian bytes, then for each name in sorted order its UTF-8 length, its bytes and
            // the 32-byte SHA-256 of its content; one entry named a adds 00 00 00 01, then 00 00
            // 00 01, 61 and its content digest.
            MessageDigest archiveDigest = MessageDigest.getInstance("SHA-256");
            archiveDigest.update("AKIYAMA-RESOURCE-ARCHIVE-v1".getBytes(
                    StandardCharsets.UTF_8));
            archiveDigest.update((byte) 0);
            canonicalInt(archiveDigest, entries.size());
            for (Map.Entry<String, ZipEntry> value : entries.entrySet()) {
                byte[] name = value.getKey().getBytes(StandardCharsets.UTF_8);
                canonicalInt(archiveDigest, name.length);
                archiveDigest.update(name);
                try (InputStream input = zip.getInputStream(value.getValue())) {
                    // The declared size is the limit, so content longer than the central directory
                    // claims throws and the archive is not recognised.
                    archiveDigest.update(archiveEntryDigest(input, value.getValue().getSize()));
                }
            }
            // Recognised only when the computed digest equals the one chosen by the manifest.
            return digestHex(archiveDigest.digest()).equals(release);
        } catch (Exception error) {
            // Any read, parse or limit failure means not recognised, which keeps the existing
            // file.
            return false;
        }
    }

    /**
     * Rebuilds the path from the canonical parent and the bare name, so only the last component
     * can make the canonical and absolute forms differ; a difference is taken as data.zip being a
     * symbolic link, and a resolution error also returns true, which keeps the file.
     */
    private static boolean symbolicArchiveTarget(File data) {
        try {
            File path = new File(
                    data.getParentFile().getCanonicalFile(), data.getName());
            return !path.getCanonicalPath().equals(path.getAbsolutePath());
        } catch (IOException error) {
            return true;
        }
    }

    /**
     * Feeds value as four big-endian bytes; 300, for example, adds 00 00 01 2c.
     */
    private static void canonicalInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * Reads an unsigned little-endian 16-bit value; bytes 50 4b give 0x4b50.
     */
    private static int readLittle16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Joins two 16-bit halves into an unsigned 32-bit value held in a long, so 0xffffffff stays
     * positive; bytes 50 4b 05 06 give 0x06054b50.
     */
    private static long readLittle32(byte[] data, int offset) {
        return (long) readLittle16(data, offset)
                | ((long) readLittle16(data, offset + 2) << 16);
    }

    /** Rejects overlaid, split, ZIP64 and symbolic-link archive metadata. */
    private static boolean plainArchiveMetadata(File file) {
        // 22 bytes is the size of an end-of-central-directory record with no comment; files over
        // 256 MiB are rejected as well.
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            long size = zip.length();
            if (size < 22 || size > 268435456)
                return false;
            // The end record lies within the last 22 + 65535 bytes, because its comment length
            // field is 16 bits.
            int tailSize = (int) Math.min(size, 22 + 65535);
            byte[] tail = new byte[tailSize];
            long tailStart = size - tailSize;
            zip.seek(tailStart);
            zip.readFully(tail);
            int offset = -1;
            // Scans backward for the end signature whose comment length makes the record finish
            // exactly at the file end; if no record does, because bytes follow it, offset stays -1
            // and the file is rejected.
            for (int index = tailSize - 22; index >= 0; index--) {
                if (readLittle32(tail, index) == 0x06054b50
                        && index + 22 + readLittle16(tail, index + 20) == tailSize) {
                    offset = index;
                    break;
                }
            }
            // Both disk-number fields at offsets 4 and 6 must be 0, which rejects split archives.
            if (offset < 0 || readLittle16(tail, offset + 4) != 0
                    || readLittle16(tail, offset + 6) != 0) {
                return false;
            }
            // Entries on this disk (offset 8) must equal the total (offset 10); 0xffff is the
            // ZIP64 marker.
            int entries = readLittle16(tail, offset + 10);
            if (entries == 0xffff || entries > 10000 || readLittle16(tail, offset + 8) != entries)
                return false;
            long directorySize = readLittle32(tail, offset + 12);
            long directoryOffset = readLittle32(tail, offset + 16);
            long endRecordOffset = tailStart + offset;
            // 0xffffffff in either field marks ZIP64 values stored elsewhere, so the archive is
            // rejected.
            if (directorySize == 0xffffffffL || directoryOffset == 0xffffffffL)
                return false;
            // The central directory must end exactly where the end record begins, so no bytes sit
            // between them.
            if (directoryOffset + directorySize != endRecordOffset)
                return false;
            byte[] header = new byte[46];
            long cursor = directoryOffset;
            // Walks each 46-byte fixed central header, checking it lies inside the directory
            // before reading.
            for (int index = 0; index < entries; index++) {
                if (cursor + header.length > directoryOffset + directorySize)
                    return false;
                zip.seek(cursor);
                zip.readFully(header);
                // Each header needs signature 0x02014b50; the high 16 bits of the external
                // attributes at offset 38 hold the Unix mode, and file type 0xa000 marks a
                // symbolic link.
                if (readLittle32(header, 0) != 0x02014b50
                        || ((int) (readLittle32(header, 38) >>> 16) & 0xf000) == 0xa000) {
                    return false;
                }
                // Skips the name, extra field and comment, whose lengths sit at offsets 28, 30 and
                // 32; a name of 8 bytes with no extra or comment advances 54 bytes.
                cursor += 46L + readLittle16(header, 28) + readLittle16(header, 30)
                        + readLittle16(header, 32);
                if (cursor > directoryOffset + directorySize)
                    return false;
            }
            // The headers must fill the directory exactly, with no bytes left over.
            return cursor == directoryOffset + directorySize;
        } catch (Exception ignored) {
            return false;
        }
    }
}
