/*
 * Estimates, for each child of a join order, how many rows it yields per incoming key and how many
 * distinct keys reach it. The results are stored as immutable per-depth records. forFactorized
 * walks the order from left to right, carrying a running prefix row estimate and the mask of bound
 * slots. Only the first prefixLength depths grow them, so later depths are priced against what the
 * prefix outputs. A NaN row estimate at any depth marks the facts as not priceable.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.OptionalDouble;
import java.util.OptionalLong;

/**
 * Immutable per-depth fan-out facts for a join order.
 */
final class LmdbNativeFanOutFacts {
	record Depth(SlotPlan child, long maskBefore, double prefixRows, int keySlots, double distinctKeys,
			double hitProbability, double rowsPerKey) {
		/**
		 * Example: 100 distinct keys with a hit probability of 0.25 give 25 keys that hit.
		 */
		double hittingKeys() {
			return distinctKeys * hitProbability;
		}
	}

	private final Depth[] depths;
	private final int prefixLength;
	private final double prefixRowsAfterPrefix;
	private final boolean priceable;

	private LmdbNativeFanOutFacts(Depth[] depths, int prefixLength, double prefixRowsAfterPrefix, boolean priceable) {
		this.depths = depths;
		this.prefixLength = prefixLength;
		this.prefixRowsAfterPrefix = prefixRowsAfterPrefix;
		this.priceable = priceable;
	}

	static LmdbNativeFanOutFacts forOrder(SlotPlan[] order, int length, RowState row, long boundMask,
			double depth0RowsOverride) {
		return forFactorized(order, length, length, row, boundMask, depth0RowsOverride);
	}

	static LmdbNativeFanOutFacts forFactorized(SlotPlan[] order, int length, int prefixLength, RowState row,
			long boundMask, double depth0RowsOverride) {
		Depth[] depths = new Depth[length];
		double prefixRows = 1.0;
		long mask = boundMask;
		boolean priceable = true;
		for (int i = 0; i < length; i++) {
			SlotPlan child = order[i];
			double rowsPerKey = LmdbNativeCostVectors.rows(child, row, mask);
			if (i == 0 && depth0RowsOverride >= 0.0 && Double.isFinite(depth0RowsOverride)) {
				// A finite, non-negative override caps the estimate of the first depth.
				rowsPerKey = Math.min(rowsPerKey, depth0RowsOverride);
			}
			long keyMask = child.producedMask() & mask;
			int keySlots = Long.bitCount(keyMask);
			// A child that shares no bound slot is probed once; otherwise every prefix row may
			// bring its own key.
			double distinctKeys = keySlots == 0 ? 1.0 : prefixRows;
			double hitProbability = 1.0;
			// The estimate is refined only for one key slot on a pattern with a constant
			// predicate, and only when a query source is present.
			if (keySlots == 1 && child instanceof PatternPlan pattern && pattern.p.isConstant() && row != null
					&& row.source != null) {
				int keySlot = Long.numberOfTrailingZeros(keyMask);
				// Without a known producer domain the key count stays at the prefix row estimate.
				double producerDomain = producerDomain(order, i, keySlot, boundMask, row.source);
				if (Double.isFinite(producerDomain)) {
					distinctKeys = Math.min(prefixRows, producerDomain);
				}
				// The key's position in the pattern chooses a subject-side or object-side probe;
				// any other position leaves the hit probability at 1.
				Boolean bySubject = pattern.s.slot == keySlot ? Boolean.TRUE
						: pattern.o.slot == keySlot ? Boolean.FALSE : null;
				if (bySubject != null && Double.isFinite(distinctKeys) && distinctKeys > 0.0) {
					hitProbability = row.source
							.matchProbability(pattern.p.constant, bySubject, distinctKeys)
							.orElse(1.0);
					// The probability is clamped into [0, 1].
					hitProbability = Math.max(0.0, Math.min(1.0, hitProbability));
				}
			}
			depths[i] = new Depth(child, mask, prefixRows, keySlots, distinctKeys, hitProbability, rowsPerKey);
			if (Double.isNaN(rowsPerKey)) {
				priceable = false;
			}
			if (i < prefixLength) {
				// NaN spreads to later depths, and the product is capped at Double.MAX_VALUE so it
				// never becomes infinite. Example: prefix 10 times 5 rows per key gives 50.
				prefixRows = Double.isNaN(rowsPerKey) ? Double.NaN
						: Math.min(Double.MAX_VALUE, prefixRows * rowsPerKey);
				mask |= child.producedMask();
			}
		}
		return new LmdbNativeFanOutFacts(depths, prefixLength, prefixRows, priceable);
	}

	double prefixRowsAfterPrefix() {
		return prefixRowsAfterPrefix;
	}

	private static double producerDomain(SlotPlan[] order, int depth, int slot, long entryMask,
			NativeLmdbQuerySource source) {
		// A slot already bound at entry has no producer inside the order, so NaN is returned.
		if ((entryMask & (1L << slot)) != 0L) {
			return Double.NaN;
		}
		long mask = entryMask;
		for (int j = 0; j < depth; j++) {
			SlotPlan producer = order[j];
			// Only the first earlier child that newly binds the slot counts, and it gives a domain
			// only as a constant-predicate pattern holding the slot as subject or object.
			if ((producer.producedMask() & ~mask & (1L << slot)) != 0L) {
				if (producer instanceof PatternPlan pattern && pattern.p.isConstant()) {
					Boolean bySubject = pattern.s.slot == slot ? Boolean.TRUE
							: pattern.o.slot == slot ? Boolean.FALSE : null;
					return bySubject == null ? Double.NaN
							: keyDomain(source, pattern.p.constant, bySubject);
				}
				return Double.NaN;
			}
			mask |= producer.producedMask();
		}
		return Double.NaN;
	}

	static double keyDomain(NativeLmdbQuerySource source, long predicate, boolean bySubject) {
		// An exact cardinality is preferred; a sampled count is used only if it is finite and
		// positive.
		OptionalLong exact = source.adjacencyKeyDomainCardinality(predicate, bySubject);
		if (exact.isPresent()) {
			return exact.getAsLong();
		}
		// Fall back to the sampled distinct key count when no exact cardinality is available.
		OptionalDouble sampled = source.distinctFanOutKeys(predicate, bySubject);
		return sampled.isPresent() && Double.isFinite(sampled.getAsDouble()) && sampled.getAsDouble() > 0.0
				? sampled.getAsDouble()
				: Double.NaN;
	}

	Depth depth(int i) {
		return depths[i];
	}

	int length() {
		return depths.length;
	}

	double enumeratedRows() {
		// This multiplies rowsPerKey across every depth, including depths past the prefix, with no
		// cap. Example: 2, 3 and 4 give 24.
		double rows = 1.0;
		for (Depth depth : depths) {
			rows *= depth.rowsPerKey();
		}
		return rows;
	}

	int prefixLength() {
		return prefixLength;
	}

	boolean priceable() {
		return priceable;
	}
}
