/*
 * Plans the scan of one quad pattern (subject, predicate, object and context terms) against an
 * LMDB statement source, turns matching quads into slot bindings and estimates how many rows and
 * how much work that scan costs. The opening methods look each term up in the row's slots, where
 * -1 means unbound. They then choose an empty, existence-check, single-iterator or per-context
 * cursor, and wrap the result in a "scan" phase span that is closed if opening throws. The
 * estimating methods draw on, in turn, the static estimate, predicate fan-out statistics from the
 * source, the index access profile, or fixed pseudo-cardinalities. Instances are immutable;
 * withOrder returns a reordered copy.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class PatternPlan implements SlotPlan {
	/**
	 * The four pattern positions in quad order; each is a constant, a slot reference, or both when
	 * a constant is also bound into a slot.
	 */
	final Term s;
	final Term p;
	final Term o;
	final Term c;
	/**
	 * Allowed context ids; when fixed, an unbound context is expanded into one scan per listed id.
	 */
	final ContextConstraint contexts;
	/**
	 * When true, context id 0 is rejected while opening and, unless contexts are fixed, while
	 * binding.
	 */
	final boolean namedContextScope;
	final StatementOrder statementOrder;
	final String indexName;
	final LmdbKeyRange range;
	/**
	 * One bit per slot referenced by any term, e.g. s in slot 0 and o in slot 3 give 0b1001.
	 */
	final long producedMask;
	/**
	 * Planner-supplied row count, used only while it is finite and none of the produced slots are
	 * bound.
	 */
	final double staticEstimate;
	/**
	 * May be null, in which case work estimation can give only lower bounds.
	 */
	final NativeLmdbQuerySource.IndexAccessProfile accessProfile;

	PatternPlan(Term s, Term p, Term o, Term c, ContextConstraint contexts, boolean namedContextScope,
			double staticEstimate) {
		// Defaults to no statement order, an empty index name, no key range and no access profile.
		this(s, p, o, c, contexts, namedContextScope, null, "", staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c, ContextConstraint contexts, boolean namedContextScope,
			String indexName, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, null, indexName, staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c, ContextConstraint contexts, boolean namedContextScope,
			StatementOrder statementOrder, String indexName, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, statementOrder, indexName, null, staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c, ContextConstraint contexts, boolean namedContextScope,
			StatementOrder statementOrder, String indexName, LmdbKeyRange range, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, statementOrder, indexName, range, staticEstimate, null);
	}

	PatternPlan(Term s, Term p, Term o, Term c, ContextConstraint contexts, boolean namedContextScope,
			StatementOrder statementOrder, String indexName, LmdbKeyRange range, double staticEstimate,
			NativeLmdbQuerySource.IndexAccessProfile accessProfile) {
		// Every other constructor funnels into this one, so producedMask is always derived from
		// the four terms.
		this.s = s;
		this.p = p;
		this.o = o;
		this.c = c;
		this.contexts = contexts;
		this.namedContextScope = namedContextScope;
		this.statementOrder = statementOrder;
		this.indexName = indexName;
		this.range = range;
		long mask = 0L;
		if (s.hasSlot()) {
			mask |= 1L << s.slot;
		}
		if (p.hasSlot()) {
			mask |= 1L << p.slot;
		}
		if (o.hasSlot()) {
			mask |= 1L << o.slot;
		}
		if (c.hasSlot()) {
			mask |= 1L << c.slot;
		}
		producedMask = mask;
		this.staticEstimate = staticEstimate;
		this.accessProfile = accessProfile;
	}

	PatternPlan withOrder(StatementOrder order, String selectedIndex) {
		// Keeps the range, estimate and access profile, so only the order and index name change.
		return new PatternPlan(s, p, o, c, contexts, namedContextScope, order, selectedIndex, range, staticEstimate,
				accessProfile);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// The identity check against the shared EMPTY cursor lets callers get the shared empty row
		// cursor and skip allocating a wrapper.
		PatternCursor cursor = openRaw(row);
		return cursor == PatternCursor.EMPTY ? EmptyCursor.INSTANCE : new PatternRowCursor(this, row, cursor);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		// A wildcard-predicate batch path takes over when it applies; a null return means it does
		// not, and the generic pattern cursor is used.
		BatchCursor wildcard = LmdbWildcardPredicateBatch.tryOpenPayload(this, row, capacity);
		if (wildcard != null) {
			return wildcard;
		}
		PatternCursor cursor = openRaw(row);
		return cursor == PatternCursor.EMPTY ? EmptyBatchCursor.INSTANCE
				: new PatternBatchCursor(this, row, cursor, capacity);
	}

	PatternCursor openRaw(RowState row) throws IOException {
		return openRaw(row, null, null);
	}

	PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		return openRaw(row, probe, null);
	}

	PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe, PatternCursor reusable)
			throws IOException {
		// Ordinary opens are never existence-only, so a fully bound pattern with several possible
		// contexts still scans.
		return openRawTraced(row, probe, false, reusable);
	}

	/**
	 * Like openRaw, but each position may be narrowed by an id from the restriction frame; -1 from
	 * idFor means that position is not restricted.
	 */
	PatternCursor openRawRestricted(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			PatternCursor reusable, NativeRestrictionFrame restrictions) throws IOException {
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long sr = restrictions.idFor(s);
		long pr = restrictions.idFor(p);
		long or = restrictions.idFor(o);
		NativeTermAuthority authority = row.termAuthority();
		// A bound value that conflicts with its restriction can match nothing, so no scan is
		// opened.
		if (NativeRestrictionFrame.conflicts(subj, sr, authority)
				|| NativeRestrictionFrame.conflicts(pred, pr, authority)
				|| NativeRestrictionFrame.conflicts(obj, or, authority)) {
			return PatternCursor.empty();
		}
		long context = c.lookup(row.slots);
		// An unbound context falls back to the first listed id, so this path scans a single
		// context and needs contexts.ids to be non-empty.
		if (context == -1L) {
			context = contexts.ids[0];
		}
		if ((namedContextScope && context == 0L) || !contexts.contains(context)) {
			return PatternCursor.empty();
		}
		NativeExecutionPhaseEvent.Span scanStage = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		// A restriction id replaces the row's value for its position. On success the span passes
		// to the cursor; on any failure it is closed here before rethrowing.
		try {
			return singleCursor(reusable, openIterator(row.source, probe,
					sr == -1L ? subj : sr,
					pr == -1L ? pred : pr,
					or == -1L ? obj : or,
					context, adjacencyAccessObserver(row),
					row.encounterOrderRequired, row.directLmdbSweep))
					.withResidualRange(range)
					.withCancellation(row.cancellation)
					.withExecutionPhase(scanStage);
		} catch (IOException | RuntimeException | Error failure) {
			scanStage.close();
			throw failure;
		}
	}

	PatternCursor openRawForExistence(RowState row) throws IOException {
		// Existence-only mode lets a fully bound pattern use has checks across several fixed
		// contexts instead of a scan.
		return openRawTraced(row, null, true, null);
	}

	private PatternCursor openRawTraced(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			boolean existenceOnly, PatternCursor reusable) throws IOException {
		NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		// The residual range, cancellation and phase span are attached after the raw cursor is
		// chosen, so every branch of openRaw gets them.
		try {
			return openRaw(row, probe, existenceOnly, reusable)
					.withResidualRange(range)
					.withCancellation(row.cancellation)
					.withExecutionPhase(phase);
		} catch (IOException | RuntimeException | Error failure) {
			phase.close();
			throw failure;
		}
	}

	private PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe, boolean existenceOnly,
			PatternCursor reusable) throws IOException {
		// An empty context set can never match, so this is checked before any lookup.
		if (contexts.isEmpty()) {
			return PatternCursor.empty();
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);
		NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver = adjacencyAccessObserver(row);
		if (namedContextScope && context == 0L) {
			return PatternCursor.empty();
		}
		// When every slotted term is already bound, only the presence of a quad matters; that is
		// answered without a scan if the caller wants existence or at most one quad can match.
		if (doesNotProduceBindings(row.slots) && (existenceOnly || atMostOneQuadCanMatch(context))) {
			return openAsExistenceCheck(
					row.source, subj, pred, obj, context, accessObserver, reusable);
		}
		// With a fixed context list, a bound context must be a member; an unbound one opens one
		// scan per listed id.
		if (contexts.isFixed()) {
			if (context != -1L) {
				if (!contexts.contains(context)) {
					return PatternCursor.empty();
				}
				return singleCursor(reusable, openIterator(row.source, probe, subj, pred, obj, context,
						accessObserver, row.encounterOrderRequired, row.directLmdbSweep));
			}
			return openContexts(row.source, probe, subj, pred, obj, contexts.ids, accessObserver,
					row.encounterOrderRequired, reusable).withDirectLmdbSweep(row.directLmdbSweep);
		}
		// Without a fixed list, an unbound context stays -1 and the source scans all contexts.
		return singleCursor(reusable, openIterator(row.source, probe, subj, pred, obj, context,
				accessObserver, row.encounterOrderRequired, row.directLmdbSweep));
	}

	/**
	 * Returns the concrete quad (with -1 for unbound positions) for a plain unordered, unranged
	 * scan that can be partitioned. It returns null for ordered or ranged plans, empty contexts, a
	 * rejected default context, the existence-check case, or a fixed list of more than one id with
	 * the context unbound.
	 */
	long[] partitionableScanQuad(RowState row) {
		if (statementOrder != null || range != null || contexts.isEmpty()) {
			return null;
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);
		if (namedContextScope && context == 0L) {
			return null;
		}
		if (doesNotProduceBindings(row.slots) && atMostOneQuadCanMatch(context)) {
			return null;
		}
		if (contexts.isFixed()) {
			if (context == -1L) {
				if (contexts.ids.length != 1) {
					return null;
				}
				// A single fixed context is substituted for the unbound one, e.g. contexts {7}
				// give a quad ending in 7.
				context = contexts.ids[0];
			} else if (!contexts.contains(context)) {
				return null;
			}
		}
		return new long[] { subj, pred, obj, context };
	}

	/**
	 * Opens this pattern treating the slots in {@code unboundMask} as unbound.
	 */
	PatternCursor openRawUnbinding(RowState row, long unboundMask, NativeLmdbQuerySource.NativeProbe probe)
			throws IOException {
		// Same span handling as openRawTraced: the span is closed only when opening fails.
		NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		try {
			return openRawUnbindingInternal(row, unboundMask, probe)
					.withResidualRange(range)
					.withCancellation(row.cancellation)
					.withExecutionPhase(phase);
		} catch (IOException | RuntimeException | Error failure) {
			phase.close();
			throw failure;
		}
	}

	private PatternCursor openRawUnbindingInternal(RowState row, long unboundMask,
			NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		// Unlike openRaw, this path has no existence shortcut, never uses direct LMDB sweeps and
		// never reuses a cursor.
		if (contexts.isEmpty()) {
			return PatternCursor.empty();
		}
		// Slots named in unboundMask read as -1 even when the row holds a value, so they are
		// scanned as free variables.
		long subj = lookupUnbinding(s, row.slots, unboundMask);
		long pred = lookupUnbinding(p, row.slots, unboundMask);
		long obj = lookupUnbinding(o, row.slots, unboundMask);
		long context = lookupUnbinding(c, row.slots, unboundMask);
		NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver = adjacencyAccessObserver(row);
		if (namedContextScope && context == 0L) {
			return PatternCursor.empty();
		}
		if (contexts.isFixed()) {
			if (context != -1L) {
				if (!contexts.contains(context)) {
					return PatternCursor.empty();
				}
				return PatternCursor.single(openIterator(row.source, probe, subj, pred, obj, context,
						accessObserver, row.encounterOrderRequired, false));
			}
			return openContexts(row.source, probe, subj, pred, obj, contexts.ids, accessObserver,
					row.encounterOrderRequired, null);
		}
		return PatternCursor.single(openIterator(row.source, probe, subj, pred, obj, context,
				accessObserver, row.encounterOrderRequired, false));
	}

	private static PatternCursor singleCursor(PatternCursor reusable, RecordIterator iterator) {
		// Reusing a caller's cursor resets it in place instead of allocating a new single-iterator
		// cursor.
		return reusable == null ? PatternCursor.single(iterator) : reusable.resetSingle(iterator);
	}

	private static PatternCursor existsCursor(PatternCursor reusable, boolean exists, long subj, long pred,
			long obj, long context) {
		// A failed check always yields the shared empty cursor, even when a reusable cursor was
		// supplied.
		if (!exists) {
			return PatternCursor.empty();
		}
		return reusable == null ? PatternCursor.exists(true, subj, pred, obj, context)
				: reusable.resetExists(subj, pred, obj, context);
	}

	private RecordIterator openIterator(
			NativeLmdbQuerySource source,
			NativeLmdbQuerySource.NativeProbe probe,
			long subj,
			long pred,
			long obj,
			long context,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver,
			boolean encounterOrderRequired,
			boolean directLmdbSweep
	)
			throws IOException {
		// Access paths are chosen in priority order: direct sweep, explicit statement order, key
		// range, encounter order, probe, then a plain scan. The first that applies wins, so a
		// direct sweep ignores order and range here.
		if (directLmdbSweep) {
			return source.lmdbStatements(subj, pred, obj, context, accessObserver);
		}
		if (statementOrder != null) {
			return source.statements(statementOrder, subj, pred, obj, context, accessObserver);
		}
		if (range != null) {
			return source.statements(subj, pred, obj, context, range, accessObserver);
		}
		if (encounterOrderRequired) {
			return source.statementsInEncounterOrder(subj, pred, obj, context, accessObserver);
		}
		return probe != null
				? probe.open(subj, pred, obj, context, accessObserver)
				: source.statements(subj, pred, obj, context, accessObserver);
	}

	private PatternCursor openContexts(
			NativeLmdbQuerySource source,
			NativeLmdbQuerySource.NativeProbe probe,
			long subj,
			long pred,
			long obj,
			long[] contextIds,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver,
			boolean encounterOrderRequired,
			PatternCursor reusable
	)
			throws IOException {
		// Unordered plans hand all contexts to one multi-context cursor, which receives the range
		// and probe itself.
		if (statementOrder == null) {
			return reusable == null
					? PatternCursor.contexts(source, probe, subj, pred, obj, contextIds, range, accessObserver,
							encounterOrderRequired)
					: reusable.resetContexts(source, probe, subj, pred, obj, contextIds, range, accessObserver,
							encounterOrderRequired);
		}
		// Ordered plans open one ordered iterator per context and merge them by the same order, so
		// the combined stream stays sorted.
		List<RecordIterator> iterators = new ArrayList<>(contextIds.length);
		try {
			for (long contextId : contextIds) {
				iterators.add(source.statements(statementOrder, subj, pred, obj, contextId, accessObserver));
			}
			return singleCursor(reusable, OrderedRecordIterator.merge(iterators, statementOrder));
		} catch (IOException | RuntimeException | Error e) {
			// Iterators opened before the failure are closed so none leak; the original failure is
			// rethrown.
			for (RecordIterator iterator : iterators) {
				iterator.close();
			}
			throw e;
		}
	}

	private NativeLmdbQuerySource.AdjacencyAccessObserver adjacencyAccessObserver(RowState row) {
		// Telemetry comes from the runtime plan, keyed by this plan's explain description under
		// the row's layout, and is combined with any probe work observer on the row.
		NativeLmdbQuerySource.AdjacencyAccessObserver telemetry = row.runtimePlan == null
				? null
				: row.runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(this, row.layout));
		return combineAccessObservers(telemetry, row.probeWorkObserver);
	}

	static NativeLmdbQuerySource.AdjacencyAccessObserver combineAccessObservers(
			NativeLmdbQuerySource.AdjacencyAccessObserver first,
			NativeLmdbQuerySource.AdjacencyAccessObserver second) {
		// If either observer is null the other is returned as is, so two nulls give null and a
		// single observer is not wrapped.
		if (first == null || second == null) {
			return first == null ? second : first;
		}
		// Forwards every callback to first and then to second, with the same arguments.
		return new NativeLmdbQuerySource.AdjacencyAccessObserver() {
			@Override
			public void access(boolean used, String reason, StatementOrder order,
					long s, long p, long o, long c) {
				first.access(used, reason, order, s, p, o, c);
				second.access(used, reason, order, s, p, o, c);
			}

			@Override
			public void candidate(String source, String reason, StatementOrder order,
					long s, long p, long o, long c) {
				first.candidate(source, reason, order, s, p, o, c);
				second.candidate(source, reason, order, s, p, o, c);
			}

			@Override
			public void selected(boolean adjacency, String reason, StatementOrder order,
					long s, long p, long o, long c) {
				first.selected(adjacency, reason, order, s, p, o, c);
				second.selected(adjacency, reason, order, s, p, o, c);
			}

			@Override
			public void outranked(String source, String reason, StatementOrder order,
					long s, long p, long o, long c) {
				first.outranked(source, reason, order, s, p, o, c);
				second.outranked(source, reason, order, s, p, o, c);
			}

			@Override
			public void ineligible(String reason, StatementOrder order, long s, long p, long o,
					long c) {
				first.ineligible(reason, order, s, p, o, c);
				second.ineligible(reason, order, s, p, o, c);
			}

			@Override
			public void measurement(boolean adjacency, long scanned, long matched, long filtered,
					boolean censored) {
				first.measurement(adjacency, scanned, matched, filtered, censored);
				second.measurement(adjacency, scanned, matched, filtered, censored);
			}

			@Override
			public void measurement(boolean adjacency, long scanned, long matched, long filtered,
					boolean censored, boolean physicalScanCount) {
				first.measurement(adjacency, scanned, matched, filtered, censored,
						physicalScanCount);
				second.measurement(adjacency, scanned, matched, filtered, censored,
						physicalScanCount);
			}
		};
	}

	/**
	 * Constants win even when their slot is in unboundMask; a slot whose bit is set reads as -1.
	 * For example, with slot 2 and mask 0b100 the result is -1 whatever slots[2] holds.
	 */
	static long lookupUnbinding(Term term, long[] slots, long unboundMask) {
		if (term.isConstant()) {
			return term.constant;
		}
		if (term.slot >= 0 && (unboundMask & (1L << term.slot)) == 0L) {
			return slots[term.slot];
		}
		return -1L;
	}

	RowCursor open(RowState row, NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		// Same as open(RowState), but scans may go through the given probe.
		PatternCursor cursor = openRaw(row, probe);
		return cursor == PatternCursor.EMPTY ? EmptyCursor.INSTANCE : new PatternRowCursor(this, row, cursor);
	}

	/**
	 * Slots this pattern would newly bind, e.g. producedMask 0b1011 with boundMask 0b0011 gives
	 * 0b1000.
	 */
	long freshProducedMask(long boundMask) {
		return producedMask & ~boundMask;
	}

	/**
	 * Returns the first position (0 s, 1 p, 2 o, 3 c) whose term uses the slot, or -1 when none
	 * does.
	 */
	int quadPositionOfSlot(int slot) {
		if (s.slot == slot) {
			return 0;
		}
		if (p.slot == slot) {
			return 1;
		}
		if (o.slot == slot) {
			return 2;
		}
		if (c.slot == slot) {
			return 3;
		}
		return -1;
	}

	boolean hasRepeatedSlot() {
		// True when one variable appears in two positions; negative slots (no variable) never
		// count as repeats.
		return (s.slot >= 0 && (s.slot == p.slot || s.slot == o.slot || s.slot == c.slot))
				|| (p.slot >= 0 && (p.slot == o.slot || p.slot == c.slot))
				|| (o.slot >= 0 && o.slot == c.slot);
	}

	boolean rejectsNullContextAtBind() {
		// Mirrors the context rule in matchesRangeAndContext: binding must drop context 0 only
		// when the scope is named and contexts are not fixed.
		return namedContextScope && !contexts.isFixed();
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public double estimate(RowState row) {
		// The static estimate is used only when no slot of this pattern holds a runtime value and
		// it is finite; negative values are clamped to 0.
		double structural = structuralEstimate(row);
		if (!hasRuntimeBoundSlot(row) && Double.isFinite(staticEstimate)) {
			return Math.max(0.0, staticEstimate);
		}
		return structural;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// An empty context set or a known synthetic id in any position means no physical work at
		// all.
		if (contexts.isEmpty() || hasKnownSyntheticProbe(row, boundMask)) {
			return LmdbNativeWork.ZERO;
		}
		// A synthetic source with a produced slot that is bound only hypothetically (in boundMask
		// but not yet in the row) may need no physical work, so lower bounds drop to 0.
		boolean hypotheticalSynthetic = row != null
				&& row.source instanceof SyntheticValueSource
				&& (producedMask & boundMask & ~row.boundMask()) != 0L;
		// The row estimate serves here only as a validity check and, when there is no row, as the
		// exact work of 8 plus rows.
		double rows = workRowsForBoundMask(boundMask, row == null ? null : row.source);
		if (!Double.isFinite(rows) || rows < 0.0) {
			return LmdbNativeWork.atLeast(!hypotheticalSynthetic
					&& (row == null || accessProfile == null || !accessProfile.adjacencyPossible())
					? 8.0 : 0.0);
		}
		if (row == null) {
			return LmdbNativeWork.exact(8.0 + rows);
		}
		if (accessProfile == null) {
			return LmdbNativeWork.atLeast(hypotheticalSynthetic ? 0.0 : 8.0);
		}
		// Bits 1, 2, 4 and 8 mark subject, predicate, object and context as known, the same layout
		// as physicalMask.
		int mask = (termKnown(s, boundMask) ? 1 : 0)
				| (termKnown(p, boundMask) ? 2 : 0)
				| (termKnown(o, boundMask) ? 4 : 0)
				| (termKnown(c, boundMask) ? 8 : 0);
		long hypothetical = boundMask & ~row.boundMask();
		// varying marks positions known only through hypothetical bindings, which may or may not
		// be bound when the scan actually runs.
		int varying = (termHypothetical(s, hypothetical) ? 1 : 0)
				| (termHypothetical(p, hypothetical) ? 2 : 0)
				| (termHypothetical(o, hypothetical) ? 4 : 0)
				| (termHypothetical(c, hypothetical) ? 8 : 0);
		double low = Double.POSITIVE_INFINITY;
		double high = 0.0;
		// Walks every subset of varying with (subset - 1) & varying, e.g. 0b101 gives 5, 4, 1, 0.
		// It keeps the lowest low and highest high over those alternatives and stops after the
		// empty subset.
		for (int subset = varying;; subset = (subset - 1) & varying) {
			LmdbNativeWork alternative = physicalWorkForMask(mask & ~varying | subset, hypotheticalSynthetic);
			low = Math.min(low, alternative.low());
			high = Math.max(high, alternative.high());
			if (subset == 0) {
				return LmdbNativeWork.between(low, high);
			}
		}
	}

	private boolean termHypothetical(Term term, long hypothetical) {
		return !term.isConstant() && term.slot >= 0 && (hypothetical & (1L << term.slot)) != 0L;
	}

	private LmdbNativeWork physicalWorkForMask(int mask, boolean hypotheticalSynthetic) {
		// An unknown context under a fixed list means one scan per listed id. After that each scan
		// has a concrete context, so the context bit is then treated as known.
		int scans = contexts.isFixed() && (mask & 8) == 0 ? contexts.ids.length : 1;
		if (contexts.isFixed()) {
			mask |= 8;
		}
		int prefix = accessProfile.prefixMask(statementOrder, mask);
		// Seek cost is 8 per source per scan, e.g. 2 sources and 3 scans give 48.
		double seek = 8.0 * accessProfile.sources() * scans;
		// A negative prefix means the profile has no usable index prefix, so only a lower bound is
		// given, and that bound is 0 when adjacency might still serve the scan.
		if (prefix < 0) {
			return LmdbNativeWork.atLeast(!accessProfile.adjacencyPossible()
					&& !hypotheticalSynthetic ? seek : 0.0);
		}
		double sourceRows = (double) accessProfile.entries() * scans;
		// An adjacency predicate work value other than -1 marks a universal adjacency path, for
		// which ordered or ranged access gives only a lower bound of 0.
		boolean universalAdjacency = accessProfile.adjacencyPredicateWork() != -1L;
		if (universalAdjacency && (range != null || statementOrder != null)) {
			return LmdbNativeWork.atLeast(0.0);
		}
		// No known position, no range and no universal adjacency means a full scan whose cost is
		// exactly seek plus all entries.
		if (range == null && mask == 0 && !universalAdjacency) {
			return LmdbNativeWork.exact(seek + sourceRows);
		}
		// With universal adjacency and none of s, p or o known, -2 means the directory work is
		// unknown. Otherwise the upper bound adds the directory work per scan and scales rows by
		// 9.
		if (range == null && (mask & 7) == 0 && universalAdjacency) {
			double lower = mask == 0 ? sourceRows : 0.0;
			if (accessProfile.adjacencyPredicateWork() == -2L) {
				return LmdbNativeWork.atLeast(lower);
			}
			double directory = (double) accessProfile.adjacencyPredicateWork() * scans;
			return LmdbNativeWork.between(lower, seek + (sourceRows + directory) * 9.0);
		}
		// Node adjacency needs no range, no order or predicate order, an unknown predicate, and a
		// known subject or object whose direction reports non-negative adjacency work.
		boolean nodeAdjacency = range == null
				&& (statementOrder == null || statementOrder == StatementOrder.P)
				&& (mask & 2) == 0
				&& ((mask & 1) != 0 && accessProfile.outgoingAdjacencyWork() >= 0L
						|| (mask & 4) != 0 && accessProfile.incomingAdjacencyWork() >= 0L);
		boolean mayUseAdjacency = accessProfile.adjacencyPossible() && (mask & 7) != 0;
		// When adjacency is possible for a bound position but node adjacency does not apply, the
		// cost cannot be bounded above.
		if (mayUseAdjacency && !nodeAdjacency) {
			return LmdbNativeWork.atLeast(0.0);
		}
		double projectionWork = 0.0;
		if (nodeAdjacency && (mask & 1) != 0 && accessProfile.outgoingAdjacencyWork() >= 0L) {
			projectionWork += accessProfile.outgoingAdjacencyWork();
		}
		if (nodeAdjacency && (mask & 4) != 0 && accessProfile.incomingAdjacencyWork() >= 0L) {
			projectionWork += accessProfile.incomingAdjacencyWork();
		}
		// Rows cost 1 each when every known position lies in the index prefix and no range
		// applies, else 9, e.g. 1000 entries cost 1000 or 9000.
		double scanWork = sourceRows * ((mask & ~prefix) == 0 && range == null ? 1d : 9d);
		// The seek cost is a firm lower bound only when neither adjacency nor a hypothetical
		// synthetic binding could avoid it.
		double lower = !mayUseAdjacency && !hypotheticalSynthetic ? seek : 0.0;
		return LmdbNativeWork.between(lower, seek + scanWork + projectionWork * scans);
	}

	private boolean hasKnownSyntheticProbe(RowState row, long boundMask) {
		// Only a synthetic source can report synthetic ids; any other source never short-circuits.
		if (row == null || !(row.source instanceof SyntheticValueSource)) {
			return false;
		}
		SyntheticValueSource source = (SyntheticValueSource) row.source;
		return isKnownSynthetic(s, source, row, boundMask)
				|| isKnownSynthetic(p, source, row, boundMask)
				|| isKnownSynthetic(o, source, row, boundMask)
				|| isKnownSynthetic(c, source, row, boundMask);
	}

	private boolean isKnownSynthetic(Term term, SyntheticValueSource source, RowState row, long boundMask) {
		// A slot counts only when it is in boundMask and also bound in the row, since synthetic
		// status is read from the row's actual value.
		return (term.isConstant()
				|| (term.slot >= 0 && (boundMask & row.boundMask() & (1L << term.slot)) != 0L))
				&& source.synthetic(term.lookup(row.slots));
	}

	LmdbNativeWork.RowBounds rowBounds(RowState row, long boundMask) {
		// Lower and upper bounds on emitted rows, with the upper bound being all profile entries
		// across every scan.
		if (contexts.isEmpty() || hasKnownSyntheticProbe(row, boundMask)) {
			return LmdbNativeWork.RowBounds.ZERO;
		}
		if (accessProfile == null) {
			return LmdbNativeWork.RowBounds.UNKNOWN;
		}
		int scans = contexts.isFixed() ? contexts.ids.length : 1;
		double upper = (double) accessProfile.entries() * scans;
		int slots = (s.hasSlot() ? 1 : 0) + (p.hasSlot() ? 1 : 0)
				+ (o.hasSlot() ? 1 : 0) + (c.hasSlot() ? 1 : 0);
		// The lower bound equals the upper bound only for a pattern of distinct, unbound,
		// unconstrained variables. The bit-count check excludes repeated slots, and any summary
		// cell on a produced slot removes the guarantee.
		boolean allRows = row != null
				&& range == null
				&& !namedContextScope
				&& !contexts.isFixed()
				&& !s.isConstant() && !p.isConstant() && !o.isConstant() && !c.isConstant()
				&& (producedMask & boundMask) == 0L
				&& Long.bitCount(producedMask) == slots;
		if (allRows) {
			// Visits each set bit by clearing the lowest one per step.
			for (long remaining = producedMask; remaining != 0L; remaining &= remaining - 1L) {
				if (row.summaryCell(Long.numberOfTrailingZeros(remaining)) != null) {
					allRows = false;
					break;
				}
			}
		}
		return new LmdbNativeWork.RowBounds(allRows ? upper : 0.0, upper);
	}

	double estimateForBoundMask(long boundMask) {
		return estimateForBoundMask(boundMask, null);
	}

	double estimateForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		// Static estimate first, fan-out statistics second, pseudo-cardinalities last.
		if ((producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)) {
			return Math.max(0.0, staticEstimate);
		}
		OptionalDouble fanOut = fanOutForBoundMask(boundMask, source);
		return fanOut.isPresent() ? fanOut.getAsDouble() : structuralEstimate(boundMask);
	}

	double workRowsForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		// With a source and something bound, the row count is capped by the static estimate, e.g.
		// 500 rows and an estimate of 120 give 120.
		double rows = estimateForBoundMask(boundMask, source);
		return source != null
				&& (producedMask & boundMask) != 0L
				&& Double.isFinite(staticEstimate)
				? Math.min(rows, Math.max(0.0, staticEstimate))
				: rows;
	}

	int physicalMask(long boundMask) {
		return (termKnown(s, boundMask) ? 1 : 0)
				| (termKnown(p, boundMask) ? 2 : 0)
				| (termKnown(o, boundMask) ? 4 : 0)
				| (termKnown(c, boundMask) ? 8 : 0);
	}

	/**
	 * How the estimated rows spread over the access: a scan, a structural guess, or a probe whose spread is
	 * bounded by the largest key run when that is known.
	 */
	LmdbNativeRowSpread rowSpread(long boundMask, NativeLmdbQuerySource source) {
		if ((producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)) {
			// Unbound produced slots with a finite static estimate mean a plain scan; no fan-out
			// evidence means a structural guess.
			return LmdbNativeRowSpread.SCAN;
		}
		if (fanOutForBoundMask(boundMask, source).isEmpty()) {
			return LmdbNativeRowSpread.STRUCTURAL;
		}
		double rows = estimateForBoundMask(boundMask, source);
		double largestRun = largestKeyRows(boundMask, source);
		// The spread is capped by the ratio of the largest key run to the mean rows, e.g. a run of
		// 41 over 5 rows gives 8.2.
		return rows > 0.0 && Double.isFinite(largestRun)
				? LmdbNativeRowSpread.PROBE.upAtMost(largestRun / rows)
				: LmdbNativeRowSpread.PROBE;
	}

	/**
	 * The row count of the largest single key run for a constant predicate with exactly one end known, from the
	 * adjacency key count and mean fan-out. Answers NaN when that evidence is missing.
	 */
	private double largestKeyRows(long boundMask, NativeLmdbQuerySource source) {
		boolean subjectKnown = termKnown(s, boundMask);
		if (!p.isConstant() || subjectKnown == termKnown(o, boundMask)) {
			return Double.NaN;
		}
		OptionalLong keys = source.adjacencyKeyDomainCardinality(p.constant, subjectKnown);
		OptionalDouble fanOut = source.meanFanOut(p.constant, subjectKnown);
		// Missing statistics or a non-positive key count give NaN. Otherwise, for example, 10 keys
		// with mean fan-out 3 hold 30 rows, so one key holds at most 1 + 10 * 2 = 21.
		if (keys.isEmpty() || fanOut.isEmpty() || keys.getAsLong() <= 0L) {
			return Double.NaN;
		}
		// Every other key holds at least one row, so one key holds at most the total minus (keys - 1).
		return 1.0 + keys.getAsLong() * Math.max(0.0, fanOut.getAsDouble() - 1.0);
	}

	boolean hasDirectEstimateForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		// True when estimateForBoundMask would answer from the static estimate or fan-out instead
		// of pseudo-cardinalities.
		return (producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)
				|| fanOutForBoundMask(boundMask, source).isPresent();
	}

	private OptionalDouble fanOutForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		// Fan-out applies only with a constant predicate and exactly one of subject and object
		// known; the known end picks the direction.
		if (source != null && p.isConstant()) {
			boolean subjectKnown = termKnown(s, boundMask);
			boolean objectKnown = termKnown(o, boundMask);
			return subjectKnown == objectKnown
					? OptionalDouble.empty() : validFanOut(source.meanFanOut(p.constant, subjectKnown));
		}
		return OptionalDouble.empty();
	}

	/**
	 * Multiplies per-position pseudo-cardinalities, e.g. a known subject and constant predicate
	 * with unknown object and context give 4096 * 256. With a fixed list and unknown context the
	 * count of listed ids is multiplied in as well.
	 */
	private long structuralEstimate(long boundMask) {
		long estimate = 1L;
		estimate = multiplyEstimate(estimate,
				termPseudoCardinality(s, boundMask, NativePatternField.SUBJECT));
		estimate = multiplyEstimate(estimate,
				termPseudoCardinality(p, boundMask, NativePatternField.PREDICATE));
		estimate = multiplyEstimate(estimate,
				termPseudoCardinality(o, boundMask, NativePatternField.OBJECT));
		estimate = multiplyEstimate(estimate,
				termPseudoCardinality(c, boundMask, NativePatternField.CONTEXT));
		if (contexts.isFixed()) {
			if (contexts.ids.length == 0) {
				return 0L;
			}
			if (!termKnown(c, boundMask)) {
				estimate = multiplyEstimate(estimate, contexts.ids.length);
			}
		}
		return estimate;
	}

	private long termPseudoCardinality(Term term, long boundMask, NativePatternField field) {
		// Known positions contribute 1; unknown ones get fixed weights of 4096 for subject or
		// object, 64 for predicate and 256 for context.
		if (termKnown(term, boundMask)) {
			return 1L;
		}
		return switch (field) {
			case SUBJECT, OBJECT -> 4096L;
			case PREDICATE -> 64L;
			case CONTEXT -> 256L;
		};
	}

	private boolean termKnown(Term term, long boundMask) {
		// Known means constant or a slot whose bit is set in boundMask, whatever value the row
		// holds.
		return term.isConstant() || (term.slot >= 0 && (boundMask & (1L << term.slot)) != 0L);
	}

	double structuralEstimate(RowState row) {
		// Row-based variant: the row's actual values decide what is known, and fan-out from the
		// source is tried before the pseudo-cardinalities.
		OptionalDouble fanOut = fanOutForRow(row);
		if (fanOut.isPresent()) {
			return fanOut.getAsDouble();
		}
		long estimate = 1L;
		estimate = multiplyEstimate(estimate, termPseudoCardinality(s, row.slots, NativePatternField.SUBJECT));
		estimate = multiplyEstimate(estimate, termPseudoCardinality(p, row.slots, NativePatternField.PREDICATE));
		estimate = multiplyEstimate(estimate, termPseudoCardinality(o, row.slots, NativePatternField.OBJECT));
		estimate = multiplyEstimate(estimate, termPseudoCardinality(c, row.slots, NativePatternField.CONTEXT));
		if (contexts.isFixed()) {
			if (contexts.ids.length == 0) {
				return 0.0;
			}
			if (c.lookup(row.slots) == -1L) {
				estimate = multiplyEstimate(estimate, contexts.ids.length);
			}
		}
		return estimate;
	}

	private OptionalDouble fanOutForRow(RowState row) {
		long predicate = p.lookup(row.slots);
		// Needs a bound predicate, a source and exactly one bound end of subject and object.
		if (predicate == -1L || row.source == null) {
			return OptionalDouble.empty();
		}
		long subject = s.lookup(row.slots);
		long object = o.lookup(row.slots);
		boolean subjectKnown = subject != -1L;
		boolean objectKnown = object != -1L;
		if (subjectKnown == objectKnown) {
			return OptionalDouble.empty();
		}
		boolean bySubject = subjectKnown;
		long key = bySubject ? subject : object;
		// An exact non-negative degree for the specific key is preferred over the predicate's mean
		// fan-out.
		OptionalLong exact = row.source.exactDegree(predicate, key, bySubject);
		if (exact.isPresent() && exact.getAsLong() >= 0L) {
			return OptionalDouble.of(exact.getAsLong());
		}
		return validFanOut(row.source.meanFanOut(predicate, bySubject));
	}

	private OptionalDouble validFanOut(OptionalDouble fanOut) {
		// NaN, infinite or negative fan-outs are discarded so callers fall back to structural
		// estimates.
		return fanOut.isPresent() && Double.isFinite(fanOut.getAsDouble()) && fanOut.getAsDouble() >= 0.0
				? fanOut : OptionalDouble.empty();
	}

	boolean hasRuntimeBoundSlot(RowState row) {
		// True when any slotted term already holds a value in this row, which disables the static
		// estimate.
		return termRuntimeBound(s, row.slots)
				|| termRuntimeBound(p, row.slots)
				|| termRuntimeBound(o, row.slots)
				|| termRuntimeBound(c, row.slots);
	}

	boolean termRuntimeBound(Term term, long[] slots) {
		return term.slot >= 0 && slots[term.slot] != -1L;
	}

	long multiplyEstimate(long left, long right) {
		// Saturates at this cap instead of overflowing; factors below 1 count as 1. For example,
		// 1048576 * 4096 is well under max / 4096 (34359738367), so it gives 4294967296.
		long max = 140737488355327L;
		if (left >= max / Math.max(1L, right)) {
			return max;
		}
		return left * Math.max(1L, right);
	}

	long termPseudoCardinality(Term term, long[] slots, NativePatternField field) {
		// Same weights as the boundMask variant, but a slot counts as known when the row holds a
		// value other than -1.
		if (term.isConstant()) {
			return 1L;
		}
		if (term.slot >= 0 && slots[term.slot] != -1L) {
			return 1L;
		}
		return switch (field) {
			case SUBJECT, OBJECT -> 4096L;
			case PREDICATE -> 64L;
			case CONTEXT -> 256L;
		};
	}

	PatternCursor openAsExistenceCheck(NativeLmdbQuerySource source, long subj, long pred, long obj,
			long context, NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, PatternCursor reusable)
			throws IOException {
		// With a fixed list, a bound context must be listed and present. An unbound one is probed
		// per listed id, and the first hit reports that id as the context.
		if (contexts.isFixed()) {
			if (context != -1L) {
				return existsCursor(reusable,
						contexts.contains(context) && source.has(subj, pred, obj, context, accessObserver),
						subj, pred, obj, context);
			}
			for (long contextId : contexts.ids) {
				if (source.has(subj, pred, obj, contextId, accessObserver)) {
					return existsCursor(reusable, true, subj, pred, obj, contextId);
				}
			}
			return PatternCursor.empty();
		}
		// Named scope with an unbound context opens a scan instead of a has check, so matches
		// carry their actual context id instead of -1.
		if (namedContextScope && context == -1L) {
			return singleCursor(reusable, source.statements(subj, pred, obj, context, accessObserver));
		}
		return existsCursor(reusable,
				source.has(subj, pred, obj, context, accessObserver), subj, pred, obj, context);
	}

	boolean doesNotProduceBindings(long[] slots) {
		// True when every slotted term is already bound in the row.
		return termDoesNotProduceBinding(s, slots)
				&& termDoesNotProduceBinding(p, slots)
				&& termDoesNotProduceBinding(o, slots)
				&& termDoesNotProduceBinding(c, slots);
	}

	boolean atMostOneQuadCanMatch(long context) {
		// With all of s, p and o bound, one quad at most matches when the context is bound or the
		// fixed list has no more than one id.
		return context != -1 || (contexts.isFixed() && contexts.ids.length <= 1);
	}

	boolean termDoesNotProduceBinding(Term term, long[] slots) {
		// Constants without a slot never produce a binding; a slotted term produces one only while
		// its slot is -1.
		return !term.hasSlot() || slots[term.slot] != -1;
	}

	boolean bind(long[] quad, RowState row) {
		// The quad is read from offset 0 in s, p, o, c order.
		return bind(quad, 0, row);
	}

	boolean bind(long[] quad, int offset, RowState row) {
		// The range and context checks run before any slot is written; the four binds then
		// short-circuit at the first rejected position.
		if (!matchesRangeAndContext(quad, offset)) {
			return false;
		}
		return bindTerm(s, quad[offset], row)
				&& bindTerm(p, quad[offset + 1], row)
				&& bindTerm(o, quad[offset + 2], row)
				&& bindTerm(c, quad[offset + 3], row);
	}

	/**
	 * Unlike bind, constants are compared against the quad and slots go through bindOrCheckTerm.
	 */
	boolean bindRestricted(long[] quad, RowState row) {
		return matchesRangeAndContext(quad, 0)
				&& bindCheckedTerm(s, quad[0], row)
				&& bindCheckedTerm(p, quad[1], row)
				&& bindCheckedTerm(o, quad[2], row)
				&& bindCheckedTerm(c, quad[3], row);
	}

	private static boolean bindCheckedTerm(Term term, long value, RowState row) {
		return (!term.isConstant() || term.constant == value)
				&& (!term.hasSlot() || row.bindOrCheckTerm(term.slot, value));
	}

	boolean matchesRangeAndContext(long[] quad, int offset) {
		// A ranged plan drops quads outside its key range; named scope with unfixed contexts then
		// drops context 0.
		if (range != null && !range.includes(quad, offset)) {
			return false;
		}
		return !namedContextScope || contexts.isFixed() || quad[offset + 3] != 0L;
	}

	boolean bindTerm(Term term, long id, RowState row) {
		if (term.isConstant()) {
			// A constant must equal the quad's id and, when bindConstant is set, is also written
			// to its slot; a variable with no slot accepts any id.
			return term.constant == id && (!term.bindConstant || row.bind(term.slot, id));
		}
		return term.slot < 0 || row.bind(term.slot, id);
	}

}
