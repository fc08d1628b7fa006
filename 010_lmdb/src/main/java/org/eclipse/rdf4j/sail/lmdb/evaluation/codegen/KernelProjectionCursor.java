/*
 * Walks native adjacency data level by level for generated query kernels: a Source yields one
 * predicate plane at a time, the plane's KernelAdjacencyCursor yields roots, fibers and contexts,
 * and at each level the Program's enter decides whether the scope is accepted. Callers call
 * advance() repeatedly and read grain() and weight() after each true result. The event carries the
 * level reached (bounded by deliveryGrain and the outputs bitmask) and a weight, which is either 1
 * or a counted number of quads when per-context visits can be skipped. Owner keeps one cursor, one
 * source and the physical cursor storage for reuse, allows one open activation at a time, and
 * holds the memory reservation for the query.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Adapts adjacency iteration to the tuple grains consumed by generated kernels.
 *
 * <p>
 * The generated program enters the INPUT, PLANE, ROOT, FIBER and QUAD levels in turn, and each accepted scope is
 * reported as an event with its grain and weight.
 *
 * <p>
 * An {@link Owner} retains one cursor and one source for a query and reuses them across activations.
 */
@Experimental
@InternalUseOnly
public final class KernelProjectionCursor implements AutoCloseable {

	/**
	 * The cursor calls restore with the enclosing level before each enter of the next level, and
	 * calls restore with the event's grain when an event is reported; enter returning false
	 * rejects that scope and its children.
	 */
	@Experimental
	public interface Program {
		/**
		 * Enters the scope at the given level. The INPUT and PLANE levels are entered without a cursor.
		 */
		boolean enter(int level, long predicateId, KernelAdjacencyCursor cursor);

		void restore(int level);

		/**
		 * Accepting by default means no page is skipped unless a program overrides one of these
		 * methods.
		 */
		default boolean acceptsPage(NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
			return true;
		}

		/** Tests a page of the plane for the given predicate; delegates to {@link #acceptsPage(NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor)} by default. */
		default boolean acceptsPage(long predicateId, NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
			return acceptsPage(page);
		}
	}

	/**
	 * advance moves to the next predicate plane and predicate returns its id, -1 where a plane has
	 * none. If open returns null for the first plane, activation yields null; on any later plane
	 * the cursor throws instead.
	 */
	@Experimental
	public interface Source extends AutoCloseable {
		boolean advance();

		long predicate();

		KernelAdjacencyCursor open(Predicate<NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor> predicate,
				boolean needsContext, KernelCancellation cancellation);

		/**
		 * Passing a null page predicate opens the plane with no page filtering.
		 */
		default KernelAdjacencyCursor openRoots(boolean needsContext, KernelCancellation cancellation) {
			return open(null, needsContext, cancellation);
		}

		/** Releases a cursor returned by {@link #open}; owned-source implementations may retain it for reuse. */
		default void release(KernelAdjacencyCursor cursor) {
			cursor.close();
		}

		@Override
		default void close() {
			// no retained resources by default
		}
	}

	/**
	 * Reusable projection cursor, source and physical-cursor storage owned by one query. It is not synchronized.
	 */
	@Experimental
	@InternalUseOnly
	public static final class Owner implements AutoCloseable {
		/**
		 * Physical adjacency cursor storage reused by bound and resolved runs; cursors handed out
		 * here come back through release.
		 */
		private final KernelAdjacencyCursor.ReusableRunOwner physical = new KernelAdjacencyCursor.ReusableRunOwner();
		private final LmdbQueryMemoryManager.Reservation reservation;
		/**
		 * At most one activation is open at a time; it is set before the first plane opens and
		 * cleared by activationClosed.
		 */
		private KernelProjectionCursor active;
		/**
		 * The single cursor object reused for every activation of this owner.
		 */
		private KernelProjectionCursor reusable;
		/**
		 * Either a BoundSource or a PlaneSource; once created its kind cannot change for this
		 * owner.
		 */
		private Source reusableSource;
		private boolean closed;

		private Owner(LmdbQueryMemoryManager.Reservation reservation) {
			this.reservation = reservation;
		}

		/**
		 * Reserves BUFFER_BYTES plus eight bytes per retained column, e.g. 4 columns give 12,800 +
		 * 32 = 12,832 bytes. A null ledger means no reservation; a null reservation from the
		 * ledger means memory was refused and null is returned. Overflow in the size math throws
		 * ArithmeticException.
		 */
		public static Owner open(LmdbQueryMemoryManager.QueryLedger ledger, int retainedColumns) {
			LmdbQueryMemoryManager.Reservation reservation = null;
			try {
				if (ledger != null) {
					reservation = ledger.reserve(
							Math.addExact(BUFFER_BYTES, Math.multiplyExact((long) retainedColumns, Long.BYTES)), null);
					if (reservation == null) {
						return null;
					}
				}
				return new Owner(reservation);
			} catch (RuntimeException | Error failure) {
				if (reservation != null) {
					try {
						reservation.close();
					} catch (RuntimeException | Error cleanup) {
						if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
				}
				throw failure;
			}
		}

		public KernelProjectionCursor activate(Source source, Program program, int outputs, int programs,
				boolean contextObserved, boolean contextMatch, long wantedContext, boolean excludeDefault,
				KernelCancellation cancellation) {
			// Defaults to delivery grain 4 (QUAD) with no root multiplicity rows.
			return activate(source, program, outputs, programs, 4, false, contextObserved, contextMatch, wantedContext,
					excludeDefault, cancellation);
		}

		/**
		 * Returns an already finished cursor when the source has no planes, null when the first
		 * plane cannot be opened, and on any failure closes the activation, which also closes the
		 * source.
		 */
		public KernelProjectionCursor activate(Source source, Program program, int outputs, int programs,
				int deliveryGrain, boolean rootMultiplicityRows, boolean contextObserved, boolean contextMatch,
				long wantedContext, boolean excludeDefault, KernelCancellation cancellation) {
			Objects.requireNonNull(source, "source");
			Objects.requireNonNull(program, "program");
			if (closed) {
				throw new IllegalStateException("projection owner is closed");
			}
			if (active != null) {
				throw new IllegalStateException("projection owner already has an active cursor");
			}
			KernelProjectionCursor activation = reusable;
			if (activation == null) {
				activation = new KernelProjectionCursor(source, program, outputs, programs, contextObserved,
						contextMatch, wantedContext, excludeDefault, cancellation, null, this);
				reusable = activation;
			} else {
				// resetActivation requires the previous activation to be closed; the two delivery
				// settings below are set after it because it does not reset them.
				activation.resetActivation(source, program, outputs, programs, contextObserved, contextMatch,
						wantedContext, excludeDefault, cancellation);
			}
			activation.deliveryGrain = deliveryGrain;
			activation.rootMultiplicityRows = rootMultiplicityRows;
			// Keep the activation visible to close() while its owned source is being opened.
			active = activation;
			try {
				if (!source.advance()) {
					activation.sourceDone = true;
					return activation;
				}
				activation.cursor = activation.openPlane();
				if (activation.cursor != null) {
					return activation;
				}
				// closeActivation calls activationClosed, so active is cleared before null is
				// returned.
				activation.closeActivation();
				return null;
			} catch (RuntimeException | Error failure) {
				try {
					activation.closeActivation();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
				throw failure;
			}
		}

		private KernelAdjacencyCursor activateBound(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound,
				long root, long run, KernelCancellation cancellation) {
			return physical.activateBound(bound, root, run, cancellation);
		}

		private KernelAdjacencyCursor activateResolved(NativeLmdbQuerySource.RunView view, long root, long handle,
				long runSize, KernelCancellation cancellation) {
			return physical.activateResolved(view, root, handle, runSize, cancellation);
		}

		private void release(KernelAdjacencyCursor cursor) {
			physical.release(cursor);
		}

		/**
		 * Sources are shared with the activation, so they may only be reconfigured while the owner
		 * is open and no activation is running.
		 */
		private void ensureAvailable() {
			if (closed) {
				throw new IllegalStateException("projection owner is closed");
			}
			if (active != null) {
				throw new IllegalStateException("projection owner already has an active cursor");
			}
		}

		/**
		 * Reconfigures the retained source in place rather than allocating; asking for a different
		 * kind of source than the one retained throws.
		 */
		private Source prepareBoundSource(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound, long root) {
			ensureAvailable();
			if (reusableSource == null) {
				reusableSource = new BoundSource(this, bound, root);
			} else if (reusableSource instanceof BoundSource source) {
				source.configure(bound, root);
			} else {
				throw new IllegalStateException("projection owner source kind changed");
			}
			return reusableSource;
		}

		private Source preparePlaneSource(NativeLmdbQuerySource.NativeAdjacency fixed,
				NativeLmdbQuerySource.DynamicAdjacency dynamic, NativeLmdbQuerySource.WildcardAdjacency wildcard,
				NativeLmdbQuerySource.NodePredicates nodePredicates, long root, long requestedPredicate,
				boolean boundRoot) {
			ensureAvailable();
			if (reusableSource == null) {
				reusableSource = new PlaneSource(fixed, dynamic, wildcard, nodePredicates, root, requestedPredicate,
						boundRoot, this);
			} else if (reusableSource instanceof PlaneSource source) {
				source.configure(fixed, dynamic, wildcard, nodePredicates, root, requestedPredicate, boundRoot);
			} else {
				throw new IllegalStateException("projection owner source kind changed");
			}
			return reusableSource;
		}

		/**
		 * Only the matching activation clears active, so a stale cursor closing late cannot drop a
		 * newer one.
		 */
		private void activationClosed(KernelProjectionCursor activation) {
			if (active == activation) {
				active = null;
			}
		}

		/**
		 * Idempotent. The open activation is closed first so its plane cursor goes back into
		 * physical before physical itself closes, then the reservation closes. Failures are
		 * carried through KernelRuntime.closeResource and rethrown at the end, after the reusable
		 * cursor drops its source, program and cancellation references.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			KernelProjectionCursor activation = active;
			if (activation != null) {
				try {
					activation.closeActivation();
				} catch (Throwable problem) {
					failure = problem;
				}
			}
			failure = KernelRuntime.closeResource(physical, failure);
			failure = KernelRuntime.closeResource(reservation, failure);
			active = null;
			if (reusable != null) {
				reusable.clearOwnerReferences();
				reusable = null;
			}
			reusableSource = null;
			KernelRuntime.rethrowCloseFailure(failure);
		}
	}

	/**
	 * A power of two so the mask test below polls cancellation on every 256th virtual row: tick
	 * 256 & 255 is 0.
	 */
	private static final int VIRTUAL_ROWS_PER_POLL = 256;

	/**
	 * Levels double as bit positions in the outputs and programs masks, e.g. outputs 20 (bits 2
	 * and 4) reports ROOT and QUAD events.
	 */
	public static final int INPUT = 0;
	public static final int PLANE = 1;
	public static final int ROOT = 2;
	public static final int FIBER = 3;
	public static final int QUAD = 4;

	/**
	 * Base reservation size; each retained column adds Long.BYTES on top.
	 */
	private static final long BUFFER_BYTES = 12_800L;

	private Source source;
	private Program program;
	/**
	 * Bitmask of levels reported as events, tested by emitted.
	 */
	private int outputs;
	/**
	 * Bitmask by level tested by programAt; a bit at FIBER or QUAD keeps the cursor from replacing
	 * fiber or context visits with counted weights.
	 */
	private int programs;
	/**
	 * Deepest level traversed; below QUAD each accepted scope at this level is reported once with
	 * weight 1.
	 */
	private int deliveryGrain = QUAD;
	/**
	 * Allows a root's accepted quad count to be replayed as that many QUAD events without visiting
	 * fibers.
	 */
	private boolean rootMultiplicityRows;
	/**
	 * Set after a PLANE event so the next advance moves to the following plane before doing
	 * anything else.
	 */
	private boolean skipPlane;
	private long rootRowsRemaining;
	/**
	 * contextObserved disables the counting shortcuts; contextMatch keeps only wantedContext;
	 * excludeDefault drops context 0.
	 */
	private boolean contextObserved;
	private boolean contextMatch;
	private long wantedContext;
	private boolean excludeDefault;
	private KernelCancellation cancellation;
	/**
	 * Only set for standalone cursors; owner-backed cursors hold null and the owner keeps the
	 * reservation.
	 */
	private final LmdbQueryMemoryManager.Reservation reservation;
	private final Owner owner;
	private KernelAdjacencyCursor cursor;
	/**
	 * INPUT is entered once per activation, on the first root that has an accepted quad.
	 */
	private boolean initialized;
	private boolean planeReady;
	private boolean rootReady;
	private boolean fiberReady;
	private boolean sourceDone;
	private boolean closed;
	/**
	 * Pending exit events checked at the start of the next advance, fiber before root, so a FIBER
	 * event precedes its root's ROOT event.
	 */
	private boolean rootExit;
	private boolean fiberExit;
	private long rootWeight;
	private long fiberWeight;
	/**
	 * -1 means contexts are visited one by one; zero or more is the count of virtual QUAD rows
	 * left in the current fiber.
	 */
	private long remainingRows;
	private int virtualRowPollTick;
	private int grain;
	private long weight;
	private long pagesVisited;
	private long pagesSkipped;
	private long rootsVisited;
	private long fibersVisited;
	private long contextsVisited;
	/**
	 * Copy counts from planes already closed, so the totals survive plane changes.
	 */
	private long completedNeighborValues;
	private long completedContextValues;

	private KernelProjectionCursor(Source source, Program program, int outputs, int programs, boolean contextObserved,
			boolean contextMatch, long wantedContext, boolean excludeDefault, KernelCancellation cancellation,
			LmdbQueryMemoryManager.Reservation reservation, Owner owner) {
		this.source = source;
		this.program = program;
		this.outputs = outputs;
		this.programs = programs;
		this.contextObserved = contextObserved;
		this.contextMatch = contextMatch;
		this.wantedContext = wantedContext;
		this.excludeDefault = excludeDefault;
		this.cancellation = cancellation;
		this.reservation = reservation;
		this.owner = owner;
	}

	/**
	 * Clears every traversal flag and counter so nothing from the previous activation leaks into
	 * the new one.
	 */
	private void resetActivation(Source source, Program program, int outputs, int programs, boolean contextObserved,
			boolean contextMatch, long wantedContext, boolean excludeDefault, KernelCancellation cancellation) {
		if (!closed) {
			throw new IllegalStateException("projection cursor activation is still open");
		}
		this.source = Objects.requireNonNull(source, "source");
		this.program = Objects.requireNonNull(program, "program");
		this.outputs = outputs;
		this.programs = programs;
		this.contextObserved = contextObserved;
		this.contextMatch = contextMatch;
		this.wantedContext = wantedContext;
		this.excludeDefault = excludeDefault;
		this.cancellation = cancellation;
		cursor = null;
		initialized = false;
		planeReady = false;
		rootReady = false;
		fiberReady = false;
		sourceDone = false;
		closed = false;
		rootExit = false;
		fiberExit = false;
		skipPlane = false;
		rootRowsRemaining = 0L;
		rootWeight = 0L;
		fiberWeight = 0L;
		remainingRows = 0L;
		virtualRowPollTick = 0;
		grain = 0;
		weight = 0L;
		pagesVisited = 0L;
		pagesSkipped = 0L;
		rootsVisited = 0L;
		fibersVisited = 0L;
		contextsVisited = 0L;
		completedNeighborValues = 0L;
		completedContextValues = 0L;
	}

	/**
	 * Throws while the activation is open or still holds a plane cursor.
	 */
	private void clearOwnerReferences() {
		if (activeOwnerCursor()) {
			throw new IllegalStateException("cannot clear an active projection owner cursor");
		}
		source = null;
		program = null;
		cancellation = null;
	}

	private boolean activeOwnerCursor() {
		return !closed || cursor != null;
	}

	public static KernelProjectionCursor open(Source source, Program program, int outputs, int programs,
			boolean contextObserved, boolean contextMatch, long wantedContext, boolean excludeDefault,
			KernelCancellation cancellation, LmdbQueryMemoryManager.QueryLedger ledger, int retainedColumns) {
		// Defaults to QUAD delivery with no root multiplicity rows.
		return open(source, program, outputs, programs, QUAD, false, contextObserved, contextMatch, wantedContext,
				excludeDefault, cancellation, ledger, retainedColumns);
	}

	/**
	 * Takes ownership of source: it is closed when the reservation is refused, when the first
	 * plane cannot be opened, and on any failure. Null is returned in the first two cases.
	 */
	public static KernelProjectionCursor open(Source source, Program program, int outputs, int programs, int deliveryGrain,
			boolean rootMultiplicityRows, boolean contextObserved, boolean contextMatch, long wantedContext,
			boolean excludeDefault, KernelCancellation cancellation, LmdbQueryMemoryManager.QueryLedger ledger,
			int retainedColumns) {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(program, "program");
		LmdbQueryMemoryManager.Reservation reservation = null;
		KernelProjectionCursor cursor = null;
		try {
			if (ledger != null) {
				reservation = ledger.reserve(Math.addExact(BUFFER_BYTES,
						Math.multiplyExact((long) retainedColumns, Long.BYTES)), null);
				if (reservation == null) {
					source.close();
					return null;
				}
			}
			cursor = new KernelProjectionCursor(source, program, outputs, programs, contextObserved, contextMatch,
					wantedContext, excludeDefault, cancellation, reservation, null);
			cursor.deliveryGrain = deliveryGrain;
			cursor.rootMultiplicityRows = rootMultiplicityRows;
			if (!source.advance()) {
				cursor.sourceDone = true;
				return cursor;
			}
			cursor.cursor = cursor.openPlane();
			if (cursor.cursor != null) {
				return cursor;
			}
			cursor.close();
			return null;
		} catch (RuntimeException | Error failure) {
			try {
				if (cursor != null) {
					cursor.close();
				} else {
					try {
						source.close();
					} finally {
						if (reservation != null) {
							reservation.close();
						}
					}
				}
			} catch (RuntimeException | Error cleanup) {
				if (cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
			}
			throw failure;
		}
	}

	/**
	 * Below QUAD only roots are needed, so no page filter is installed. At QUAD each page is
	 * counted, and a page is skipped when the program rejects it or when its common context fails
	 * acceptsContext.
	 */
	private KernelAdjacencyCursor openPlane() {
		if (deliveryGrain < QUAD) {
			return source.openRoots(contextObserved || contextMatch || excludeDefault, cancellation);
		}
		KernelAdjacencyCursor opened = source.open(page -> {
			pagesVisited++;
			boolean accepted = program.acceptsPage(source.predicate(), page)
					&& (!page.hasCommonContext() || acceptsContext(page.commonContext()));
			if (!accepted) {
				pagesSkipped++;
			}
			return accepted;
		}, contextObserved || contextMatch || excludeDefault, cancellation);
		// Pages are filtered above; the cursor additionally filters the rows of accepted pages by context.
		if (opened != null) {
			opened.configureContextFilter(contextMatch, wantedContext, excludeDefault);
		}
		return opened;
	}

	/**
	 * Pending work is handled in a fixed order on each call: virtual root rows, a deferred plane
	 * change, the pending fiber exit, the pending root exit, then the end check, and only then the
	 * next root, fiber and context.
	 */
	public boolean advance() {
		if (closed) {
			throw new IllegalStateException("projection cursor is closed");
		}
		while (true) {
			// Each virtual row reports one QUAD event of weight 1.
			if (rootRowsRemaining > 0L) {
				if ((++virtualRowPollTick & (VIRTUAL_ROWS_PER_POLL - 1)) == 0) {
					checkCancelled();
				}
				rootRowsRemaining--;
				return event(QUAD, 1L);
			}
			if (skipPlane) {
				skipPlane = false;
				nextPlane();
			}
			// A fiber exit is reported only when the fiber accepted at least one quad and FIBER is
			// in outputs; otherwise the loop falls through.
			if (fiberExit) {
				fiberExit = false;
				if (fiberWeight > 0L && emitted(FIBER)) {
					return event(FIBER, fiberWeight);
				}
			}
			if (rootExit) {
				rootExit = false;
				if (rootWeight > 0L && emitted(ROOT)) {
					return event(ROOT, rootWeight);
				}
			}
			if (sourceDone) {
				return false;
			}
			if (!rootReady) {
				// No roots left in this plane, so the next plane is opened, or sourceDone is set
				// when the source is exhausted.
				if (!cursor.advanceRoot()) {
					nextPlane();
					continue;
				}
				rootsVisited++;
				rootWeight = 0L;
				// Roots with no accepted quad are skipped before the program sees them.
				if (!cursor.hasAcceptedRootQuad(contextMatch, wantedContext, excludeDefault)) {
					continue;
				}
				if (!initialized) {
					initialized = true;
					// A rejected INPUT ends the whole activation.
					if (!program.enter(INPUT, source.predicate(), null)) {
						sourceDone = true;
						continue;
					}
				}
				// PLANE is entered once per plane, on its first accepted root; a rejection skips
				// the rest of the plane.
				if (!planeReady) {
					program.restore(INPUT);
					planeReady = program.enter(PLANE, source.predicate(), null);
					if (!planeReady) {
						nextPlane();
						continue;
					}
				}
				// INPUT delivery reports one event and finishes.
				if (deliveryGrain == INPUT) {
					sourceDone = true;
					return event(INPUT, 1L);
				}
				if (deliveryGrain == PLANE) {
					skipPlane = true;
					return event(PLANE, 1L);
				}
				program.restore(PLANE);
				if (!program.enter(ROOT, source.predicate(), cursor)) {
					continue;
				}
				// ROOT delivery reports each accepted root with weight 1; rootReady stays false so
				// fibers are never walked.
				if (deliveryGrain == ROOT) {
					return event(ROOT, 1L);
				}
				// Replays the root's accepted quad count as QUAD rows when only QUAD is reported,
				// the program has no FIBER or QUAD work, contexts are not observed, and any
				// context filter is settled by a common context. E.g. 3 accepted quads give three
				// QUAD events of weight 1.
				if (rootMultiplicityRows && !contextObserved && !programAt(FIBER)
						&& !programAt(QUAD) && emitted(QUAD) && !emitted(ROOT) && !emitted(FIBER)
						&& (!(contextMatch || excludeDefault) || cursor.hasCommonContext())) {
					rootRowsRemaining = cursor.acceptedRootQuadCount(contextMatch, wantedContext, excludeDefault);
					virtualRowPollTick = 0;
					continue;
				}
				// Fibers are not needed here, so the accepted count becomes the ROOT exit weight,
				// e.g. 5 quads give one ROOT event of weight 5 if ROOT is in outputs.
				if (!contextObserved && !emitted(FIBER) && !emitted(QUAD)
						&& !programAt(FIBER) && !programAt(QUAD)) {
					rootWeight = cursor.acceptedRootQuadCount(contextMatch, wantedContext, excludeDefault);
					rootExit = true;
					continue;
				}
				rootReady = true;
			}
			if (!fiberReady) {
				// Fibers exhausted; the root's exit event carries the weight summed over its
				// accepted fibers and quads.
				if (!cursor.advanceFiber()) {
					rootReady = false;
					rootExit = true;
					continue;
				}
				fibersVisited++;
				fiberWeight = 0L;
				program.restore(ROOT);
				// A rejected fiber is not counted, and the next pass advances to the following
				// fiber.
				if (!program.enter(FIBER, source.predicate(), cursor)) {
					continue;
				}
				// True when no context filter applies, or the fiber shares one context that passes
				// the filter.
				boolean acceptedWithoutContexts = !(contextMatch || excludeDefault)
						|| (cursor.hasCommonContext() && acceptsContext(cursor.commonContext()));
				// Counts the fiber's contexts instead of visiting them; the count is added to the
				// root weight, and is replayed as QUAD rows only if QUAD is reported. E.g.
				// multiplicity 2 gives two QUAD events of weight 1.
				if (!contextObserved && !programAt(QUAD) && acceptedWithoutContexts) {
					fiberWeight = cursor.contextMultiplicity();
					rootWeight = Math.addExact(rootWeight, fiberWeight);
					if (!emitted(QUAD)) {
						fiberExit = true;
						continue;
					}
					remainingRows = fiberWeight;
					virtualRowPollTick = 0;
				} else {
					remainingRows = -1L;
				}
				fiberReady = true;
			}
			if (remainingRows >= 0L) {
				if ((++virtualRowPollTick & (VIRTUAL_ROWS_PER_POLL - 1)) == 0) {
					checkCancelled();
				}
				// Post-decrement: with 2 rows, events fire at 2 and 1, and at 0 the value drops to
				// -1 and the fiber ends.
				if (remainingRows-- > 0L) {
					return event(QUAD, 1L);
				}
			} else {
				// Resumes on the next advance because fiberReady stays true; each context must
				// pass the filter and QUAD enter, and adds 1 to both fiber and root weights.
				while (cursor.advanceContext()) {
					contextsVisited++;
					if (!acceptsContext(cursor.contextId())) {
						continue;
					}
					program.restore(FIBER);
					if (!program.enter(QUAD, source.predicate(), cursor)) {
						continue;
					}
					fiberWeight = Math.addExact(fiberWeight, 1L);
					rootWeight = Math.addExact(rootWeight, 1L);
					if (emitted(QUAD)) {
						return event(QUAD, 1L);
					}
				}
			}
			fiberReady = false;
			fiberExit = true;
		}
	}

	private void checkCancelled() {
		KernelRuntime.checkCancelled(cancellation);
	}

	/**
	 * Releases the current plane cursor, which also banks its copy counts, before the source
	 * advances.
	 */
	private void nextPlane() {
		closePlane();
		planeReady = false;
		if (!source.advance()) {
			sourceDone = true;
			return;
		}
		cursor = openPlane();
		if (cursor == null) {
			throw new IllegalStateException("projection source withdrew cursor access between predicate planes");
		}
	}

	private boolean emitted(int level) {
		return (outputs & (1 << level)) != 0;
	}

	private boolean programAt(int level) {
		return (programs & (1 << level)) != 0;
	}

	/**
	 * Context 0 is rejected when excludeDefault is set; with contextMatch and wantedContext 7,
	 * only context 7 passes.
	 */
	private boolean acceptsContext(long context) {
		return (!excludeDefault || context != 0L) && (!contextMatch || context == wantedContext);
	}

	/**
	 * Restores the program to the event's level, so the caller sees the program state of that
	 * grain.
	 */
	private boolean event(int level, long value) {
		grain = level;
		weight = value;
		restore();
		return true;
	}

	public void restore() {
		program.restore(grain);
	}

	public int grain() {
		return grain;
	}

	public long weight() {
		return weight;
	}

	public long pagesVisited() {
		return pagesVisited;
	}

	public long pagesSkipped() {
		return pagesSkipped;
	}

	public long rootsVisited() {
		return rootsVisited;
	}

	public long fibersVisited() {
		return fibersVisited;
	}

	public long contextsVisited() {
		return contextsVisited;
	}

	/**
	 * Totals from closed planes plus whatever the current plane cursor has copied so far.
	 */
	public long neighborValuesCopied() {
		return completedNeighborValues + (cursor == null ? 0L : cursor.neighborValuesCopied());
	}

	public long contextValuesCopied() {
		return completedContextValues + (cursor == null ? 0L : cursor.contextValuesCopied());
	}

	/**
	 * The field is nulled before release, so a failing release still leaves no plane cursor
	 * referenced.
	 */
	private void closePlane() {
		KernelAdjacencyCursor activePlane = cursor;
		cursor = null;
		if (activePlane != null) {
			completedNeighborValues += activePlane.neighborValuesCopied();
			completedContextValues += activePlane.contextValuesCopied();
			source.release(activePlane);
		}
	}

	/**
	 * Idempotent. It closes the plane and the source, then either notifies the owner or closes the
	 * cursor's own reservation. The first failure is thrown, with later ones suppressed.
	 */
	public void closeActivation() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		try {
			closePlane();
		} catch (Throwable problem) {
			failure = problem;
		}
		try {
			source.close();
		} catch (Throwable cleanup) {
			if (failure == null) {
				failure = cleanup;
			} else if (cleanup != failure) {
				failure.addSuppressed(cleanup);
			}
		}
		if (owner != null) {
			owner.activationClosed(this);
		} else {
			failure = KernelRuntime.closeResource(reservation, failure);
		}
		KernelRuntime.rethrowCloseFailure(failure);
	}

	@Override
	public void close() {
		closeActivation();
	}

	public static Source fixed(NativeLmdbQuerySource.NativeAdjacency view) {
		// Unbound: advance yields one plane covering the whole view, with predicate -1.
		return new PlaneSource(view, null, null, null, -1L, -1L, false);
	}

	public static Source probe(NativeLmdbQuerySource.NativeAdjacency view, long subject) {
		// Bound to subject: one plane only if the view finds a positive run for it; a subject of
		// -1 gives no planes and a result of -2 throws.
		return new PlaneSource(view, null, null, null, subject, -1L, true);
	}

	/**
	 * Binds a fixed-graph source to the native bound-run cursor. The source and its physical adjacency cursor remain
	 * owned by {@code owner} and are reused across repeated roots.
	 */
	public static Source probe(Owner owner, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound, long subject) {
		return Objects.requireNonNull(owner, "owner").prepareBoundSource(bound, subject);
	}

	public static Source dynamic(NativeLmdbQuerySource.DynamicAdjacency view, long subject, long predicate) {
		// A predicate of -1 yields the shared empty source without touching the view.
		return predicate == -1L ? emptySource() : new PlaneSource(null, view, null, null, subject, predicate, true);
	}

	/** Owner-backed variant of {@link #dynamic(NativeLmdbQuerySource.DynamicAdjacency, long, long)}; an absent
	 * predicate yields an empty source. */
	public static Source dynamic(Owner owner, NativeLmdbQuerySource.DynamicAdjacency view, long subject,
			long predicate) {
		return predicate == -1L ? emptySource()
				: Objects.requireNonNull(owner, "owner").preparePlaneSource(null, view, null, null, subject,
				predicate, true);
	}

	public static Source wildcard(NativeLmdbQuerySource.WildcardAdjacency view) {
		// One plane per predicate ordinal of the view, each unbound.
		return new PlaneSource(null, null, view, null, -1L, -1L, false);
	}

	public static Source wildcardKeys(NativeLmdbQuerySource.WildcardAdjacency view, long predicate) {
		// A single plane for the requested predicate, or none when the view has no ordinal for it.
		return predicate == -1L ? emptySource() : new PlaneSource(null, null, view, null, -1L, predicate, false);
	}

	public static Source predicates(NativeLmdbQuerySource.WildcardAdjacency view, long node) {
		// Planes for the predicates that have a positive run for the node; others are skipped.
		return new PlaneSource(null, null, view, null, node, -1L, true);
	}

	/** Owner-backed variant of {@link #predicates(NativeLmdbQuerySource.WildcardAdjacency, long)}. */
	public static Source predicates(Owner owner, NativeLmdbQuerySource.WildcardAdjacency view, long node) {
		return Objects.requireNonNull(owner, "owner").preparePlaneSource(null, null, view, null, node, -1L, true);
	}

	/** Iterates the predicates of the node-predicate row of the bound node and their runs. */
	public static Source predicates(NativeLmdbQuerySource.NodePredicates view, long node) {
		return new PlaneSource(null, null, null, view, node, -1L, true);
	}

	/** Owner-backed variant of {@link #predicates(NativeLmdbQuerySource.NodePredicates, long)}. */
	public static Source predicates(Owner owner, NativeLmdbQuerySource.NodePredicates view, long node) {
		return Objects.requireNonNull(owner, "owner").preparePlaneSource(null, null, null, view, node, -1L, true);
	}

	private static Source emptySource() {
		return EMPTY_SOURCE;
	}

	/**
	 * advance is always false, so openPlane never reaches open; the instance holds no state and is
	 * shared.
	 */
	private static final Source EMPTY_SOURCE = new Source() {
		@Override public boolean advance() { return false; }
		@Override public long predicate() { return -1L; }
		@Override public KernelAdjacencyCursor open(
				Predicate<NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor> predicate, boolean needsContext,
				KernelCancellation cancellation) {
			throw new IllegalStateException("empty source has no current plane");
		}
	};

	/**
	 * The first non-null view picks the mode in advance: node predicates, then wildcard, then a
	 * single plane over the dynamic or fixed view.
	 */
	private static final class PlaneSource implements Source {
		private NativeLmdbQuerySource.NativeAdjacency fixed;
		private NativeLmdbQuerySource.DynamicAdjacency dynamic;
		private NativeLmdbQuerySource.WildcardAdjacency wildcard;
		private NativeLmdbQuerySource.NodePredicates predicates;
		private long root;
		private long requestedPredicate;
		private boolean boundRoot;
		private final Owner owner;
		/**
		 * Single-element arrays passed to findBatch as the input node and the output run handle.
		 */
		private final long[] node = new long[1];
		private final long[] run = new long[1];
		private NativeLmdbQuerySource.NodePredicates.PredicateRowCursor predicateRow;
		private int ordinal;
		private boolean started;
		private long predicate = -1L;
		private long runHandle;

		PlaneSource(NativeLmdbQuerySource.NativeAdjacency fixed, NativeLmdbQuerySource.DynamicAdjacency dynamic,
				NativeLmdbQuerySource.WildcardAdjacency wildcard, NativeLmdbQuerySource.NodePredicates predicates, long root,
				long requestedPredicate, boolean boundRoot) {
			this(fixed, dynamic, wildcard, predicates, root, requestedPredicate, boundRoot, null);
		}

		PlaneSource(NativeLmdbQuerySource.NativeAdjacency fixed, NativeLmdbQuerySource.DynamicAdjacency dynamic,
				NativeLmdbQuerySource.WildcardAdjacency wildcard, NativeLmdbQuerySource.NodePredicates predicates, long root,
				long requestedPredicate, boolean boundRoot, Owner owner) {
			this.fixed = fixed;
			this.dynamic = dynamic;
			this.wildcard = wildcard;
			this.predicates = predicates;
			this.root = root;
			this.requestedPredicate = requestedPredicate;
			this.boundRoot = boundRoot;
			this.owner = owner;
			resetTraversal();
		}

		private void configure(NativeLmdbQuerySource.NativeAdjacency fixed, NativeLmdbQuerySource.DynamicAdjacency dynamic,
				NativeLmdbQuerySource.WildcardAdjacency wildcard, NativeLmdbQuerySource.NodePredicates predicates, long root,
				long requestedPredicate, boolean boundRoot) {
			// Closes the row cursor left from the previous configuration before switching views.
			if (predicateRow != null) {
				predicateRow.close();
				predicateRow = null;
			}
			this.fixed = fixed;
			this.dynamic = dynamic;
			this.wildcard = wildcard;
			this.predicates = predicates;
			this.root = root;
			this.requestedPredicate = requestedPredicate;
			this.boundRoot = boundRoot;
			resetTraversal();
		}

		private void resetTraversal() {
			node[0] = root;
			run[0] = 0L;
			ordinal = 0;
			started = false;
			predicate = -1L;
			runHandle = 0L;
		}

		@Override public boolean advance() {
			// A bound source with root -1 has no planes.
			if (boundRoot && root == -1L) {
				return false;
			}
			if (predicates != null) {
				if (!started) {
					started = true;
					// The row is opened once, on the first advance, and closed by close or
					// configure.
					predicateRow = predicates.openRow(root);
					if (predicateRow == null) {
						throw new IllegalStateException("node-predicate view refused a bound root");
					}
				}
				if (!predicateRow.advance()) {
					return false;
				}
				predicate = predicateRow.predicate();
				runHandle = predicateRow.runHandle();
				return true;
			}
			if (wildcard != null) {
				// Exact-predicate mode yields at most one plane, bound to that predicate's
				// ordinal.
				if (requestedPredicate != -1L) {
					if (started) {
						return false;
					}
					started = true;
					int exact = wildcard.predicateOrdinal(requestedPredicate);
					if (exact < 0) {
						return false;
					}
					wildcard.bind(exact);
					predicate = requestedPredicate;
					return true;
				}
				while (ordinal < wildcard.predicateCount()) {
					wildcard.bind(ordinal);
					predicate = wildcard.predicateAt(ordinal++);
					if (!boundRoot) {
						return true;
					}
					// With a bound root, predicates whose run handle is not positive are skipped.
					wildcard.findBatch(node, 0, 1, run, 0);
					runHandle = run[0];
					if (runHandle > 0L) {
						return true;
					}
				}
				return false;
			}
			if (started) {
				return false;
			}
			started = true;
			if (boundRoot) {
				// -2 throws; any other value that is not positive means no plane.
				runHandle = dynamic != null ? dynamic.runFor(root, requestedPredicate) : fixed.find(root);
				if (runHandle == -2L) {
					throw new IllegalStateException("adjacency refused a bound root after kernel bind");
				}
				return runHandle > 0L;
			}
			return true;
		}

		@Override public long predicate() {
			return predicate;
		}

		@Override public KernelAdjacencyCursor open(Predicate<NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor> page, boolean context,
				KernelCancellation cancellation) {
			// Bound sources read the run through whichever view is set, and ignore the page filter
			// and context flag. With an owner, the run goes into reused physical storage.
			if (boundRoot) {
				NativeLmdbQuerySource.RunView view = fixed != null ? fixed
						: dynamic != null ? dynamic : wildcard != null ? wildcard : predicates;
				if (owner != null) {
					return owner.activateResolved(view, root, runHandle, view.size(runHandle), cancellation);
				}
				return KernelAdjacencyCursor.openRun(view, root, runHandle, cancellation, null);
			}
			return fixed != null ? KernelAdjacencyCursor.open(fixed, page, context, cancellation, null)
					: KernelAdjacencyCursor.open(wildcard, page, context, cancellation, null);
		}

		@Override public KernelAdjacencyCursor openRoots(boolean context, KernelCancellation cancellation) {
			// Only an unbound wildcard has a roots-only cursor; the other modes open without a
			// page filter.
			return wildcard != null && !boundRoot
					? KernelAdjacencyCursor.openRoots(wildcard, cancellation)
					: open(null, context, cancellation);
		}

		@Override public void release(KernelAdjacencyCursor activePlane) {
			if (owner != null) {
				owner.release(activePlane);
			} else {
				Source.super.release(activePlane);
			}
		}

		@Override public void close() {
			if (predicateRow != null) {
				predicateRow.close();
				predicateRow = null;
			}
		}
	}

	/**
	 * Reuses one adjacency binder and its owner-held cursor across bound root probes.
	 */
	private static final class BoundSource implements Source {
		/**
		 * Holds the binder and root for the current probe; configure resets it so each probe
		 * yields at most one plane.
		 */
		private final Owner owner;
		private NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound;
		private long root;
		private long runHandle;
		private boolean started;

		BoundSource(Owner owner, NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound, long root) {
			this.owner = Objects.requireNonNull(owner, "owner");
			configure(bound, root);
		}

		private void configure(NativeLmdbQuerySource.NativeAdjacency.BoundRunCursor bound, long root) {
			this.bound = Objects.requireNonNull(bound, "bound");
			this.root = root;
			runHandle = 0L;
			started = false;
		}

		@Override public boolean advance() {
			// Binds once per configure; a root of -1 or a run handle that is not positive gives no
			// plane, and -2 throws.
			if (!started && root != -1L) {
				started = true;
				runHandle = bound.bind(root);
				if (runHandle == -2L) {
					throw new IllegalStateException("adjacency refused a bound root after kernel bind");
				}
				return runHandle > 0L;
			}
			return false;
		}

		@Override public long predicate() {
			return -1L;
		}

		@Override public KernelAdjacencyCursor open(Predicate<NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor> page, boolean context,
				KernelCancellation cancellation) {
			// The page filter and context flag are ignored; the run goes into the owner's reused
			// physical cursor.
			return owner.activateBound(bound, root, runHandle, cancellation);
		}

		@Override public void release(KernelAdjacencyCursor activePlane) {
			owner.release(activePlane);
		}
	}
}
