/*
 * Answers an ungrouped COUNT over one triple pattern by asking the source for match counts instead
 * of enumerating rows. tryCreate admits only non-distinct COUNTs over a pattern with no pushed
 * range and no repeated slot. prepare then tries to bind an exact per-predicate source count.
 * count runs that prepared count when the row still matches its ids, and otherwise falls back to
 * countFromSource. countFromSource sums per-context counts for a fixed list, or subtracts the
 * null-context count in named scope. physicalPlan and coldAnchor describe only the prepared route
 * and return null without one.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * Counts one triple pattern's matches through the source backend when the aggregate needs no stored row.
 *
 * <p>
 * Bag semantics are intentional. With a fixed context list, the per-context counts are summed. In named-context scope
 * with an unbound context, the count in the null context ({@code 0}) is subtracted from the total.
 */
final class LmdbNativeIndexedCount {

	/**
	 * A prepared exact predicate count together with the pattern's ids it was prepared for.
	 */
	record PreparedCount(NativeLmdbQuerySource.PreparedPredicateCount sourceCount, long subject, long predicate,
			long object, long context) {
		/**
		 * Equal bounds collapse to an exact work value, so a source reporting 12..12 yields
		 * exact(12); otherwise the range is kept.
		 */
		LmdbNativeWork work() {
			double low = sourceCount.workUnitsLow();
			double high = sourceCount.workUnitsHigh();
			return low == high ? LmdbNativeWork.exact(high) : LmdbNativeWork.between(low, high);
		}
	}

	private final PatternPlan pattern;
	private final long[] contexts;
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.indexedCount.enabled";

	private LmdbNativeIndexedCount(PatternPlan pattern) {
		this.pattern = pattern;
		// The fixed ids go through a hash set so a context listed twice is counted once; for
		// example, ids {5, 5, 7} produce two per-context counts.
		this.contexts = pattern.contexts.isFixed()
				? org.eclipse.collections.impl.set.mutable.primitive.LongHashSet.newSetWith(pattern.contexts.ids)
						.toArray()
				: null;
	}

	/**
	 * An unset property means enabled; any value other than "true" (ignoring case) disables the
	 * indexed count.
	 */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	static LmdbNativeIndexedCount tryCreate(SlotPlan arg, int[] groups, AggregateSpec[] aggregates) {
		if (!enabled() || groups.length != 0 || aggregates.length == 0 || !(arg instanceof PatternPlan pattern)) {
			return null;
		}
		if (pattern.range != null || pattern.hasRepeatedSlot()) {
			// Pushed filters and repeated-name equalities change both the set and the count.
			return null;
		}
		// A fixed list containing the null context is refused in named scope, so the summing loop
		// never has to drop the default graph from its list.
		if (pattern.namedContextScope && pattern.contexts.isFixed()) {
			for (long context : pattern.contexts.ids) {
				if (context == 0L) {
					return null;
				}
			}
		}
		for (AggregateSpec aggregate : aggregates) {
			if (!countsEveryRow(aggregate, pattern)) {
				return null;
			}
		}
		return new LmdbNativeIndexedCount(pattern);
	}

	private static boolean countsEveryRow(AggregateSpec aggregate, PatternPlan pattern) {
		if (aggregate.kind != AggKind.COUNT || aggregate.distinct) {
			return false;
		}
		if (aggregate.slot >= 0) {
			int field = pattern.quadPositionOfSlot(aggregate.slot);
			// Field 3 is the context position: counting the context variable equals counting rows
			// only when no matching row can sit in the null context.
			return field >= 0 && (field != 3 || bindsNamedContext(pattern));
		}
		if (aggregate.constant != 0L) {
			// A nonzero constant counts every row unless it is -1, the value the lookups in this
			// class treat as unbound.
			return aggregate.constant != -1L;
		}
		return true;
	}

	private static boolean bindsNamedContext(PatternPlan pattern) {
		if (pattern.contexts.isFixed()) {
			for (long context : pattern.contexts.ids) {
				if (context == 0L) {
					return false;
				}
			}
			return true;
		}
		// Without a fixed list, the context counts as named either through named-context scope or
		// through a nonzero constant context.
		return pattern.namedContextScope || pattern.c.isConstant() && pattern.c.constant != 0L;
	}

	LmdbNativeWork estimateWork(RowState row) {
		return pattern.estimateWork(row, row.boundMask());
	}

	LmdbNativeWork estimateWork(RowState row, PreparedCount prepared) {
		return prepared == null ? estimateWork(row) : prepared.work();
	}

	NativeAggregatePhysicalPlan physicalPlan(PreparedCount prepared) {
		if (prepared == null) {
			return null;
		}
		double low, expected, high;
		String properties;
		OptionalLong metadataLookups = prepared.sourceCount.metadataLookups();
		// A metadata-lookup figure makes the cost exact; a negative figure is treated as unusable
		// and yields no plan.
		if (metadataLookups.isPresent()) {
			if (metadataLookups.getAsLong() < 0L) {
				return null;
			}
			low = expected = high = metadataLookups.getAsLong();
			properties = "INDEXED_COUNT[metadataLookups=" + metadataLookups.getAsLong() + "]";
		} else {
			low = prepared.sourceCount.workUnitsLow();
			expected = prepared.sourceCount.workUnits();
			high = prepared.sourceCount.workUnitsHigh();
			// These negated comparisons also reject NaN, because every comparison with NaN is
			// false.
			if (!(low >= 0.0) || !(expected >= low) || !(high >= expected) || !Double.isFinite(high)) {
				return null;
			}
			properties = "INDEXED_COUNT[indexPageReads=" + low + ".." + high + "]";
		}
		return new NativeAggregatePhysicalPlan(pattern, NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE,
				new NativeAggregatePhysicalPlan.Producer() {
					@Override
			public NativeAggregatePhysicalPlan.Work quote(RowState row) {
				row.cancellation.check();
				NativeAggregateCostQuotes.Input operations = new NativeAggregateCostQuotes.Input(0, 0, 0, 0, 0, 0, 0,
						LmdbNativeCostVector.builder()
						.add(LmdbNativeCostVector.Feature.INDEX_SEEK, low, expected, high)
						.build());
				return new NativeAggregatePhysicalPlan.Work(operations, LmdbNativeCostVector.zero());
			}

					@Override
					public String properties() {
						return properties;
					}
				});
	}

	NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(PreparedCount prepared) {
		return prepared == null ? null
				: new NativeAggregatePhysicalPlan.ColdAnchor(
						"the exact snapshot-valid predicate count answers the whole ungrouped count without enumerating solution rows",
						"execution retains one scalar count and emits at most one global result mapping");
	}

	PreparedCount prepare(RowState row) {
		row.cancellation.check();
		// Conflicting constants mean zero matches; prepare leaves that case to countFromSource,
		// which returns 0 for it.
		if (conflictingConstant(pattern.s, row) || conflictingConstant(pattern.p, row)
				|| conflictingConstant(pattern.o, row) || conflictingConstant(pattern.c, row)) {
			return null;
		}
		if (pattern.contexts.isEmpty()) {
			return null;
		}
		if (pattern.contexts.isFixed() || pattern.namedContextScope) {
			return null;
		}
		long subject = pattern.s.lookup(row.slots);
		long predicate = pattern.p.lookup(row.slots);
		long object = pattern.o.lookup(row.slots);
		long context = pattern.c.lookup(row.slots);
		// Only a predicate-only pattern is prepared, with subject, object and context unbound and
		// a positive predicate id, such as ?s <p> ?o across all contexts.
		if (subject != -1L || predicate <= 0L || object != -1L || context != -1L) {
			return null;
		}
		NativeLmdbQuerySource.PreparedPredicateCount sourceCount = row.source.prepareExactPredicateCount(predicate);
		row.cancellation.check();
		return sourceCount == null ? null
				: new PreparedCount(sourceCount, subject, predicate, object, context);
	}

	long count(RowState row) throws IOException {
		return countFromSource(row);
	}

	Long count(RowState row, PreparedCount prepared) throws IOException {
		row.cancellation.check();
		if (prepared != null) {
			if (conflictingConstant(pattern.s, row) || conflictingConstant(pattern.p, row)
					|| conflictingConstant(pattern.o, row) || conflictingConstant(pattern.c, row)
					|| pattern.contexts.isEmpty()) {
				// A conflict or an empty context list means no matches, whatever the prepared
				// count would report.
				return 0L;
			}
			// A row whose ids differ from the prepared ones returns null so the caller can choose
			// another route; an absent execute result likewise yields null.
			if (pattern.s.lookup(row.slots) != prepared.subject || pattern.p.lookup(row.slots) != prepared.predicate
					|| pattern.o.lookup(row.slots) != prepared.object
					|| pattern.c.lookup(row.slots) != prepared.context) {
				return null;
			}
			row.cancellation.check();
			OptionalLong count = prepared.sourceCount.execute();
			row.cancellation.check();
			return count.isPresent() ? count.getAsLong() : null;
		}
		return countFromSource(row);
	}

	private long countFromSource(RowState row) throws IOException {
		if (conflictingConstant(pattern.s, row) || conflictingConstant(pattern.p, row)
				|| conflictingConstant(pattern.o, row) || conflictingConstant(pattern.c, row)) {
			return 0L;
		}
		if (pattern.contexts.isEmpty()) {
			return 0L;
		}
		long subject = pattern.s.lookup(row.slots);
		long predicate = pattern.p.lookup(row.slots);
		long object = pattern.o.lookup(row.slots);
		long context = pattern.c.lookup(row.slots);
		// In named scope, a row that binds the null context matches nothing.
		if (pattern.namedContextScope && context == 0L) {
			return 0L;
		}
		if (contexts != null) {
			if (context != -1L) {
				return pattern.contexts.contains(context)
						? row.source.count(subject, predicate, object, context) : 0L;
			}
			long count = 0L;
			row.cancellation.check();
			// Deadline and cancellation are polled before the loop and after each context, with
			// the number of contexts done so far; addExact throws on overflow rather than
			// wrapping.
			LmdbNativeProbeDeadline.poll(0);
			for (int i = 0; i < contexts.length; i++) {
				count = Math.addExact(count, row.source.count(subject, predicate, object, contexts[i]));
				row.cancellation.poll(i + 1);
				LmdbNativeProbeDeadline.poll(i + 1);
			}
			return count;
		}
		long count = row.source.count(subject, predicate, object, context);
		if (pattern.namedContextScope && context == -1L) {
			// With an unbound context in named scope, the total across all contexts minus the
			// null-context count gives the named count; for example, 10 overall with 3 in the
			// default graph gives 7.
			count = Math.subtractExact(count, row.source.count(subject, predicate, object, 0L));
		}
		return count;
	}

	private static boolean conflictingConstant(Term term, RowState row) {
		// A conflict needs all three conditions: the term binds a constant, it has a slot, and the
		// row already holds a different bound value in that slot.
		return term.bindConstant && term.slot >= 0
				&& row.slots[term.slot] != -1L && row.slots[term.slot] != term.constant;
	}
}
