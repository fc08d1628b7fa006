/*
 * Describes one aggregate immutably: its kind, its input as either a row slot (slot >= 0) or a
 * constant id, the distinct flag, the GROUP_CONCAT separator, optional row slots for COUNT(*)
 * forms, and an optional custom aggregate. The chained constructors default positionMask to 0, the
 * demand to FULL_VALUE and the definition to null. The with* methods copy every field and change
 * one. Reducer capabilities are computed at construction from the fields already assigned.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class AggregateSpec {
	final String name;
	final int slot;
	final int positionMask;
	/**
	 * The slot, groupConcat and custom factories set -1; the star factories set 0, which marks a
	 * wildcard count.
	 */
	final long constant;
	final boolean distinct;
	final AggKind kind;
	final String separator;
	final int[] rowSlots;
	final NativeCustomAggregate custom;
	final NativeAggregateResultDemand resultDemand;
	/**
	 * String.valueOf turns a null separator into "null", which counts as 4; a single supplementary
	 * character counts as 1 even though it takes two chars.
	 */
	final int separatorCodePoints;
	final NativeReducerCapabilities reducer;
	final Object definition;

	AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind) {
		this(name, slot, constant, distinct, kind, null, null, null);
	}

	private AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind, String separator,
			int[] rowSlots) {
		this(name, slot, constant, distinct, kind, separator, rowSlots, null);
	}

	private AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind, String separator,
			int[] rowSlots, NativeCustomAggregate custom) {
		this(name, slot, constant, distinct, kind, separator, rowSlots, custom, 0);
	}

	private AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind, String separator,
			int[] rowSlots, NativeCustomAggregate custom, int positionMask) {
		this(name, slot, constant, distinct, kind, separator, rowSlots, custom, positionMask,
				NativeAggregateResultDemand.FULL_VALUE);
	}

	private AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind, String separator,
			int[] rowSlots, NativeCustomAggregate custom, int positionMask,
			NativeAggregateResultDemand resultDemand) {
		this(name, slot, constant, distinct, kind, separator, rowSlots, custom, positionMask, resultDemand, null);
	}

	private AggregateSpec(String name, int slot, long constant, boolean distinct, AggKind kind, String separator,
			int[] rowSlots, NativeCustomAggregate custom, int positionMask,
			NativeAggregateResultDemand resultDemand, Object definition) {
		this.name = name;
		this.slot = slot;
		this.constant = constant;
		this.distinct = distinct;
		this.kind = kind;
		this.separator = separator;
		this.rowSlots = rowSlots;
		this.custom = custom;
		this.positionMask = positionMask;
		this.resultDemand = Objects.requireNonNull(resultDemand, "aggregate result demand");
		this.separatorCodePoints = kind == AggKind.GROUP_CONCAT
				? String.valueOf(separator).codePointCount(0, String.valueOf(separator).length()) : 0;
		this.reducer = NativeReducerCapabilities.of(this);
		this.definition = definition;
	}

	AggregateSpec withPositionMask(int mask) {
		return new AggregateSpec(name, slot, constant, distinct, kind, separator, rowSlots, custom, mask,
				resultDemand, definition);
	}

	AggregateSpec withResultDemand(NativeAggregateResultDemand demand) {
		// Any demand other than FULL_VALUE is accepted only for GROUP_CONCAT.
		if (kind != AggKind.GROUP_CONCAT && demand != NativeAggregateResultDemand.FULL_VALUE) {
			throw new IllegalArgumentException("Lexical aggregate demand requires GROUP_CONCAT");
		}
		return new AggregateSpec(name, slot, constant, distinct, kind, separator, rowSlots, custom, positionMask,
				demand, definition);
	}

	AggregateSpec withDefinition(Object definition) {
		return new AggregateSpec(name, slot, constant, distinct, kind, separator, rowSlots, custom, positionMask,
				resultDemand, definition);
	}

	static AggregateSpec custom(String name, NativeCustomAggregate custom) {
		return new AggregateSpec(name, -1, -1, custom.distinct, AggKind.CUSTOM, null, null, custom);
	}

	static AggregateSpec slot(String name, int slot, boolean distinct, AggKind kind) {
		return new AggregateSpec(name, slot, -1, distinct, kind);
	}

	static AggregateSpec groupConcat(String name, int slot, boolean distinct, String separator) {
		return new AggregateSpec(name, slot, -1, distinct, AggKind.GROUP_CONCAT, separator, null);
	}

	static AggregateSpec constant(String name, long constant, boolean distinct) {
		// Counts a fixed id instead of a row slot.
		return new AggregateSpec(name, -1, constant, distinct, AggKind.COUNT);
	}

	static AggregateSpec star(String name, int[] rowSlots) {
		return new AggregateSpec(name, -1, 0, false, AggKind.COUNT, null, rowSlots);
	}

	static AggregateSpec star(String name) {
		return new AggregateSpec(name, -1, 0, false, AggKind.COUNT);
	}

	static AggregateSpec starDistinct(String name, int[] rowSlots) {
		return new AggregateSpec(name, -1, 0, true, AggKind.COUNT, null, rowSlots);
	}

	boolean isWildcardCount() {
		return kind == AggKind.COUNT && slot < 0 && constant == 0;
	}

	/**
	 * Example: row slots {1, 3} give mask 0b1010; with 0b0010 assured, a non-distinct count needs
	 * nothing and returns 0, while a distinct one still returns 0b1010.
	 */
	long rowInputMask(long assuredMask) {
		long visibleMask = 0L;
		if (rowSlots != null) {
			for (int rowSlot : rowSlots) {
				visibleMask |= 1L << rowSlot;
			}
		}
		// A non-distinct count needs no row input once any of its row slots is assured.
		return !distinct && (visibleMask & assuredMask) != 0L ? 0L : visibleMask;
	}

	/**
	 * Wildcard counts always have input; otherwise an id of -1 or 0 counts as absent.
	 */
	boolean hasInput(RowState row) {
		if (isWildcardCount()) {
			return true;
		}
		long value = value(row);
		return value != -1L && value != 0;
	}

	long value(RowState row) {
		return slot >= 0 ? row.slots[slot] : constant;
	}

	/**
	 * Returns true for an empty array.
	 */
	static boolean allCounts(AggregateSpec[] specs) {
		for (AggregateSpec spec : specs) {
			if (spec.kind != AggKind.COUNT) {
				return false;
			}
		}
		return true;
	}

	static boolean anyFullRowDistinct(AggregateSpec[] specs) {
		for (AggregateSpec spec : specs) {
			if (spec.distinct && spec.rowSlots != null) {
				return true;
			}
		}
		return false;
	}
}
