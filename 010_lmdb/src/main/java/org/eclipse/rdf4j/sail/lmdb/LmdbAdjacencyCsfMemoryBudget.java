/*
 * Divides two charges reserved beforehand, one native and one modeled Java, into per-request
 * reservations for the CSF index. reserve succeeds only when both remainders can cover the
 * request, and returns null otherwise; each returned Reservation owns the two charges split off
 * for it and closes them. assertExhausted then checks that both remainders have been fully handed
 * out, and close returns whatever remains. Every public operation is synchronized, so concurrent
 * reserve calls see one consistent pair of remainders.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/** Thread-safe CSF reservations backed by the adjacency account. */
final class LmdbAdjacencyCsfMemoryBudget implements ImmutablePagedQuadCsfIndex.MemoryBudget, AutoCloseable {

    private final LmdbAdjacencyMemoryAccount.Charge nativeRemainder;
    private final LmdbAdjacencyMemoryAccount.Charge metadataRemainder;
    /**
     * Read and written only inside synchronized methods.
     */
    private boolean closed;

    LmdbAdjacencyCsfMemoryBudget(LmdbAdjacencyMemoryAccount.Charge nativeRemainder,
            LmdbAdjacencyMemoryAccount.Charge metadataRemainder) {
        this.nativeRemainder = Objects.requireNonNull(nativeRemainder, "nativeRemainder");
        this.metadataRemainder = Objects.requireNonNull(metadataRemainder, "metadataRemainder");
    }

    @Override
    public synchronized ImmutablePagedQuadCsfIndex.MemoryReservation reserve(long nativeBytes, long modeledJavaBytes) {
        ensureOpen();
        if (nativeBytes < 0L || modeledJavaBytes < 0L) {
            throw new IllegalArgumentException("CSF reservation bytes must not be negative");
        }
        // Both limits are checked before either split, so a refused request leaves both remainders
        // untouched.
        if (nativeBytes > nativeRemainder.bytes() || modeledJavaBytes > metadataRemainder.bytes()) {
            return null;
        }
        LmdbAdjacencyMemoryAccount.Charge nativeCharge = nativeRemainder.split(nativeBytes);
        LmdbAdjacencyMemoryAccount.Charge metadataCharge = metadataRemainder.split(modeledJavaBytes);
        return new Reservation(nativeCharge, metadataCharge);
    }

    synchronized long remainingNativeBytes() {
        ensureOpen();
        return nativeRemainder.bytes();
    }

    synchronized long remainingMetadataBytes() {
        ensureOpen();
        return metadataRemainder.bytes();
    }

    /**
     * Throws unless both remainders report zero bytes, which means the exact reservations added up
     * to the full budget.
     */
    synchronized void assertExhausted() {
        ensureOpen();
        long nativeBytes = nativeRemainder.bytes();
        long metadataBytes = metadataRemainder.bytes();
        if (nativeBytes != 0L || metadataBytes != 0L) {
            throw new IllegalStateException("CSF exact reservations left " + nativeBytes
                    + " native and " + metadataBytes + " modeled Java bytes unassigned");
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        nativeRemainder.close();
        metadataRemainder.close();
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("CSF memory budget is closed");
        }
    }

    private record Reservation(LmdbAdjacencyMemoryAccount.Charge nativeCharge,
            LmdbAdjacencyMemoryAccount.Charge metadataCharge)
            implements ImmutablePagedQuadCsfIndex.MemoryReservation {

        /**
         * Both charges are required because close releases each of them.
         */
        private Reservation {
            Objects.requireNonNull(nativeCharge, "nativeCharge");
            Objects.requireNonNull(metadataCharge, "metadataCharge");
        }

        @Override
        public void close() {
            nativeCharge.close();
            metadataCharge.close();
        }
    }
}
