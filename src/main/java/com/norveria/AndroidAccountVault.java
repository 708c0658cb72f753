/*
 * Keeps account and password pairs in one file under the app's no-backup directory, encrypted with
 * AES-GCM under an AES key held in the Android Keystore. Each public operation takes both the
 * instance lock and a class-wide lock. It reloads and decrypts the whole file through load, works
 * on the in-memory list, and for changes re-encrypts and replaces the file through persist. Format
 * turns records into a length-prefixed binary payload and wraps it in a header that GCM
 * authenticates as associated data. Any exception inside an operation sets disabled, after which
 * every public method returns its empty or failed result for the life of the instance.
 */
package com.norveria;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Android-only credential vault backed by a non-exportable AES-GCM Keystore key. */
public final class AndroidAccountVault {
    /**
     * Static, so separate vault instances in one process also serialize their file and key access;
     * the synchronized methods alone only exclude callers on the same instance.
     */
    private static final Object GLOBAL_LOCK = new Object();
    /**
     * Shared source for record ids and temporary file names.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Stays null when the constructor disables the vault; ensureDirectory rejects the null paths.
     */
    private String keyAlias;
    private File directory;
    private File store;
    /**
     * Once true it is never cleared on this instance.
     */
    private boolean disabled;

    /**
     * Disables the vault below API 23, for a null context, for a package name that fails the
     * pattern, or when the directory cannot be created or validated.
     */
    public AndroidAccountVault(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) { disabled = true; return; }
        try {
            Context app = context.getApplicationContext();
            String packageName = app.getPackageName();
            // The package name becomes part of the Keystore alias, so it is limited to 1 to 128
            // letters, digits, underscores and dots.
            if (!packageName.matches("[A-Za-z0-9_.]{1,128}")) {
                throw new IOException("Invalid application identity");
            }
            // The parent is made canonical so that the later canonical-versus-absolute check in
            // ensureDirectory can only differ when the vault directory itself resolves through a
            // link.
            File parent = app.getNoBackupFilesDir().getCanonicalFile();
            directory = new File(parent, "akiyama_account_vault");
            store = new File(directory, "accounts.akv");
            keyAlias = packageName + ".accountvault.v1";
            synchronized (GLOBAL_LOCK) { ensureDirectory(); }
        } catch (Exception e) {
            disabled = true;
        }
    }

    public synchronized boolean available() {
        synchronized (GLOBAL_LOCK) {
            if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            try { load(); return true; }
            catch (Exception e) { disabled = true; return false; }
        }
    }

    public synchronized String listJson() {
        synchronized (GLOBAL_LOCK) {
            if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "[]";
            try {
                StringBuilder out = new StringBuilder("[");
                for (Record record : load()) {
                    // The builder starts as "[", so a length above one means an element is already
                    // written and needs a comma first.
                    if (out.length() > 1) out.append(',');
                    out.append("{\"id\":").append(Format.quote(record.id))
                            .append(",\"account\":").append(Format.quote(record.account)).append('}');
                }
                return out.append(']').toString();
            } catch (Exception e) { disabled = true; return "[]"; }
        }
    }

    /**
     * Returns the account and password for a matching id, or null when the id is malformed,
     * absent, or loading fails.
     */
    public synchronized String[] select(String id) {
        synchronized (GLOBAL_LOCK) {
            if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Format.validId(id)) return null;
            try {
                for (Record record : load()) {
                    if (record.id.equals(id)) return new String[] { record.account, record.password };
                }
                return null;
            } catch (Exception e) { disabled = true; return null; }
        }
    }

    /**
     * Updates the password in place when the exact account string already exists and returns its
     * existing id; otherwise it adds a record under a new id.
     */
    public synchronized String save(String account, String password) {
        synchronized (GLOBAL_LOCK) {
            if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || !Format.validText(account, Format.MAX_ACCOUNT)
                    || !Format.validText(password, Format.MAX_PASSWORD)) return null;
            try {
                List<Record> records = load();
                String id = null;
                for (Record record : records) {
                    if (record.account.equals(account)) { id = record.id; record.password = password; break; }
                }
                if (id == null) {
                    // A full vault returns null without setting disabled.
                    if (records.size() >= Format.MAX_RECORDS) return null;
                    // Draws again on a collision, because payload rejects duplicate ids and the
                    // write would then fail.
                    do { id = opaqueId(); } while (Format.containsId(records, id));
                    records.add(new Record(id, account, password));
                }
                persist(records);
                return id;
            } catch (Exception e) { disabled = true; return null; }
        }
    }

    /**
     * Returns false without rewriting the file when no record has the id.
     */
    public synchronized boolean remove(String id) {
        synchronized (GLOBAL_LOCK) {
            if (disabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Format.validId(id)) return false;
            try {
                List<Record> records = load();
                boolean removed = false;
                for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                    if (it.next().id.equals(id)) { it.remove(); removed = true; break; }
                }
                if (!removed) return false;
                persist(records);
                return true;
            } catch (Exception e) { disabled = true; return false; }
        }
    }

    private List<Record> load() throws Exception {
        ensureDirectory();
        byte[] envelope = readBlob();
        // A new key may be created only when no file exists, so an existing file whose key is gone
        // makes load throw instead of being replaced.
        SecretKey key = Api23.key(keyAlias, envelope == null);
        return envelope == null ? new ArrayList<Record>() : Format.open(key, envelope);
    }

    private void persist(List<Record> records) throws Exception {
        // Never creates a key; within a save or remove, the load just before this has already
        // created it if needed.
        writeBlob(Format.seal(Api23.key(keyAlias, false), records));
    }

    private static String opaqueId() {
        // The id is 16 random bytes written as 32 hex digits, the length that validId, payload
        // and records assume.
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder(raw.length << 1);
        // Writes the high nibble and then the low nibble, so the byte 0xA7 becomes "a7".
        for (byte value : raw) out.append("0123456789abcdef".charAt((value >>> 4) & 15))
                .append("0123456789abcdef".charAt(value & 15));
        // Zeroes the random bytes once they are turned into text.
        Arrays.fill(raw, (byte)0);
        return out.toString();
    }

    private static StructStat stat(File file) throws Exception {
        // Uses lstat, so a symbolic link is reported as a link rather than its target; only ENOENT
        // maps to null, and other errors propagate.
        try { return Os.lstat(file.getPath()); }
        catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) return null;
            throw error;
        }
    }

    private void ensureDirectory() throws Exception {
        if (directory == null || store == null) throw new IOException("Vault unavailable");
        // A mismatch means some part of the path resolves through a symbolic link, and the vault
        // refuses to use it.
        if (!directory.getCanonicalPath().equals(directory.getAbsolutePath())) throw new IOException("Vault path rejected");
        StructStat parent = stat(directory);
        // An owner-only directory. It is stat'd again after mkdir to check what was actually
        // created.
        if (parent == null) { Os.mkdir(directory.getPath(), OsConstants.S_IRWXU); parent = stat(directory); }
        // The path must be a real directory owned by this process's uid; a link or a foreign-owned
        // entry is rejected.
        if (parent == null || !OsConstants.S_ISDIR(parent.st_mode) || parent.st_uid != android.os.Process.myUid()) {
            throw new IOException("Vault directory rejected");
        }
        // Mode 0700 is reapplied on every call, including for a directory that already existed.
        Os.chmod(directory.getPath(), OsConstants.S_IRWXU);
    }

    private byte[] readBlob() throws Exception {
        StructStat before = stat(store);
        if (before == null) return null;
        // The minimum of 37 bytes is the 21-byte header plus the 16-byte GCM tag.
        if (!OsConstants.S_ISREG(before.st_mode) || before.st_uid != android.os.Process.myUid()
                || before.st_size < 37 || before.st_size > Format.MAX_FILE) {
            throw new IOException("Vault file rejected");
        }
        // O_NOFOLLOW makes the open fail if the store path has become a symbolic link since the
        // lstat.
        FileDescriptor descriptor = Os.open(store.getPath(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
        try (FileInputStream input = new FileInputStream(descriptor)) {
            // The open descriptor is checked again against the earlier lstat, so a swap or a size
            // change between the two calls is rejected.
            StructStat opened = Os.fstat(descriptor);
            if (!OsConstants.S_ISREG(opened.st_mode) || opened.st_uid != android.os.Process.myUid()
                    || opened.st_size != before.st_size) throw new IOException("Vault changed during read");
            // The cast cannot truncate, because the size was bounded by MAX_FILE above.
            byte[] value = new byte[(int)opened.st_size];
            int offset = 0;
            while (offset < value.length) {
                int read = input.read(value, offset, value.length - offset);
                // A read returning 0 or -1 before the expected length is treated as a truncated
                // file.
                if (read <= 0) throw new EOFException();
                offset += read;
            }
            // Any byte past the stat'd size means the file grew during the read.
            if (input.read() != -1) throw new IOException("Vault size changed");
            return value;
        } finally {
            // Android's stream over a bare descriptor does not own it, so closing the stream
            // leaves the descriptor open; it is closed here unless the stream already did.
            if (descriptor.valid()) Os.close(descriptor);
        }
    }

    private void writeBlob(byte[] value) throws Exception {
        ensureDirectory();
        if (value.length > Format.MAX_FILE) throw new IOException("Vault too large");
        // The random name plus O_EXCL below means the write always goes to a freshly created file
        // and never into an existing one.
        File temporary = new File(directory, "accounts." + opaqueId() + ".tmp");
        boolean renamed = false;
        try {
            FileDescriptor descriptor = Os.open(temporary.getPath(), OsConstants.O_WRONLY | OsConstants.O_CREAT
                    | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
            try (FileOutputStream output = new FileOutputStream(descriptor)) {
                output.write(value);
                // The data is synced before the rename so that the replaced store never names a
                // file whose contents are not yet on disk.
                output.getFD().sync();
            } finally { if (descriptor.valid()) Os.close(descriptor); }
            // The rename replaces the store in one step within the same directory, so readers see
            // either the old or the new file.
            Os.rename(temporary.getPath(), store.getPath());
            renamed = true;
            // Syncing the directory makes the rename itself durable.
            FileDescriptor parent = Os.open(directory.getPath(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
            try {
                if (!OsConstants.S_ISDIR(Os.fstat(parent).st_mode)) throw new IOException("Vault directory changed");
                Os.fsync(parent);
            } finally { Os.close(parent); }
        } finally {
            // After a successful rename the temporary name no longer exists, so it is deleted only
            // when the rename was not reached.
            if (!renamed) temporary.delete();
        }
    }

    /**
     * The id and account are fixed; only the password is mutable, so save can update a record in
     * place.
     */
    static final class Record {
        final String id; final String account; String password;
        Record(String id, String account, String password) {
            this.id = id; this.account = account; this.password = password;
        }
    }

    static final class Format {
        static final int MAX_RECORDS = 32;
        static final int MAX_ACCOUNT = 128;
        static final int MAX_PASSWORD = 512;
        static final int MAX_FILE = 49173;
        private static final byte[] MAGIC = new byte[] { 'A', 'K', 'A', 'V', '1' };

        /**
         * Accepts exactly 32 lowercase hex digits, matching what opaqueId and records produce;
         * uppercase is rejected.
         */
        static boolean validId(String value) { return value != null && value.matches("[0-9a-f]{32}"); }
        static boolean containsId(List<Record> records, String id) {
            for (Record record : records) if (record.id.equals(id)) return true; return false;
        }

        static byte[] utf8(String value, int limit) throws Exception {
            // Rejects null, empty and NUL-containing text before encoding.
            if (value == null || value.length() == 0 || value.indexOf(0) >= 0) throw new IOException("Invalid vault text");
            // The strict encoder throws on unpaired surrogates instead of substituting, and the
            // limit counts bytes, so "é" uses two of them.
            ByteBuffer out = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value));
            if (out.remaining() > limit) throw new IOException("Vault text too long");
            byte[] result = new byte[out.remaining()];
            out.get(result);
            return result;
        }

        static boolean validText(String value, int limit) {
            // Only checks the text; the encoded copy is zeroed and dropped.
            try { byte[] encoded = utf8(value, limit); Arrays.fill(encoded, (byte)0); return true; }
            catch (Exception e) { return false; }
        }

        /**
         * The layout is a 4-byte marker, a 1-byte count, and then for each record 16 id bytes, a
         * 2-byte account length with its bytes, and a 2-byte password length with its bytes.
         */
        static byte[] payload(List<Record> records) throws Exception {
            if (records == null || records.size() > MAX_RECORDS) throw new IOException("Invalid record count");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            out.writeInt(0x414B5031); out.writeByte(records.size());
            Set<String> ids = new HashSet<>(), accounts = new HashSet<>();
            for (Record record : records) {
                // Rejects a null record, a malformed id, a repeated id or a repeated account.
                if (record == null || !validId(record.id) || !ids.add(record.id) || !accounts.add(record.account))
                    throw new IOException("Invalid vault record");
                for (int offset = 0; offset < 32; offset += 2)
                    out.writeByte(Integer.parseInt(record.id.substring(offset, offset + 2), 16));
                byte[] account = utf8(record.account, MAX_ACCOUNT), password = utf8(record.password, MAX_PASSWORD);
                try { out.writeShort(account.length); out.write(account); out.writeShort(password.length); out.write(password); }
                finally { Arrays.fill(account, (byte)0); Arrays.fill(password, (byte)0); }
            }
            out.flush(); return raw.toByteArray();
        }

        /**
         * Reverses payload and rebuilds each id as lowercase hex so that it passes validId again.
         */
        static List<Record> records(byte[] value) throws Exception {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
            if (in.readInt() != 0x414B5031) throw new IOException("Invalid vault payload");
            int count = in.readUnsignedByte(); if (count > MAX_RECORDS) throw new IOException("Invalid record count");
            List<Record> records = new ArrayList<>(); Set<String> ids = new HashSet<>(), accounts = new HashSet<>();
            for (int i = 0; i < count; i++) {
                byte[] raw = new byte[16]; in.readFully(raw); StringBuilder id = new StringBuilder(32);
                for (byte b : raw) id.append("0123456789abcdef".charAt((b >>> 4) & 15))
                        .append("0123456789abcdef".charAt(b & 15));
                String account = text(in, MAX_ACCOUNT), password = text(in, MAX_PASSWORD);
                // The same uniqueness rule as payload, so a file with duplicate ids or accounts is
                // refused.
                if (!ids.add(id.toString()) || !accounts.add(account)) throw new IOException("Duplicate vault record");
                records.add(new Record(id.toString(), account, password));
            }
            // Leftover bytes after the declared records reject the payload; over an in-memory
            // array, available is the exact remaining count.
            if (in.available() != 0) throw new IOException("Trailing vault payload");
            return records;
        }

        private static String text(DataInputStream in, int limit) throws Exception {
            int length = in.readUnsignedShort();
            // Zero length matches utf8's rejection of empty text, and a length beyond the
            // remaining bytes is refused before allocating.
            if (length == 0 || length > limit || length > in.available()) throw new IOException("Invalid vault text size");
            byte[] raw = new byte[length];
            try {
                in.readFully(raw);
                String value = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(raw)).toString();
                // Re-encoding through validText also rejects decoded NUL characters and enforces
                // the same byte limit on both sides.
                if (!validText(value, limit)) throw new IOException("Invalid vault text");
                return value;
            } finally { Arrays.fill(raw, (byte)0); }
        }

        /**
         * For one record with a 5-byte account and an 8-byte password, the payload is
         * 4+1+16+2+5+2+8 = 38 bytes, the sealed part is 54, and the file is 21+54 = 75 bytes.
         */
        static byte[] seal(SecretKey key, List<Record> records) throws Exception {
            byte[] plain = payload(records);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The key requires randomized encryption, so the provider chooses the IV; it is
                // read back and must be 12 bytes.
                cipher.init(Cipher.ENCRYPT_MODE, key); byte[] iv = cipher.getIV();
                if (iv == null || iv.length != 12) throw new IOException("Invalid GCM IV");
                ByteBuffer header = ByteBuffer.allocate(5 + 12 + 4);
                header.put(MAGIC).put(iv).putInt(plain.length + 16);
                // Because the header is associated data, changing the magic, IV or length field
                // makes the tag check fail in open.
                cipher.updateAAD(header.array());
                byte[] sealed = cipher.doFinal(plain);
                if (sealed.length != plain.length + 16 || sealed.length + header.capacity() > MAX_FILE)
                    throw new IOException("Invalid cipher length");
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(header.array()); file.write(sealed); return file.toByteArray();
            } finally { Arrays.fill(plain, (byte)0); }
        }

        static List<Record> open(SecretKey key, byte[] envelope) throws Exception {
            // The size bounds match those readBlob applies to the file.
            if (envelope == null || envelope.length < 37 || envelope.length > MAX_FILE) throw new IOException("Invalid vault envelope");
            ByteBuffer buffer = ByteBuffer.wrap(envelope, 0, 21);
            for (byte magic : MAGIC) if (buffer.get() != magic) throw new IOException("Invalid vault magic");
            byte[] iv = new byte[12]; buffer.get(iv); int cipherLength = buffer.getInt();
            // The length field must describe exactly the rest of the envelope, and it cannot be
            // shorter than the 16-byte tag.
            if (cipherLength < 16 || cipherLength != envelope.length - 21) throw new IOException("Invalid vault cipher length");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the 16 bytes seal appends.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(envelope, 0, 21);
            // doFinal throws on a tag mismatch, so records only ever parses authenticated bytes.
            byte[] plain = cipher.doFinal(envelope, 21, cipherLength);
            try { return records(plain); } finally { Arrays.fill(plain, (byte)0); }
        }

        static String quote(String value) {
            StringBuilder out = new StringBuilder("\"");
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append("\\u00")
                        .append("0123456789abcdef".charAt((c >>> 4) & 15))
                        .append("0123456789abcdef".charAt(c & 15));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static final class Api23 {
        /**
         * An existing key is returned whatever create says; when the alias is absent, a 256-bit
         * GCM key without padding is generated only if create is true.
         */
        static SecretKey key(String alias, boolean create) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
            if (!store.containsAlias(alias)) {
                if (!create) throw new GeneralSecurityException("Vault key unavailable");
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true).build());
                generator.generateKey();
            }
            // A null protection parameter is passed because Keystore entries carry no password.
            KeyStore.Entry entry = store.getEntry(alias, null);
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new GeneralSecurityException("Vault key rejected");
            SecretKey key = ((KeyStore.SecretKeyEntry)entry).getSecretKey();
            // Anything other than an AES secret key under the alias is refused.
            if (key == null || !"AES".equals(key.getAlgorithm())) throw new GeneralSecurityException("Vault key rejected");
            return key;
        }
    }
}
