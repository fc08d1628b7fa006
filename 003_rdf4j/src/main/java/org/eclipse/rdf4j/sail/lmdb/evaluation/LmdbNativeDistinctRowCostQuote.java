/*
 * Estimates the cost of producing projection-local DISTINCT rows from a MultiJoin that has no
 * filters and whose children are all simple patterns with a constant predicate. SharedInput lowers
 * the join once into a distinct-row spine plus witness placements. price then walks the spine,
 * multiplying row counts into per-depth prefixes, charges each witness once per prefix row, and
 * adds one distinct update per terminal row. That estimate keeps its expected values, but its low
 * and high bounds are widened by fallback plans for the whole kernel and for an adjacency-free
 * scan. The worker count then chooses chunked, paged-parallel or lump pricing, and several
 * unpriceable cases return null instead of a quote.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Prices a finite MultiJoin reached through projection-local DISTINCT rows.
 *
 */
final class LmdbNativeDistinctRowCostQuote {
	private LmdbNativeDistinctRowCostQuote() {
	}

	/**
	 * Shares retained-shape and planning work. The lowered pipeline is computed once and reused by later quotes.
	 */
	static final class SharedInput {
		/**
		 * The join being priced. price also uses it for the fallback and the parallel row shape.
		 * It casts it to MultiJoinPlan, which holds because price returns null before the cast
		 * unless lowering ran, and lowering only runs for a MultiJoinPlan.
		 */
		private final SlotPlan original;
		private final RowState row;
		/**
		 * The slots kept by the projection. The array is copied on construction, so later changes
		 * to the caller's array cannot alter cached quotes.
		 */
		private final int[] retained;
		/**
		 * This is set on the first quote whether or not lowering succeeds. An input that cannot be
		 * lowered is therefore not retried, and lowered stays null.
		 */
		private boolean described;
		private LmdbNativeKernelLowering.Lowered lowered;

		SharedInput(SlotPlan original, RowState row, int[] retained) {
			this.original = original;
			this.row = row;
			this.retained = retained.clone();
		}

		/**
		 * Lowers only on the first call, then prices with the cached result. Later calls with
		 * other interpreted or workers values reuse the same lowering.
		 */
		LmdbNativeCostQuote quote(boolean interpreted, int workers) {
			if (!described) {
				described = true;
				if (original instanceof MultiJoinPlan join
						&& join.filters.length == 0
						&& Arrays.stream(join.children).allMatch(SharedInput::pricedPattern)) {
					lowered = LmdbNativeKernelLowering.lowerDistinctRows(original, row, null, false, retained);
				}
			}
			return price(original, row, retained, lowered, interpreted, workers);
		}

		/**
		 * Accepts a pattern whose predicate is a constant rather than a slot and whose context is
		 * neither slot nor constant, with no fixed context set, no named-context scope and no
		 * range. Every join child must pass this check, and so must the first spine pattern used
		 * for scan partitioning.
		 */
		private static boolean pricedPattern(SlotPlan plan) {
			return plan instanceof PatternPlan pattern
					&& pattern.p.isConstant()
					&& !pattern.p.hasSlot()
					&& !pattern.c.hasSlot()
					&& !pattern.c.isConstant()
					&& !pattern.contexts.isFixed()
					&& !pattern.namedContextScope
					&& pattern.range == null;
		}
	}

	/**
	 * Builds a fresh SharedInput on every call, so nothing is cached between calls made through
	 * this entry point.
	 */
	static LmdbNativeCostQuote quote(SlotPlan original, RowState row, int[] retained, boolean interpreted,
			int workers) {
		SharedInput shared = new SharedInput(original, row, retained);
		return shared.quote(interpreted, workers);
	}

	/**
	 * Combines the spine, witness, distinct-update and fallback estimates into one quote. Expected
	 * costs follow the lowered spine, while the low and high bounds also cover the fallback plans.
	 */
	private static LmdbNativeCostQuote price(SlotPlan original, RowState row, int[] retained,
			LmdbNativeKernelLowering.Lowered lowered, boolean interpreted, int workers) {
		if (lowered == null || lowered.distinctRowInput == null
				|| lowered.distinctRowInput.spine().isEmpty()) {
			return null;
		}
		LmdbNativeKernelLowering.DistinctRowInput input = lowered.distinctRowInput;
		final LmdbNativeCostVector.Feature rowFeature = interpreted
				? LmdbNativeCostVector.Feature.INTERPRETED_ROW
				: LmdbNativeCostVector.Feature.GENERATED_ROW;
		// The mask grows as each spine step binds slots, so later steps are estimated with earlier
		// outputs already bound.
		long mask = row.boundMask();
		double terminalRows = 1.0d;
		LmdbNativeWork.RowBounds terminalBounds = LmdbNativeWork.RowBounds.ONE;
		Map<Integer, Prefix> prefixes = new HashMap<>();
		// Depth -1 is the state before any spine step: the row's own bindings and a single row. A
		// witness placed there is therefore charged once.
		prefixes.put(-1, new Prefix(mask, terminalRows, terminalBounds));
		LmdbNativeCostVector physical = LmdbNativeCostVector.zero();
		for (int i = 0; i < input.spine().size(); i++) {
			LmdbNativeKernelLowering.DistinctRowStep step = input.spine().get(i);
			PatternPlan pattern = step.pattern();
			double rows = LmdbNativeWork.rowsOut(pattern, row, mask);
			LmdbNativeWork.RowBounds rowBounds = LmdbNativeCostVectors.rowBounds(pattern, row, mask);
			// Only the first spine step can be a keys-only adjacency root. In that case its row
			// count becomes the predicate's key domain, and its access is one seek plus one
			// scanned row per key instead of the pattern's usual access cost.
			LmdbNativeKernelBindings.AdjacencyRequest keys = i == 0
					? keysOnlyRoot(lowered, pattern, mask)
					: null;
			LmdbNativeCostVector access;
			if (keys != null) {
				rows = LmdbNativeFanOutFacts.keyDomain(row.source, keys.predicate, keys.bySubject);
				access = LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.INDEX_SEEK, 1.0d)
						.plus(LmdbNativeCostVectors.boundedRows(
								LmdbNativeCostVector.Feature.SCANNED_ROW, rows, rowBounds));
			} else {
				access = LmdbNativeCostVectors.pattern(pattern, row, mask);
			}
			// A NaN, infinite or negative row count makes the whole quote unavailable.
			if (!finite(rows)) {
				return null;
			}
			// Each step's access and row handling is paid once per row produced by the steps
			// before it. For example, 20 root rows each fanning out to 5 charge the second step 20
			// times and leave 100 terminal rows.
			physical = physical.plus(LmdbNativeCostVectors.repeated(
					access.plus(LmdbNativeCostVectors.boundedRows(rowFeature, rows, rowBounds)),
					terminalRows, terminalBounds));
			terminalRows = multiply(terminalRows, rows);
			terminalBounds = LmdbNativeCostVectors.productBounds(terminalBounds, rowBounds);
			mask |= pattern.producedMask();
			// The prefix after this step is stored under its depth, so witnesses placed at that
			// depth are priced against its mask and row count.
			prefixes.put(step.depth(), new Prefix(mask, terminalRows, terminalBounds));
		}

		for (LmdbNativeKernelLowering.DistinctWitness placement : input.witnesses()) {
			List<PatternPlan> witness = placement.patterns();
			// A witness placed at a depth that no spine step recorded cannot be priced, so the
			// quote is abandoned.
			Prefix prefix = prefixes.get(placement.depth());
			if (prefix == null) {
				return null;
			}
			// A single-pattern witness is charged as a probe of at most one row, plus one row of
			// handling, per prefix row. A multi-pattern witness is priced as its own filter-free
			// join kernel.
			if (witness.size() == 1) {
				PatternPlan pattern = witness.getFirst();
				LmdbNativeCostVector access = firstMatch(
						LmdbNativeCostVectors.pattern(pattern, row, prefix.mask()));
				physical = physical.plus(LmdbNativeCostVectors.repeated(
						access.plus(LmdbNativeCostVector.point(rowFeature, 1.0d)),
						prefix.rows(), prefix.bounds()));
			} else {
				SlotPlan body = new MultiJoinPlan(witness.toArray(SlotPlan[]::new), new MaskedFilter[0]);
				physical = physical.plus(LmdbNativeCostVectors.repeated(
						LmdbNativePlanExecutionProfile.kernelVector(body, row, prefix.mask(), rowFeature),
						prefix.rows(), prefix.bounds()));
			}
		}
		// Adds one distinct-set update for each terminal row the spine produces.
		physical = physical.plus(LmdbNativeCostVectors.boundedRows(
				LmdbNativeCostVector.Feature.DISTINCT_UPDATE, terminalRows, terminalBounds));

		// The fallback runs the whole join as a kernel with a distinct update per raw output row.
		// It is then widened by the adjacency-free scan plan.
		double rawRows = LmdbNativeWork.rowsOut(original, row, row.boundMask());
		LmdbNativeCostVector fallback = LmdbNativePlanExecutionProfile.kernelVector(
				original, row, row.boundMask(), rowFeature).plus(LmdbNativeCostVectors.boundedRows(
						LmdbNativeCostVector.Feature.DISTINCT_UPDATE, rawRows,
						LmdbNativeCostVectors.rowBounds(original, row, row.boundMask())));
		fallback = withFallbackCeiling(fallback, scanFallback(
				(MultiJoinPlan) original, row, rowFeature));

		// Keeps the spine's expected values but takes, per feature, the lower of the two lows and
		// the higher of the two highs.
		LmdbNativeCostVector producer = withFallbackCeiling(physical, fallback);
		// The distinct output row count, estimated from the key domains of the retained slots and
		// capped by terminalRows. It is NaN when any domain is unknown.
		double keys = outputKeys(input.spine(), retained, row, terminalRows);
		LmdbNativeCostVector startup = LmdbNativeCostVector.point(
				LmdbNativeCostVector.Feature.OPEN, 1.0d);
		LmdbNativeCostVector merge = LmdbNativeCostVector.zero();
		// With several workers the producer cost is divided by the static parallel speedup, and
		// costs for merging the partial distinct sets and for starting each worker are added.
		if (workers > 1) {
			producer = producer.scale(1.0d / LmdbNativeStaticPrior.parallelSpeedup(
					LmdbNativeStaticPrior.ParallelShape.rows(original, row, row.boundMask()), workers));
			merge = parallelMerge(original, lowered, row, terminalRows, keys, workers,
					fallback.high(LmdbNativeCostVector.Feature.DISTINCT_UPDATE));
			startup = startup.plus(LmdbNativeCostVector.point(
					LmdbNativeCostVector.Feature.WORKER_START, workers));
		}
		// Materialization expects one row per distinct key when that count is known, otherwise one
		// per terminal row, and its low bound is zero.
		LmdbNativeCostVector materialization = LmdbNativeCostVectors.boundedRows(
				LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION,
				finite(keys) ? keys : terminalRows,
				new LmdbNativeWork.RowBounds(0.0d, terminalBounds.high()));
		// With a single worker and a known key count, producer work is chunked by the kernel's row
		// fill size, which depends on whether encounter order can be replayed.
		if (workers == 1 && finite(keys)) {
			return new LmdbNativeCostQuote(startup, materialization, keys, false, true,
					new LmdbNativeCostQuote.ChunkedWork(producer, keys,
							LmdbNativeKernelExecution.rowFillSize(
									SlotPlan.encounterOrderReplaySafe(original))));
		}
		// Paged parallel output needs a retained partition root and a known root key domain. When
		// parallelPageRows returns 0, producer, merge and materialization are charged as one lump.
		int pageRows = workers > 1
				? parallelPageRows(lowered, row, keys, workers)
				: 0;
		if (pageRows > 0) {
			return new LmdbNativeCostQuote(startup, merge.plus(materialization), keys, false, true,
					new LmdbNativeCostQuote.ChunkedWork(producer, keys, pageRows));
		}
		return new LmdbNativeCostQuote(startup, producer.plus(merge).plus(materialization),
				keys, false, true);
	}

	/**
	 * Returns the root key enumeration only when the pipeline has a partitionable root adjacency,
	 * that root producer enumerates adjacency keys, and the terminal is a distinct emit whose
	 * columns include the root's key column. Otherwise it returns null. parallelMerge counts a key
	 * once, rather than once per window, when this is non-null.
	 */
	private static LmdbNativeKernelIr.EnumerateAdjKeys retainedPartitionRoot(
			LmdbNativeKernelLowering.Lowered lowered) {
		if (LmdbNativeKernelPartitions.partitionableRootAdjacency(
				lowered.kernel.pipeline) < 0
				|| !(LmdbNativeKernelPartitions.partitionableRootProducer(
						lowered.kernel.pipeline) instanceof LmdbNativeKernelIr.EnumerateAdjKeys root)
				|| !(lowered.kernel.terminal instanceof LmdbNativeKernelIr.Emit emit)
				|| !(emit.distinct
						&& !Arrays.stream(emit.cols)
								.noneMatch(column -> column == root.keyCol))) {
			return null;
		}
		return root;
	}

	private static int parallelPageRows(LmdbNativeKernelLowering.Lowered lowered,
			RowState row, double keys, int workers) {
		LmdbNativeKernelIr.EnumerateAdjKeys root =
				retainedPartitionRoot(lowered);
		// A NaN, zero or negative key count, or the absence of a retained root, disables paged
		// output.
		if (!finite(keys) || keys == 0.0d || root == null) {
			return 0;
		}
		LmdbNativeKernelBindings.AdjacencyRequest request =
				lowered.bindings.adjacencies[root.adjacency];
		OptionalLong rootKeys = row.source.adjacencyKeyDomainCardinality(
				request.predicate, request.bySubject);
		return rootKeys.isPresent() ? LmdbNativeParallelKernelRows
				.expectedOutputPageRows(keys, rootKeys.getAsLong(), workers) : 0;
	}

	/**
	 * Expected merge input is terminalRows unless the number of partitions a key can appear in is
	 * known. In that case it is keys times that count, capped by terminalRows, and the high bound
	 * also covers the fallback's distinct updates.
	 */
	private static LmdbNativeCostVector parallelMerge(SlotPlan original,
			LmdbNativeKernelLowering.Lowered lowered, RowState row, double terminalRows,
			double keys, int workers, double fallbackInputs) {
		double mergeInputs = terminalRows;
		int root = LmdbNativeKernelPartitions.partitionableRootAdjacency(
				lowered.kernel.pipeline);
		boolean exactRootDomain = false;
		if (root >= 0 && finite(keys)) {
			LmdbNativeKernelBindings.AdjacencyRequest request =
					lowered.bindings.adjacencies[root];
			OptionalLong rootKeys =
					row.source.adjacencyKeyDomainCardinality(request.predicate, request.bySubject);
			if (rootKeys.isPresent() && rootKeys.getAsLong() >= 0) {
				exactRootDomain = true;
				long windows = LmdbNativeParallelKernelRows.rootWindowCount(
						rootKeys.getAsLong(), workers);
				// A retained root key is counted in at most one window, while an unretained one
				// may appear in every window. For example, 100 keys over 8 windows give 800 merge
				// inputs when unretained and 100 when retained, both capped by terminalRows.
				long copies = retainedPartitionRoot(lowered) == null
						? windows
						: Math.min(1L, windows);
				mergeInputs = Math.min(terminalRows, multiply(keys, copies));
			}
		}
		// Without a known adjacency key domain, the upper bound on scan partitions supplies the
		// copy count instead.
		if (!exactRootDomain && finite(keys)) {
			long[] quad = scanPartitionRequest(lowered, row);
			if (quad != null) {
				int target = LmdbNativeParallelPipelines.rangePartitionTarget(
						workers, original.estimate(row));
				OptionalLong scanCap =
						row.source.rootScanPartitionCountUpperBound(
								quad[0], quad[1], quad[2], quad[3], target);
				if (scanCap.isPresent() && scanCap.getAsLong() >= 0) {
					long copies = scanCap.getAsLong();
					// When an adjacency root exists, copies is raised to at least the window count
					// that rootWindowCount gives for Long.MAX_VALUE keys.
					if (root >= 0) {
						copies = Math.max(copies, LmdbNativeParallelKernelRows
								.rootWindowCount(Long.MAX_VALUE, workers));
					}
					mergeInputs = Math.min(terminalRows, multiply(keys, copies));
				}
			}
		}
		return LmdbNativeCostVector.bounds(
				LmdbNativeCostVector.Feature.DISTINCT_UPDATE,
				0.0d, mergeInputs, Math.max(terminalRows, fallbackInputs));
	}

	/**
	 * Returns the subject, predicate, object and context lookups used to bound root scan
	 * partitions. It returns null when the root scan has an order or a range, or when the first
	 * spine pattern fails the adjacency checks below.
	 */
	private static long[] scanPartitionRequest(
			LmdbNativeKernelLowering.Lowered lowered, RowState row) {
		int scan = LmdbNativeKernelPartitions.partitionableRootScan(
				lowered.kernel.pipeline);
		if (scan >= 0) {
			return lowered.bindings.scanOrders[scan] != null
					|| lowered.bindings.scanSites[scan].range() != null
					? null
					: LmdbNativeKernelPartitions.rootScanQuad(
							LmdbNativeKernelPartitions.rootScanNode(lowered.kernel.pipeline),
							lowered.bindings, row);
		}
		int adjacency = LmdbNativeKernelPartitions.partitionableRootAdjacency(
				lowered.kernel.pipeline);
		if (adjacency >= 0 && lowered.distinctRowInput != null
				&& !lowered.distinctRowInput.spine().isEmpty()) {
			PatternPlan first = lowered.distinctRowInput.spine().getFirst().pattern();
			// Subject and object must be distinct, non-bindConstant slots whose lookups are -1,
			// the pattern must have no statement order, and its predicate must equal the
			// adjacency's. The returned quad therefore has -1 in the subject and object positions.
			if (!first.s.hasSlot() || !first.o.hasSlot() || first.s.slot == first.o.slot
					|| first.s.bindConstant || first.o.bindConstant
					|| first.statementOrder != null
					|| !SharedInput.pricedPattern(first)
					|| first.p.constant
							!= lowered.bindings.adjacencies[adjacency].predicate
					|| first.s.lookup(row.slots) != -1L
					|| first.o.lookup(row.slots) != -1L) {
				return null;
			}
			return new long[] {
					first.s.lookup(row.slots), first.p.lookup(row.slots),
					first.o.lookup(row.slots), first.c.lookup(row.slots)
			};
		}
		return null;
	}

	/**
	 * Prices the join in its lowering order, using each pattern's preferred access with the
	 * adjacency removed, repeated per row of the earlier steps, plus one distinct update per final
	 * row. Any pattern without access facts or with a non-finite row count makes the result
	 * unbounded.
	 */
	private static LmdbNativeCostVector scanFallback(MultiJoinPlan input, RowState row,
			LmdbNativeCostVector.Feature rowFeature) {
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		long mask = row.boundMask();
		double prefixRows = 1.0d;
		LmdbNativeWork.RowBounds prefixBounds = LmdbNativeWork.RowBounds.ONE;
		for (SlotPlan child : input.derivedPlanForLowering(row, mask).order) {
			PatternPlan pattern = (PatternPlan) child;
			LmdbNativeAccessFacts facts = LmdbNativeAccessFacts.forPattern(
					pattern, row.source);
			double rows = LmdbNativeWork.rowsOut(pattern, row, mask);
			if (facts == null || !finite(rows)) {
				return LmdbNativeCostVectors.unbounded();
			}
			LmdbNativeAccessFacts.Quote preferred = facts.quote(pattern.physicalMask(mask));
			LmdbNativeAccessFacts.Quote scan = preferred.withoutAdjacency();
			LmdbNativeWork.RowBounds rowBounds = LmdbNativeCostVectors.rowBounds(
					pattern, row, mask);
			total = total.plus(LmdbNativeCostVectors.repeated(
					scan.vector(pattern.accessProfile.sources(), 1).plus(
							LmdbNativeCostVectors.boundedRows(rowFeature, rows, rowBounds)),
					prefixRows, prefixBounds));
			prefixRows = multiply(prefixRows, rows);
			prefixBounds = LmdbNativeCostVectors.productBounds(prefixBounds, rowBounds);
			mask |= pattern.producedMask();
		}
		return total.plus(LmdbNativeCostVectors.boundedRows(
				LmdbNativeCostVector.Feature.DISTINCT_UPDATE, prefixRows, prefixBounds));
	}

	/**
	 * Returns the adjacency request of the pipeline's first key enumeration when the root has
	 * subject and object slots, binds nothing already bound, and uses the same constant predicate.
	 * It returns null for an enumeration that is a wildcard, has a value column or has an active
	 * context.
	 */
	private static LmdbNativeKernelBindings.AdjacencyRequest keysOnlyRoot(
			LmdbNativeKernelLowering.Lowered lowered, PatternPlan root, long mask) {
		if (!root.s.hasSlot() || !root.o.hasSlot() || (root.producedMask() & mask) != 0L) {
			return null;
		}
		for (LmdbNativeKernelIr.Node node : lowered.kernel.pipeline) {
			if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
				if (keys.wildcard || keys.valueCol >= 0 || keys.ctxActive()) {
					return null;
				}
				LmdbNativeKernelBindings.AdjacencyRequest request =
						lowered.bindings.adjacencies[keys.adjacency];
				return root.p.isConstant() && root.p.constant == request.predicate
						? request
						: null;
			}
		}
		return null;
	}

	/**
	 * Multiplies the key domains of retained slots that are not already bound, counting each slot
	 * once. A slot is priced from the first spine pattern producing it, which needs a constant
	 * predicate with the slot as subject or object. For example, domains 40 and 10 with
	 * terminalRows 300 give min(300, 400) = 300.
	 */
	private static double outputKeys(List<LmdbNativeKernelLowering.DistinctRowStep> spine,
			int[] retained, RowState row, double terminalRows) {
		double keys = 1.0d;
		long seen = 0L;
		for (int slot : retained) {
			// Slots outside 0..63 cannot be represented in the long mask, so the key count becomes
			// unknown.
			if (slot < 0 || slot >= 64) {
				return Double.NaN;
			}
			if (((row.boundMask() | seen) & (1L << slot)) != 0L) {
				continue;
			}
			seen |= 1L << slot;
			double domain = Double.NaN;
			for (LmdbNativeKernelLowering.DistinctRowStep step : spine) {
				PatternPlan pattern = step.pattern();
				if ((pattern.producedMask() & (1L << slot)) == 0L) {
					continue;
				}
				if (pattern.p.isConstant()
						&& (pattern.s.slot == slot || pattern.o.slot == slot)) {
					domain = LmdbNativeFanOutFacts.keyDomain(
							row.source, pattern.p.constant, pattern.s.slot == slot);
				}
				break;
			}
			if (!finite(domain)) {
				return Double.NaN;
			}
			keys = multiply(keys, domain);
		}
		return Math.min(terminalRows, keys);
	}

	/**
	 * Caps scanned and decoded rows at one for the low and expected values, and decoded rows also
	 * for the high value, so a witness probe is charged for stopping at its first match. The high
	 * value for scanned rows stays uncapped.
	 */
	private static LmdbNativeCostVector firstMatch(LmdbNativeCostVector access) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			boolean row = feature == LmdbNativeCostVector.Feature.SCANNED_ROW
					|| feature == LmdbNativeCostVector.Feature.DECODED_ROW;
			result.add(feature,
					row ? Math.min(1.0d, access.low(feature)) : access.low(feature),
					row ? Math.min(1.0d, access.expected(feature))
							: access.expected(feature),
					feature == LmdbNativeCostVector.Feature.DECODED_ROW
							? Math.min(1.0d, access.high(feature))
							: access.high(feature));
		}
		return result.build();
	}

	/**
	 * Used both to widen the kernel fallback with the scan fallback and to widen the spine
	 * estimate with the combined fallback.
	 */
	private static LmdbNativeCostVector withFallbackCeiling(
			LmdbNativeCostVector physical, LmdbNativeCostVector fallback) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			result.add(feature,
					Math.min(physical.low(feature), fallback.low(feature)),
					physical.expected(feature),
					Math.max(physical.high(feature), fallback.high(feature)));
		}
		return result.build();
	}

	private record Prefix(long mask, double rows, LmdbNativeWork.RowBounds bounds) {
	}

	/**
	 * Rejects NaN, infinities and negative values, so the NaN that outputKeys returns for an
	 * unknown count is treated as unavailable.
	 */
	private static boolean finite(double value) {
		return Double.isFinite(value) && value >= 0.0d;
	}

	/**
	 * Clamps positive overflow to Double.MAX_VALUE, so a product such as 1e200 times 1e200 stays
	 * finite for later checks.
	 */
	private static double multiply(double left, double right) {
		return Math.min(Double.MAX_VALUE, left * right);
	}
}
