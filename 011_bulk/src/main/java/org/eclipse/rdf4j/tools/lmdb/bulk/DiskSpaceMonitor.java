package org.eclipse.rdf4j.tools.lmdb.bulk;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Polling guard against filling the disk under an LMDB bulk load: logs the free space under the watched directories
 * and, once it drops below a fatal floor, runs the supplied terminator.
 *
 * <p>The poll interval adapts to the usable space:
 * <ul>
 * <li>Warn: log the free space at most once per {@link #LOG_INTERVAL_MILLIS}, polling once a minute while it is
 * comfortable and once a second once it drops below {@link #URGENT_FREE_BYTES};</li>
 * <li>Terminate: once it drops below {@link #FATAL_FREE_BYTES}, log the reading and run the terminator.</li>
 * </ul>
 *
 * <p>Usable space is read via {@link java.nio.file.FileStore#getUsableSpace()}, taking the tightest of the watched
 * filesystems.
 *
 * <p>The checks run on one daemon thread per started monitor; {@link #close()} stops it and waits a bounded time for
 * it to finish.
 */
final class DiskSpaceMonitor implements AutoCloseable {

    /** 1 GiB in bytes. */
    static final long GIB = 1_073_741_824L;
    /** Below this much usable space the terminator runs. */
    static final long FATAL_FREE_BYTES = 50L * GIB;
    /** Below this much usable space the log line names the floor and the check interval drops from one minute to one
     * second. */
    static final long URGENT_FREE_BYTES = 100L * GIB;
    /** The check interval while the space is comfortable or cannot be read. */
    static final long RELAXED_CHECK_MILLIS = 60_000L;
    /** The check interval below {@link #URGENT_FREE_BYTES}. */
    static final long URGENT_CHECK_MILLIS = 1_000L;
    /** The minimum time between two throttled log lines. */
    static final long LOG_INTERVAL_MILLIS = 60_000L;

    /** The name of the watching thread. */
    private static final String THREAD_NAME = "lmdb-bulk-load-disk-monitor";
    /** The join timeout of {@link #close()}. A pending check interval is cut short by the stop latch. */
    private static final long STOP_TIMEOUT_MILLIS = 5_000L;

    private final Consumer<String> log;
    private final Runnable terminator;
    private final FreeSpace probe;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private volatile List<Path> locations = List.of();
    private volatile Thread thread;
    /** The time of the last log line, for the rate limit; null before the first one. */
    private Long lastLogMillis;

    DiskSpaceMonitor(Consumer<String> log, Runnable terminator, FreeSpace probe) {
        this.log = Objects.requireNonNull(log, "log");
        this.terminator = Objects.requireNonNull(terminator, "terminator");
        // A null probe means reading the watched filesystems.
        this.probe = probe == null ? this::tightestReading : probe;
    }

    /** An already started production monitor over {@code locations}. */
    static DiskSpaceMonitor started(Consumer<String> log, Runnable terminator, Path... locations) {
        return new DiskSpaceMonitor(log, terminator, null).watch(locations).start();
    }

    /**
     * A monitor that watches nothing, logs nothing, terminates nothing and does not start a thread.
     */
    static DiskSpaceMonitor inert() {
        return new DiskSpaceMonitor(message -> {
        }, () -> {
        }, null);
    }

    /**
     * Replaces the watched set with the given paths, absent ones included; null paths and duplicates are skipped, and
     * the set stays unchanged when no path remains. A path counts through its nearest existing ancestor.
     */
    DiskSpaceMonitor watch(Path... locations) {
        if (locations == null) {
            return this;
        }
        List<Path> replacement = new ArrayList<>(locations.length);
        for (Path location : locations) {
            if (location == null) {
                continue;
            }
            // Absolute, normalized form makes "a/./b" and an absolute "a/b" count as the same
            // path.
            Path normalized = location.toAbsolutePath().normalize();
            if (!replacement.contains(normalized)) {
                replacement.add(normalized);
            }
        }
        if (!replacement.isEmpty()) {
            // An immutable copy published through the volatile field, so the watching thread sees
            // either the old list or the whole new one.
            this.locations = List.copyOf(replacement);
        }
        return this;
    }

    /** The paths the next checks run over; reflects {@link #watch} calls after {@link #start()}. */
    List<Path> watchedLocations() {
        return locations;
    }

    /** Starts the watching thread and returns the monitor. */
    DiskSpaceMonitor start() {
        Thread monitoring = new Thread(this::monitor, THREAD_NAME);
        // Daemon, so a monitor left open does not keep the JVM alive.
        monitoring.setDaemon(true);
        thread = monitoring;
        monitoring.start();
        return this;
    }

    /** The watching thread once {@link #start()} ran. */
    Thread monitoringThread() {
        return thread;
    }

    /**
     * One check at time {@code nowMillis}: logs the current reading, warns while low, and runs the terminator once the
     * fatal floor is crossed. Returns the next poll interval, one second while the space is low and one minute
     * otherwise.
     */
    long check(long nowMillis) {
        Reading reading;
        try {
            reading = probe.read();
        } catch (IOException unreadable) {
            report(nowMillis, "Could not read the free disk space: " + unreadable);
            return RELAXED_CHECK_MILLIS;
        }
        if (reading == null) {
            // A null reading with nothing watched is expected, not a failure. Polling every second
            // without logging lets paths handed to watch after start be picked up within a second.
            if (locations.isEmpty()) {
                return URGENT_CHECK_MILLIS;
            }
            report(nowMillis, "Could not read the free disk space for any of " + locations);
            return RELAXED_CHECK_MILLIS;
        }
        if (reading.usableBytes() < FATAL_FREE_BYTES) {
            // The fatal branch skips the rate limit so this line always goes out. It still stamps
            // the time, so the next throttled line waits a full interval. The one-second interval
            // below means the terminator runs again on every later check while the space stays
            // under the floor.
            lastLogMillis = nowMillis;
            log.accept(describe(reading) + ", under the " + LmdbBulkLoad.describeBytes(FATAL_FREE_BYTES)
                    + " floor; killing the bulk loader JVM");
            terminator.run();
            return URGENT_CHECK_MILLIS;
        }
        if (reading.usableBytes() < URGENT_FREE_BYTES) {
            report(nowMillis, describe(reading) + ", closing on the " + LmdbBulkLoad.describeBytes(FATAL_FREE_BYTES)
                    + " floor this load is killed at");
            return URGENT_CHECK_MILLIS;
        }
        report(nowMillis, describe(reading));
        return RELAXED_CHECK_MILLIS;
    }

    /**
     * Reads the tightest of the watched filesystems, or {@code null} when no watched path resolves to a filesystem.
     *
     * <p>Uses {@link java.nio.file.FileStore#getUsableSpace()}, the space available to this process, rather than
     * {@code getUnallocatedSpace()}.
     */
    Reading tightestReading() {
        Reading tightest = null;
        // Two watched paths on one filesystem would otherwise report the same space twice.
        Set<FileStore> visited = new HashSet<>();
        for (Path location : locations) {
            // A path not yet created counts through its nearest existing ancestor. For example,
            // /data/new/db with only /data present is read on /data's filesystem.
            Path existing = nearestExistingAncestor(location);
            if (existing == null) {
                continue;
            }
            try {
                FileStore store = Files.getFileStore(existing);
                // each filesystem is read once, through the first watched path on it
                if (!visited.add(store)) {
                    continue;
                }
                long usable = store.getUsableSpace();
                // Strictly less, so a tie keeps the first filesystem read.
                if (tightest == null || usable < tightest.usableBytes()) {
                    tightest = new Reading(store + " at " + existing, usable);
                }
            } catch (IOException unreadable) {
                // an unreadable filesystem is skipped; the other watched paths are still read
            }
        }
        return tightest;
    }

    @Override
    public void close() {
        // Counting down before the join wakes the thread out of its wait. Without a started thread
        // there is nothing to join.
        stopped.countDown();
        Thread monitoring = thread;
        if (monitoring == null) {
            return;
        }
        try {
            // Bounded, so close returns even while a slow probe is still running.
            monitoring.join(STOP_TIMEOUT_MILLIS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void monitor() {
        long delay = RELAXED_CHECK_MILLIS;
        while (true) {
            try {
                delay = check(System.currentTimeMillis());
            } catch (RuntimeException failure) {
                log.accept("Could not check the free disk space: " + failure);
                delay = RELAXED_CHECK_MILLIS;
            }
            try {
                // Returns true as soon as close counts the latch down, so a pending one-minute
                // wait ends at once instead of holding close up to its join timeout.
                if (stopped.await(delay, TimeUnit.MILLISECONDS)) {
                    return;
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and ends the loop.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Logs unless a line went out less than {@link #LOG_INTERVAL_MILLIS} ago. */
    private void report(long nowMillis, String message) {
        // Example: a line at 0 ms suppresses one at 30,000 ms, and one at 60,000 ms goes out
        // again.
        if (lastLogMillis == null || nowMillis - lastLogMillis >= LOG_INTERVAL_MILLIS) {
            lastLogMillis = nowMillis;
            log.accept(message);
        }
    }

    private static String describe(Reading reading) {
        return "Free disk space " + LmdbBulkLoad.describeBytes(reading.usableBytes()) + " on "
                + reading.location();
    }

    private static Path nearestExistingAncestor(Path location) {
        // getParent returns null past the root. When no ancestor exists, null is returned and the
        // path is skipped.
        for (Path ancestor = location; ancestor != null; ancestor = ancestor.getParent()) {
            if (Files.exists(ancestor)) {
                return ancestor;
            }
        }
        return null;
    }

    /** A reading of the tightest watched filesystem: which one, and its remaining usable bytes. */
    record Reading(String location, long usableBytes) {
    }

    /** Reads the free space of the tightest watched filesystem. */
    @FunctionalInterface
    interface FreeSpace {

        /**
         * @return the tightest reading, or {@code null} when no watched path is resolvable
         * @throws IOException when the free space cannot be read
         */
        Reading read() throws IOException;
    }

}
