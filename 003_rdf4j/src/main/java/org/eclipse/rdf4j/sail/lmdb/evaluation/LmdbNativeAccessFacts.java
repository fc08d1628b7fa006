/*
 * Estimates the cost of reading one planned pattern when a given set of positions is bound,
 * comparing an LMDB index scan with an adjacency candidate. forPattern captures the pattern,
 * source and access profile, and quote merges constant positions into the caller's mask, estimates
 * output and scanned rows, and picks a cost case from the index prefix the profile reports. The
 * resulting Quote chooses the cheaper candidate and expands it into a cost vector of low, expected
 * and high values per feature.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.OptionalDouble;

import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Physical access facts for one planned pattern, quoted as costs for a given mask of bound positions.
 */
final class LmdbNativeAccessFacts {

	/**
	 * One bit per statement position, combined into masks such as SUBJECT | PREDICATE = 0b0011.
	 */
	static final int SUBJECT = 0b0001;
	static final int PREDICATE = 0b0010;
	static final int OBJECT = 0b0100;
	static final int CONTEXT = 0b1000;

	/** Share of scanned rows charged as seeks when residual fields have to be checked. */
	static final double RESIDUAL_SEEK_SHARE = 0.08;

	private final PatternPlan pattern;
	private final NativeLmdbQuerySource source;
	private final NativeLmdbQuerySource.IndexAccessProfile profile;

	enum Source {
		LMDB, ADJACENCY
	}

	/** One mask's cost interval and both of its candidates. */
	record Quote(int physicalMask, int prefixMask, int residualFields, double outputRows, double scannedRows,
			LmdbNativeWork lmdb, LmdbNativeWork adjacency, double sourceRowsHigh, double adjacencyDirectoryHigh) {
		Quote {
			// The LMDB candidate is required; the adjacency candidate may be null when adjacency
			// cannot serve the pattern.
			Objects.requireNonNull(lmdb, "lmdb");
		}

		Quote(int physicalMask, int prefixMask, int residualFields, double outputRows, double scannedRows,
				LmdbNativeWork lmdb, LmdbNativeWork adjacency) {
			this(physicalMask, prefixMask, residualFields, outputRows, scannedRows, lmdb, adjacency,
					Math.max(Double.POSITIVE_INFINITY, Math.max(outputRows, scannedRows)), Double.POSITIVE_INFINITY);
		}

		/** Return a copy of this quote without the adjacency candidate. */
		Quote withoutAdjacency() {
			return new Quote(physicalMask, prefixMask, residualFields, outputRows, scannedRows, lmdb, null,
					sourceRowsHigh, adjacencyDirectoryHigh);
		}

		/** The source with the lower optimistic cost. */
		Source lowSource() {
			// Compares only optimistic ends, so it can name adjacency while selectedSource, which
			// uses beats on whole intervals, still picks LMDB.
			return adjacency != null && adjacency.low() < lmdb.low() ? Source.ADJACENCY : Source.LMDB;
		}

		/** The cost of the preferred candidate. */
		LmdbNativeWork combined() {
			return adjacency == null ? lmdb : (lmdb.beats(adjacency) ? lmdb : adjacency);
		}

		/** The source whose cost wins the comparison. */
		Source selectedSource() {
			return adjacency != null && !lmdb.beats(adjacency) ? Source.ADJACENCY : Source.LMDB;
		}

		/** Midpoint of the preferred candidate's cost interval. */
		double expected() {
			LmdbNativeWork selected = combined();
			// For an interval of 8 to 108 this gives 58.
			return (selected.low() + selected.high()) / 2.0;
		}

		LmdbNativeCostVector vector(int sources, int scans) {
			LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
			// One seek per source per scan, e.g. 2 sources and 3 repeated scans give 6.
			double seeks = (double) sources * scans;
			if (selectedSource() == Source.ADJACENCY) {
				double rows = Math.max(0.0, outputRows);
				// Adjacency cost beyond the decoded rows is charged as directory scanning at half
				// its size: high 500 with 100 rows gives 400 directory rows, expected 200.
				double directory = Math.max(0.0, adjacency.high() - rows);
				builder.add(LmdbNativeCostVector.Feature.INDEX_SEEK, seeks)
						.add(LmdbNativeCostVector.Feature.DECODED_ROW, 0.0, rows, Math.max(rows, sourceRowsHigh))
						.add(LmdbNativeCostVector.Feature.SCANNED_ROW, 0.0, directory / 2.0,
								Math.max(directory, adjacencyDirectoryHigh));
				return builder.build();
			}
			// An empty prefix sweeps every entry, so its scanned rows are a lower bound as well.
			boolean sweep = prefixMask <= 0;
			double scannedLow = sweep ? scannedRows : 0.0;
			// Scanned rows shrink to output rows only when the prefix covers every bound field;
			// otherwise the full scanned estimate is expected.
			double scannedExpected = residualFields <= 0 && !sweep ? outputRows : scannedRows;
			builder.add(LmdbNativeCostVector.Feature.INDEX_SEEK, seeks,
					seeks + (residualFields > 0 ? RESIDUAL_SEEK_SHARE * scannedRows : 0.0),
					seeks + (residualFields > 0 ? Math.max(scannedRows, sourceRowsHigh) : 0.0))
					.add(LmdbNativeCostVector.Feature.SCANNED_ROW, scannedLow, scannedExpected,
							Math.max(scannedRows, sourceRowsHigh))
					.add(LmdbNativeCostVector.Feature.DECODED_ROW, 0.0, outputRows,
							Math.max(outputRows, sourceRowsHigh));
			return builder.build();
		}
	}

	private LmdbNativeAccessFacts(PatternPlan pattern, NativeLmdbQuerySource source,
			NativeLmdbQuerySource.IndexAccessProfile profile) {
		this.pattern = pattern;
		this.source = source;
		this.profile = profile;
	}

	/**
	 * Capture facts for a generated scan. Returns {@code null} when the pattern has no access profile.
	 */
	static LmdbNativeAccessFacts forPattern(PatternPlan pattern, NativeLmdbQuerySource source) {
		Objects.requireNonNull(pattern, "pattern");
		return pattern.accessProfile == null ? null : new LmdbNativeAccessFacts(pattern, source, pattern.accessProfile);
	}

	/** Quote the cost of accessing the pattern with the given positions bound. */
	Quote quote(int physicalMask) {
		int mask = physicalMask | constantBoundMask();
		int scanRepetitions = 1;
		// A fixed context set with an unbound context means one scan per context id, e.g. 3 ids
		// give 3 repetitions; afterwards context counts as bound, since each scan fixes it.
		if (pattern.contexts.isFixed() && (mask & CONTEXT) == 0) {
			scanRepetitions = pattern.contexts.ids.length;
		}
		if (pattern.contexts.isFixed()) {
			mask |= CONTEXT;
		}
		double rows = rows(mask);
		int prefixMask = profile.prefixMask(pattern.statementOrder, mask);
		// Charges 8 per source per repetition for positioning.
		double seek = 8.0 * profile.sources() * scanRepetitions;
		double fullRows = (double) profile.entries() * scanRepetitions;
		double lmdbLow, lmdbHigh;
		double scanned;
		// Per-row cost factor for a visit that needs residual checks.
		double provider = 9.0;
		int residualFields;
		// A negative prefix mask means no usable prefix: a full scan, checking every bound field
		// per row and adding sort work when an order is required.
		if (prefixMask < 0) {
			residualFields = Integer.bitCount(mask & 0b1111);
			scanned = fullRows;
			lmdbLow = seek + fullRows;
			lmdbHigh = seek + fullRows * (residualFields > 0 ? provider : 1.0)
					+ (pattern.statementOrder == null ? 0.0 : sortWork(fullRows));
		} else if (prefixMask == 0 && (mask & 0b1111) != 0) {
			residualFields = Integer.bitCount(mask & 0b1111);
			scanned = fullRows;
			lmdbLow = seek + fullRows;
			lmdbHigh = seek + fullRows * provider;
		} else if (prefixMask == 0) {
			residualFields = 0;
			scanned = fullRows;
			lmdbLow = seek + fullRows;
			lmdbHigh = lmdbLow;
		} else {
			// Residual fields are the bound positions that the index prefix does not cover.
			residualFields = Integer.bitCount(mask & 0b1111 & ~prefixMask);
			if (residualFields == 0 && pattern.range == null) {
				scanned = rows;
				lmdbLow = seek;
				lmdbHigh = seek + rows;
			} else {
				// Residual checks or a range may scan more than the output, so scanned rows use
				// the larger of the output estimate and the prefix range estimate.
				scanned = Math.max(rows, prefixRangeRows(prefixMask, fullRows));
				lmdbLow = seek;
				lmdbHigh = seek + scanned * provider;
			}
		}
		LmdbNativeWork lmdb = LmdbNativeWork.between(lmdbLow, Math.max(lmdbLow, lmdbHigh));
		LmdbNativeWork adjacency = adjacency(mask, rows, scanRepetitions);
		// The same adjacency estimate at full-table rows bounds how large the directory part can
		// get in the worst case.
		LmdbNativeWork adjacencyCeiling = adjacency == null ? null : adjacency(mask, fullRows, scanRepetitions);
		double directoryHigh = adjacencyCeiling == null ? 0.0 : Math.max(0.0, adjacencyCeiling.high() - fullRows);
		return new Quote(mask, prefixMask, residualFields, rows, scanned, lmdb, adjacency, fullRows, directoryHigh);
	}

	/**
	 * Estimate scanned rows for a prefix of a constant predicate plus either its subject or its object, using the
	 * predicate's mean fan-out; all other prefixes keep the complete-scan estimate.
	 */
	private double prefixRangeRows(int prefixMask, double fullRows) {
		boolean firstIsSubject = (prefixMask & SUBJECT) != 0;
		boolean lastIsObject = (prefixMask & OBJECT) != 0;
		// Applies only when the predicate is constant and exactly one of subject and object is in
		// the prefix; the fan-out is capped at the full row count.
		if ((prefixMask & PREDICATE) != 0 && pattern.p.isConstant() && firstIsSubject != lastIsObject && source != null) {
			OptionalDouble fanOut = source.meanFanOut(pattern.p.constant, firstIsSubject);
			if (fanOut.isPresent() && Double.isFinite(fanOut.getAsDouble()) && fanOut.getAsDouble() >= 0.0) {
				return Math.min(fullRows, fanOut.getAsDouble());
			}
		}
		return fullRows;
	}

	private LmdbNativeWork adjacency(int mask, double rows, int scanRepetitions) {
		if (!profile.adjacencyPossible()) {
			return null;
		}
		boolean predicateBound = (mask & PREDICATE) != 0;
		boolean subjectBound = (mask & SUBJECT) != 0;
		boolean objectBound = (mask & OBJECT) != 0;
		StatementOrder order = pattern.statementOrder;
		double lexical = profile.adjacencyPredicateWork();
		double memory = rows;
		// Without a bound predicate, adjacency must also pay for a directory: the outgoing or
		// incoming one when that end is bound and the order is none or P, else the lexical
		// predicate list; negative work marks a directory unavailable, and with none left there is
		// no candidate.
		if (!predicateBound) {
			boolean canUseDirectedLookup = order == null || order == StatementOrder.P;
			if (canUseDirectedLookup && subjectBound && profile.outgoingAdjacencyWork() >= 0) {
				memory += profile.outgoingAdjacencyWork() * (double) scanRepetitions;
			} else if (canUseDirectedLookup && objectBound && profile.incomingAdjacencyWork() >= 0) {
				memory += profile.incomingAdjacencyWork() * (double) scanRepetitions;
			} else if (lexical >= 0.0) {
				memory += lexical * scanRepetitions;
			} else {
				return null;
			}
		}
		if (order == StatementOrder.S || order == StatementOrder.O) {
			// Ordering by subject or object over an unbound predicate adds sort-like work on the
			// predicate list, e.g. 8 gives 24.
			if (!predicateBound && lexical > 1.0) {
				memory += lexical * (Math.log(lexical) / Math.log(2.0));
			}
		} else if (order == StatementOrder.C) {
			memory += rows * (Math.log(Math.max(2.0, rows)) / Math.log(2.0));
		}
		if (pattern.range != null) {
			memory += rows + rows * (Math.log(Math.max(2.0, rows)) / Math.log(2.0));
		}
		if ((mask & CONTEXT) != 0) {
			// Bound contexts are filtered per row.
			memory += rows * 0.125;
		}
		// The estimate is widened by 25% each way, e.g. 100 becomes 75 to 125.
		return LmdbNativeWork.between(memory * 0.75, memory * 1.25);
	}

	private int constantBoundMask() {
		int mask = 0;
		if (pattern.s.isConstant()) {
			mask |= SUBJECT;
		}
		if (pattern.p.isConstant()) {
			mask |= PREDICATE;
		}
		if (pattern.o.isConstant()) {
			mask |= OBJECT;
		}
		if (pattern.c.isConstant()) {
			mask |= CONTEXT;
		}
		return mask;
	}

	private double rows(int mask) {
		long bound = 0;
		// Translates position bits into the pattern's variable slot bits, since the row estimate
		// is keyed by bound slots.
		if ((mask & SUBJECT) != 0 && pattern.s.hasSlot()) {
			bound |= 1L << pattern.s.slot;
		}
		if ((mask & PREDICATE) != 0 && pattern.p.hasSlot()) {
			bound |= 1L << pattern.p.slot;
		}
		if ((mask & OBJECT) != 0 && pattern.o.hasSlot()) {
			bound |= 1L << pattern.o.slot;
		}
		if ((mask & CONTEXT) != 0 && pattern.c.hasSlot()) {
			bound |= 1L << pattern.c.slot;
		}
		double estimate = pattern.estimateForBoundMask(bound, source);
		double full = profile.entries();
		// Non-finite or negative estimates fall back to the full entry count, and valid ones are
		// capped by it.
		if (!Double.isFinite(estimate) || estimate < 0.0) {
			return full;
		}
		return Math.min(estimate, full);
	}

	private static double sortWork(double rows) {
		// Rows times log2 rows, e.g. 1024 rows cost 10240; one row or fewer costs nothing.
		return rows <= 1.0 ? 0.0 : rows * (Math.log(rows) / Math.log(2.0));
	}
}
