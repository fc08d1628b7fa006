package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class LmdbWildcardPredicateBatch {
	/** Left batches loaded by wildcard-predicate cursors. */
	static final AtomicLong BATCHES = new AtomicLong();
	/** Predicate planes examined. */
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	/** Predicate planes with at least one matching row. */
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	/** Predicate planes skipped because no key reaches the lowest requested root. */
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
	/** Root/predicate tiles processed, one per loaded batch. */
	static final AtomicLong BITMAP_TILES = new AtomicLong();
	/** Payload rows copied out of adjacency runs. */
	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
	/** Left-optional batches loaded by wildcard-predicate cursors. */
	static final AtomicLong OPTIONAL_BATCHES = new AtomicLong();
	/** Wildcard-predicate cursors opened. */
	static final AtomicLong WORKERS = new AtomicLong();
	/** Cursors not opened because the scratch memory claim was refused. */
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();

	private static final class WeightedWildcardPatternCursor implements FactorizedRowCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final FactorizedRowCursor left;
		private final PatternPlan right;
		private final RowState row;
		private final boolean bySubject;
		private final boolean multiplicityOnly;
		private final boolean outer;
		private final long constraintMask;
		private final long preservedMask;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final NativeBatch leftBatch;
		private final long[] roots;
		private final long[] uniqueRoots;
		private final int[] inputRows;
		private final int[] groupOffsets;
		private final int[] predicateOrdinals;
		private final long[] runHandles;
		private final long[] uniqueRunHandles;
		private final long[] leftWeights;
		private final long[] neighbors;
		private final long[] contexts;
		private final long[] matched;
		private final long[] entrySlots;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int rowCount;
		private int uniqueRootCount;
		private int predicateCount;
		private int predicateIndex;
		private boolean allPredicates;
		private boolean planeReady;
		private boolean planeMatched;
		private int lane;
		private long runOffset;
		private long runSize;
		private int copiedCount;
		private int copiedIndex;
		private int unmatchedIndex;
		private int routedLineage;
		private long multiplicity = 1L;
		private LmdbNodePredicateRoute route;
		private boolean closed;

		private WeightedWildcardPatternCursor(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				boolean bySubject,
				boolean multiplicityOnly,
				boolean outer,
				long constraintMask,
				long preservedMask,
				NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates,
				NativeBatch leftBatch,
				long[] roots,
				long[] uniqueRoots,
				int[] inputRows,
				int[] groupOffsets,
				int[] predicateOrdinals,
				long[] runHandles,
				long[] uniqueRunHandles,
				long[] leftWeights,
				long[] neighbors,
				long[] contexts,
				long[] matched,
				long[] entrySlots,
				LmdbFusedSipFactorizedRuntime.Session memory,
				long claimedBytes) {
			this.left = left;
			this.right = right;
			this.row = row;
			this.bySubject = bySubject;
			this.multiplicityOnly = multiplicityOnly;
			this.outer = outer;
			this.constraintMask = constraintMask;
			this.preservedMask = preservedMask;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.leftBatch = leftBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.leftWeights = leftWeights;
			this.neighbors = neighbors;
			this.contexts = contexts;
			this.matched = matched;
			this.entrySlots = entrySlots;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static WeightedWildcardPatternCursor open(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				boolean outer,
				int capacity) throws IOException {
			// A constraint mask of -1L admits every slot, and a preserved mask of 0L preserves
			// none.
			return open(left, right, row, leftPlan, liveMask, outer, -1L, 0L, capacity);
		}

		/** Opens a non-optional cursor restricted to the given constraint mask and preserved slots. */
		static WeightedWildcardPatternCursor openLexical(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				long constraintMask,
				long preservedMask,
				int capacity) throws IOException {
			return open(left, right, row, leftPlan, liveMask, false, constraintMask, preservedMask, capacity);
		}

		private static WeightedWildcardPatternCursor open(
				FactorizedRowCursor left,
				PatternPlan right,
				RowState row,
				SlotPlan leftPlan,
				long liveMask,
				boolean outer,
				long constraintMask,
				long preservedMask,
				int capacity) throws IOException {
			if (Shape.isWildcardPredicate(right) && right.statementOrder == null && right.range == null) {
				// A root slot must be bound for every left row, either already in the row or
				// assured by the left plan, and within the constraint mask. The subject is
				// preferred when both ends qualify.
				long available = (row.boundMask() | SlotPlan.assuredMask(leftPlan)) & constraintMask;
				boolean subjectAvailable = Shape.available(right.s, available);
				boolean objectAvailable = Shape.available(right.o, available);
				if (!subjectAvailable && !objectAvailable) {
					return null;
				}
				boolean bySubject = subjectAvailable;
				Term root = bySubject ? right.s : right.o;
				Term opposite = bySubject ? right.o : right.s;
				// A constant root has no slot, so it contributes no bit.
				long rootBit = root.hasSlot() ? 1L << root.slot : 0L;
				long predicateBit = 1L << right.p.slot;
				long payloadLive = liveMask & right.producedMask & ~preservedMask & ~(rootBit | predicateBit);
				// Only run sizes are needed when no payload slot is live and nothing can constrain
				// the opposite term or the context.
				long possibleBindings = (row.boundMask() | leftPlan.producedMask()) & constraintMask;
				boolean multiplicityOnly = payloadLive == 0L
						&& !right.namedContextScope
						&& !right.contexts.isFixed()
						&& !right.hasRepeatedSlot()
						&& !Shape.available(opposite, possibleBindings)
						&& !Shape.available(right.c, possibleBindings);
				NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
				NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
				LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
				long claimedBytes = 0L;
				try {
					adjacency = probe.wildcardAdjacency(bySubject);
					if (adjacency == null) {
						probe.close();
						return null;
					}
					NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(bySubject);
					long requiredBytes = LmdbWildcardPredicateBatch.wildcardPatternScratchBytes(
							row.slots.length,
							capacity);
					// A refused claim closes what was opened and returns null, the same result as
					// an unsupported shape.
					if (!memory.claim(requiredBytes)) {
						LmdbWildcardPredicateBatch.MEMORY_REFUSALS.incrementAndGet();
						adjacency.close();
						probe.close();
						return null;
					}
					// This is set only after a successful claim, so the catch releases exactly
					// what was claimed.
					claimedBytes = requiredBytes;
					LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
					LmdbWildcardPredicateBatch.WORKERS.incrementAndGet();
					return new WeightedWildcardPatternCursor(
							left,
							right,
							row,
							bySubject,
							multiplicityOnly,
							outer,
							constraintMask,
							preservedMask,
							probe,
							adjacency,
							nodePredicates,
							new NativeBatch(row.slots.length, capacity),
							new long[capacity],
							new long[capacity],
							new int[capacity],
							new int[capacity + 1],
							new int[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[capacity],
							new long[LmdbWildcardPredicateBatch.words(capacity)],
							row.slots.clone(),
							memory,
							claimedBytes);
				} catch (IOException | RuntimeException | Error failure) {
					if (claimedBytes > 0L) {
						memory.release(claimedBytes);
					}
					if (adjacency != null) {
						adjacency.close();
					}
					probe.close();
					throw failure;
				}
			}
			return null;
		}

		@Override
		public boolean next() throws IOException {
			while (!closed && !row.cancellation.isCancellationRequested()) {
				if (rowCount == 0 && !loadLeftBatch()) {
					return false;
				}
				if (route != null) {
					if (nextRoutedMatch()) {
						return true;
					}
				} else {
					while (predicateIndex < predicateCount) {
						if (!planeReady && !preparePlane()) {
							continue;
						}
						if (nextPlaneMatch()) {
							return true;
						}
						// A canceled plane scan is incomplete. Do not interpret its partial
						// support state as a deterministic absence and emit an optional NULL.
						if (closed || row.cancellation.isCancellationRequested()) {
							return false;
						}
						finishPlane();
					}
				}
				// Check cancellation before emitting any unmatched optional rows.
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				if (outer) {
					while (unmatchedIndex < rowCount) {
						int physical = unmatchedIndex++;
						// The bitmap keeps one bit per physical row. Row 70 sits in word 70 >>> 6
						// = 1, bit 70 & 63 = 6. A clear bit means no plane produced a match for
						// that row, so only those rows are emitted as optional left-only rows.
						if ((matched[physical >>> 6] & (1L << (physical & 63))) == 0L) {
							emitLeft(physical);
							return true;
						}
					}
				}
				// A zero row count makes the next iteration load a fresh left batch.
				rowCount = 0;
			}
			return false;
		}

		private boolean loadLeftBatch() throws IOException {
			// Release the previous batch's route before reading new left rows.
			if (route != null) {
				route.close();
				route = null;
			}
			leftBatch.clear();
			int count = 0;
			// Each row's multiplicity is kept so that emitted rows carry the weight of their left
			// row.
			while (count < leftBatch.capacity && left.next()) {
				leftBatch.copyFromRow(row.slots, count);
				leftWeights[count] = left.multiplicity();
				count++;
			}
			if (count == 0) {
				return false;
			}
			leftBatch.finishRows(count);
			Term root = bySubject ? right.s : right.o;
			// The match bitmap belongs to one batch and is cleared before every load.
			Arrays.fill(matched, 0L);
			for (int physical = 0; physical < count; physical++) {
				long rootId = LmdbWildcardPredicateBatch.value(root, leftBatch, physical, constraintMask);
				if (rootId == -1L) {
					// The open checks promised this root would be bound, so an unbound root here
					// is an error and not a skipped row.
					throw new IllegalStateException("assured correlated wildcard root was unbound");
				}
				roots[physical] = rootId;
				inputRows[physical] = physical;
			}
			// Roots are sorted unsigned, and inputRows is permuted alongside them. From here on a
			// lane is a sorted position, and inputRows[lane] gives back the physical row in
			// leftBatch.
			LmdbWildcardPredicateBatch.sortUnsigned(roots, inputRows, 0, count - 1);
			int scheduled = LmdbWildcardPredicateBatch.prepareBoundPredicateLanes(
					adjacency,
					right.p,
					leftBatch,
					roots,
					inputRows,
					count,
					constraintMask,
					predicateOrdinals,
					groupOffsets,
					runHandles,
					uniqueRoots,
					uniqueRunHandles);
			rowCount = count;
			// prepareBoundPredicateLanes returns -1 when the batch must test every predicate
			// plane. Otherwise it returns the number of bound-predicate groups, and
			// groupOffsets[i]..groupOffsets[i + 1] holds the lanes of group i.
			allPredicates = scheduled == -1;
			if (allPredicates) {
				uniqueRootCount = LmdbWildcardPredicateBatch.groupSortedRoots(
						roots,
						count,
						uniqueRoots,
						groupOffsets);
			}
			// A node-predicate route is only tried for all-predicate batches. tryBuild may yield
			// null, and then the plane path is used instead.
			route = allPredicates && nodePredicates != null
					? LmdbNodePredicateRoute.tryBuild(
							nodePredicates,
							roots,
							count,
							adjacency.predicateCount(),
							row.cancellation)
					: null;
			predicateCount = route != null ? route.predicateCount()
					: allPredicates ? adjacency.predicateCount() : scheduled;
			predicateIndex = 0;
			planeReady = false;
			lane = 0;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			unmatchedIndex = 0;
			routedLineage = 0;
			LmdbWildcardPredicateBatch.BATCHES.incrementAndGet();
			if (outer) {
				LmdbWildcardPredicateBatch.OPTIONAL_BATCHES.incrementAndGet();
			}
			LmdbWildcardPredicateBatch.BITMAP_TILES.incrementAndGet();
			return true;
		}

		private boolean nextRoutedMatch() {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (predicateIndex < predicateCount) {
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				if (!planeReady) {
					planeReady = true;
					planeMatched = false;
					lane = route.predicateFrom(predicateIndex);
					resetRoutedRun();
					LmdbWildcardPredicateBatch.PREDICATES_TESTED.incrementAndGet();
				}
				int groupEnd = route.predicateTo(predicateIndex);
				long predicate = route.predicateAt(predicateIndex);
				while (lane < groupEnd) {
					if (row.cancellation.isCancellationRequested()) {
						return false;
					}
					int rootOrdinal = route.rootOrdinalAt(lane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(lane);
					// A runSize of zero marks an incidence that has not been started yet. Reading
					// the size also rewinds the lineage to the first input row that shares this
					// root.
					if (runSize == 0L) {
						runSize = runView.size(handle);
						routedLineage = route.lineageFrom(rootOrdinal);
					}
					int lineageEnd = route.lineageTo(rootOrdinal);
					// Each input row whose predicate is unbound or equal to this plane's predicate
					// gets one row, weighted by the run size. routedLineage is advanced before
					// returning, so the next call resumes at the following input row.
					if (multiplicityOnly) {
						while (routedLineage < lineageEnd) {
							if (row.cancellation.isCancellationRequested()) {
								return false;
							}
							int sortedInput = route.lineageAt(routedLineage++);
							int physical = inputRows[sortedInput];
							long inputPredicate = LmdbWildcardPredicateBatch.value(
									right.p,
									leftBatch,
									physical,
									constraintMask);
							if (inputPredicate == -1L || inputPredicate == predicate) {
								matched[physical >>> 6] |= 1L << (physical & 63);
								markRoutedPlaneMatched();
								emitMultiplicity(physical, predicate, runSize);
								return true;
							}
						}
						advanceRoutedIncidence();
						continue;
					}
					while (true) {
						if (row.cancellation.isCancellationRequested()) {
							return false;
						}
						if (copiedIndex < copiedCount) {
							long neighbor = neighbors[copiedIndex];
							long context = contexts[copiedIndex];
							// Every input row with this root is tested against the current
							// neighbor. Only after all of them have been tested does the loop move
							// to the next neighbor and rewind the lineage.
							while (routedLineage < lineageEnd) {
								if (row.cancellation.isCancellationRequested()) {
									return false;
								}
								int sortedInput = route.lineageAt(routedLineage++);
								int physical = inputRows[sortedInput];
								long subject = bySubject ? root : neighbor;
								long object = bySubject ? neighbor : root;
								if (LmdbWildcardPredicateBatch.matchesTerms(
										right.s,
										right.p,
										right.o,
										right.c,
										right.contexts,
										right.namedContextScope,
										subject,
										predicate,
										object,
										context,
										leftBatch,
										physical,
										constraintMask)) {
									matched[physical >>> 6] |= 1L << (physical & 63);
									markRoutedPlaneMatched();
									emit(physical, subject, predicate, object, context);
									return true;
								}
							}
							copiedIndex++;
							routedLineage = route.lineageFrom(rootOrdinal);
							continue;
						}
						if (runOffset >= runSize) {
							advanceRoutedIncidence();
							break;
						}
						// The copy is bounded by the scratch buffer. With 256 slots and a run of
						// 1000 at offset 768, 232 entries are requested.
						int requested = (int) Math.min(neighbors.length, runSize - runOffset);
						int neighborCount = contextSpan.copyAccepted(
								runView,
								handle,
								runOffset,
								runSize,
								requested,
								neighbors,
								0,
								contexts,
								0,
								right.c.isConstant() ? right.c.constant : -1L,
								right.contexts.ids,
								right.namedContextScope);
						// A canceled copy may be incomplete; never treat it as an empty run.
						if (row.cancellation.isCancellationRequested()) {
							return false;
						}
						// neighborCount counts only accepted entries, so the next offset is taken
						// from the span's end, not from runOffset + neighborCount.
						runOffset = contextSpan.end();
						copiedCount = neighborCount;
						copiedIndex = 0;
						routedLineage = route.lineageFrom(rootOrdinal);
						LmdbWildcardPredicateBatch.PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
					}
				}
				predicateIndex++;
				planeReady = false;
				resetRoutedRun();
			}
			return false;
		}

		private void markRoutedPlaneMatched() {
			if (!planeMatched) {
				planeMatched = true;
				LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
			}
		}

		private void advanceRoutedIncidence() {
			lane++;
			resetRoutedRun();
		}

		private void resetRoutedRun() {
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			routedLineage = 0;
		}

		private boolean preparePlane() {
			adjacency.bind(currentPredicateOrdinal());
			LmdbWildcardPredicateBatch.PREDICATES_TESTED.incrementAndGet();
			int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
			// Lanes are sorted ascending, so firstLane holds the smallest root of this plane. If
			// the plane's largest key is below it, no lane can find a run, and the plane is
			// skipped without a lookup.
			if (adjacency.keyCount() == 0L
					|| Long.compareUnsigned(adjacency.maximumKey(), roots[firstLane]) < 0) {
				LmdbWildcardPredicateBatch.PREDICATES_EXHAUSTED.incrementAndGet();
				predicateIndex++;
				return false;
			}
			if (allPredicates) {
				// Each distinct root is looked up once. Its handle is then copied to every lane
				// that shares that root.
				adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
				LmdbWildcardPredicateBatch.expandRunHandles(
						uniqueRunHandles,
						uniqueRootCount,
						groupOffsets,
						runHandles);
			} else {
				LmdbWildcardPredicateBatch.findBoundPredicateRuns(
						adjacency,
						roots,
						firstLane,
						groupOffsets[predicateIndex + 1],
						uniqueRoots,
						uniqueRunHandles,
						runHandles);
			}
			planeReady = true;
			planeMatched = false;
			lane = firstLane;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
			return true;
		}

		private boolean nextPlaneMatch() {
			long predicate = adjacency.predicateAt(currentPredicateOrdinal());
			int endLane = allPredicates ? rowCount : groupOffsets[predicateIndex + 1];
			while (lane < endLane) {
				int physical = inputRows[lane];
				// Only all-predicate batches can hold rows whose bound predicate differs from this
				// plane. Grouped lanes already match their plane's predicate.
				long inputPredicate = allPredicates
						? LmdbWildcardPredicateBatch.value(right.p, leftBatch, physical, constraintMask)
						: -1L;
				long handle = runHandles[lane];
				// A handle that is not positive means this root has no run in the current plane.
				if (handle <= 0L
						|| inputPredicate != -1L && inputPredicate != predicate) {
					advanceLane();
					continue;
				}
				if (runSize == 0L) {
					runSize = adjacency.size(handle);
				}
				if (multiplicityOnly) {
					long statementCount = runSize;
					matched[physical >>> 6] |= 1L << (physical & 63);
					if (!planeMatched) {
						planeMatched = true;
						LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
					}
					// The lane is advanced before emitting, so the next call continues with the
					// next lane rather than re-emitting this one.
					advanceLane();
					emitMultiplicity(physical, predicate, statementCount);
					return true;
				}
				while (true) {
					if (row.cancellation.isCancellationRequested()) {
						close();
						return false;
					}
					while (copiedIndex < copiedCount) {
						if (row.cancellation.isCancellationRequested()) {
							close();
							return false;
						}
						long neighbor = neighbors[copiedIndex];
						// copiedIndex is advanced before the test, so a call that returns after an
						// emit resumes at the next neighbor.
						long context = contexts[copiedIndex++];
						long subject = bySubject ? roots[lane] : neighbor;
						long object = bySubject ? neighbor : roots[lane];
						if (LmdbWildcardPredicateBatch.matchesTerms(
								right.s,
								right.p,
								right.o,
								right.c,
								right.contexts,
								right.namedContextScope,
								subject,
								predicate,
								object,
								context,
								leftBatch,
								physical,
								constraintMask)) {
							matched[physical >>> 6] |= 1L << (physical & 63);
							if (!planeMatched) {
								planeMatched = true;
								LmdbWildcardPredicateBatch.PREDICATES_MATCHED.incrementAndGet();
							}
							emit(physical, subject, predicate, object, context);
							return true;
						}
					}
					if (runOffset >= runSize) {
						advanceLane();
						break;
					}
					int requested = (int) Math.min(neighbors.length, runSize - runOffset);
					int neighborCount = contextSpan.copyAccepted(
							adjacency,
							handle,
							runOffset,
							runSize,
							requested,
							neighbors,
							0,
							contexts,
							0,
							LmdbWildcardPredicateBatch.value(right.c, leftBatch, physical, constraintMask),
							right.contexts.ids,
							right.namedContextScope);
					runOffset = contextSpan.end();
					copiedCount = neighborCount;
					copiedIndex = 0;
					LmdbWildcardPredicateBatch.PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
				}
			}
			return false;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		private void finishPlane() {
			predicateIndex++;
			planeReady = false;
			lane = 0;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
		}

		private void advanceLane() {
			lane++;
			runOffset = 0L;
			runSize = 0L;
			copiedCount = 0;
			copiedIndex = 0;
		}

		private void emit(
				int physical,
				long subject,
				long predicate,
				long object,
				long context) {
			leftBatch.copyToRow(physical, row.slots);
			// matchesTerms has already accepted these values for this row, so a failed bind breaks
			// that agreement and is reported as an error.
			if (!LmdbWildcardPredicateBatch.bind(right.s, subject, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.p, predicate, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.o, object, row.slots, preservedMask)
					|| !LmdbWildcardPredicateBatch.bind(right.c, context, row.slots, preservedMask)) {
				throw new IllegalStateException("qualified correlated wildcard row could not be rebound");
			}
			row.recomputeBoundMask();
			multiplicity = leftWeights[physical];
		}

		private void emitLeft(int physical) {
			leftBatch.copyToRow(physical, row.slots);
			row.recomputeBoundMask();
			multiplicity = leftWeights[physical];
		}

		private void emitMultiplicity(int physical, long predicate, long statementCount) {
			leftBatch.copyToRow(physical, row.slots);
			if (!LmdbWildcardPredicateBatch.bind(right.p, predicate, row.slots, preservedMask)) {
				throw new IllegalStateException("qualified correlated wildcard predicate could not be rebound");
			}
			row.recomputeBoundMask();
			// The left row's weight is scaled by the number of statements in the run, for example
			// 3 × 4 = 12. multiplyExact throws ArithmeticException instead of wrapping on
			// overflow.
			multiplicity = Math.multiplyExact(leftWeights[physical], statementCount);
		}

		@Override
		public long multiplicity() {
			return multiplicity;
		}

		@Override
		public void close() {
			// Closing is idempotent. Each nested finally makes sure that a failure in one close
			// does not skip the later ones, the memory release, or the restore of the slots.
			if (closed) {
				return;
			}
			closed = true;
			try {
				left.close();
			} finally {
				try {
					if (route != null) {
						route.close();
						route = null;
					}
				} finally {
					try {
						adjacency.close();
					} finally {
						try {
							probe.close();
						} finally {
							memory.release(claimedBytes);
							// Restore the slots captured when the cursor was opened.
							System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
							row.recomputeBoundMask();
						}
					}
				}
			}
		}
	}
}
