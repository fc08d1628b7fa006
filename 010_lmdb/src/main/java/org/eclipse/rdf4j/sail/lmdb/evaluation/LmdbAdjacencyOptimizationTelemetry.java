/*
 * Gathers runtime counters for one adjacency-scan evaluation and publishes them as metrics on a
 * query algebra node. `create` returns null unless the node has runtime telemetry enabled, so
 * callers must null-check before recording. Counter fields are boxed Longs that stay null until
 * first touched. Null means "never tracked": the summary renders it as NOT_SET and `publish` skips
 * it, while 0 means tracked but never incremented. Per-part instances can be combined with
 * `mergeFrom` before `publish` writes one summary string plus one metric per non-null counter.
 * Fields are plain and unsynchronized.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

final class LmdbAdjacencyOptimizationTelemetry {

	/**
	 * Metric key under which `publish` stores the semicolon-separated summary string produced by
	 * `summary`.
	 */
	static final String OPTIMIZATION_SUMMARY = "nativeAdjacencyOptimizationSummary";

	/**
	 * Bit flags OR-ed into the `grains` and `directions` masks, so several grains or both
	 * directions can be recorded on one instance.
	 */
	private static final int GRAIN_PLANE = 1 << 0;
	private static final int GRAIN_ROOT = 1 << 1;
	private static final int GRAIN_FIBER = 1 << 2;
	private static final int GRAIN_QUAD = 1 << 3;
	private static final int DIRECTION_SOC = 1 << 0;
	private static final int DIRECTION_OSC = 1 << 1;

	/**
	 * Masks built by OR, starting at 0, which `renderMask` shows as NONE.
	 */
	private int grains;
	private int directions;
	/**
	 * Last value set, or "MIXED" after `mergeFrom` sees two different non-null values.
	 */
	private String source;
	private String setKernel;
	/**
	 * Null until the first record or `track*` call; published and summarised only once non-null.
	 */
	private Long planesVisited;
	private Long rootsVisited;
	private Long fibersVisited;
	private Long pagesVisited;
	private Long rootKindHeaderChecks;
	private Long rootKindHeaderHits;
	private Long rootDatatypeHeaderChecks;
	private Long rootDatatypeHeaderHits;
	private Long neighborKindHeaderChecks;
	private Long neighborKindHeaderHits;
	private Long neighborDatatypeHeaderChecks;
	private Long neighborDatatypeHeaderHits;
	private Long headerRejectedPages;
	private Long headerBulkCountPages;
	private Long planeMetadataReads;
	private Long rootMetadataReads;
	private Long fiberMetadataReads;
	private Long rootIdsDecoded;
	private Long neighborIdsDecoded;
	private Long contextIdsDecoded;
	private Long literalHeaderBatches;
	private Long scalarLiteralHeaderLookups;
	private Long sipWindows;
	private Long sipRows;
	/**
	 * `mergeWidthPeak` and `peakScratchBytes` hold maxima rather than sums, both when recording
	 * and when merging.
	 */
	private Long mergeWidthPeak;
	private Long morsels;
	private Long steals;
	private Long peakScratchBytes;

	/**
	 * Returns null when the expression is null or telemetry is off, so disabled queries pay only
	 * for a null check at each call site.
	 */
	static LmdbAdjacencyOptimizationTelemetry create(final TupleExpr expression, final Grain grain,
			final Direction direction) {
		if (expression == null || !expression.isRuntimeTelemetryEnabled()) {
			return null;
		}
		final LmdbAdjacencyOptimizationTelemetry telemetry = new LmdbAdjacencyOptimizationTelemetry();
		telemetry.grain(grain);
		telemetry.direction(direction);
		return telemetry;
	}

	/**
	 * Accumulates rather than replaces: recording PLANE then ROOT gives mask 3, rendered
	 * "PLANE+ROOT".
	 */
	void grain(final Grain grain) {
		grains |= grain.bit;
	}

	void direction(final Direction direction) {
		directions |= direction.bit;
	}

	/**
	 * Overwrites any earlier value; only `mergeFrom` turns conflicting sources into "MIXED".
	 */
	void source(final String source) {
		this.source = source;
	}

	void planeVisited() {
		planesVisited = add(planesVisited, 1L);
	}

	/**
	 * Bulk variant of `planeVisited`; the delta is added exactly, so overflow throws
	 * ArithmeticException.
	 */
	void planesVisited(final long delta) {
		planesVisited = add(planesVisited, delta);
	}

	void rootsVisited(final long delta) {
		rootsVisited = add(rootsVisited, delta);
	}

	void fibersVisited(final long delta) {
		fibersVisited = add(fibersVisited, delta);
	}

	void pageVisited() {
		pagesVisited = add(pagesVisited, 1L);
	}

	/**
	 * Every call counts one check, and a hit only when uniform. The non-uniform branch still
	 * forces hits from null to 0, so the summary shows "0/1" rather than "NOT_SET/1". For example,
	 * false, true, false gives checks 3 and hits 1, rendered "1/3".
	 */
	void rootKindHeader(final boolean uniform) {
		rootKindHeaderChecks = add(rootKindHeaderChecks, 1L);
		if (uniform) {
			rootKindHeaderHits = add(rootKindHeaderHits, 1L);
		} else {
			rootKindHeaderHits = zeroIfUnset(rootKindHeaderHits);
		}
	}

	void rootDatatypeHeader(final boolean uniform) {
		rootDatatypeHeaderChecks = add(rootDatatypeHeaderChecks, 1L);
		if (uniform) {
			rootDatatypeHeaderHits = add(rootDatatypeHeaderHits, 1L);
		} else {
			rootDatatypeHeaderHits = zeroIfUnset(rootDatatypeHeaderHits);
		}
	}

	void neighborKindHeader(final boolean uniform) {
		neighborKindHeaderChecks = add(neighborKindHeaderChecks, 1L);
		if (uniform) {
			neighborKindHeaderHits = add(neighborKindHeaderHits, 1L);
		} else {
			neighborKindHeaderHits = zeroIfUnset(neighborKindHeaderHits);
		}
	}

	/**
	 * Validates before changing any field, so a rejected call leaves both counters untouched; for
	 * example, checks 5 with hits 6 throws. Passing 0 and 0 still turns null counters into 0,
	 * marking them as tracked.
	 */
	void neighborKindHeaders(final long checks, final long hits) {
		if (checks < 0 || hits < 0 || hits > checks) {
			throw new IllegalArgumentException("invalid neighbor-kind header counters");
		}
		neighborKindHeaderChecks = add(neighborKindHeaderChecks, checks);
		neighborKindHeaderHits = add(neighborKindHeaderHits, hits);
	}

	void neighborDatatypeHeader(final boolean uniform) {
		neighborDatatypeHeaderChecks = add(neighborDatatypeHeaderChecks, 1L);
		if (uniform) {
			neighborDatatypeHeaderHits = add(neighborDatatypeHeaderHits, 1L);
		} else {
			neighborDatatypeHeaderHits = zeroIfUnset(neighborDatatypeHeaderHits);
		}
	}

	/**
	 * Turns both fast-path counters from null into 0, so they are published as 0 even if no page
	 * ever takes a fast path; existing counts are kept.
	 */
	void trackPageHeaderFastPaths() {
		headerRejectedPages = zeroIfUnset(headerRejectedPages);
		headerBulkCountPages = zeroIfUnset(headerBulkCountPages);
	}

	/**
	 * Same as `trackPageHeaderFastPaths`, but for the three decode counters.
	 */
	void trackPayloadDecodes() {
		rootIdsDecoded = zeroIfUnset(rootIdsDecoded);
		neighborIdsDecoded = zeroIfUnset(neighborIdsDecoded);
		contextIdsDecoded = zeroIfUnset(contextIdsDecoded);
	}

	void headerRejectedPage() {
		headerRejectedPages = add(headerRejectedPages, 1L);
	}

	void headerRejectedPages(final long delta) {
		headerRejectedPages = add(headerRejectedPages, delta);
	}

	void headerBulkCountPage() {
		headerBulkCountPages = add(headerBulkCountPages, 1L);
	}

	void planeMetadataRead() {
		planeMetadataReads = add(planeMetadataReads, 1L);
	}

	void planeMetadataReads(final long delta) {
		planeMetadataReads = add(planeMetadataReads, delta);
	}

	void rootMetadataRead() {
		rootMetadataReads = add(rootMetadataReads, 1L);
	}

	void rootMetadataReads(final long delta) {
		rootMetadataReads = add(rootMetadataReads, delta);
	}

	void fiberMetadataRead() {
		fiberMetadataReads = add(fiberMetadataReads, 1L);
	}

	void fiberMetadataReads(final long delta) {
		fiberMetadataReads = add(fiberMetadataReads, delta);
	}

	void rootIdDecoded() {
		rootIdsDecoded = add(rootIdsDecoded, 1L);
	}

	void rootIdsDecoded(final long delta) {
		rootIdsDecoded = add(rootIdsDecoded, delta);
	}

	void neighborIdsDecoded(final long delta) {
		neighborIdsDecoded = add(neighborIdsDecoded, delta);
	}

	void contextIdsDecoded(final long delta) {
		contextIdsDecoded = add(contextIdsDecoded, delta);
	}

	void literalHeaderBatch() {
		literalHeaderBatches = add(literalHeaderBatches, 1L);
	}

	void scalarLiteralHeaderLookup() {
		scalarLiteralHeaderLookups = add(scalarLiteralHeaderLookups, 1L);
	}

	/**
	 * Counts one window and adds its row count; `sipWindows` is the bulk form taking both totals.
	 */
	void sipWindow(final long rows) {
		sipWindows = add(sipWindows, 1L);
		sipRows = add(sipRows, rows);
	}

	void sipWindows(final long windows, final long rows) {
		sipWindows = add(sipWindows, windows);
		sipRows = add(sipRows, rows);
	}

	/**
	 * Keeps the largest width seen; the first call sets the value directly, whatever its sign.
	 */
	void mergeWidth(final long width) {
		mergeWidthPeak = max(mergeWidthPeak, width);
	}

	void setKernel(final String setKernel) {
		this.setKernel = setKernel;
	}

	void morsel() {
		morsels = add(morsels, 1L);
	}

	void morsels(final long delta) {
		morsels = add(morsels, delta);
	}

	void steals(final long delta) {
		steals = add(steals, delta);
	}

	void peakScratchBytes(final long bytes) {
		peakScratchBytes = max(peakScratchBytes, bytes);
	}

	/**
	 * Masks are OR-ed. For a string field, a null side takes the other side's value, and two
	 * different non-null values become "MIXED". Sum counters add, and a counter null on both sides
	 * stays null. Peaks take the maximum. A null argument is ignored.
	 */
	void mergeFrom(final LmdbAdjacencyOptimizationTelemetry other) {
		if (other == null) {
			return;
		}
		grains |= other.grains;
		directions |= other.directions;
		if (source == null) {
			source = other.source;
		} else if (other.source != null && !source.equals(other.source)) {
			source = "MIXED";
		}
		// Same rule as for `source`: once "MIXED", the value stays "MIXED", because later merges
		// either see an equal "MIXED" or a differing value.
		if (setKernel == null) {
			setKernel = other.setKernel;
		} else if (other.setKernel != null && !setKernel.equals(other.setKernel)) {
			setKernel = "MIXED";
		}
		// `mergeAdd` leaves the current value when the other is null. When the current value is
		// null and the other is set, it takes the other's value, because `add` treats null as 0.
		planesVisited = mergeAdd(planesVisited, other.planesVisited);
		rootsVisited = mergeAdd(rootsVisited, other.rootsVisited);
		fibersVisited = mergeAdd(fibersVisited, other.fibersVisited);
		pagesVisited = mergeAdd(pagesVisited, other.pagesVisited);
		rootKindHeaderChecks = mergeAdd(rootKindHeaderChecks, other.rootKindHeaderChecks);
		rootKindHeaderHits = mergeAdd(rootKindHeaderHits, other.rootKindHeaderHits);
		rootDatatypeHeaderChecks = mergeAdd(rootDatatypeHeaderChecks, other.rootDatatypeHeaderChecks);
		rootDatatypeHeaderHits = mergeAdd(rootDatatypeHeaderHits, other.rootDatatypeHeaderHits);
		neighborKindHeaderChecks = mergeAdd(neighborKindHeaderChecks, other.neighborKindHeaderChecks);
		neighborKindHeaderHits = mergeAdd(neighborKindHeaderHits, other.neighborKindHeaderHits);
		neighborDatatypeHeaderChecks = mergeAdd(neighborDatatypeHeaderChecks, other.neighborDatatypeHeaderChecks);
		neighborDatatypeHeaderHits = mergeAdd(neighborDatatypeHeaderHits, other.neighborDatatypeHeaderHits);
		headerRejectedPages = mergeAdd(headerRejectedPages, other.headerRejectedPages);
		headerBulkCountPages = mergeAdd(headerBulkCountPages, other.headerBulkCountPages);
		planeMetadataReads = mergeAdd(planeMetadataReads, other.planeMetadataReads);
		rootMetadataReads = mergeAdd(rootMetadataReads, other.rootMetadataReads);
		fiberMetadataReads = mergeAdd(fiberMetadataReads, other.fiberMetadataReads);
		rootIdsDecoded = mergeAdd(rootIdsDecoded, other.rootIdsDecoded);
		neighborIdsDecoded = mergeAdd(neighborIdsDecoded, other.neighborIdsDecoded);
		contextIdsDecoded = mergeAdd(contextIdsDecoded, other.contextIdsDecoded);
		literalHeaderBatches = mergeAdd(literalHeaderBatches, other.literalHeaderBatches);
		scalarLiteralHeaderLookups = mergeAdd(scalarLiteralHeaderLookups, other.scalarLiteralHeaderLookups);
		sipWindows = mergeAdd(sipWindows, other.sipWindows);
		sipRows = mergeAdd(sipRows, other.sipRows);
		// Peaks combine by max, not sum: merging peaks 4 and 7 gives 7, not 11.
		mergeWidthPeak = mergeMax(mergeWidthPeak, other.mergeWidthPeak);
		morsels = mergeAdd(morsels, other.morsels);
		steals = mergeAdd(steals, other.steals);
		peakScratchBytes = mergeMax(peakScratchBytes, other.peakScratchBytes);
	}

	/**
	 * The summary is always written, even when every counter is NOT_SET; individual metrics appear
	 * only for non-null counters.
	 */
	void publish(final TupleExpr expression) {
		LmdbNativeExplain.setRuntimeMetric(expression, OPTIMIZATION_SUMMARY, summary());
		publishMetric(expression, "nativeAdjacencyPlanesVisitedActual", planesVisited);
		publishMetric(expression, "nativeAdjacencyRootsVisitedActual", rootsVisited);
		publishMetric(expression, "nativeAdjacencyFibersVisitedActual", fibersVisited);
		publishMetric(expression, "nativeAdjacencyPagesVisitedActual", pagesVisited);
		publishMetric(expression, "nativeAdjacencyRootKindHeaderChecksActual", rootKindHeaderChecks);
		publishMetric(expression, "nativeAdjacencyRootKindHeaderHitsActual", rootKindHeaderHits);
		publishMetric(expression, "nativeAdjacencyRootDatatypeHeaderChecksActual", rootDatatypeHeaderChecks);
		publishMetric(expression, "nativeAdjacencyRootDatatypeHeaderHitsActual", rootDatatypeHeaderHits);
		publishMetric(expression, "nativeAdjacencyNeighborKindHeaderChecksActual", neighborKindHeaderChecks);
		publishMetric(expression, "nativeAdjacencyNeighborKindHeaderHitsActual", neighborKindHeaderHits);
		publishMetric(expression, "nativeAdjacencyNeighborDatatypeHeaderChecksActual", neighborDatatypeHeaderChecks);
		publishMetric(expression, "nativeAdjacencyNeighborDatatypeHeaderHitsActual", neighborDatatypeHeaderHits);
		publishMetric(expression, "nativeAdjacencyHeaderRejectedPagesActual", headerRejectedPages);
		publishMetric(expression, "nativeAdjacencyHeaderBulkCountPagesActual", headerBulkCountPages);
		publishMetric(expression, "nativeAdjacencyPlaneMetadataReadsActual", planeMetadataReads);
		publishMetric(expression, "nativeAdjacencyRootMetadataReadsActual", rootMetadataReads);
		publishMetric(expression, "nativeAdjacencyFiberMetadataReadsActual", fiberMetadataReads);
		publishMetric(expression, "nativeAdjacencyRootIdsDecodedActual", rootIdsDecoded);
		publishMetric(expression, "nativeAdjacencyNeighborIdsDecodedActual", neighborIdsDecoded);
		publishMetric(expression, "nativeAdjacencyContextIdsDecodedActual", contextIdsDecoded);
		publishMetric(expression, "nativeAdjacencyLiteralHeaderBatchesActual", literalHeaderBatches);
		publishMetric(expression, "nativeAdjacencyScalarLiteralHeaderLookupsActual", scalarLiteralHeaderLookups);
		publishMetric(expression, "nativeAdjacencySipWindowsActual", sipWindows);
		publishMetric(expression, "nativeAdjacencySipRowsActual", sipRows);
		publishMetric(expression, "nativeAdjacencyMergeWidthPeakActual", mergeWidthPeak);
		publishMetric(expression, "nativeAdjacencyMorselsActual", morsels);
		publishMetric(expression, "nativeAdjacencyStealsActual", steals);
		publishMetric(expression, "nativeAdjacencyPeakScratchBytesActual", peakScratchBytes);
	}

	private static void publishMetric(final TupleExpr expression, final String name, final Long value) {
		if (value != null) {
			LmdbNativeExplain.setRuntimeMetric(expression, name, value.longValue());
		}
	}

	/**
	 * Counter pairs render as hits/checks. pageHeaders is USED only when the four header-check
	 * totals sum to more than 0, so counters forced to 0 still read NOT_USED.
	 */
	private String summary() {
		return "grain=" + grains()
				+ ";directions=" + directions()
				+ ";pageHeaders=" + (pageHeaderChecks() == 0L ? "NOT_USED" : "USED")
				+ ";source=" + render(source)
				+ ";rootKindHeaders=" + render(rootKindHeaderHits) + "/" + render(rootKindHeaderChecks)
				+ ";rootDatatypeHeaders=" + render(rootDatatypeHeaderHits) + "/"
				+ render(rootDatatypeHeaderChecks)
				+ ";neighborKindHeaders=" + render(neighborKindHeaderHits) + "/"
				+ render(neighborKindHeaderChecks)
				+ ";neighborDatatypeHeaders=" + render(neighborDatatypeHeaderHits) + "/"
				+ render(neighborDatatypeHeaderChecks)
				+ ";headerFastPaths=bulkCount:" + render(headerBulkCountPages)
				+ ",rejected:" + render(headerRejectedPages)
				+ ";metadata=plane:" + render(planeMetadataReads)
				+ ",root:" + render(rootMetadataReads)
				+ ",fiber:" + render(fiberMetadataReads)
				+ ";decoded=root:" + render(rootIdsDecoded)
				+ ",neighbor:" + render(neighborIdsDecoded)
				+ ",context:" + render(contextIdsDecoded)
				+ ";setKernel=" + render(setKernel)
				+ ";mergeWidth=" + render(mergeWidthPeak)
				+ ";sip=windows:" + render(sipWindows) + ",rows:" + render(sipRows)
				+ ";morsels=" + render(morsels)
				+ ",steals:" + render(steals)
				+ ";peakScratchBytes=" + render(peakScratchBytes);
	}

	/**
	 * Null counters count as 0; this sum uses plain `long` addition, not `addExact`.
	 */
	private long pageHeaderChecks() {
		return value(rootKindHeaderChecks)
				+ value(rootDatatypeHeaderChecks)
				+ value(neighborKindHeaderChecks)
				+ value(neighborDatatypeHeaderChecks);
	}

	/**
	 * Treats a null current value as 0, so the result is never null. `Math.addExact` throws
	 * ArithmeticException on overflow instead of wrapping.
	 */
	private static Long add(final Long current, final long delta) {
		return Long.valueOf(Math.addExact(value(current), delta));
	}

	/**
	 * A null current value is replaced by the candidate outright.
	 */
	private static Long max(final Long current, final long candidate) {
		return current == null ? Long.valueOf(candidate) : Long.valueOf(Math.max(current.longValue(), candidate));
	}

	/**
	 * A null addition keeps the current value unchanged, including null, so merging never marks an
	 * untracked counter as tracked.
	 */
	private static Long mergeAdd(final Long current, final Long addition) {
		return addition == null ? current : add(current, addition.longValue());
	}

	/**
	 * A null candidate keeps the current peak, including null.
	 */
	private static Long mergeMax(final Long current, final Long candidate) {
		return candidate == null ? current : max(current, candidate.longValue());
	}

	/**
	 * Used to mark a counter as tracked without changing an existing count.
	 */
	private static Long zeroIfUnset(final Long current) {
		return current == null ? Long.valueOf(0L) : current;
	}

	private static long value(final Long current) {
		return current == null ? 0L : current.longValue();
	}

	/**
	 * NOT_SET distinguishes never-tracked values from genuine zeros in the summary.
	 */
	private static String render(final Object value) {
		return value == null ? "NOT_SET" : value.toString();
	}

	private String grains() {
		return renderMask(grains, GRAIN_PLANE, "PLANE", GRAIN_ROOT, "ROOT", GRAIN_FIBER, "FIBER", GRAIN_QUAD, "QUAD");
	}

	/**
	 * Only two directions exist, so the last two slots pass bit 0, which `append` ignores.
	 */
	private String directions() {
		return renderMask(directions, DIRECTION_SOC, "SOC", DIRECTION_OSC, "OSC", 0, null, 0, null);
	}

	/**
	 * Names are emitted in argument order, not in the order the bits were set, and an empty result
	 * renders as "NONE". For example, a direction mask of 3 gives "SOC+OSC".
	 */
	private static String renderMask(final int mask, final int firstBit, final String firstName,
			final int secondBit, final String secondName, final int thirdBit, final String thirdName,
			final int fourthBit, final String fourthName) {
		final StringBuilder result = new StringBuilder();
		append(result, mask, firstBit, firstName);
		append(result, mask, secondBit, secondName);
		append(result, mask, thirdBit, thirdName);
		append(result, mask, fourthBit, fourthName);
		return result.length() == 0 ? "NONE" : result.toString();
	}

	/**
	 * A bit of 0 never matches, and '+' is written only between names, never at the start.
	 */
	private static void append(final StringBuilder target, final int mask, final int bit, final String name) {
		if (bit != 0 && (mask & bit) != 0) {
			if (target.length() > 0) {
				target.append('+');
			}
			target.append(name);
		}
	}

	/**
	 * Each constant carries one grain bit that `grain` ORs into the mask.
	 */
	enum Grain {
		PLANE(GRAIN_PLANE),
		ROOT(GRAIN_ROOT),
		FIBER(GRAIN_FIBER),
		QUAD(GRAIN_QUAD);

		private final int bit;

		Grain(final int bit) {
			this.bit = bit;
		}
	}

	/**
	 * BOTH sets both direction bits, so the summary shows "SOC+OSC" and never the word BOTH.
	 */
	enum Direction {
		SOC(DIRECTION_SOC),
		OSC(DIRECTION_OSC),
		BOTH(DIRECTION_SOC | DIRECTION_OSC);

		private final int bit;

		Direction(final int bit) {
			this.bit = bit;
		}
	}
}
