/*
 * Lists the quads of one node on one plane by merging a base node-predicate index with the overlay
 * delta generations visible at the view's snapshot revision. The constructor takes a lease on the
 * view, then finds the node's base predicate row and each generation's row range. advanceGroup
 * picks the next predicate across all sources, lets the newest generation holding it decide
 * between a tombstone and a run, and loads that run into runCursor. next decodes the run in
 * chunks, filters by the bound neighbor and context, and fills a reused quad array. Cancellation
 * is polled throughout, a failure closes the iterator, and close releases the lease.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class LmdbDirectNodeIterator implements RecordIterator {

	/**
	 * Receives the message just before a node-predicate inconsistency exception is built, so a
	 * caller can record it.
	 */
	interface InconsistencyListener {
		void onNodePredicateInconsistency(String message);
	}

	/**
	 * Maximum number of edges or base predicates decoded per buffer refill.
	 */
	private static final int CHUNK_EDGES = 256;

	private final LmdbAdjacencyReadView view;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyArenaCatalog baseCatalog;
	private final ContextCatalog contextCatalog;
	private final LmdbAdjacencyPredicateCatalog predicateCatalog;
	private final LmdbNodePredicateIndex nodePredicateIndex;
	private final ImmutablePagedQuadCsfIndex.RowCursor nodePredicateCursor;
	private final InconsistencyListener inconsistencyListener;
	private final LmdbAdjacencyLookupContext baseSearchContext;
	private final int plane;
	private final long key;
	private final long boundContext;
	private final long boundNeighbor;
	private final int direction;
	/**
	 * Number of predicates in the node's base row; zero when the node has no local reference.
	 */
	private final long baseGroupCount;
	private final LmdbAdjacencyDeltaGeneration[] generations;
	/**
	 * Cursor and end per applicable generation, unpacked from nodeRange; a generation is exhausted
	 * once its cursor reaches its end.
	 */
	private final int[] generationPositions;
	private final int[] generationEnds;
	/**
	 * Reused as the first base predicate buffer when that chunk needs at most two entries.
	 */
	private final long[] entry = new long[2];
	/**
	 * Returned by next as subject, predicate, object, context; its contents are overwritten on the
	 * following call.
	 */
	private final long[] quad = new long[4];
	private final Runnable cancellationPoll = this::pollCancellation;
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor(cancellationPoll);

	private long baseIndex;
	private long[] basePredicateChunk;
	private long basePredicateChunkStart;
	private int basePredicateChunkLength;
	private long rawPredicate;
	private LmdbAdjacencyArenaCatalog runCatalog;
	private long runHandle;
	/**
	 * pos is the current edge within the current run and end is that run's edge count; pos equal
	 * to end means the group is drained.
	 */
	private long pos;
	private long end;
	private long[] neighborChunk;
	private long[] contextChunk;
	/**
	 * Run positions currently decoded into neighborChunk and contextChunk; a length of zero forces
	 * a refill.
	 */
	private long chunkStart;
	private int chunkLength;
	/**
	 * Lets pollCancellation check the local request flag only on every 64th call.
	 */
	private int cancellationTick;
	private volatile boolean closed;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	/**
	 * Volatile because requestCancellation may be called from another thread than the one
	 * iterating.
	 */
	private volatile boolean cancellationRequested;

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction) {
		this(view, plane, key, boundContext, direction, null);
	}

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction,
			InconsistencyListener inconsistencyListener) {
		// -1 means no neighbor is bound.
		this(view, plane, key, boundContext, direction, -1L, inconsistencyListener);
	}

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction,
			long boundNeighbor, InconsistencyListener inconsistencyListener) {
		this(view, plane, key, boundContext, direction, boundNeighbor, inconsistencyListener, null);
	}

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction,
			long boundNeighbor, InconsistencyListener inconsistencyListener,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		this.boundNeighbor = boundNeighbor;
		this.inconsistencyListener = inconsistencyListener;
		// The lease is taken before any reads; if construction fails the catch releases it,
		// otherwise close does.
		view.retainLease();
		try {
			pollCancellation();
			this.view = view;
			LmdbAdjacencyPublishedState state = view.state();
			base = state.base();
			baseCatalog = base.arenaCatalog();
			contextCatalog = state.contextCatalog();
			predicateCatalog = base.predicateCatalog();
			this.plane = plane;
			this.key = key;
			this.boundContext = boundContext;
			this.direction = direction;
			nodePredicateIndex = base.nodePredicateIndex();
			nodePredicateCursor = new ImmutablePagedQuadCsfIndex.RowCursor();
			baseSearchContext = new LmdbAdjacencyLookupContext();
			// A zero reference means the node has no row in the base index, so baseGroupCount
			// stays zero.
			long localReference = nodePredicateIndex.findLocalReference(plane, key, baseSearchContext.csfCursor());
			if (localReference == 0L) {
				baseGroupCount = 0L;
			} else {
				nodePredicateIndex.resolve(localReference, nodePredicateCursor);
				baseGroupCount = nodePredicateCursor.edgeCount();
			}
			LmdbAdjacencyOverlaySet overlays = state.overlays();
			// Two passes: the first counts the generations at or below the snapshot revision to
			// size the arrays, the second fills them. Null overlays give zero generations.
			int count = overlays == null ? 0 : overlays.generationCount();
			int applicable = 0;
			for (int i = 0; i < count; i++) {
				pollCancellation();
				if (overlays.generation(i).revision() <= view.snapshotRevision()) {
					applicable++;
				}
			}
			generations = new LmdbAdjacencyDeltaGeneration[applicable];
			generationPositions = new int[applicable];
			generationEnds = new int[applicable];
			int slot = 0;
			for (int i = 0; i < count; i++) {
				pollCancellation();
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					// range packs the start position in the high 32 bits and the end in the low 32 bits
					long range = generation.nodeRange(key, plane);
					generations[slot] = generation;
					// For example, a range of 0x0000000300000007 gives position 3 and end 7.
					generationPositions[slot] = (int) (range >>> 32);
					generationEnds[slot] = (int) range;
					slot++;
				}
			}
			baseIndex = 0L;
			pos = 0L;
			end = 0L;
			// A positive bound context unknown to the context catalog cannot match any edge, so
			// the base and every generation are marked exhausted and next returns null at once.
			if (boundContext > 0L && contextCatalog.ordinalForRaw(boundContext) < 0L) {
				baseIndex = baseGroupCount;
				for (int i = 0; i < applicable; i++) {
					generationPositions[i] = generationEnds[i];
				}
			}
		} catch (RuntimeException | Error e) {
			KernelRuntime.closeCursor(view::releaseLease, e);
			throw e;
		}
	}

	@Override
	public String getIndexName() {
		return "direct-node";
	}

	@Override
	public boolean requestCancellation() {
		// A closed iterator refuses the request and sets no flag.
		if (closed) {
			return false;
		}
		cancellationRequested = true;
		return true;
	}

	/**
	 * Moves the shared cancellation onto the current worker before checking stops published for
	 * it; used at the start of next and seekForward.
	 */
	private void enterCancellation() {
		checkpointLocalCancellation();
		if (cancellation != null) {
			cancellation = cancellation.transferToWorker();
			cancellation.checkpointPublishedStops();
		}
	}

	private void checkpointCancellation() {
		checkpointLocalCancellation();
		if (cancellation != null) {
			cancellation.checkpointPublishedStops();
		}
	}

	private void checkpointLocalCancellation() {
		if (cancellationRequested) {
			NativeLmdbQuerySource.checkpointRecordCancellation(cancellation);
		}
	}

	private void pollCancellation() {
		// The local flag is checked only when the tick reaches a multiple of 64, while the shared
		// cancellation is polled on every call.
		if ((++cancellationTick & 63) == 0) {
			checkpointLocalCancellation();
		}
		if (cancellation != null) {
			cancellation.poll();
		}
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
		enterCancellation();
		while (true) {
			while (advanceCandidate()) {
				pollCancellation();
				int at = chunkIndexOf(pos);
				long neighbor = neighborChunk[at];
				// The run was positioned at the neighbor's lower bound, so the first edge with
				// another neighbor ends matching in this group and pos jumps to end.
				if (boundNeighbor != -1L && neighbor != boundNeighbor) {
					pos = end;
					continue;
				}
				long context = contextChunk[at];
				pos++;
				// A negative bound context accepts any context; otherwise a non-matching edge is
				// skipped.
				if (boundContext < 0L || context == boundContext) {
					// Direction 0 makes the key the subject and the neighbor the object; any other
					// value swaps them.
					if (direction == 0) {
						quad[0] = key;
						quad[2] = neighbor;
					} else {
						quad[0] = neighbor;
						quad[2] = key;
					}
					quad[1] = rawPredicate;
					quad[3] = context;
					checkpointCancellation();
					return quad;
				}
			}
			if (!advanceGroup()) {
				checkpointCancellation();
				return null;
			}
		}
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	private int chunkIndexOf(long position) {
		// Refills when the position leaves the decoded window. With a bound context the chunk
		// stops at the cursor's context candidate end. Example: position 300, end 1000, no bound
		// context gives a length of 256 covering 300 to 555.
		if (position < chunkStart || position >= chunkStart + chunkLength) {
			long candidateEnd = boundContext < 0L ? end
					: Math.min(end, runCursor.contextCandidateEnd());
			int length = (int) Math.min(CHUNK_EDGES, candidateEnd - position);
			if (neighborChunk == null || neighborChunk.length < length) {
				neighborChunk = new long[length];
				contextChunk = new long[length];
			}
			int copied = LmdbAdjacencyRunCodec.copy(contextCatalog, runCursor, position, length, neighborChunk, 0,
					contextChunk, 0);
			// A decode of zero edges would leave the window empty, so it is reported as an error.
			if (copied <= 0) {
				throw new IllegalStateException("node run decode returned no edges at position " + position);
			}
			chunkStart = position;
			chunkLength = copied;
		}
		return (int) (position - chunkStart);
	}

	private boolean advanceCandidate() {
		// With a context bound, leaving the decoded window jumps pos to the next context candidate
		// instead of scanning every edge.
		if (pos < end && boundContext >= 0L && (pos < chunkStart || pos >= chunkStart + chunkLength)) {
			pos = LmdbAdjacencyRunCodec.nextContextCandidate(runCursor, pos);
		}
		return pos < end;
	}

	private long basePredicateAt(long index) {
		if (index < basePredicateChunkStart
				|| index >= basePredicateChunkStart + basePredicateChunkLength) {
			// Example: with baseGroupCount 3 and index 0 the length is 3, too large for entry, so
			// a new array is made.
			int length = (int) Math.min(CHUNK_EDGES, baseGroupCount - index);
			if (basePredicateChunk == null) {
				basePredicateChunk = length <= entry.length ? entry : new long[length];
			} else if (basePredicateChunk.length < length) {
				basePredicateChunk = new long[length];
			}
			int copied = nodePredicateCursor.copy(index, length, basePredicateChunk, 0, null, 0);
			// The requested length never passes the row's predicate count, so a short copy is an
			// error.
			if (copied != length) {
				throw new IllegalStateException("node-predicate row copied " + copied + " of " + length);
			}
			basePredicateChunkStart = index;
			basePredicateChunkLength = copied;
		}
		return basePredicateChunk[(int) (index - basePredicateChunkStart)];
	}

	private boolean advanceGroup() {
		return advanceGroup(false);
	}

	/**
	 * metadataOnly is used by counting and resolves only context metadata instead of the full run.
	 */
	private boolean advanceGroup(boolean metadataOnly) {
		long chosen;
		while (true) {
			pollCancellation();
			// -1 marks the base row as exhausted.
			long basePredicate = baseIndex < baseGroupCount ? basePredicateAt(baseIndex) : -1L;
			chosen = -1L;
			boolean any = false;
			if (basePredicate != -1L) {
				chosen = basePredicate;
				any = true;
			}
			for (int i = 0; i < generations.length; i++) {
				pollCancellation();
				if (generationPositions[i] < generationEnds[i]) {
					long candidate = generations[i].rowPredicateAt(generationPositions[i]);
					// The merge takes the smallest head predicate by unsigned comparison across
					// the base and all generations.
					if (!any || Long.compareUnsigned(candidate, chosen) < 0) {
						chosen = candidate;
						any = true;
					}
				}
			}
			if (!any) {
				return false;
			}

			// the newest generation holding the chosen predicate decides the group
			boolean tombstone = false;
			boolean resolvedFromGeneration = false;
			// Walks from the last generation down; only the first match decides, yet every
			// generation holding the predicate advances so older copies are consumed.
			for (int i = generations.length - 1; i >= 0; i--) {
				pollCancellation();
				if (generationPositions[i] < generationEnds[i]
						&& generations[i].rowPredicateAt(generationPositions[i]) == chosen) {
					if (!resolvedFromGeneration) {
						resolvedFromGeneration = true;
						if (generations[i].tombstoneAt(generationPositions[i])) {
							tombstone = true;
						} else {
							runCatalog = generations[i].catalog();
							runHandle = generations[i].handleAt(generationPositions[i]);
						}
					}
					generationPositions[i]++;
				}
			}

			boolean baseHasGroup = basePredicate != -1L && basePredicate == chosen;
			if (baseHasGroup) {
				baseIndex++;
			}
			// A tombstone hides the group even when the base also holds it; both cursors have
			// already advanced, so the loop moves to the next predicate.
			if (tombstone) {
				continue;
			}
			if (resolvedFromGeneration) {
				break;
			}
			if (!baseHasGroup) {
				continue;
			}
			runCatalog = baseCatalog;
			// Base runs are looked up by predicate ordinal; an unknown predicate is reported
			// through inconsistent.
			long ordinal = predicateCatalog.ordinalForRaw(chosen);
			if (ordinal < 0L) {
				throw inconsistent("references unknown predicate " + Long.toUnsignedString(chosen));
			}
			runHandle = base.findRunByOrdinal(key, plane, ordinal, baseSearchContext, boundContext,
					boundContext < 0L ? null : cancellationPoll);
			// With a bound context, -1 means this base run has no edges in that context, so the
			// predicate is skipped after a cancellation checkpoint.
			if (runHandle == -1L && boundContext >= 0L) {
				checkpointLocalCancellation();
				if (cancellation != null) {
					cancellation.checkpointNow();
				}
				continue;
			}
			// Without that case, a missing base run is a projection inconsistency.
			if (runHandle <= 0L) {
				throw inconsistent("references absent adjacency row for " + Long.toUnsignedString(key) + "/"
						+ Long.toUnsignedString(chosen) + "/" + plane);
			}
			break;
		}
		rawPredicate = chosen;
		pos = 0L;
		if (metadataOnly) {
			LmdbAdjacencyRunCodec.resolveContextMetadata(runCatalog, runHandle, runCursor);
		} else {
			LmdbAdjacencyRunCodec.resolve(runCatalog, runHandle, runCursor, boundContext);
		}
		end = runCursor.edgeCount();
		if (boundNeighbor != -1L) {
			// Starts the run at the first edge not before the bound neighbor, paired with the
			// bound context or 0.
			pos = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, 0L, boundNeighbor,
					boundContext < 0L ? 0L : boundContext);
		}
		// Clears the window so the first access decodes from the new run.
		chunkStart = 0L;
		chunkLength = 0;
		return true;
	}

	long countStatements() {
		return countMatchingStatements(false);
	}

	private long countMatchingStatements(boolean existenceOnly) {
		if (boundNeighbor != -1L) {
			// Counting uses metadata-only resolution, so a bound neighbor cannot be applied.
			throw new IllegalStateException("statement counts cannot honour a bound neighbor");
		}
		long total = 0L;
		while (advanceGroup(true)) {
			// addExact throws ArithmeticException on overflow instead of wrapping.
			total = Math.addExact(total, LmdbAdjacencyRunCodec.countContext(contextCatalog, runCursor,
					boundContext, existenceOnly));
			pos = end;
			// Existence checks stop at the first group with a match and report 1.
			if (existenceOnly && total > 0L) {
				return 1L;
			}
		}
		return total;
	}

	long countCandidateStatements() {
		long total = 0L;
		while (advanceGroup()) {
			// Sums each resolved run's edge count without the per-edge neighbor and context
			// filtering done in next.
			total = Math.addExact(total, end);
			pos = end;
		}
		return total;
	}

	boolean hasAnyStatement() {
		return countMatchingStatements(true) > 0L;
	}

	private LmdbNodePredicateInconsistencyException inconsistent(String detail) {
		String message = "node-predicate projection " + detail;
		// The listener hears the message before the exception is returned for the caller to throw.
		if (inconsistencyListener != null) {
			inconsistencyListener.onNodePredicateInconsistency(message);
		}
		return new LmdbNodePredicateInconsistencyException(message);
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		if (!closed) {
			try {
				enterCancellation();
			} catch (RuntimeException | Error failure) {
				KernelRuntime.closeCursor(this, failure);
				throw failure;
			}
		}
		return false;
	}

	@Override
	public void close() {
		// The closed flag ensures the lease is released only once.
		if (!closed) {
			closed = true;
			view.releaseLease();
		}
	}
}
