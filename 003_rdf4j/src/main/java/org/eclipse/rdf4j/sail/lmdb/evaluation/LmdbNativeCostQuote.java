/*
 * Holds a plan node's estimated cost: startup and streaming work vectors, an expected output row
 * count, order and distinct flags, an optional chunked-work breakdown, an input row spread and a
 * proven-empty flag. total() adds every part for a full drain. forSlice(n) charges startup plus
 * the consumed share of streaming and chunked work for n kept rows. It then adds an
 * output-materialisation charge unless one is already present. ChunkedWork can chain independent
 * phases whose vectors and slices are added to its own, and may carry a BufferedConsumer that
 * rounds a slice up to whole pages.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

/** Cost quote of a node: startup and streaming work, expected output rows and optional chunked work. */
record LmdbNativeCostQuote(LmdbNativeCostVector startup, LmdbNativeCostVector streaming, double outputRows,
		boolean ordered, boolean distinct, ChunkedWork chunked, LmdbNativeRowSpread inputSpread,
		boolean outputProvenEmpty) {

	/** Count used for an unbounded ceiling. */
	static final double UNBOUNDED_COUNT = Double.POSITIVE_INFINITY;

	/**
	 * Only startup and streaming are required; a null chunked part is read by total, forSlice and
	 * bounded as having no chunked work.
	 */
	LmdbNativeCostQuote {
		Objects.requireNonNull(startup, "startup");
		Objects.requireNonNull(streaming, "streaming");
	}

	LmdbNativeCostQuote(LmdbNativeCostVector startup, LmdbNativeCostVector streaming, double outputRows,
			boolean ordered, boolean distinct) {
		this(startup, streaming, outputRows, ordered, distinct, null);
	}

	LmdbNativeCostQuote(LmdbNativeCostVector startup, LmdbNativeCostVector streaming, double outputRows,
			boolean ordered, boolean distinct, ChunkedWork chunked) {
		// Defaults to an exact input spread and an output not proven empty.
		this(startup, streaming, outputRows, ordered, distinct, chunked, LmdbNativeRowSpread.EXACT, false);
	}

	LmdbNativeCostQuote(LmdbNativeCostVector startup, LmdbNativeCostVector streaming, double outputRows,
			boolean ordered, boolean distinct, ChunkedWork chunked, LmdbNativeRowSpread inputSpread) {
		this(startup, streaming, outputRows, ordered, distinct, chunked, inputSpread, false);
	}

	/**
	 * Work of a chunking subtree, split into root work, descendant work and per-chunk setup work, so a partially
	 * consumed subtree is charged only for the chunks it builds.
	 */
	record ChunkedWork(LmdbNativeCostVector rawRootWork, LmdbNativeCostVector descendantWork, double rootCount,
			double acceptedRootCount, int batchSize, LmdbNativeCostVector perChunkSetup, int setupBatchSize,
			ChunkedWork independent, BufferedConsumer bufferedConsumer) {
		ChunkedWork {
			Objects.requireNonNull(rawRootWork, "rawRootWork");
			Objects.requireNonNull(descendantWork, "descendantWork");
			Objects.requireNonNull(perChunkSetup, "perChunkSetup");
			// The negated comparisons also reject NaN counts; positive batch sizes keep setupCount
			// and ownForDemand from dividing by zero.
			if (!Double.isFinite(rootCount) || rootCount < 0.0 || !Double.isFinite(acceptedRootCount)
					|| acceptedRootCount < 0.0 || acceptedRootCount > rootCount || batchSize <= 0
					|| setupBatchSize <= 0) {
				throw new IllegalArgumentException("finite root counts and positive batch size required");
			}
		}

		ChunkedWork(LmdbNativeCostVector rawRootWork, LmdbNativeCostVector descendantWork, double rootCount,
				double acceptedRootCount, int batchSize, LmdbNativeCostVector perChunkSetup, int setupBatchSize,
				ChunkedWork independent) {
			this(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize, perChunkSetup, setupBatchSize,
					independent, null);
		}

		ChunkedWork(LmdbNativeCostVector rawRootWork, LmdbNativeCostVector descendantWork, double rootCount,
				double acceptedRootCount, int batchSize, LmdbNativeCostVector perChunkSetup, int setupBatchSize) {
			this(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize, perChunkSetup, setupBatchSize,
					null);
		}

		ChunkedWork(LmdbNativeCostVector rawRootWork, LmdbNativeCostVector descendantWork, double rootCount,
				double acceptedRootCount, int batchSize) {
			// No per-chunk setup cost, and setups are grouped in the same batch size as chunks.
			this(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize, LmdbNativeCostVector.zero(),
					batchSize);
		}

		ChunkedWork(LmdbNativeCostVector vector, double rootCount, int batchSize) {
			// All work is treated as descendant work and every root counts as accepted.
			this(LmdbNativeCostVector.zero(), vector, rootCount, rootCount, batchSize);
		}

		/**
		 * Own work plus, recursively, every chained independent phase.
		 */
		LmdbNativeCostVector vector() {
			var first = ownVector();
			return independent == null ? first : first.plus(independent.vector());
		}

		private LmdbNativeCostVector ownVector() {
			// Setup is charged once per setup batch, at least once even with no roots.
			return rawRootWork.plus(descendantWork).plus(perChunkSetup.scale(setupCount()));
		}

		/**
		 * Appends the phase at the end of the chain by recursing, so earlier phases keep their
		 * place.
		 */
		ChunkedWork withIndependentPhase(ChunkedWork phase) {
			Objects.requireNonNull(phase, "phase");
			return new ChunkedWork(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize,
					perChunkSetup, setupBatchSize,
					independent == null ? phase : independent.withIndependentPhase(phase), bufferedConsumer);
		}

		ChunkedWork withBufferedConsumer(double population, int pageSize) {
			return new ChunkedWork(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize,
					perChunkSetup, setupBatchSize, independent, new BufferedConsumer(population, pageSize));
		}

		ChunkedWork withChunkSetup(LmdbNativeCostVector setup, int physicalBatchSize) {
			return new ChunkedWork(rawRootWork, descendantWork, rootCount, acceptedRootCount, batchSize, setup,
					physicalBatchSize, independent, bufferedConsumer);
		}

		private double setupCount() {
			// For example, 250 roots with a setup batch of 100 gives ceil(2.5) = 3 setups; 0 roots
			// still gives 1.
			return Math.max(1.0, Math.ceil(rootCount / setupBatchSize));
		}

		/**
		 * Root and descendant work are scaled and the chunk batch size replaced, but per-chunk
		 * setup is left as is; chained phases get the same factor and keep their own batch sizes.
		 */
		ChunkedWork scaled(double factor, int waveBatchSize) {
			return new ChunkedWork(rawRootWork.scale(factor), descendantWork.scale(factor), rootCount,
					acceptedRootCount, waveBatchSize, perChunkSetup, setupBatchSize,
					independent == null ? null : independent.scaled(factor, independent.batchSize), bufferedConsumer);
		}

		LmdbNativeCostVector forSlice(double sliceRows, double outputRows) {
			var first = ownForSlice(sliceRows, outputRows);
			// Page rounding applies only to a proper, non-empty slice of a finite output.
			if (bufferedConsumer != null && sliceRows > 0.0 && sliceRows < outputRows && Double.isFinite(outputRows)) {
				var entries = bufferedConsumer.roundedEntries(sliceRows, outputRows);
				var fraction = entries / bufferedConsumer.population();
				// When roots match the buffered population one to one, the rounded entry count is
				// the demanded root count.
				var demandedRoots = rootCount == bufferedConsumer.population() ? entries
						: (fraction * rootCount);
				var expected = ownForDemand(fraction, demandedRoots);
				var adjusted = LmdbNativeCostVector.builder();
				for (var feature : LmdbNativeCostVector.Feature.values()) {
					// Low and high stay those of the unbuffered slice; the expected value can only
					// rise, up to the high bound, toward the page-rounded estimate.
					adjusted.add(feature, first.low(feature),
							Math.max(first.expected(feature),
									Math.min(first.high(feature), expected.expected(feature))),
							first.high(feature));
				}
				first = adjusted.build();
			}
			// Each independent phase is sliced with the same row counts and added.
			return independent == null ? first : first.plus(independent.forSlice(sliceRows, outputRows));
		}

		private LmdbNativeCostVector ownForSlice(double sliceRows, double outputRows) {
			var fraction = sliceRows / outputRows;
			// If roots equal output rows, each kept row demands one root; otherwise roots are
			// demanded in proportion.
			var demandedRoots = rootCount == outputRows ? sliceRows : (fraction * rootCount);
			return ownForDemand(fraction, demandedRoots);
		}

		private LmdbNativeCostVector ownForDemand(double fraction, double demandedRoots) {
			if (fraction == 0.0) {
				return LmdbNativeCostVector.zero();
			}
			// A fraction of 1 or more also lands here, so overshooting slices cost no more than
			// the whole subtree.
			if (rootCount <= batchSize || fraction >= 1.0 || acceptedRootCount == 0.0) {
				// A single batch, a full drain or no accepted roots: the whole subtree is charged.
				return ownVector();
			}
			// Example: 1000 roots, all accepted, batch 100, fraction 0.25 gives 250 demanded
			// roots, 3 chunks, 300 built roots and a built fraction of 0.3. A setup batch of 100
			// gives 3 of 10 setups.
			var chunks = Math.max(1.0, Math.ceil(demandedRoots / batchSize));
			var builtRoots = Math.min(rootCount, chunks * batchSize);
			var builtFraction = builtRoots / rootCount;
			var setups = Math.min(setupCount(), Math.ceil(builtRoots / setupBatchSize));
			// With rejected roots, descendant work follows the accepted roots rounded up to a
			// whole root, never below the built fraction. Example: 4 accepted roots and fraction
			// 0.1 give ceil(0.4) / 4 = 0.25.
			if (acceptedRootCount < rootCount) {
				var descendantFraction = Math.max(builtFraction,
						Math.min(1.0, Math.ceil(fraction * acceptedRootCount) / acceptedRootCount));
				return LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(), rawRootWork, builtFraction)
						.plus(LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(), descendantWork,
								descendantFraction))
						.plus(LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(),
								perChunkSetup.scale(setupCount()), setups / setupCount()));
			}
			// With every root accepted, root and descendant work share the built fraction.
			return LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(), rawRootWork.plus(descendantWork),
					builtFraction)
					.plus(LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(),
							perChunkSetup.scale(setupCount()), setups / setupCount()));
		}

	}

	/** A consumer that buffers a population of entries in pages of {@code pageSize}. */
	record BufferedConsumer(double population, int pageSize) {
		BufferedConsumer {
			// The negated form also rejects a NaN population.
			if (!(population > 0.0) || !Double.isFinite(population) || pageSize <= 0) {
				throw new IllegalArgumentException("positive finite population and page size required");
			}
		}

		double roundedEntries(double sliceRows, double outputRows) {
			// Example: population 1000, 500 output rows, 50 kept give 100 demanded entries. Pages
			// of 64 round this to 2 pages, 128 entries, capped at the population.
			var demandedEntries = population == outputRows ? sliceRows
					: ((sliceRows / outputRows) * population);
			return Math.min(population, Math.ceil(demandedEntries / pageSize) * pageSize);
		}
	}

	/** Wrap a streaming-only work vector as a full-consumption quote. */
	static LmdbNativeCostQuote streaming(LmdbNativeCostVector streaming, double outputRows) {
		// Zero startup, unordered and not distinct.
		return new LmdbNativeCostQuote(LmdbNativeCostVector.zero(), streaming, outputRows, false, false);
	}

	/** Wrap a work quantity as a streaming-only quote. */
	static LmdbNativeCostQuote ofWork(LmdbNativeWork work, double outputRows) {
		return new LmdbNativeCostQuote(LmdbNativeCostVector.zero(), vectorOfWork(work), outputRows, false, false);
	}

	static LmdbNativeCostQuote ofWork(LmdbNativeWork startup, LmdbNativeWork streaming, double outputRows) {
		return new LmdbNativeCostQuote(vectorOfWork(startup), vectorOfWork(streaming), outputRows, false, false);
	}

	static LmdbNativeCostQuote estimated(LmdbNativeWork startup, LmdbNativeWork streaming, double outputRows) {
		// Both vectors pass through expectationOnly before the quote is built.
		return new LmdbNativeCostQuote(LmdbNativeCostVectors.expectationOnly(vectorOfWork(startup)),
				LmdbNativeCostVectors.expectationOnly(vectorOfWork(streaming)), outputRows, false, false);
	}

	private static LmdbNativeCostVector vectorOfWork(LmdbNativeWork work) {
		// Null and zero work both become the zero vector.
		if (work == null || work.equals(LmdbNativeWork.ZERO)) {
			return LmdbNativeCostVector.zero();
		}
		// Low is clamped to [0, Double.MAX_VALUE]. Unknown work gets an infinite high and expected
		// equal to low. Known work takes the midpoint, e.g. 10 and 30 give 20, written as low plus
		// half the gap so the sum of two large bounds cannot overflow.
		var low = Math.min(Double.MAX_VALUE, Math.max(0.0, work.low()));
		var high = work.known() ? Math.max(low, work.high()) : Math.max(low, Double.POSITIVE_INFINITY);
		var expected = work.known() ? (low + ((high - low) / 2.0)) : low;
		return LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.SCANNED_ROW, low, expected, high);
	}

	/** A copy with the given ordered flag. */
	LmdbNativeCostQuote ordered(boolean value) {
		return new LmdbNativeCostQuote(startup, streaming, outputRows, value, distinct, chunked, inputSpread,
				outputProvenEmpty);
	}

	/** A copy with the given distinct flag. */
	LmdbNativeCostQuote distinct(boolean value) {
		return new LmdbNativeCostQuote(startup, streaming, outputRows, ordered, value, chunked, inputSpread,
				outputProvenEmpty);
	}

	/** A copy with a different output row count; proven emptiness is kept only for zero rows. */
	LmdbNativeCostQuote withOutputRows(double rows) {
		// Any positive or unknown row count drops the proven-empty flag.
		return new LmdbNativeCostQuote(startup, streaming, rows, ordered, distinct, chunked, inputSpread,
				outputProvenEmpty && rows == 0.0);
	}

	/** A copy with the given input row spread. */
	LmdbNativeCostQuote withInputSpread(LmdbNativeRowSpread spread) {
		return new LmdbNativeCostQuote(startup, streaming, outputRows, ordered, distinct, chunked, spread,
				outputProvenEmpty);
	}

	/** A copy whose output is proven empty. */
	LmdbNativeCostQuote withProvenEmptyOutput() {
		return new LmdbNativeCostQuote(startup, streaming, outputRows, ordered, distinct, chunked, inputSpread, true);
	}

	/** Subtract startup from a total without allowing negative resources; features without a positive high are dropped. */
	static LmdbNativeCostVector remainder(LmdbNativeCostVector total, LmdbNativeCostVector startup) {
		var builder = LmdbNativeCostVector.builder();
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			// Example: a total of 5/10/20 less a startup of 8/6/12 gives low max(0, -3) = 0,
			// expected max(0, 4) = 4 and high max(4, 8) = 8.
			var low = Math.max(0.0, total.low(feature) - startup.low(feature));
			var expected = Math.max(low, total.expected(feature) - startup.expected(feature));
			// An infinite total high stays infinite. An infinite startup high subtracts nothing,
			// so the remainder is not erased.
			var high = Double.isInfinite(total.high(feature)) ? Double.POSITIVE_INFINITY
					: Math.max(expected, total.high(feature)
							- (Double.isFinite(startup.high(feature)) ? startup.high(feature) : 0.0));
			// Features left with no positive high are not carried into the result.
			if (high > 0.0) {
				builder.add(feature, low, expected, high);
			}
		}
		return builder.build();
	}

	/** Total demand when the consumer drains. */
	LmdbNativeCostVector total() {
		var total = startup.plus(streaming);
		return chunked == null ? total : total.plus(chunked.vector());
	}

	/** Demand when the consumer keeps only `sliceRows` of the `outputRows`. */
	LmdbNativeCostVector forSlice(double sliceRows) {
		// Only a non-negative slice smaller than a finite, positive output is prorated. Other
		// inputs, such as a negative or NaN slice, a slice of all rows or an infinite output, are
		// charged the full total; a zero slice costs startup alone.
		var sliced = sliceRows >= 0.0 && Double.isFinite(outputRows) && outputRows > 0.0 && sliceRows < outputRows;
		var vector = sliceRows == 0.0 ? startup
				: sliced
						? slicedVector(sliceRows)
						: total();
		return withOutputMaterialization(vector, sliceRows);
	}

	private LmdbNativeCostVector slicedVector(double sliceRows) {
		// Example: keeping 10 of 40 rows consumes streaming work at a fraction of 0.25.
		var fraction = sliceRows / outputRows;
		var vector = startup.plus(fraction == 0.0 ? LmdbNativeCostVector.zero()
				: LmdbNativeCostVector.consumed(LmdbNativeCostVector.zero(), streaming, fraction));
		// Chunked work is prorated by its own rules, which round up to whole chunks and pages.
		return chunked == null ? vector : vector.plus(chunked.forSlice(sliceRows, outputRows));
	}

	/** Add the output materialisation charge only when no lower-level operator already charged it. */
	private LmdbNativeCostVector withOutputMaterialization(LmdbNativeCostVector vector, double sliceRows) {
		// No charge for a proven-empty output or a zero slice. A positive high means a lower
		// operator already charged materialisation.
		if (outputProvenEmpty || sliceRows == 0.0
				|| vector.high(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION) > 0.0) {
			return vector;
		}
		// Example: 40 output rows with a slice of 10 give expected 10 and high 10. A non-finite or
		// negative slice gives an infinite high, and an infinite or zero output gives expected 0.
		var high = sliceRows >= 0.0 && Double.isFinite(sliceRows) ? sliceRows : Double.POSITIVE_INFINITY;
		var expected = Double.isFinite(outputRows) && outputRows > 0.0 ? Math.min(outputRows, high) : 0.0;
		return vector.plus(LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION,
				0.0, expected, high));
	}

	/** Whether no feature of any part has an infinite high bound. */
	boolean bounded() {
		// The chunked check goes through vector(), so chained independent phases are included.
		return !hasUnboundedCount(startup) && !hasUnboundedCount(streaming)
				&& (chunked == null || !hasUnboundedCount(chunked.vector()));
	}

	private static boolean hasUnboundedCount(LmdbNativeCostVector vector) {
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			if (Double.isInfinite(vector.high(feature))) {
				return true;
			}
		}
		return false;
	}
}
