package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {
	/**
	 * The system property is clamped to at least 64 rows and at most VECTOR_SIZE. The default is
	 * 1024.
	 */
	static final int ROOT_BATCH_SIZE = Math.min(VECTOR_SIZE,
			Math.max(64, Integer.getInteger("rdf4j.lmdb.packedFtree.rootBatchRows", 1024)));

	static final class NodePlan {
		final int ordinal;
		final int slot;
		NodePlan parent;
		NodePlan[] children = new NodePlan[0];
		EdgePlan primary;
		EdgePlan[] constraintEdges = new EdgePlan[0];
		UnaryPlan[] unary = new UnaryPlan[0];
		MaskedFilter[] filters = new MaskedFilter[0];
		WitnessPlan[] witnesses = new WitnessPlan[0];
		RootSeed seed;
		RootSeed[] seeds = new RootSeed[0];
		int depth;

		NodePlan(int ordinal, int slot) {
			this.ordinal = ordinal;
			this.slot = slot;
		}
	}

	/*
	 * Stages root rows in batches and fills chunks in which the root and one split child are packed, while the
	 * other root children are borrowed per root lane.
	 */
	static final class ProjectionChunkBuilder implements AutoCloseable {
		final Runtime runtime;
		final NestedContinuation nested;
		final NodePlan split;
		final int maximum;
		final Chunk stagedRoots;
		final BorrowedFactorBatch[] siblings;
		int rootLane = -1;
		int stagedCount;
		int ticks;
		boolean activeRoot;
		boolean fallbackRoot;
		boolean rootsEnded;
		boolean closed;
		long rootId;
		long rootWeight;
		long remaining;
		BorrowedFactorBatch inputGroup;
		BorrowedFactorBatch.Cursor inputReader;
		BorrowedFactorBatch.Source inputSource;
		NativeLmdbQuerySource.NativeProbe storeProbe;
		PatternCursor storeCursor;
		long[] inputIds;
		long[] inputWeights;
		long[] rawIds;
		int inputAt;
		int inputEnd;
		long rawOffset;
		long value;
		long weight;
		boolean borrowedInput;

		Chunk next() throws IOException {
			if (closed) {
				throw new IllegalStateException("closed projection builder");
			}
			if (nested != null) {
				return nested.next();
			}
			// Even after the root source is exhausted, a partly emitted root still has to be
			// finished.
			if (runtime.exhausted && !activeRoot) {
				return null;
			}
			runtime.chunksStarted = true;
			runtime.row.rollback(runtime.entryMark);
			Chunk chunk = runtime.reusableChunk;
			if (chunk == null) {
				runtime.reusableChunk = chunk = new Chunk(runtime.plan, runtime.constantMultiplicity);
			} else {
				chunk.reset();
			}
			NodeData root = chunk.data[runtime.plan.root.ordinal];
			NodeData child = chunk.data[split.ordinal];
			root.ensureCapacity(ROOT_BATCH_SIZE);
			child.ensureOffsets(ROOT_BATCH_SIZE + 1);
			child.offsets[0] = 0;
			child.sliceValuesDistinct = false;
			root.sliceValuesDistinct = false;
			for (NodePlan sibling : runtime.plan.root.children) {
				if (sibling != split) {
					NodeData data = chunk.data[sibling.ordinal];
					data.borrowed = Runtime.ensureBorrowed(data, runtime.primaryEdges[sibling.ordinal].factorSource(),
							ROOT_BATCH_SIZE);
					data.borrowed.reset(ROOT_BATCH_SIZE);
				}
			}
			int examined = 0;
			// Each chunk stops at ROOT_BATCH_SIZE packed roots or after maximum split members,
			// whichever comes first. If the cap is hit partway through a root, activeRoot stays
			// true, so the next call continues the same root in a new chunk.
			while (examined < maximum && root.size < ROOT_BATCH_SIZE) {
				poll();
				if (!activeRoot && !openNextRoot()) {
					break;
				}
				if (!fallbackRoot) {
					int parent = root.size;
					int start = child.size;
					root.setValue(parent, rootId);
					root.setWeight(parent, rootWeight);
					child.offsets[parent] = start;
					while (examined < maximum && nextMember()) {
						examined++;
						runtime.appendScannedValue(chunk, split, parent, runtime.constraintEdges[split.ordinal],
								runtime.unaryRuntimes[split.ordinal], value, weight);
					}
					// The root lane is kept only if the split child received values. Otherwise
					// root.size is not advanced, and the next root overwrites this lane.
					if (child.size != start) {
						root.size++;
						// offsets holds one entry more than the number of roots. For example,
						// roots with 3 and 2 split members give offsets 0, 3, 5.
						child.offsets[root.size] = child.size;
						for (NodePlan sibling : runtime.plan.root.children) {
							if (sibling != split) {
								// Each sibling was borrowed into a one-lane batch for this root,
								// so lane 0 is copied into packed lane parent.
								chunk.data[sibling.ordinal].borrowed.copyLaneFrom(parent, siblings[sibling.ordinal], 0);
							}
						}
					}
					if (storeCursor == null && remaining == 0L) {
						activeRoot = false;
					}
					continue;
				}
				// A fallback root is only ever built alone. If packed roots are already staged,
				// the loop breaks to emit them, and the still-active fallback root is handled at
				// the start of the next call.
				if (root.size == 0) {
					return fallback(chunk);
				}
				break;
			}
			if (root.size == 0 && rootsEnded && !activeRoot) {
				return null;
			}
			root.state.reset(root.size);
			child.state.reset(child.size);
			// Subtrees are built bottom-up: the split's children first, then the split, then the
			// root.
			for (NodePlan leaf : split.children) {
				runtime.buildSubtree(chunk, leaf);
				chunk.cascade.propagateFrom(leaf);
			}
			chunk.cascade.propagateFrom(split);
			chunk.cascade.propagateFrom(runtime.plan.root);
			chunk.releaseBuildParents();
			return chunk;
		}

		private boolean openNextRoot() throws IOException {
			for (;;) {
				poll();
				NodeData roots = stagedRoots.data[runtime.plan.root.ordinal];
				// nextSetBit skips staged roots cleared by applyNodeRestrictions. Lanes at or
				// beyond stagedCount count as spent.
				rootLane = roots.state.nextSetBit(rootLane + 1);
				if (rootLane < 0 || rootLane >= stagedCount) {
					if (rootsEnded) {
						return false;
					}
					stagedRoots.reset();
					roots.ensureCapacity(ROOT_BATCH_SIZE);
					stagedCount = this.runtime.roots.fill(roots, ROOT_BATCH_SIZE);
					if (stagedCount == 0) {
						this.runtime.exhausted = true;
						rootsEnded = true;
						return false;
					}
					roots.size = stagedCount;
					roots.state.reset(stagedCount);
					// The constant multiplicity is folded into each root's weight once, when it is
					// staged.
					if (runtime.constantMultiplicity != 1L) {
						for (int i = 0; i < stagedCount; i++) {
							roots.setWeight(i,
									FactorizedTail.multiplyCounts(roots.weight(i), runtime.constantMultiplicity));
						}
					}
					this.runtime.applyNodeRestrictions(stagedRoots, runtime.plan.root);
					rootLane = -1;
					continue;
				}
				rootId = roots.value(rootLane);
				rootWeight = roots.weight(rootLane);
				activeRoot = true;
				fallbackRoot = false;
				boolean rejected = false;
				for (NodePlan sibling : runtime.plan.root.children) {
					if (sibling != split) {
						EdgeRuntime edge = runtime.primaryEdges[sibling.ordinal];
						long count = edge.bind(rootId);
						// A result of -2 for any sibling sends the whole root down the unpacked
						// fallback path. A count of zero or less rejects the root.
						if (count == -2L) {
							fallbackRoot = true;
							break;
						}
						if (count <= 0L) {
							rejected = true;
							break;
						}
						BorrowedFactorBatch group = siblings[sibling.ordinal];
						if (group == null) {
							siblings[sibling.ordinal] = group = new BorrowedFactorBatch(edge.factorSource(), 1);
						}
						group.reset(1);
						if (!edge.cursor.borrow(group, 0)) {
							fallbackRoot = true;
							break;
						}
					}
				}
				if (rejected) {
					activeRoot = false;
					continue;
				}
				if (fallbackRoot) {
					return true;
				}
				EdgeRuntime edge = runtime.primaryEdges[split.ordinal];
				remaining = edge.bind(rootId);
				rawOffset = 0L;
				inputEnd = inputAt = 0;
				borrowedInput = false;
				// -2 means the split edge is read through a store cursor instead of counted adjacency
				if (remaining == -2L) {
					if (storeProbe == null) {
						storeProbe = this.runtime.row.source.newProbe();
					}
					storeCursor = edge.openStore(this.runtime, rootId, -1L, storeProbe);
					return true;
				}
				if (remaining <= 0L) {
					activeRoot = false;
					continue;
				}
				BorrowedFactorBatch.Source source = edge.factorSource();
				if (source != null) {
					if (inputGroup == null || inputGroup.source() != source) {
						inputGroup = new BorrowedFactorBatch(source, 1);
					}
					inputGroup.reset(1);
					if (edge.cursor.borrow(inputGroup, 0)) {
						// The window cursor is replaced only when the factor source changes. The
						// fields are cleared before the old cursor is closed, so a failing close
						// leaves no stale reader.
						if (source != inputSource) {
							BorrowedFactorBatch.Cursor previous = inputReader;
							inputReader = null;
							inputSource = null;
							if (previous != null) {
								previous.close();
							}
							inputReader = inputGroup.cursor(256);
							inputSource = source;
						}
						inputReader.bind(inputGroup, 0);
						// When borrowing succeeds, the borrowed group's total count replaces the
						// edge's bound count as the weight budget.
						remaining = inputGroup.count(0);
						borrowedInput = true;
					}
				}
				return true;
			}
		}

		private boolean nextMember() throws IOException {
			poll();
			if (storeCursor != null) {
				long[] quad = storeCursor.next();
				if (quad == null) {
					PatternCursor previous = storeCursor;
					storeCursor = null;
					activeRoot = false;
					remaining = 0L;
					previous.close();
					return false;
				}
				// Store rows have unit weight. The member is taken from index 2 when the key is
				// the subject, otherwise from index 0.
				value = quad[split.primary.keyIsSubject ? 2 : 0];
				weight = 1L;
				return true;
			}
			if (remaining == 0L) {
				activeRoot = false;
				return false;
			}
			if (inputAt == inputEnd) {
				if (borrowedInput) {
					int count = inputReader.nextWindow();
					if (count == 0) {
						throw new IllegalStateException("short borrowed nonterminal relation");
					}
					inputAt = inputReader.windowStart();
					inputEnd = inputAt + count;
					inputIds = inputReader.windowValues();
					inputWeights = inputReader.windowWeights();
				} else {
					if (rawIds == null) {
						rawIds = new long[256];
					}
					// Raw adjacency is copied in windows of at most 256 ids. For example,
					// remaining 600 gives windows of 256, 256 and 88.
					int count = (int) Math.min(256L, remaining);
					if (runtime.primaryEdges[split.ordinal].copyNeighbors(rawOffset, count, rawIds, 0) != count) {
						throw new IllegalStateException("short nonterminal adjacency window");
					}
					rawOffset += count;
					inputAt = 0;
					inputEnd = count;
					inputIds = rawIds;
					inputWeights = null;
				}
			}
			value = inputIds[inputAt];
			weight = inputWeights == null ? 1L : inputWeights[inputAt];
			inputAt++;
			// Each member weight must be positive and no larger than the remaining budget.
			// Together these values must add up exactly to the bound count.
			if (weight <= 0L || weight > remaining) {
				throw new IllegalStateException("invalid nonterminal weight");
			}
			remaining -= weight;
			return true;
		}

		private Chunk fallback(Chunk chunk) throws IOException {
			// Resetting the chunk discards the borrowed sibling lanes prepared by next(). Every
			// child is then rebuilt for this single root.
			chunk.reset();
			NodeData root = chunk.data[runtime.plan.root.ordinal];
			root.ensureCapacity(1);
			root.setValue(0, rootId);
			root.setWeight(0, rootWeight);
			root.size = 1;
			root.state.reset(1);
			for (NodePlan child : runtime.plan.root.children) {
				runtime.buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
			chunk.cascade.propagateFrom(runtime.plan.root);
			chunk.releaseBuildParents();
			fallbackRoot = false;
			activeRoot = false;
			return chunk;
		}

		private void poll() {
			LmdbNativeProbeDeadline.poll(++ticks);
			if (runtime.row.cancellation.isCancellationRequested()) {
				throw new CancellationException("projection construction cancelled");
			}
		}

		/**
		 * close is idempotent. Every resource is closed even if an earlier close throws; the first
		 * failure is rethrown and later ones are added to it as suppressed.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				if (nested != null) {
					nested.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				if (storeCursor != null) {
					storeCursor.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				storeCursor = null;
			}
			try {
				if (inputReader != null) {
					inputReader.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				inputReader = null;
			}
			try {
				if (storeProbe != null) {
					storeProbe.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			} finally {
				storeProbe = null;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
		}
	}
}
