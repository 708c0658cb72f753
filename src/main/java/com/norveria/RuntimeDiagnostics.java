/*
 * Keeps a bounded in-memory log of numbered runtime events for the current process and mirrors it
 * as JSON on disk from a background daemon thread, so the next launch can report what the last one
 * recorded. The constructor loads the prior run's snapshot, trying the current slot first and then
 * the previous slot, and keeps it only if it validates. record fills a 64-slot ring buffer and
 * wakes the worker. persistLoop copies the old snapshot into the previous slot once, then
 * overwrites the current slot with each new snapshot. The instance monitor guards all shared
 * state, and close requests one final write before the worker ends.
 */
package com.norveria;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeDiagnostics {
  interface Clock { long wall(); long elapsed(); }
  interface Storage {
    byte[] current() throws IOException;
    byte[] previous() throws IOException;
    void current(byte[] data) throws IOException;
    void previous(byte[] data) throws IOException;
  }
  /**
   * MAX_EVENTS sizes the ring buffer and caps the events accepted on load; MAX_BYTES caps every
   * read, write and loaded snapshot.
   */
  static final int MAX_EVENTS = 64, MAX_BYTES = 8192;
  /**
   * FORMAT matches exactly the whitespace-free text that snapshot builds and captures generation,
   * pid, wall, elapsed and the raw event list; EVENT matches one four-number event tuple.
   */
  private static final Pattern FORMAT = Pattern.compile("\\{\"v\":1,\"generation\":\"([0-9a-f]{32})\",\"pid\":([0-9]{1,10}),\"wall\":([0-9]{1,19}),\"elapsed\":([0-9]{1,19}),\"events\":\\[(.*)\\]\\}");
  private static final Pattern EVENT = Pattern.compile("\\[([0-9]{1,2}),([0-9]{1,5}),([0-9]{1,7}),([0-9]{1,19})\\]");
  private final Storage storage; private final Clock clock; private final int pid; private final String generation;
  /**
   * Each row of events holds type, detail, value and milliseconds since construction.
   */
  private final long startedWall, startedElapsed; private final long[][] events = new long[MAX_EVENTS][4];
  /**
   * first is the index of the oldest buffered event and count is how many are held; previous is
   * the prior run's snapshot, null if none validated; previousWritten records that it has been
   * copied to the previous slot.
   */
  private int first, count, failures; private boolean dirty, stopped, writing, previousWritten; private String previous;
  private Thread worker;

  RuntimeDiagnostics(Storage storage, Clock clock, int pid, String generation) {
    this.storage = storage; this.clock = clock; this.pid = Math.max(0, pid);
    // The generation must be 32 lowercase hex digits because validate only accepts that form when
    // the snapshot is read back.
    if (generation == null || !generation.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("diagnostic generation");
    this.generation = generation; startedWall = Math.max(0, clock.wall()); startedElapsed = Math.max(0, clock.elapsed());
    // The current slot holds the prior run's latest snapshot, so the previous slot is only read
    // when current is missing or fails validation.
    try { previous = validate(storage.current()); } catch (Exception ignored) { failures++; }
    if (previous == null) try { previous = validate(storage.previous()); } catch (Exception ignored) { failures++; }
    worker = new Thread(new Runnable() { public void run() { persistLoop(); } }, "RuntimeDiagnostics");
    // If the thread cannot start, record and summary still work but nothing is persisted.
    worker.setDaemon(true); try { worker.start(); } catch (RuntimeException ignored) { worker = null; failures++; }
  }

  public RuntimeDiagnostics(Context context) {
    this(makeStorage(context), new Clock() {
      public long wall() { return System.currentTimeMillis(); }
      public long elapsed() { return SystemClock.elapsedRealtime(); }
    }, android.os.Process.myPid(), newGeneration());
  }

  public synchronized void record(int type, int detail, long value) {
    // Out-of-range input is dropped silently using the same limits validate enforces, so every
    // written snapshot can be reloaded; after close nothing more is recorded.
    if (type < 1 || type > 40 || detail < 0 || detail > 65535 || value < 0 || value > 3600000 || stopped) return;
    int slot = (first + count) % MAX_EVENTS;
    // When the buffer is full the oldest slot is overwritten: with first=10 and count=64 the event
    // goes to slot 10 and first becomes 11, so the newest 64 events are kept.
    if (count == MAX_EVENTS) { slot = first; first = (first + 1) % MAX_EVENTS; } else count++;
    long elapsed = Math.max(0, clock.elapsed() - startedElapsed);
    events[slot][0] = type; events[slot][1] = detail; events[slot][2] = value; events[slot][3] = elapsed;
    dirty = true; notifyAll();
  }

  /**
   * previous is embedded verbatim, and validate only admits text in snapshot's own format.
   */
  public synchronized String summary() {
    return "{\"current\":" + snapshot() + ",\"previous\":" + (previous == null ? "null" : previous)
        + ",\"writeFailures\":" + Math.min(65535, failures) + "}";
  }

  /**
   * Setting dirty as well as stopped makes the worker write one last snapshot before it exits.
   */
  public synchronized void close() { if (!stopped) { stopped = true; dirty = true; notifyAll(); } }

  private synchronized String snapshot() {
    StringBuilder b = new StringBuilder(4096);
    b.append("{\"v\":1,\"generation\":\"").append(generation).append("\",\"pid\":").append(pid)
      .append(",\"wall\":").append(startedWall).append(",\"elapsed\":").append(startedElapsed).append(",\"events\":[");
    for (int i = 0; i < count; i++) {
      if (i != 0) b.append(',');
      long[] e = events[(first + i) % MAX_EVENTS];
      b.append('[').append(e[0]).append(',').append(e[1]).append(',').append(e[2]).append(',').append(e[3]).append(']');
    }
    return b.append("]}").toString();
  }

  private void persistLoop() {
    while (true) {
      String current, prior = null; synchronized (this) {
        // Interrupts are ignored, so the worker leaves only through the stopped check below.
        while (!dirty && !stopped) try { wait(); } catch (InterruptedException ignored) {}
        // The worker returns only when stopped and no write is pending, so a close that follows a
        // record still flushes that record.
        if (stopped && !dirty) return; current = snapshot();
        // prior is handed over until a rotation succeeds, so a failed copy is retried on the next
        // write; writing lets awaitIdleForTests see a write in progress after dirty is cleared.
        if (!previousWritten) prior = previous; dirty = false; writing = true;
      }
      boolean rotated = false;
      try {
        // The old snapshot is copied before current is overwritten, so the prior run's data
        // survives this run's first write; if this copy throws, current is skipped this round.
        if (prior != null) { storage.previous(prior.getBytes("UTF-8")); rotated = true; }
        byte[] payload = current.getBytes("UTF-8"); if (payload.length > MAX_BYTES) throw new IOException("bounded diagnostic snapshot");
        storage.current(payload);
      } catch (Exception ignored) { synchronized (this) { failures = Math.min(65535, failures + 1); } }
      synchronized (this) { if (rotated) previousWritten = true; writing = false; notifyAll(); }
    }
  }

  static String validate(byte[] data) {
    if (data == null || data.length == 0 || data.length > MAX_BYTES) return null;
    // Only printable ASCII is accepted, which rejects control characters and multibyte text before
    // the pattern runs.
    for (byte b : data) if (b < 0x20 || b > 0x7e) return null;
    try {
      String raw = new String(data, "UTF-8"); Matcher m = FORMAT.matcher(raw);
      // A pid above Integer.MAX_VALUE is rejected because snapshot writes pid from an int.
      if (!m.matches() || Long.parseLong(m.group(2)) > Integer.MAX_VALUE) return null;
      // Parsing rejects out-of-range wall and elapsed values via the exception path.
      Long.parseLong(m.group(3)); Long.parseLong(m.group(4));
      String list = m.group(5); int offset = 0, parsed = 0; long previousTime = -1;
      // Walks the event list one tuple at a time; an empty list skips the loop and is valid.
      while (offset < list.length()) {
        Matcher event = EVENT.matcher(list); event.region(offset, list.length()); if (!event.lookingAt()) return null;
        int type = Integer.parseInt(event.group(1)), detail = Integer.parseInt(event.group(2));
        long value = Long.parseLong(event.group(3)), elapsed = Long.parseLong(event.group(4));
        // Elapsed times must be non-decreasing, as record appends them in time order, and more
        // than 64 events fails.
        if (++parsed > MAX_EVENTS || type < 1 || type > 40 || detail > 65535 || value > 3600000 || elapsed < previousTime) return null;
        previousTime = elapsed; offset = event.end();
        // Tuples need a separating comma and no trailing one: "[1,0,0,5]," fails because offset
        // reaches the end right after the comma.
        if (offset < list.length()) { if (list.charAt(offset++) != ',' || offset == list.length()) return null; }
      }
      return raw;
    } catch (Exception ignored) { return null; }
  }

  private static String newGeneration() {
    // Each of the 16 random bytes becomes two lowercase hex digits, high nibble first, e.g. byte
    // 0xa3 gives "a3", for 32 characters in all.
    byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
    StringBuilder b = new StringBuilder(32); for (byte value : random)
      b.append("0123456789abcdef".charAt((value & 0xff) >>> 4)).append("0123456789abcdef".charAt(value & 15));
    return b.toString();
  }

  private static Storage makeStorage(Context context) {
    try {
      // The no-backup directory keeps these files out of automatic backups.
      File directory = new File(context.getNoBackupFilesDir(), "runtime-diagnostics-v1");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("directory unavailable");
      return new AtomicStorage(directory);
    } catch (Exception ignored) {
      // This fallback reads nothing and fails every write, so each persistence attempt is counted
      // in failures.
      return new Storage() {
        public byte[] current() { return null; } public byte[] previous() { return null; }
        public void current(byte[] data) throws IOException { throw new IOException("storage unavailable"); }
        public void previous(byte[] data) throws IOException { throw new IOException("storage unavailable"); }
      };
    }
  }

  private static final class AtomicStorage implements Storage {
    private final AtomicFile current, previous;
    AtomicStorage(File root) { current = new AtomicFile(new File(root, "current.json")); previous = new AtomicFile(new File(root, "previous.json")); }
    private byte[] read(AtomicFile file) throws IOException {
      // A missing file reads as null, the same as having no prior snapshot.
      FileInputStream input; try { input = file.openRead(); } catch (FileNotFoundException missing) { return null; }
      try { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[1024];
        while (true) { int read = input.read(buffer); if (read == -1) return bytes.toByteArray();
          // A file over MAX_BYTES returns null rather than a partial buffer.
          if (bytes.size() + read > MAX_BYTES) return null; bytes.write(buffer, 0, read); }
      } finally { input.close(); }
    }
    private void write(AtomicFile file, byte[] data) throws IOException {
      if (data.length > MAX_BYTES) throw new IOException("bounded write");
      // finishWrite commits the new contents, while failWrite discards a partial write and leaves
      // the old file in place.
      FileOutputStream output = null; try { output = file.startWrite(); output.write(data); file.finishWrite(output); }
      catch (IOException e) { if (output != null) file.failWrite(output); throw e; }
    }
    public byte[] current() throws IOException { return read(current); }
    public byte[] previous() throws IOException { return read(previous); }
    public void current(byte[] data) throws IOException { write(current, data); }
    public void previous(byte[] data) throws IOException { write(previous, data); }
  }

  /**
   * Returns true once no snapshot is pending or being written, or false if the deadline passes
   * first.
   */
  synchronized boolean awaitIdleForTests(long milliseconds) throws InterruptedException {
    long deadline = System.currentTimeMillis() + milliseconds; while ((dirty || writing) && System.currentTimeMillis() < deadline)
      wait(Math.max(1, deadline - System.currentTimeMillis())); return !dirty && !writing;
  }
  /**
   * Unlike close, this leaves dirty untouched, so the worker exits without a final write when none
   * is pending.
   */
  synchronized void shutdownForTests() { stopped = true; notifyAll(); }
}
