/*
 * Runs one quad pattern against the LMDB statement store and feeds each matching quad back into a
 * row of slots. The plan holds four terms (constant or slot), a context constraint and an optional
 * statement order, key range and index access profile. Each open reads the terms' current slot
 * values from the row and picks one access: an existence probe, one iterator, a multi-context
 * cursor or an order-preserving merge. The chosen cursor is wrapped with the residual range,
 * cancellation and a "scan" phase event that the cursor then owns. The bind methods check each
 * returned quad against the range and context scope before writing its values into the row. The
 * estimate methods price rows and work for a mask of bound slots, trying a static estimate, then
 * measured fan-out from the source, then a saturating pseudo-cardinality product.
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
	 * Subject, predicate, object and context terms; lookup against the row's slots yields -1 when
	 * a term has no value yet, the same marker lookupUnbinding and termRuntimeBound use.
	 */
	final Term s, p, o, c;
	/**
	 * Allowed contexts: when fixed, only the listed ids may match and an unbound context is
	 * expanded over them; when empty, every open answers an empty cursor and every estimate
	 * answers zero.
	 */
	final ContextConstraint contexts;
	/**
	 * When true, context 0 (the default graph) never matches: opens with a bound context 0 return
	 * empty, and matchesRangeAndContext drops such quads unless the contexts are fixed.
	 */
	final boolean namedContextScope;
	/**
	 * Non-null forces ordered iterators, and with several fixed contexts a merge in this order; it
	 * also disables partitioned scans.
	 */
	final StatementOrder statementOrder;
	final String indexName;
	/**
	 * Checked again on every returned quad by withResidualRange and matchesRangeAndContext; it is
	 * handed to the source only when no order is set.
	 */
	final LmdbKeyRange range;
	/**
	 * One bit per slot index of any term that has a slot; a slot shared by two terms sets one bit.
	 * Example: subject in slot 0 and object in slot 3 give 0b1001 = 9.
	 */
	final long producedMask;
	/**
	 * Used as is only while no produced slot is bound; a non-finite value switches every estimate
	 * to fan-out or the structural product.
	 */
	final double staticEstimate;
	/**
	 * Null makes work bounds open-ended (atLeast) and row bounds UNKNOWN.
	 */
	final NativeLmdbQuerySource.IndexAccessProfile accessProfile;

	/**
	 * Shorter constructors fill in the defaults: no order, an empty index name, no range and no
	 * access profile.
	 */
	PatternPlan(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, null, "", staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope, String indexName, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, null, indexName, staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope, StatementOrder statementOrder, String indexName,
			double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, statementOrder, indexName, null, staticEstimate);
	}

	PatternPlan(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope, StatementOrder statementOrder, String indexName,
			LmdbKeyRange range, double staticEstimate) {
		this(s, p, o, c, contexts, namedContextScope, statementOrder, indexName, range, staticEstimate, null);
	}

	PatternPlan(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope, StatementOrder statementOrder, String indexName,
			LmdbKeyRange range, double staticEstimate, NativeLmdbQuerySource.IndexAccessProfile accessProfile) {
		this.s = s;
		this.p = p;
		this.o = o;
		this.c = c;
		this.contexts = contexts;
		this.namedContextScope = namedContextScope;
		this.statementOrder = statementOrder;
		this.indexName = indexName;
		this.range = range;
		// Terms without a slot add nothing, so a pattern of constants only produces a mask of 0.
		long m = 0L;
		if (s.hasSlot()) {
			m |= 1L << s.slot;
		}
		if (p.hasSlot()) {
			m |= 1L << p.slot;
		}
		if (o.hasSlot()) {
			m |= 1L << o.slot;
		}
		if (c.hasSlot()) {
			m |= 1L << c.slot;
		}
		this.producedMask = m;
		this.staticEstimate = staticEstimate;
		this.accessProfile = accessProfile;
	}

	/**
	 * Copies everything except order and index name; the produced mask comes out the same because
	 * the terms are unchanged.
	 */
	PatternPlan withOrder(StatementOrder order, String index) {
		return new PatternPlan(s, p, o, c, contexts, namedContextScope, order, index, range, staticEstimate,
				accessProfile);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// PatternCursor.EMPTY is compared by identity, so only that shared sentinel maps to the
		// shared empty row cursor.
		var raw = openRaw(row);
		return raw == PatternCursor.EMPTY ? EmptyCursor.INSTANCE : new PatternRowCursor(this, row, raw);
	}

	@Override
	public BatchCursor openBatch(RowState row, int maxRows) throws IOException {
		// The wildcard-predicate batch path is tried first; null means it does not apply and the
		// general cursor is used.
		var wildcard = LmdbWildcardPredicateBatch.tryOpenPayload(this, row, maxRows);
		if (wildcard != null) {
			return wildcard;
		}
		var raw = openRaw(row);
		return raw == PatternCursor.EMPTY ? EmptyBatchCursor.INSTANCE
				: new PatternBatchCursor(this, row, raw, maxRows);
	}

	PatternCursor openRaw(RowState row) throws IOException {
		return openRaw(row, null, null);
	}

	PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		return openRaw(row, probe, null);
	}

	/**
	 * Every public openRaw overload goes through openRawTraced with forExistence false, so a fully
	 * bound pattern turns into an existence probe only when at most one quad can match.
	 */
	PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			PatternCursor reusable) throws IOException {
		return openRawTraced(row, probe, false, reusable);
	}

	/**
	 * Like openRaw, but ids from the restriction frame override the row's values for subject,
	 * predicate and object; a conflict between a row value and a restriction id means nothing can
	 * match.
	 */
	PatternCursor openRawRestricted(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			PatternCursor reusable, NativeRestrictionFrame restrictions) throws IOException {
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		// An id of -1 means no restriction for that term, and the row's own value is kept in the
		// call below.
		long sr = restrictions.idFor(s);
		long pr = restrictions.idFor(p);
		long or = restrictions.idFor(o);
		NativeTermAuthority authority = row.termAuthority();
		if (NativeRestrictionFrame.conflicts(subj, sr, authority)
				|| NativeRestrictionFrame.conflicts(pred, pr, authority)
				|| NativeRestrictionFrame.conflicts(obj, or, authority)) {
			return PatternCursor.empty();
		}
		long context = c.lookup(row.slots);
		// An unbound context takes the first listed context id, and the membership check below
		// still applies to it.
		if (context == -1L) {
			context = contexts.ids[0];
		}
		if ((namedContextScope && context == 0L) || !contexts.contains(context)) {
			return PatternCursor.empty();
		}
		var scanStage = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		// The phase event is opened before the cursor; on success the cursor takes it over through
		// withExecutionPhase, so it is closed here only when opening fails.
		try {
			return singleCursor(reusable, openIterator(
					row, probe,
					sr == -1L ? subj : sr,
					pr == -1L ? pred : pr,
					or == -1L ? obj : or,
					context, adjacencyAccessObserver(row),
					row.encounterOrderRequired, row.directLmdbSweep))
					.withResidualRange(range)
					.withCursorCancellation(row.cursorCancellation())
					.withCancellation(row.cancellation)
					.withExecutionPhase(scanStage);
		} catch (IOException | RuntimeException | Error failure) {
			scanStage.close();
			throw failure;
		}
	}

	/** Opens the pattern, answering by an existence check whenever it binds nothing new. */
	PatternCursor openRawForExistence(RowState row) throws IOException {
		return openRawTraced(row, null, true, null);
	}

	/**
	 * Adds the same residual range, cancellation and scan phase wrappers as openRawRestricted; the
	 * phase event is closed here only if opening throws.
	 */
	private PatternCursor openRawTraced(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			boolean forExistence, PatternCursor reusable) throws IOException {
		var scanStage = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		try {
			return openRaw(row, probe, forExistence, reusable)
					.withResidualRange(range)
					.withCursorCancellation(row.cursorCancellation())
					.withCancellation(row.cancellation)
					.withExecutionPhase(scanStage);
		} catch (IOException | RuntimeException | Error failure) {
			scanStage.close();
			throw failure;
		}
	}

	/**
	 * Steps run in a fixed order: empty contexts, default graph under named scope, existence
	 * shortcut, fixed-context handling, and last a single iterator whose context may still be -1
	 * to match any context.
	 */
	private PatternCursor openRaw(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			boolean forExistence, PatternCursor reusable) throws IOException {
		if (contexts.isEmpty()) {
			return PatternCursor.empty();
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);
		var accessObserver = adjacencyAccessObserver(row);
		if (namedContextScope && context == 0L) {
			return PatternCursor.empty();
		}
		// Example: every term is constant or already bound and the context is bound, so one has()
		// probe replaces an iterator; with two fixed contexts and an unbound context the probe is
		// used only when forExistence asks for it.
		if (doesNotProduceBindings(row.slots) && (forExistence || atMostOneQuadCanMatch(context))) {
			return openAsExistenceCheck(row, subj, pred, obj, context, accessObserver, reusable);
		}
		if (contexts.isFixed()) {
			if (context != -1L) {
				if (!contexts.contains(context)) {
					return PatternCursor.empty();
				}
				return singleCursor(reusable, openIterator(row, probe, subj, pred, obj, context, accessObserver,
						row.encounterOrderRequired, row.directLmdbSweep));
			}
			// openContexts has no direct-sweep parameter, so the flag is set on the cursor it
			// returns.
			return openContexts(row, probe, subj, pred, obj, contexts.ids, accessObserver,
					row.encounterOrderRequired, reusable)
							.withDirectLmdbSweep(row.directLmdbSweep);
		}
		return singleCursor(reusable, openIterator(row, probe, subj, pred, obj, context, accessObserver,
				row.encounterOrderRequired, row.directLmdbSweep));
	}

	/**
	 * Gives the concrete quad, with -1 for unbound positions, that a plain scan would use, or null
	 * when the access is not a single plain scan. Example: fixed contexts {5} with an unbound
	 * context give context 5; two fixed contexts give null.
	 */
	long[] partitionableScanQuad(RowState row) {
		if (statementOrder != null || range != null || contexts.isEmpty()) {
			return null;
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);
		// A default-graph context under named scope matches nothing, and the existence-check case
		// is never scanned, so neither can be split.
		if ((namedContextScope && context == 0L)
				|| (doesNotProduceBindings(row.slots) && atMostOneQuadCanMatch(context))) {
			return null;
		}
		if (contexts.isFixed()) {
			if (context == -1L) {
				if (contexts.ids.length != 1) {
					return null;
				}
				context = contexts.ids[0];
			} else if (!contexts.contains(context)) {
				return null;
			}
		}
		return new long[] { subj, pred, obj, context };
	}

	/**
	 * Opens as if the slots in unboundMask had no value even when the row holds one. Example:
	 * subject in slot 1 and mask 0b10 open with subject -1.
	 */
	PatternCursor openRawUnbinding(RowState row, long unboundMask, NativeLmdbQuerySource.NativeProbe probe)
			throws IOException {
		var scanStage = NativeExecutionPhaseEvent.inputStage("scan", row.cancellation);
		try {
			return openRawUnbindingInternal(row, unboundMask, probe)
					.withResidualRange(range)
					.withCursorCancellation(row.cursorCancellation())
					.withCancellation(row.cancellation)
					.withExecutionPhase(scanStage);
		} catch (IOException | RuntimeException | Error failure) {
			scanStage.close();
			throw failure;
		}
	}

	/**
	 * Unlike openRaw this path has no existence shortcut, no cursor reuse and never uses the
	 * direct LMDB sweep (false is always passed).
	 */
	private PatternCursor openRawUnbindingInternal(RowState row, long unboundMask,
			NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		if (contexts.isEmpty()) {
			return PatternCursor.empty();
		}
		long subj = lookupUnbinding(s, row.slots, unboundMask);
		long pred = lookupUnbinding(p, row.slots, unboundMask);
		long obj = lookupUnbinding(o, row.slots, unboundMask);
		long context = lookupUnbinding(c, row.slots, unboundMask);
		var accessObserver = adjacencyAccessObserver(row);
		if (namedContextScope && context == 0L) {
			return PatternCursor.empty();
		}
		if (contexts.isFixed()) {
			if (context != -1L) {
				if (!contexts.contains(context)) {
					return PatternCursor.empty();
				}
				return PatternCursor.single(openIterator(row, probe, subj, pred, obj, context, accessObserver,
						row.encounterOrderRequired, false));
			}
			return openContexts(row, probe, subj, pred, obj, contexts.ids, accessObserver,
					row.encounterOrderRequired, null);
		}
		return PatternCursor.single(
				openIterator(row, probe, subj, pred, obj, context, accessObserver, row.encounterOrderRequired,
						false));
	}

	/**
	 * Reuses the caller's cursor when one is given so repeated opens avoid a new allocation.
	 */
	private static PatternCursor singleCursor(PatternCursor reusable, RecordIterator iter) {
		return reusable == null ? PatternCursor.single(iter) : reusable.resetSingle(iter);
	}

	/**
	 * A miss returns a fresh empty cursor and leaves the reusable one untouched.
	 */
	private static PatternCursor existsCursor(PatternCursor reusable, boolean found,
			long s, long p, long o, long c) {
		if (!found) {
			return PatternCursor.empty();
		}
		return reusable == null ? PatternCursor.exists(true, s, p, o, c)
				: reusable.resetExists(s, p, o, c);
	}

	/**
	 * Access priority is direct sweep, then statement order, then key range, then encounter order,
	 * then the native probe, then a plain statements call; earlier choices win even when later
	 * options are set.
	 */
	private RecordIterator openIterator(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			long subj, long pred, long obj, long context,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired,
			boolean directLmdbSweep) throws IOException {
		var source = row.source;
		var cancellation = row.cursorCancellation();
		if (directLmdbSweep) {
			return source.lmdbStatements(subj, pred, obj, context, accessObserver, cancellation);
		}
		if (statementOrder != null) {
			return source.statements(statementOrder, subj, pred, obj, context, accessObserver, cancellation);
		}
		if (range != null) {
			return source.statements(subj, pred, obj, context, range, accessObserver, cancellation);
		}
		if (encounterOrderRequired) {
			return source.statementsInEncounterOrder(subj, pred, obj, context, accessObserver, cancellation);
		}
		return probe != null
				? probe.open(subj, pred, obj, context, accessObserver)
				: source.statements(subj, pred, obj, context, accessObserver, cancellation);
	}

	/**
	 * Without an order a single multi-context cursor walks the ids; with an order one iterator per
	 * context is opened and merged so the combined stream keeps that order.
	 */
	private PatternCursor openContexts(RowState row, NativeLmdbQuerySource.NativeProbe probe,
			long subj, long pred, long obj, long[] contextIds,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver, boolean encounterOrderRequired,
			PatternCursor reusable) throws IOException {
		var source = row.source;
		var cancellation = row.cursorCancellation();
		if (statementOrder == null) {
			return reusable == null
					? PatternCursor.contexts(source, probe, subj, pred, obj, contextIds, range, accessObserver,
							encounterOrderRequired)
					: reusable.resetContexts(source, probe, subj, pred, obj, contextIds, range, accessObserver,
							encounterOrderRequired);
		}
		List<RecordIterator> iters = new ArrayList<>(contextIds.length);
		try {
			for (var contextId : contextIds) {
				iters.add(source.statements(statementOrder, subj, pred, obj, contextId, accessObserver,
						cancellation));
			}
			return singleCursor(reusable, OrderedRecordIterator.merge(iters, statementOrder, cancellation));
		} catch (IOException | RuntimeException | Error e) {
			for (var it : iters) {
				it.close();
			}
			throw e;
		}
	}

	/**
	 * The runtime plan's trace observer is looked up by this pattern's explain text, then joined
	 * with the row's probe work observer; either may be null.
	 */
	private NativeLmdbQuerySource.AdjacencyAccessObserver adjacencyAccessObserver(RowState row) {
		NativeLmdbQuerySource.AdjacencyAccessObserver trace = row.runtimePlan == null ? null
				: row.runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(this, row.layout));
		return combineAccessObservers(trace, row.probeWorkObserver);
	}

	static NativeLmdbQuerySource.AdjacencyAccessObserver combineAccessObservers(
			NativeLmdbQuerySource.AdjacencyAccessObserver first,
			NativeLmdbQuerySource.AdjacencyAccessObserver second) {
		// If either observer is null the other is returned as is, which may itself be null.
		if (first == null || second == null) {
			return first == null ? second : first;
		}
		// Every callback goes to the first observer and then the second, in that order, with the
		// same arguments.
		return new NativeLmdbQuerySource.AdjacencyAccessObserver() {
			@Override
			public void access(boolean used, String reason, StatementOrder order, long s, long p, long o,
					long c) {
				first.access(used, reason, order, s, p, o, c);
				second.access(used, reason, order, s, p, o, c);
			}

			@Override
			public void candidate(String family, String reason, StatementOrder order, long s, long p,
					long o, long c) {
				first.candidate(family, reason, order, s, p, o, c);
				second.candidate(family, reason, order, s, p, o, c);
			}

			@Override
			public void selected(boolean adjacency, String reason, StatementOrder order, long s, long p,
					long o, long c) {
				first.selected(adjacency, reason, order, s, p, o, c);
				second.selected(adjacency, reason, order, s, p, o, c);
			}

			@Override
			public void outranked(String family, String reason, StatementOrder order, long s, long p,
					long o, long c) {
				first.outranked(family, reason, order, s, p, o, c);
				second.outranked(family, reason, order, s, p, o, c);
			}

			@Override
			public void ineligible(String reason, StatementOrder order, long s, long p, long o, long c) {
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
				first.measurement(adjacency, scanned, matched, filtered, censored, physicalScanCount);
				second.measurement(adjacency, scanned, matched, filtered, censored, physicalScanCount);
			}
		};
	}

	/**
	 * A constant always wins, even if its slot is in the mask; a slot in the mask or a negative
	 * slot gives -1, otherwise the row's value.
	 */
	static long lookupUnbinding(Term term, long[] slots, long unboundMask) {
		if (term.isConstant()) {
			return term.constant;
		} else if (term.slot >= 0) {
			if ((unboundMask & (1L << term.slot)) == 0L) {
				return slots[term.slot];
			}
		}

		return -1L;
	}

	RowCursor open(RowState row, NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		var raw = openRaw(row, probe);
		return raw == PatternCursor.EMPTY ? EmptyCursor.INSTANCE : new PatternRowCursor(this, row, raw);
	}

	/**
	 * Slots this pattern would newly bind. Example: producedMask 9 and bound 1 give 8.
	 */
	long freshProducedMask(long bound) {
		return producedMask & ~bound;
	}

	/**
	 * Maps a slot to its first quad position in the order subject 0, predicate 1, object 2,
	 * context 3; with repeated slots the earliest position wins, and -1 means no term uses it.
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

	/**
	 * Negative slots are excluded by the >= 0 checks, so two terms without slots never count as
	 * repeated.
	 */
	boolean hasRepeatedSlot() {
		return (s.slot >= 0 && (s.slot == p.slot || s.slot == o.slot || s.slot == c.slot))
				|| (p.slot >= 0 && (p.slot == o.slot || p.slot == c.slot))
				|| (o.slot >= 0 && o.slot == c.slot);
	}

	/**
	 * True exactly when matchesRangeAndContext drops context-0 quads, that is named scope without
	 * fixed contexts.
	 */
	boolean rejectsNullContextAtBind() {
		return namedContextScope && !contexts.isFixed();
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public double estimate(RowState row) {
		double row$ = structuralEstimate(row);
		if (hasRuntimeBoundSlot(row) || !Double.isFinite(staticEstimate)) {
			return row$;
		}
		// No slot is bound at runtime, so the static estimate applies as is.
		return Math.max(0.0, staticEstimate);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// A probe on a synthetic value finds nothing in the store, so its work is zero, as it is
		// when no context is allowed.
		if (contexts.isEmpty() || hasKnownSyntheticProbe(row, boundMask)) {
			return LmdbNativeWork.ZERO;
		}
		// A slot the mask assumes bound but the row has not yet bound may later hold a synthetic
		// value, which could make the access free.
		boolean hypotheticalSynthetic = row != null
				&& row.source instanceof SyntheticValueSource
				&& (producedMask & boundMask & ~row.boundMask()) != 0L;
		double expectedRows = workRowsForBoundMask(boundMask, row == null ? null : row.source);
		if (row == null) {
			// Without a row, the work is a fixed cost plus the expected rows.
			return Double.isFinite(expectedRows) && expectedRows >= 0.0
					? LmdbNativeWork.exact(8.0 + expectedRows)
					: LmdbNativeWork.atLeast(8.0);
		}
		if (accessProfile == null) {
			return LmdbNativeWork.atLeast(hypotheticalSynthetic ? 0.0 : 8.0);
		}
		LmdbNativeAccessFacts facts = LmdbNativeAccessFacts.forPattern(this, row.source);
		// Bits are subject 1, predicate 2, object 4 and context 8, matching physicalMask and the
		// hypothetical mask below.
		int knownInBound = physicalMask(boundMask);
		long variableFields = boundMask & ~row.boundMask();
		int hypothetical = (termHypothetical(s, variableFields) ? 1 : 0)
				| (termHypothetical(p, variableFields) ? 2 : 0)
				| (termHypothetical(o, variableFields) ? 4 : 0)
				| (termHypothetical(c, variableFields) ? 8 : 0);
		double low = Double.POSITIVE_INFINITY;
		double high = 0;
		// Walks every subset of the hypothetical bits from the full set down to 0 with (subset -
		// 1) & hypothetical. Example: hypothetical 0b0101 gives 5, 4, 1, 0. Each quote keeps the
		// known bits and varies only these, and the result spans the cheapest to the dearest
		// quote.
		int subset = hypothetical;
		while (true) {
			LmdbNativeWork quote = facts.quote((knownInBound & ~hypothetical) | subset).combined();
			if (hypotheticalSynthetic) {
				// A hypothetical synthetic binding may cost nothing, so the lower bound drops to zero.
				quote = LmdbNativeWork.between(0.0, quote.high());
			}
			low = Math.min(low, quote.low());
			high = Math.max(high, quote.high());
			if (subset == 0) {
				break;
			}
			subset = (subset - 1) & hypothetical;
		}
		return LmdbNativeWork.between(low, high);
	}

	/**
	 * True for a slot term the mask calls bound but whose bit is set only in the mask, not in the
	 * row.
	 */
	private boolean termHypothetical(Term term, long variableFields) {
		return !term.isConstant() && term.slot >= 0 && (variableFields & (1L << term.slot)) != 0L;
	}

	/**
	 * Example: constant subject and an object slot in the mask give 1 | 4 = 5.
	 */
	int physicalMask(long boundMask) {
		return (termKnown(s, boundMask) ? 1 : 0)
				| (termKnown(p, boundMask) ? 2 : 0)
				| (termKnown(o, boundMask) ? 4 : 0)
				| (termKnown(c, boundMask) ? 8 : 0);
	}

	private boolean hasKnownSyntheticProbe(RowState row, long boundMask) {
		if (row == null || !(row.source instanceof SyntheticValueSource source)) {
			return false;
		}
		return isKnownSynthetic(s, source, row, boundMask)
				|| isKnownSynthetic(p, source, row, boundMask)
				|| isKnownSynthetic(o, source, row, boundMask)
				|| isKnownSynthetic(c, source, row, boundMask);
	}

	private boolean isKnownSynthetic(Term term, SyntheticValueSource source, RowState row, long boundMask) {
		// Only constants, and slots bound both in the mask and in the row, have a real value to
		// test; anything else cannot be known synthetic yet.
		if (!(term.isConstant() || term.slot >= 0 && (boundMask & row.boundMask() & (1L << term.slot)) != 0L)) {
			return false;
		}
		return source.synthetic(term.lookup(row.slots));
	}

	/**
	 * Lower and upper row counts for this access under a bound mask; zero and unknown follow the
	 * same rules as estimateWork.
	 */
	LmdbNativeWork.RowBounds rowBounds(RowState row, long boundMask) {
		if (contexts.isEmpty() || hasKnownSyntheticProbe(row, boundMask)) {
			return LmdbNativeWork.RowBounds.ZERO;
		}
		if (accessProfile == null) {
			return LmdbNativeWork.RowBounds.UNKNOWN;
		}
		// Upper bound: the index entries, once per scanned context.
		int contextScans = contexts.isFixed() ? contexts.ids.length : 1;
		double entries = ((double) accessProfile.entries()) * contextScans;
		int variableSlots = (s.hasSlot() ? 1 : 0) + (p.hasSlot() ? 1 : 0)
				+ (o.hasSlot() ? 1 : 0) + (c.hasSlot() ? 1 : 0);
		// The lower bound equals the upper only when the scan must return every entry: no range,
		// scope or fixed contexts, no constants, no term in the mask, and one distinct slot per
		// variable term (bitCount equals variableSlots, so no slot repeats).
		boolean allRows = row != null && range == null && !namedContextScope && !contexts.isFixed()
				&& !s.isConstant() && !p.isConstant() && !o.isConstant() && !c.isConstant()
				&& (producedMask & boundMask) == 0L
				&& Long.bitCount(producedMask) == variableSlots;
		if (allRows) {
			// Clears the lowest set bit on each pass; any produced slot with a summary cell drops
			// the lower bound to 0.
			for (long mask = producedMask; mask != 0L; mask &= mask - 1) {
				if (row.summaryCell(Long.numberOfTrailingZeros(mask)) != null) {
					allRows = false;
					break;
				}
			}
		}
		// Example: 1000 entries and three fixed contexts give an upper bound of 3000 with a lower
		// bound of 0.
		return new LmdbNativeWork.RowBounds(allRows ? entries : 0.0, entries);
	}

	double estimateForBoundMask(long boundMask) {
		return estimateForBoundMask(boundMask, null);
	}

	/**
	 * Order of evidence: static estimate while no produced slot is bound, then measured fan-out,
	 * then the structural product capped at the entry count.
	 */
	double estimateForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		if ((producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)) {
			return Math.max(0.0, staticEstimate);
		}
		OptionalDouble fanOut = fanOutForBoundMask(boundMask, source);
		if (fanOut.isPresent()) {
			return fanOut.getAsDouble();
		}
		// Without measured fan-out, the pseudo-cardinality product applies, capped at the statement count.
		return capAtStatementCount(structuralEstimate(boundMask), source);
	}

	/**
	 * Caps a row estimate at the index's entry count when the source has an access profile.
	 */
	private static double capAtStatementCount(double estimate, NativeLmdbQuerySource source) {
		var profile = source == null ? null : source.indexAccessProfile();
		return profile == null ? estimate : Math.min(estimate, profile.entries());
	}

	/**
	 * How the estimated rows spread over the access: a scan, a structural guess, or a probe whose spread is
	 * bounded by the largest key run when that is known.
	 */
	LmdbNativeRowSpread rowSpread(long boundMask, NativeLmdbQuerySource source) {
		// Follows the same branches as estimateForBoundMask, so the spread labels whichever
		// estimate was used.
		if ((producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)) {
			return LmdbNativeRowSpread.SCAN;
		}
		if (fanOutForBoundMask(boundMask, source).isEmpty()) {
			return LmdbNativeRowSpread.STRUCTURAL;
		}
		double rows = estimateForBoundMask(boundMask, source);
		double largestRun = largestKeyRows(boundMask, source);
		// Example: 10 estimated rows and a largest run of 40 give PROBE up at most 4.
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
		if (keys.isEmpty() || fanOut.isEmpty() || keys.getAsLong() <= 0L) {
			return Double.NaN;
		}
		// Every other key holds at least one row, so one key holds at most the total minus (keys - 1).
		return 1.0 + keys.getAsLong() * Math.max(0.0, fanOut.getAsDouble() - 1.0);
	}

	double workRowsForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		// Once a produced slot is bound, the rows are capped at the static estimate.
		double rows = estimateForBoundMask(boundMask, source);
		// Without a source the rows are left as is. Example: static estimate 50 and fan-out 200
		// give 50.
		return source != null && (producedMask & boundMask) != 0L
				&& Double.isFinite(staticEstimate)
				? Math.min(rows, Math.max(0.0, staticEstimate))
				: rows;
	}

	/**
	 * True exactly when estimateForBoundMask does not fall through to the structural product.
	 */
	boolean hasDirectEstimateForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		if ((producedMask & boundMask) == 0L && Double.isFinite(staticEstimate)) {
			return true;
		}
		return fanOutForBoundMask(boundMask, source).isPresent();
	}

	/**
	 * Measured fan-out for this binding mask. {@code OptionalDouble.empty()} means only that there is no such
	 * evidence, not that the access fans out by zero.
	 */
	private OptionalDouble fanOutForBoundMask(long boundMask, NativeLmdbQuerySource source) {
		if (source == null) {
			return OptionalDouble.empty();
		}
		boolean subjectKnown = termKnown(s, boundMask);
		boolean objectKnown = termKnown(o, boundMask);
		// With a variable predicate, fan-out is used only if exactly one end is known and the
		// predicate itself is not bound; then the mean node degree is taken from the known side.
		if (!p.isConstant()) {
			return subjectKnown == objectKnown || termKnown(p, boundMask)
					? OptionalDouble.empty()
					: validFanOut(source.meanNodeDegree(subjectKnown));
		}
		if (subjectKnown && objectKnown) {
			return edgeProbability(source, p.constant);
		}
		// Neither end known gives no evidence; one end known uses the predicate's mean fan-out
		// from that side.
		return subjectKnown == objectKnown ? OptionalDouble.empty()
				: validFanOut(source.meanFanOut(p.constant, subjectKnown));
	}

	/**
	 * Probability that a given subject and object are linked by the predicate: the mean forward fan-out over the
	 * object key domain, capped at 1. Without a usable domain the mean fan-out alone is used, capped at 1.
	 */
	private static OptionalDouble edgeProbability(NativeLmdbQuerySource source, long predicate) {
		OptionalDouble mean = source.meanFanOut(predicate, true);
		if (mean.isEmpty() || !Double.isFinite(mean.getAsDouble())) {
			return OptionalDouble.empty();
		}
		OptionalLong objects = source.adjacencyKeyDomainCardinality(predicate, false);
		// The object key domain count is preferred; the distinct fan-out key count is the
		// fallback, and NaN when neither exists.
		double domain = objects.isPresent() ? objects.getAsLong()
				: source.distinctFanOutKeys(predicate, false).orElse(Double.NaN);
		if (!Double.isFinite(domain) || domain <= 0.0) {
			return OptionalDouble.of(Math.min(1.0, mean.getAsDouble()));
		}
		// Example: mean fan-out 5 over 1000 objects gives 0.005.
		return OptionalDouble.of(Math.min(1.0, mean.getAsDouble() / domain));
	}

	/**
	 * Pseudo-cardinality of a node end: 1 when known, a small fan-out when only the other end is known,
	 * otherwise a node domain guess.
	 */
	private static long nodePseudoCardinality(boolean thisEndKnown, boolean otherEndKnown) {
		// Example: neither end known multiplies in 4096 for each end; with the subject known the
		// object contributes 16.
		return thisEndKnown ? 1L : (otherEndKnown ? 16L : 4096L);
	}

	/**
	 * Saturating product over subject, predicate, object and context. Example: nothing known and
	 * no fixed contexts give 4096 * 64 * 4096 * 1 = 1073741824; a bound subject gives 1 * 64 * 16
	 * * 1 = 1024.
	 */
	private long structuralEstimate(long boundMask) {
		long e = 1;
		boolean subjectKnown = termKnown(s, boundMask);
		boolean objectKnown = termKnown(o, boundMask);
		e = multiplyEstimate(e, nodePseudoCardinality(subjectKnown, objectKnown));
		e = multiplyEstimate(e, termPseudoCardinality(p, boundMask, NativePatternField.PREDICATE));
		e = multiplyEstimate(e, nodePseudoCardinality(objectKnown, subjectKnown));
		e = multiplyEstimate(e, termPseudoCardinality(c, boundMask, NativePatternField.CONTEXT));
		// Fixed contexts with no ids can match nothing; with ids and an unbound context each id is
		// scanned, so three ids triple the product.
		if (contexts.isFixed()) {
			if (contexts.ids.length == 0) {
				return 0L;
			}
			if (!termKnown(c, boundMask)) {
				e = multiplyEstimate(e, contexts.ids.length);
			}
		}
		return e;
	}

	private long termPseudoCardinality(Term term, long boundMask, NativePatternField pos) {
		return termKnown(term, boundMask) ? 1L : switch (pos) {
			case PREDICATE -> 64L;
			case CONTEXT -> 1L;
			case SUBJECT, OBJECT -> 4096L;
		};
	}

	private boolean termKnown(Term term, long boundMask) {
		return term.isConstant() || (term.slot >= 0 && (boundMask & (1L << term.slot)) != 0L);
	}

	/**
	 * Same product as the mask version but judged from values actually in the row, after first
	 * trying fan-out measured for this row.
	 */
	double structuralEstimate(RowState row) {
		OptionalDouble fanOut = fanOutForRow(row);
		if (fanOut.isPresent()) {
			return fanOut.getAsDouble();
		}
		long e = 1;
		// A pseudo-cardinality of 1 means the term is constant or its slot holds a value.
		boolean subjectKnown = termPseudoCardinality(s, row.slots, NativePatternField.SUBJECT) == 1;
		boolean objectKnown = termPseudoCardinality(o, row.slots, NativePatternField.OBJECT) == 1;
		e = multiplyEstimate(e, nodePseudoCardinality(subjectKnown, objectKnown));
		e = multiplyEstimate(e, termPseudoCardinality(p, row.slots, NativePatternField.PREDICATE));
		e = multiplyEstimate(e, nodePseudoCardinality(objectKnown, subjectKnown));
		e = multiplyEstimate(e, termPseudoCardinality(c, row.slots, NativePatternField.CONTEXT));
		if (contexts.isFixed()) {
			if (contexts.ids.length == 0) {
				return 0.0;
			}
			if (c.lookup(row.slots) == -1L) {
				e = multiplyEstimate(e, contexts.ids.length);
			}
		}
		return e;
	}

	/**
	 * Needs a known predicate and a source; with one end known the exact degree of that key is
	 * preferred over the mean fan-out.
	 */
	private OptionalDouble fanOutForRow(RowState row) {
		long predicate = p.lookup(row.slots);
		if (predicate == -1L || row.source == null) {
			return OptionalDouble.empty();
		}
		long subject = s.lookup(row.slots);
		long object = o.lookup(row.slots);
		boolean subjectKnown = subject != -1L;
		boolean objectKnown = object != -1L;
		if (subjectKnown && objectKnown) {
			// Both ends known: the estimate is the probability that the edge exists.
			return edgeProbability(row.source, predicate);
		}
		if (subjectKnown == objectKnown) {
			return OptionalDouble.empty();
		}
		boolean bySubject = subjectKnown;
		long key = bySubject ? subject : object;
		OptionalLong exact = row.source.exactDegree(predicate, key, bySubject);
		// A negative exact degree is not treated as evidence, and the mean fan-out is used
		// instead.
		if (exact.isPresent() && exact.getAsLong() >= 0L) {
			return OptionalDouble.of(exact.getAsLong());
		}
		return validFanOut(row.source.meanFanOut(predicate, bySubject));
	}

	/**
	 * Keeps only present, finite, non-negative fan-outs, so NaN or negative source answers fall
	 * back to other estimates.
	 */
	private OptionalDouble validFanOut(OptionalDouble fanOut) {
		return fanOut.isPresent() && Double.isFinite(fanOut.getAsDouble()) && fanOut.getAsDouble() >= 0.0
				? fanOut
				: OptionalDouble.empty();
	}

	boolean hasRuntimeBoundSlot(RowState row) {
		return termRuntimeBound(s, row.slots)
				|| termRuntimeBound(p, row.slots)
				|| termRuntimeBound(o, row.slots)
				|| termRuntimeBound(c, row.slots);
	}

	/**
	 * Only slot terms count; a term with no slot is never runtime-bound even if it is constant.
	 */
	boolean termRuntimeBound(Term term, long[] slots) {
		return term.slot >= 0 && slots[term.slot] != -1L;
	}

	long multiplyEstimate(long acc, long d) {
		final long max = 140737488355327L;
		// The comparison against max / d runs before multiplying, so the product never overflows
		// and saturates at max; a factor of 0 or below counts as 1.
		if (acc >= max / Math.max(1L, d)) {
			return max;
		}
		return acc * Math.max(1L, d);
	}

	long termPseudoCardinality(Term term, long[] slots, NativePatternField pos) {
		if (term.isConstant()) {
			return 1L;
		} else if (term.slot >= 0 && slots[term.slot] != -1L) {
			return 1L;
		}

		return switch (pos) {
			case PREDICATE -> 64;
			case CONTEXT -> 1;
			case SUBJECT, OBJECT -> 4096;
		};
	}

	/**
	 * Answers a fully bound pattern with one probe where possible, returning a cursor that yields
	 * that single quad.
	 */
	private PatternCursor openAsExistenceCheck(RowState row, long subj, long pred, long obj, long context,
			NativeLmdbQuerySource.AdjacencyAccessObserver accessObserver,
			PatternCursor reusable) throws IOException {
		var source = row.source;
		var cancellation = row.cursorCancellation();
		if (contexts.isFixed()) {
			if (context != -1L) {
				return existsCursor(reusable,
						contexts.contains(context) && source.has(subj, pred, obj, context, accessObserver,
								cancellation),
						subj, pred, obj, context);
			}
			// Stops at the first listed context holding the quad and reports that context in the
			// returned quad.
			for (var ctx : contexts.ids) {
				if (source.has(subj, pred, obj, ctx, accessObserver, cancellation)) {
					return existsCursor(reusable, true, subj, pred, obj, ctx);
				}
			}
			return PatternCursor.empty();
		} else {
			// Under named scope with an unbound context a real iterator is used, so each quad
			// still goes through bind's context check, which rejects context 0 here, rather than
			// one yes/no probe.
			if (namedContextScope && context == -1L) {
				return singleCursor(reusable,
						source.statements(subj, pred, obj, context, accessObserver, cancellation));
			}
			return existsCursor(reusable,
					source.has(subj, pred, obj, context, accessObserver, cancellation),
					subj, pred, obj, context);
		}
	}

	/**
	 * True when every term is slotless or its slot already holds a value, so a match adds no new
	 * bindings.
	 */
	boolean doesNotProduceBindings(long[] slots) {
		return termDoesNotProduceBinding(s, slots)
				&& termDoesNotProduceBinding(p, slots)
				&& termDoesNotProduceBinding(o, slots)
				&& termDoesNotProduceBinding(c, slots);
	}

	boolean atMostOneQuadCanMatch(long context) {
		// A bound context, or at most one fixed context, leaves a single candidate quad for a fully bound pattern.
		return context != -1L || contexts.isFixed() && contexts.ids.length <= 1;
	}

	boolean termDoesNotProduceBinding(Term term, long[] slots) {
		return !term.hasSlot() || slots[term.slot] != -1L;
	}

	boolean bind(long[] quad, RowState row) {
		return bind(quad, 0, row);
	}

	/**
	 * Unlike bind, every term, constant or slot, is checked against the quad value, and a slot
	 * already holding a value must agree through bindOrCheckTerm.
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

	/** Binds one quad supplied from {@code quad[offset .. offset + 3]} without copying it. */
	boolean bind(long[] quad, int offset, RowState row) {
		// Terms are bound in order subject, predicate, object, context and the first mismatch
		// stops the chain, so bind calls for earlier terms have already run when a later term
		// fails.
		if (!matchesRangeAndContext(quad, offset)) {
			return false;
		}
		return bindTerm(s, quad[offset + 0], row)
				&& bindTerm(p, quad[offset + 1], row)
				&& bindTerm(o, quad[offset + 2], row)
				&& bindTerm(c, quad[offset + 3], row);
	}

	boolean matchesRangeAndContext(long[] quad, int offset) {
		// The range is tested on the four values starting at offset.
		if (range != null && !range.includes(quad, offset)) {
			return false;
		}
		// The default graph is context 0: a named-graph scope without fixed contexts rejects its quads.
		return !namedContextScope || contexts.isFixed() || quad[offset + 3] != 0L;
	}

	/**
	 * A constant must equal the value, and it also binds its slot when bindConstant is set; a
	 * variable without a slot accepts any value.
	 */
	boolean bindTerm(Term term, long value, RowState row) {
		if (term.isConstant()) {
			return term.constant == value
					&& (!term.bindConstant || row.bind(term.slot, value));
		} else {
			return term.slot < 0 || row.bind(term.slot, value);
		}
	}

}
