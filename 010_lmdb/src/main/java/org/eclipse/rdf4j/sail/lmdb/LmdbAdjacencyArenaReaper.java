package org.eclipse.rdf4j.sail.lmdb;

import java.lang.foreign.Arena;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background reaper for arenas released on the query thread.
 * <p>
 * The query thread hands the arena to a daemon reaper and returns. If the reaper backlog is saturated, the arena is
 * closed synchronously by the caller instead.
 */
final class LmdbAdjacencyArenaReaper {

    private static final Logger logger = LoggerFactory.getLogger(LmdbAdjacencyArenaReaper.class);

    /** Maximum released arenas awaiting close before callers close synchronously. */
    static final int INLINE_BACKLOG = 65_536;

    private static final ConcurrentLinkedQueue<Arena> QUEUE = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger BACKLOG = new AtomicInteger();
    private static volatile boolean held;

    private static final Thread THREAD = new Thread(LmdbAdjacencyArenaReaper::run,
            "lmdb-adjacency-arena-reaper");

    static {
        THREAD.setDaemon(true);
        THREAD.start();
    }

    private LmdbAdjacencyArenaReaper() {
    }

    /**
     * Accepts an arena released by a query thread. Never closes the arena inline unless the reaper backlog has reached
     * {@link #INLINE_BACKLOG}.
     */
    static void closeLater(Arena arena) {
        // The check and the increment are separate steps, so concurrent callers can each pass the
        // check at the limit and queue.
        if (BACKLOG.get() >= INLINE_BACKLOG) {
            // Backlog is full: close on the caller's thread rather than growing the queue further.
            arena.close();
            return;
        }
        // Count before enqueueing so BACKLOG is never below the number of queued arenas and
        // awaitIdleForTest cannot report idle early.
        BACKLOG.incrementAndGet();
        QUEUE.add(arena);
        // A permit given before the reaper parks is kept, so this wake-up is not lost.
        LockSupport.unpark(THREAD);
    }

    private static void run() {
        for (;;) {
            // While held, nothing is drained, so tests can fill the backlog up to INLINE_BACKLOG.
            Arena arena = held ? null : QUEUE.poll();
            if (arena == null) {
                // Park can return with no new work, so the loop re-polls.
                LockSupport.park(QUEUE);
                continue;
            }
            try {
                arena.close();
            } catch (RuntimeException e) {
                // A failing close must not prevent reaping the remaining arenas.
                logger.debug("Closing a released adjacency arena failed", e);
            } finally {
                // Decrement even when close fails; otherwise the count would stay raised and
                // callers would keep closing inline.
                BACKLOG.decrementAndGet();
            }
        }
    }

    /** Test-only barrier for deterministically filling the bounded hand-off queue. */
    static void holdForTest(boolean hold) {
        held = hold;
        LockSupport.unpark(THREAD);
    }

    /** Waits until no released arenas remain pending, or returns {@code false} on timeout. */
    static boolean awaitIdleForTest(long timeout, TimeUnit unit) throws InterruptedException {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (BACKLOG.get() > 0) {
            if (System.nanoTime() >= deadline) {
                return false;
            }
            // Wakes the reaper each round; while held it still drains nothing, so this times out.
            LockSupport.unpark(THREAD);
            Thread.sleep(1L);
        }
        return true;
    }

    /** Current number of released-but-not-yet-closed arenas. Test-only observability. */
    static int backlogForTest() {
        return BACKLOG.get();
    }
}
