/*
 * Tracks the progress of a bulk load under one monitor, handing each ProgressSnapshot to a
 * ProgressListener and rewriting a progress.properties file in the given directory. Callers drive
 * it through startPhase, operations, completePhase and the startIndex, indexStage and
 * completeIndex calls, and each call updates shared counters before building a snapshot. Current
 * rates are measured against a baseline taken at the last listener report. A background sampler
 * rewrites the file once a second without calling the listener. close writes a final state and
 * stops the sampler, and after that every mutator returns without effect.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.sail.lmdb.bulk.ProgressSnapshot.IndexFamily;
import org.eclipse.rdf4j.sail.lmdb.bulk.ProgressSnapshot.IndexProgress;
import org.eclipse.rdf4j.sail.lmdb.bulk.ProgressSnapshot.IndexStage;

final class BulkLoadProgress implements AutoCloseable {

    /** Operation-count cadence for ProgressListener callbacks. */
    private static final long LISTENER_BATCH_OPERATIONS = 1_000_000L;

    private final Path progressFile;
    private final ProgressListener listener;
    private final int workers;
    private final int queueBatches;
    private final boolean resumed;
    private final long startedNanos;
    private final ScheduledExecutorService sampler;
    /**
     * Keyed by family and upper-cased name; LinkedHashMap keeps start order, so the persisted
     * active.indexes.N entries follow the order in which indexes were started.
     */
    private final Map<IndexKey, IndexProgress> activeIndexes = new LinkedHashMap<>();
    private BulkLoadPhase phase = BulkLoadPhase.PREFLIGHT;
    /**
     * The most recent index transition, repeated in every snapshot until startPhase or
     * completePhase clears it.
     */
    private IndexProgress indexEvent;
    private long phaseOperations;
    private long totalOperations;
    private long bytesProcessed;
    /**
     * The lastListener* fields are the baseline that snapshot subtracts from to compute current
     * rates; report moves them.
     */
    private long lastListenerOperations;
    private long lastListenerBytes;
    private long lastListenerNanos;
    private long lastListenerPhaseOperations;
    private double lastListenerOperationsPerSecond;
    private double lastListenerBytesPerSecond;
    private boolean phaseComplete;
    private boolean closed;

    BulkLoadProgress(Path directory, ProgressListener listener, int workers, int queueBatches,
            boolean resumed) {
        this(directory, listener, workers, queueBatches, resumed,
                Executors.newSingleThreadScheduledExecutor(
                        Thread.ofPlatform().daemon().name("lmdb-bulk-progress").factory()));
    }

    /**
     * The sampler is a parameter so callers can supply their own executor; sampleSafely first runs
     * one second after construction. Seeding lastListenerNanos with the start time makes the first
     * interval rate cover everything since construction.
     */
    BulkLoadProgress(Path directory, ProgressListener listener, int workers, int queueBatches,
            boolean resumed, ScheduledExecutorService sampler) {
        this.progressFile = directory.resolve("progress.properties");
        this.listener = listener;
        this.workers = workers;
        this.queueBatches = queueBatches;
        this.resumed = resumed;
        this.sampler = Objects.requireNonNull(sampler, "sampler");
        this.startedNanos = System.nanoTime();
        this.lastListenerNanos = this.startedNanos;
        sampler.scheduleAtFixedRate(this::sampleSafely, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Resets only per-phase state; totalOperations and bytesProcessed keep accumulating across
     * phases.
     */
    synchronized void startPhase(BulkLoadPhase phase) {
        if (closed) {
            return;
        }
        this.phase = phase;
        activeIndexes.clear();
        indexEvent = null;
        phaseOperations = 0L;
        lastListenerPhaseOperations = 0L;
        phaseComplete = false;
        // The baseline moves before report, so the phase-start snapshot shows current rates of
        // zero rather than carrying the previous phase's rate.
        resetListenerBaseline();
        report(false, true);
    }

    /**
     * Negative counts are ignored; an overflowing sum throws ArithmeticException from addExact.
     * Example: calls of 400,000 operations reach 1,200,000 on the third call, which meets the
     * threshold, so a report fires and the next one waits for 2,200,000.
     */
    synchronized void operations(long operations, long bytes) {
        if (closed || operations < 0L || bytes < 0L) {
            return;
        }
        phaseOperations = Math.addExact(phaseOperations, operations);
        totalOperations = Math.addExact(totalOperations, operations);
        bytesProcessed = Math.addExact(bytesProcessed, bytes);
        if (phaseOperations - lastListenerPhaseOperations >= LISTENER_BATCH_OPERATIONS) {
            report(false, false);
        }
    }

    /**
     * Reports with phaseComplete true, so snapshot may reuse the last listener rates when nothing
     * arrived since the previous report.
     */
    synchronized void completePhase(BulkLoadPhase phase) {
        if (closed) {
            return;
        }
        this.phase = phase;
        phaseComplete = true;
        activeIndexes.clear();
        indexEvent = null;
        report(true, true);
    }

    /**
     * Names are upper-cased with Locale.ROOT so indexStage and completeIndex match regardless of
     * case; restarting the same family and name replaces the entry while LinkedHashMap keeps its
     * original position.
     */
    synchronized void startIndex(IndexFamily family, String name, int number, int count, IndexStage stage) {
        if (closed) {
            return;
        }
        IndexProgress index = new IndexProgress(
                family, name.toUpperCase(Locale.ROOT), number, count, stage, false);
        activeIndexes.put(new IndexKey(family, index.name()), index);
        indexEvent = index;
        report(false, true);
    }

    /**
     * A stage change for an index that was never started, or was already completed, is ignored;
     * number and count are carried over from the started entry.
     */
    synchronized void indexStage(IndexFamily family, String name, IndexStage stage) {
        if (closed) {
            return;
        }
        IndexKey key = new IndexKey(family, name.toUpperCase(Locale.ROOT));
        IndexProgress current = activeIndexes.get(key);
        if (current == null) {
            return;
        }
        IndexProgress updated = new IndexProgress(
                family, current.name(), current.number(), current.count(), stage, false);
        activeIndexes.put(key, updated);
        indexEvent = updated;
        report(false, true);
    }

    synchronized void completeIndex(IndexFamily family, String name) {
        if (closed) {
            return;
        }
        // The index leaves the active set, but the event still reports its last stage, now marked
        // complete.
        IndexProgress current = activeIndexes.remove(new IndexKey(family, name.toUpperCase(Locale.ROOT)));
        if (current == null) {
            return;
        }
        indexEvent = new IndexProgress(family, current.name(), current.number(), current.count(),
                current.stage(), true);
        report(false, true);
    }

    /**
     * Runs on the sampler thread under the same monitor as the mutators, so it never sees
     * half-updated counters; it neither calls the listener nor moves the baseline.
     */
    private void sampleSafely() {
        synchronized (this) {
            if (!closed) {
                persist(snapshot(phaseComplete, System.nanoTime()));
            }
        }
    }

    /**
     * Leaves lastListenerPhaseOperations and the remembered rates alone; startPhase zeroes the
     * phase counter itself.
     */
    private void resetListenerBaseline() {
        lastListenerNanos = System.nanoTime();
        lastListenerOperations = totalOperations;
        lastListenerBytes = bytesProcessed;
    }

    private void report(boolean phaseComplete, boolean persist) {
        long now = System.nanoTime();
        // The snapshot is built before the baseline moves, so its current rates cover the span
        // since the previous report.
        ProgressSnapshot snapshot = snapshot(phaseComplete, now);
        lastListenerNanos = now;
        lastListenerOperations = totalOperations;
        lastListenerBytes = bytesProcessed;
        lastListenerPhaseOperations = phaseOperations;
        lastListenerOperationsPerSecond = snapshot.currentOperationsPerSecond();
        lastListenerBytesPerSecond = snapshot.currentBytesPerSecond();
        // A failing listener is logged and swallowed so the load itself continues.
        try {
            listener.onProgress(snapshot);
        } catch (RuntimeException listenerFailure) {
            System.getLogger(BulkLoadProgress.class.getName()).log(
                    System.Logger.Level.WARNING, "LMDB bulk-load progress listener failed", listenerFailure);
        }
        if (persist) {
            persist(snapshot);
        }
    }

    private ProgressSnapshot snapshot(boolean phaseComplete, long now) {
        // Both durations are clamped to one nanosecond so two reports in the same instant cannot
        // divide by zero. Example: 2,000,000 operations over 0.5 s gives 4,000,000 ops/s.
        double intervalSeconds = Math.max(1e-9, (now - lastListenerNanos) / 1e9);
        double elapsedSeconds = Math.max(1e-9, (now - startedNanos) / 1e9);
        long intervalOperations = totalOperations - lastListenerOperations;
        long intervalBytes = bytesProcessed - lastListenerBytes;
        double currentOperationsPerSecond = intervalOperations / intervalSeconds;
        double currentBytesPerSecond = intervalBytes / intervalSeconds;
        // When completePhase follows right after a batch report, the interval holds no operations
        // and would read 0; the rate from the last listener report is reused instead.
        if (phaseComplete && phaseOperations > 0L && intervalOperations == 0L) {
            currentOperationsPerSecond = lastListenerOperationsPerSecond;
        }
        if (phaseComplete && bytesProcessed > 0L && intervalBytes == 0L) {
            currentBytesPerSecond = lastListenerBytesPerSecond;
        }
        return new ProgressSnapshot(phase,
                phaseOperations,
                totalOperations,
                bytesProcessed,
                currentOperationsPerSecond,
                totalOperations / elapsedSeconds,
                currentBytesPerSecond,
                (now - startedNanos) / 1_000_000L,
                workers,
                queueBatches,
                resumed,
                phaseComplete,
                phase.ordinal() + 1,
                BulkLoadPhase.values().length,
                List.copyOf(activeIndexes.values()),
                indexEvent);
    }

    /**
     * Flattens the snapshot into flat keys; lists are written as a count plus indexed prefixes,
     * and the index event as a presence flag plus its fields.
     */
    private void persist(ProgressSnapshot snapshot) {
        Properties properties = new Properties();
        properties.setProperty("phase", snapshot.phase().name());
        properties.setProperty("phase.number", Integer.toString(snapshot.phaseNumber()));
        properties.setProperty("phase.count", Integer.toString(snapshot.phaseCount()));
        properties.setProperty("phase.operations", Long.toString(snapshot.phaseOperations()));
        properties.setProperty("total.operations", Long.toString(snapshot.totalOperations()));
        properties.setProperty("bytes.processed", Long.toString(snapshot.bytesProcessed()));
        properties.setProperty("current.ops-per-second", Double.toString(snapshot.currentOperationsPerSecond()));
        properties.setProperty("average.ops-per-second", Double.toString(snapshot.averageOperationsPerSecond()));
        properties.setProperty("current.bytes-per-second", Double.toString(snapshot.currentBytesPerSecond()));
        properties.setProperty("elapsed.millis", Long.toString(snapshot.elapsedMillis()));
        properties.setProperty("workers", Integer.toString(snapshot.workers()));
        properties.setProperty("queue.batches", Integer.toString(snapshot.queueBatches()));
        properties.setProperty("resumed", Boolean.toString(snapshot.resumed()));
        properties.setProperty("phase.complete", Boolean.toString(snapshot.phaseComplete()));
        properties.setProperty("active.indexes.count", Integer.toString(snapshot.activeIndexes().size()));
        for (int index = 0; index < snapshot.activeIndexes().size(); index++) {
            storeIndexProgress(properties, "active.indexes." + index, snapshot.activeIndexes().get(index));
        }
        properties.setProperty("index.event.present", Boolean.toString(snapshot.indexEvent() != null));
        if (snapshot.indexEvent() != null) {
            storeIndexProgress(properties, "index.event", snapshot.indexEvent());
        }
        // CREATE with TRUNCATE_EXISTING replaces the previous contents on every write; an
        // IOException is only logged because the file is telemetry.
        try (OutputStream output = Files.newOutputStream(progressFile, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            properties.store(output, "LMDB bulk-load live progress");
        } catch (IOException telemetryFailure) {
            System.getLogger(BulkLoadProgress.class.getName()).log(
                    System.Logger.Level.WARNING, "Could not persist LMDB bulk-load progress", telemetryFailure);
        }
    }

    /**
     * Writes the same six suffixed keys for an active index and for the index event.
     */
    private static void storeIndexProgress(Properties properties, String prefix, IndexProgress index) {
        properties.setProperty(prefix + ".family", index.family().name());
        properties.setProperty(prefix + ".name", index.name());
        properties.setProperty(prefix + ".number", Integer.toString(index.number()));
        properties.setProperty(prefix + ".count", Integer.toString(index.count()));
        properties.setProperty(prefix + ".stage", index.stage().name());
        properties.setProperty(prefix + ".complete", Boolean.toString(index.complete()));
    }

    /**
     * Record equality on family and name lets a fresh key find the entry put by startIndex.
     */
    private record IndexKey(IndexFamily family, String name) {
    }

    /**
     * Repeated calls do nothing.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // If operations arrived in an unfinished phase since the last listener report, the
        // listener gets one final report; otherwise only the file is rewritten.
        if (!phaseComplete && phaseOperations > lastListenerPhaseOperations) {
            report(false, true);
        } else {
            persist(snapshot(phaseComplete, System.nanoTime()));
        }
        // closed is set only after the final write, since persist and report do not check it;
        // shutdownNow then stops the sampler.
        closed = true;
        sampler.shutdownNow();
    }
}
