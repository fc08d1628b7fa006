/*
 * Opens read transactions pinned to one triple-store snapshot. It checks that every one reports
 * the same data revision and LMDB snapshot ID, and wraps each in a scanner for adjacency build
 * workers. The four planes map round-robin onto those scanners and are marked active in pairs from
 * two hasTriples probes. close() and cancel() share one shutdown that runs once and closes the
 * transactions last-opened first. A failing constructor closes them the same way before
 * rethrowing.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the sibling read transactions, pinned to one snapshot, and their scanners for an adjacency-structure build.
 */
final class LmdbAdjacencyBuildTxnFamily implements AdjacencySourceFamily {

    /**
     * Number of planes and the default scanner count; scanner(int) maps planes onto scanners,
     * while workerScanner(int) reaches any scanner even when more than four were requested.
     */
    private static final int STREAM_COUNT = 4;

    private final TxnManager.Txn[] transactions;
    private final LmdbAdjacencyTripleStoreScanner[] scanners;
    /**
     * Planes 0 and 1 share one probe result and planes 2 and 3 share the other.
     */
    private final boolean[] activePlanes = new boolean[STREAM_COUNT];
    /**
     * Makes close() run its body once even when close and cancel race on different threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final long snapshotRevision;
    private final int activeStreamCount;

    /**
     * Pins sibling read transactions with one worker scanner per plane.
     *
     * @throws IOException if the sibling transactions cannot be opened on one snapshot or no reader slot is available
     */
    LmdbAdjacencyBuildTxnFamily(TripleStore tripleStore) throws IOException {
        this(tripleStore, STREAM_COUNT);
    }

    /**
     * Pins up to {@code requestedWorkerScanners} sibling read transactions, limited by the available reader slots, and
     * opens one worker scanner per transaction. All siblings must share the same revision and LMDB snapshot ID.
     */
    LmdbAdjacencyBuildTxnFamily(TripleStore tripleStore, int requestedWorkerScanners) throws IOException {
        if (requestedWorkerScanners <= 0) {
            throw new IllegalArgumentException(
                    "requested worker scanner count must be positive: " + requestedWorkerScanners);
        }
        final TxnManager txnManager = tripleStore.getTxnManager();
        // The figure the transaction manager reports caps the scanner count, and zero aborts
        // before any transaction is opened.
        final int availableReaders = txnManager.availableReadTxnSlots(256, 1);
        final int scannerCount = Math.min(requestedWorkerScanners, availableReaders);
        if (scannerCount == 0) {
            throw new IOException(
                    "insufficient LMDB reader slots for adjacency build while preserving one foreground reader");
        }
        // The data revision supplier goes with the pinned family, and the loop below still checks
        // each sibling against worker 0's revision.
        transactions = txnManager.createReadTxnPinnedFamily(scannerCount, tripleStore::getDataRevision);
        scanners = new LmdbAdjacencyTripleStoreScanner[scannerCount];
        final long revision = transactions[0].snapshotRevision();
        try {
            for (int worker = 0; worker < scannerCount; worker++) {
                final TxnManager.Txn txn = transactions[worker];
                if (txn.snapshotRevision() != revision) {
                    throw new IOException("sibling adjacency transactions crossed a commit: expected revision "
                            + revision + " but worker " + worker + " pinned " + txn.snapshotRevision());
                }
                scanners[worker] = new LmdbAdjacencyTripleStoreScanner(tripleStore, txn, revision, true);
            }
            // Matching revisions are not enough on their own: each scanner also reports the LMDB
            // snapshot it reads, and every sibling must match worker 0.
            final long snapshotId = scanners[0].snapshotId();
            for (int worker = 1; worker < scannerCount; worker++) {
                if (scanners[worker].snapshotId() != snapshotId) {
                    throw new IOException(
                            "sibling adjacency transactions have different LMDB snapshot IDs: worker 0="
                                    + snapshotId + ", worker " + worker + "=" + scanners[worker].snapshotId());
                }
            }
            // Both probes use the first transaction with four -1 arguments and differ only in the
            // boolean flag.
            activePlanes[0] = tripleStore.hasTriples(transactions[0], -1, -1, -1, -1, true);
            activePlanes[1] = activePlanes[0];
            activePlanes[2] = tripleStore.hasTriples(transactions[0], -1, -1, -1, -1, false);
            activePlanes[3] = activePlanes[2];
            // Because planes switch on in pairs, the count is 0, 2 or 4.
            int streams = 0;
            for (boolean activePlane : activePlanes) {
                if (activePlane) {
                    streams++;
                }
            }
            activeStreamCount = streams;
        } catch (IOException | RuntimeException | Error e) {
            // Any failure, including an Error, closes every opened transaction in reverse order
            // before rethrowing; scanners get no separate close.
            for (int i = transactions.length - 1; i >= 0; i--) {
                transactions[i].close();
            }
            throw e;
        }
        snapshotRevision = revision;
    }

    @Override
    public AdjacencySourceScanner primary() {
        return scanners[0];
    }

    @Override
    public AdjacencySourceScanner scanner(int plane) {
        if (plane < 0 || plane >= STREAM_COUNT) {
            throw new IllegalArgumentException("plane out of range: " + plane);
        }
        // Planes wrap onto the scanners: with 3 scanners plane 3 reads through scanner 0, and with
        // one scanner all planes share it.
        return scanners[plane % scanners.length];
    }

    @Override
    public int workerScannerCount() {
        return scanners.length;
    }

    @Override
    public AdjacencySourceScanner workerScanner(int worker) {
        if (worker < 0 || worker >= scanners.length) {
            throw new IllegalArgumentException("worker out of range: " + worker);
        }
        return scanners[worker];
    }

    @Override
    public boolean isPlaneActive(int plane) {
        if (plane < 0 || plane >= STREAM_COUNT) {
            throw new IllegalArgumentException("plane out of range: " + plane);
        }
        return activePlanes[plane];
    }

    @Override
    public AdjacencySourceScanner.Telemetry telemetry() {
        // Sums telemetry across every scanner, starting from EMPTY.
        AdjacencySourceScanner.Telemetry total = AdjacencySourceScanner.Telemetry.EMPTY;
        for (LmdbAdjacencyTripleStoreScanner scanner : scanners) {
            total = total.plus(scanner.telemetry());
        }
        return total;
    }

    @Override
    public int activeStreamCount() {
        return activeStreamCount;
    }

    @Override
    public long snapshotRevision() {
        return snapshotRevision;
    }

    /** Cancels by closing the family. */
    @Override
    public void cancel() {
        close();
    }

    /**
     * Closes the sibling transactions in reverse order; repeated calls do nothing.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Same reverse order as the constructor's failure path.
        for (int worker = transactions.length - 1; worker >= 0; worker--) {
            transactions[worker].close();
        }
    }

}
