package com.norveria.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's file-system calls in android.system.Os, which the Robolectric host
 * only partly provides. Just the calls this app makes, each doing the real work on this machine
 * through java.nio and failing with the errno Linux gives. A file owned by the JVM's user
 * reports the app's uid, as Android gives an app's own files. Registered in
 * robolectric.properties; reads descriptor numbers through --add-opens (pom.xml).
 */
@Implements(Os.class)
public final class ShadowOs {
    /** Descriptors opened here, with the channel that owns each, until closed. */
    private static final Map<FileDescriptor, FileChannel> OPEN = new ConcurrentHashMap<>();

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // rename(2): replaces an existing target in one step.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    protected static StructStat lstat(String path) throws ErrnoException {
        return stat("lstat", Paths.get(path), LinkOption.NOFOLLOW_LINKS);
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        OPEN.keySet().removeIf(descriptor -> !descriptor.valid());
        Set<OpenOption> options = new HashSet<>();
        // Only the access mode, O_CREAT, O_EXCL and O_NOFOLLOW are read here. Other flags such as
        // O_TRUNC and O_APPEND are ignored, unlike open(2), which honours them.
        int access = flags & OsConstants.O_ACCMODE;
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if ((flags & OsConstants.O_CREAT) != 0) {
            options.add((flags & OsConstants.O_EXCL) != 0
                    ? StandardOpenOption.CREATE_NEW : StandardOpenOption.CREATE);
        }
        if ((flags & OsConstants.O_NOFOLLOW) != 0) options.add(LinkOption.NOFOLLOW_LINKS);
        try {
            FileChannel channel = FileChannel.open(Paths.get(path), options, permissions(mode));
            Field field = channel.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            FileDescriptor descriptor = (FileDescriptor) field.get(channel);
            OPEN.put(descriptor, channel);
            return descriptor;
        } catch (IOException error) {
            throw errno("open", error);
        } catch (ReflectiveOperationException error) {
            throw new ErrnoException("open", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        // /proc/self/fd/N resolves to the open file itself, as fstat(2) sees it.
        return stat("fstat", Paths.get("/proc/self/fd/" + number(descriptor, "fstat")));
    }

    @Implementation
    protected static void mkdir(String path, int mode) throws ErrnoException {
        try {
            Files.createDirectory(Paths.get(path), permissions(mode));
        } catch (IOException error) {
            throw errno("mkdir", error);
        }
    }

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions(mode).value());
        } catch (IOException error) {
            throw errno("chmod", error);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor descriptor) throws ErrnoException {
        number(descriptor, "fsync");
        try {
            descriptor.sync();
        } catch (IOException error) {
            throw new ErrnoException("fsync", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected static void close(FileDescriptor descriptor) throws ErrnoException {
        number(descriptor, "close");
        FileChannel channel = OPEN.remove(descriptor);
        // Only descriptors this class opened can be closed here; any other valid descriptor gives
        // EBADF, where close(2) would close it.
        if (channel == null) throw new ErrnoException("close", OsConstants.EBADF);
        try {
            channel.close();
        } catch (IOException error) {
            throw errno("close", error);
        }
    }

    private static int number(FileDescriptor descriptor, String function) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            int number = descriptor == null ? -1 : field.getInt(descriptor);
            if (number < 0) throw new ErrnoException(function, OsConstants.EBADF);
            return number;
        } catch (ReflectiveOperationException error) {
            throw new ErrnoException(function, OsConstants.EIO, error);
        }
    }

    private static StructStat stat(String function, Path path, LinkOption... options)
            throws ErrnoException {
        try {
            Map<String, Object> value = Files.readAttributes(path, "unix:*", options);
            int uid = (Integer) value.get("uid");
            int owner = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
            // st_blksize and st_blocks are always 0 here, where lstat(2) and fstat(2) report the
            // file's real values.
            return new StructStat((Long) value.get("dev"), (Long) value.get("ino"),
                    (Integer) value.get("mode"), (Integer) value.get("nlink"),
                    uid == owner ? android.os.Process.myUid() : uid, (Integer) value.get("gid"),
                    (Long) value.get("rdev"), (Long) value.get("size"),
                    seconds(value.get("lastAccessTime")), seconds(value.get("lastModifiedTime")),
                    seconds(value.get("ctime")), 0L, 0L);
        } catch (IOException error) {
            throw errno(function, error);
        }
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000L;
    }

    private static FileAttribute<Set<PosixFilePermission>> permissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = PosixFilePermission.values();
        // values() runs OWNER_READ .. OTHERS_EXECUTE, the bits 0400 down to 0001.
        for (int bit = 0; bit < order.length; bit++) {
            // Only the nine permission bits are kept, so any setuid, setgid or sticky bit in mode
            // (04000, 02000, 01000) is dropped, which chmod(2) would set.
            if ((mode & (0400 >> bit)) != 0) permissions.add(order[bit]);
        }
        return PosixFilePermissions.asFileAttribute(permissions);
    }

    /** The errno behind a java.nio failure, which names it by type or by strerror text. */
    private static ErrnoException errno(String function, IOException error) {
        String reason = String.valueOf(error instanceof FileSystemException
                ? ((FileSystemException) error).getReason() : error.getMessage());
        // Failures of other kinds, such as a full or read-only file system, come back as EIO here
        // rather than with their own errno.
        int errno = error instanceof NoSuchFileException ? OsConstants.ENOENT
                : error instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : error instanceof AccessDeniedException ? OsConstants.EACCES
                : error instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY
                : error instanceof NotDirectoryException ? OsConstants.ENOTDIR
                : reason.contains("symbolic link") ? OsConstants.ELOOP
                : reason.contains("Is a directory") ? OsConstants.EISDIR
                : reason.contains("Not a directory") ? OsConstants.ENOTDIR
                : OsConstants.EIO;
        return new ErrnoException(function, errno, error);
    }
}
