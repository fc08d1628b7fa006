/*
 * Replaces a generic restriction plan's opener with one that answers restriction probes directly
 * over native store ids, when the plan is a join of patterns that each have one fixed context.
 * specialize checks the plan's shape and slot names, and each opened Invocation builds one
 * RowState from its input bindings on the first probe that needs it. A probe resolves its frame to
 * physical ids and then returns an empty result, hands the frame to the generic plan, or starts a
 * depth-first Scan over one cursor per pattern. The Scan binds ids into the shared row, rolls back
 * to saved marks when it backtracks, and emits a binding set when the last pattern matches.
 * Closing releases cursors deepest first, then the fallback and the source context, and publishes
 * counters when telemetry is on and a probe was counted.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.InvocationOwner;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictedInvocation;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionFrame;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

final class NativeGraphRestrictionBody {

	/**
	 * Metric keys under which the invocation publishes its counters against the origin expression
	 * when it closes.
	 */
	static final String STATEMENT_ROWS = "graphRestrictionNativeStatementRows";

	static final String SOURCE_OPENS = "graphRestrictionNativeSourceOpens";

	static final String SUBJECT_CONTEXT_OPENS = "graphRestrictionNativeSubjectContextOpens";

	static final String DICTIONARY_MISSES = "graphRestrictionNativeDictionaryMisses";

	static final String PROBES = "graphRestrictionNativeProbes";

	static final String ROUTE = "graphRestrictionNativeRoute";

	/**
	 * Patterns in join order; the Scan uses the index into this array as its depth.
	 */
	private final PatternPlan[] patterns;
	private final NativeSlotLayout slots;
	private final NativeRestrictionLayout restrictionSlots;
	private final SyntheticValueSource carrier;
	private final QueryEvaluationContext context;
	private final TupleExpr origin;
	private final PreparedRestrictionPlan generic;
	/**
	 * Runs at the start of every probe, before either the native path or the fallback is chosen.
	 */
	private final Runnable validateSnapshot;
	/**
	 * One binding setter per native slot, indexed in the same order as slots.slotNames(), so
	 * snapshot can look them up by slot number.
	 */
	private final List<BiConsumer<Value, MutableBindingSet>> writers;
	/**
	 * When true, both cost-based refusals in probe are skipped and only unsupported
	 * representations fall back.
	 */
	private final boolean requireRestricted;

	/**
	 * Installs the native restriction opener on the generic plan, or returns the generic plan unchanged when the
	 * native body cannot serve restrictions.
	 */
	static PreparedRestrictionPlan specialize(NativeBareRowsStep nativeBody,
			QueryEvaluationContext context, PreparedRestrictionPlan generic, Runnable validateSnapshot) {
		ArrayList<PatternPlan> patterns = new ArrayList<>();
		// Refuses when the source is not synthetic, when any node in the plan cannot be flattened,
		// or when flattening yields no pattern.
		if (!(nativeBody.source instanceof SyntheticValueSource)
				|| !collectPatterns(nativeBody.arg, patterns)
				|| patterns.isEmpty()) {
			LmdbNativeExplain.setRuntimeMetric(nativeBody.originalExpr,
					"graphRestrictionNativeRefusal",
					"NATIVE_REPRESENTATION_UNSUPPORTED");
			return generic;
		}
		// Each native slot must also exist in the generic layout; otherwise the generic plan is
		// kept without recording a refusal metric.
		for (String name : nativeBody.layout.slotNames()) {
			if (generic.layout().slot(name) < 0) {
				return generic;
			}
		}
		NativeGraphRestrictionBody body = new NativeGraphRestrictionBody(patterns.toArray(PatternPlan[]::new),
				nativeBody.layout, (SyntheticValueSource) nativeBody.source, context, nativeBody.originalExpr,
				generic, validateSnapshot);
		// The returned plan differs from the generic one only in its opener.
		return generic.withOpener(body::open);
	}

	/**
	 * Flattens nested joins into patterns in left-to-right order, for example Join(P1,
	 * MultiJoin[P2, P3]) gives [P1, P2, P3]. A pattern is accepted only if its context position
	 * has no slot and its contexts fix exactly one id, and a multi-join is accepted only if it has
	 * no filters. On false, the caller discards the partly filled list.
	 */
	private static boolean collectPatterns(SlotPlan plan, ArrayList<PatternPlan> patterns) {
		if (plan instanceof PatternPlan) {
			PatternPlan pattern = (PatternPlan) plan;
			if (!pattern.c.hasSlot() && pattern.contexts.isFixed() && pattern.contexts.ids.length == 1) {
				patterns.add(pattern);
				return true;
			}
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) plan;
			if (join.filters.length == 0) {
				for (SlotPlan child : join.children) {
					if (!collectPatterns(child, patterns)) {
						return false;
					}
				}
				return true;
			}
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return collectPatterns(join.left, patterns) && collectPatterns(join.right, patterns);
		}
		return false;
	}

	private NativeGraphRestrictionBody(PatternPlan[] patterns, NativeSlotLayout slots,
			SyntheticValueSource carrier, QueryEvaluationContext context, TupleExpr origin,
			PreparedRestrictionPlan generic, Runnable validateSnapshot) {
		this.patterns = patterns;
		this.slots = slots;
		// Maps the generic layout's slots onto the native slots of these patterns and resolves
		// frames to physical ids.
		this.restrictionSlots = new NativeRestrictionLayout(generic.layout(), slots, patterns);
		this.carrier = carrier;
		this.context = context;
		this.origin = origin;
		this.generic = generic;
		this.validateSnapshot = validateSnapshot;
		this.requireRestricted = carrier.queryExecutionPolicy.graphJoinOptimization() == QueryExecutionPolicy.GraphJoinOptimization.REQUIRE_RESTRICTED;
		// Setters are built once per body and shared by every invocation and scan.
		ArrayList<BiConsumer<Value, MutableBindingSet>> setters = new ArrayList<>(slots.slotNames().length);
		for (String name : slots.slotNames()) {
			setters.add(context.addBinding(name));
		}
		this.writers = List.copyOf(setters);
	}

	private RestrictedInvocation open(BindingSet input, InvocationOwner owner) {
		return new Invocation(NativeEntryBindings.snapshot(input), owner);
	}

	/**
	 * Per-input state. depths holds one Depth per pattern; the Scan creates each entry on first
	 * use, later scans reuse it, and only close releases it. fallback is the generic invocation,
	 * opened on the first refusal and reused afterwards.
	 */
	private final class Invocation implements RestrictedInvocation {
		private final BindingSet input;
		private final InvocationOwner owner;
		private final boolean telemetry = LmdbNativeExplain.runtimeTelemetryEnabled(NativeGraphRestrictionBody.this.origin);
		private final Depth[] depths = new Depth[NativeGraphRestrictionBody.this.patterns.length];
		private volatile RestrictedInvocation fallback;

		private SyntheticValueSource source;
		private volatile RowState row;
		private boolean initialized;
		private boolean quoted;
		private boolean closed;
		private long probes;
		private long dictionaryMisses;
		private long sourceOpens;
		private long statementRows;
		private AccessTelemetry accessTelemetry;

		Invocation(BindingSet input, InvocationOwner owner) {
			this.input = input;
			this.owner = owner;
		}

		@Override
		public CloseableIteration<BindingSet> probe(RestrictionFrame frame) {
			NativeGraphRestrictionBody.this.validateSnapshot.run();
			// An unrestricted frame gives the native path no index prefix to use, unless the
			// policy requires the restricted route.
			if (!NativeGraphRestrictionBody.this.requireRestricted && frame.isUnrestricted()) {
				return fallback(frame, "COST_NO_USEFUL_INDEX_PREFIX");
			}
			initialize();
			if (row == null) {
				return fallback(frame, "NATIVE_REPRESENTATION_UNSUPPORTED");
			}
			row.cancellation.check();
			NativeRestrictionFrame physical = restrictionSlots.resolve(frame, source.authority().valueResolver());
			if (physical == NativeRestrictionFrame.UNSUPPORTED) {
				return fallback(frame, "NATIVE_REPRESENTATION_UNSUPPORTED");
			}
			// EMPTY and DICTIONARY_MISS are exempt from the cost check because they are answered
			// without scanning.
			if (!NativeGraphRestrictionBody.this.requireRestricted && physical != NativeRestrictionFrame.EMPTY
					&& physical != NativeRestrictionFrame.DICTIONARY_MISS
					&& !hasUsefulPrefix(physical.restrictedMask)) {
				return fallback(frame, "COST_NO_USEFUL_INDEX_PREFIX");
			}
			if (telemetry) {
				probes++;
				if (physical == NativeRestrictionFrame.DICTIONARY_MISS) {
					dictionaryMisses++;
				}
			}
			// A dictionary miss means a restricted value has no store id, so no statement can
			// match.
			if (physical == NativeRestrictionFrame.EMPTY || physical == NativeRestrictionFrame.DICTIONARY_MISS) {
				return new EmptyIteration<>();
			}
			// The work estimate is recorded once per invocation, using the mask of the first frame
			// that reaches a scan.
			if (telemetry && !quoted) {
				quote(physical.restrictedMask);
				quoted = true;
			}
			return new Scan(physical);
		}

		/**
		 * Runs at most once; returning early leaves row null, so this probe and every later one
		 * fall back to the generic plan.
		 */
		private void initialize() {
			if (initialized) {
				return;
			}
			initialized = true;
			for (int slot = 0; slot < NativeGraphRestrictionBody.this.slots.slotNames().length; slot++) {
				String name = NativeGraphRestrictionBody.this.slots.slotName(slot);
				if (input.hasBinding(name)) {
					Value value = input.getValue(name);
					if (!NativeRestrictionLayout.representable(value)
							|| !restrictionSlots.legalAt(slot, value)) {
						return;
					}
				}
			}
			source = NativeGraphRestrictionBody.this.carrier.forInvocation(input);
			RowState entry = new RowState(source, NativeGraphRestrictionBody.this.slots, input);
			if (!LmdbNativeAggregateCompiler.initializeRow(entry, input, source, NativeGraphRestrictionBody.this.slots)) {
				return;
			}
			// every bound id must be a plain store id that can be probed directly
			for (long id : entry.slots) {
				if (id != -1L
						&& (id == 0L
						|| source.synthetic(id)
						|| source.authority().probeDisposition(id) != TermProbeDisposition.DIRECT_STORE_ID)) {
					return;
				}
			}
			// The observer is attached only with telemetry on, so accessTelemetry stays null
			// otherwise.
			if (telemetry) {
				accessTelemetry = new AccessTelemetry();
				entry.probeWorkObserver = accessTelemetry;
			}
			row = entry;
		}

		/**
		 * Records the refusal reason and delegates the same frame to the generic invocation opened
		 * with this invocation's input and owner.
		 */
		private CloseableIteration<BindingSet> fallback(RestrictionFrame frame, String reason) {
			LmdbNativeExplain.setRuntimeMetric(NativeGraphRestrictionBody.this.origin,
					"graphRestrictionNativeRefusal", reason);
			if (fallback == null) {
				fallback = NativeGraphRestrictionBody.this.generic.open(input, owner);
			}
			return fallback.probe(frame);
		}

		/**
		 * Walks the patterns in join order, adding each one's produced slots to the bound mask. A
		 * pattern counts as useful when its index prefix, computed for the restricted mask, covers
		 * a position the restriction newly binds. For example, original 0b1010 and restricted
		 * 0b1011 leave 0b0001 as new, and the result is true if the extended prefix includes that
		 * bit. Both masks always include the value 8.
		 */
		private boolean hasUsefulPrefix(long restrictedMask) {
			long available = row.boundMask();
			for (PatternPlan pattern : NativeGraphRestrictionBody.this.patterns) {
				NativeLmdbQuerySource.IndexAccessProfile profile = pattern.accessProfile;
				if (profile != null) {
					int original = pattern.physicalMask(available) | 8;
					int restricted = pattern.physicalMask(available | restrictedMask) | 8;
					int extended = profile.prefixMask(pattern.statementOrder, restricted);
					if (extended > 0 && (extended & (restricted & ~original)) != 0) {
						return true;
					}
				}
				available |= pattern.producedMask();
			}
			return false;
		}

		/**
		 * Startup adds one pass of each pattern. Full multiplies each pattern's work by the
		 * product of the row bounds of all earlier patterns. For patterns A then B with work wA
		 * and wB, and A bounded at r rows, startup is wA + wB and full is wA + wB times r. A
		 * pattern without access facts contributes UNKNOWN.
		 */
		private void quote(long physicalMask) {
			LmdbNativeWork startup = LmdbNativeWork.ZERO;
			LmdbNativeWork full = LmdbNativeWork.ZERO;
			LmdbNativeWork.RowBounds repetitions = LmdbNativeWork.RowBounds.ONE;
			long available = row.boundMask() | physicalMask;
			for (PatternPlan pattern : NativeGraphRestrictionBody.this.patterns) {
				LmdbNativeAccessFacts access = LmdbNativeAccessFacts.forPattern(pattern, source);
				LmdbNativeWork work = access == null ? LmdbNativeWork.UNKNOWN
						: access.quote(pattern.physicalMask(available)).combined();
				startup = startup.plus(work);
				full = full.plus(work.times(repetitions));
				repetitions = repetitions.times(pattern.rowBounds(row, available));
				available |= pattern.producedMask();
			}
			LmdbNativeExplain.setRuntimeMetric(NativeGraphRestrictionBody.this.origin, "graphRestrictionNativeFirstChainWorkEstimate", startup.toString());
			LmdbNativeExplain.setRuntimeMetric(NativeGraphRestrictionBody.this.origin, "graphRestrictionNativeFullProbeWorkEstimate", full.toString());
		}

		@Override
		public boolean requestCancellation() {
			boolean forwarded = false;
			if (row != null) {
				row.cancellation.requestCancellation();
				forwarded = true;
			}
			return fallback != null ? fallback.requestCancellation() | forwarded : forwarded;
		}

		@Override
		public void completeNormally() {
			if (fallback != null) {
				fallback.completeNormally();
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			for (int i = depths.length - 1; i >= 0; i--) {
				Depth depth = depths[i];
				if (depth != null) {
					failure = depth.closeActive(failure);
					failure = JoinCleanup.close(depth.probe, failure);
				}
			}
			failure = JoinCleanup.close(fallback, failure);
			if (source != null) {
				failure = JoinCleanup.close(source.executionContext(), failure);
			}
			if (telemetry && probes != 0) {
				LmdbNativeExplain.setRuntimeMetric(NativeGraphRestrictionBody.this.origin, ROUTE, "scalar-index-restriction");
				publish(PROBES, probes);
				publish(DICTIONARY_MISSES, dictionaryMisses);
				publish(SOURCE_OPENS, sourceOpens);
				publish(STATEMENT_ROWS, statementRows);
				// accessTelemetry is non-null here because probes only increases after initialize
				// has set row, which happens after the observer is created.
				publish(SUBJECT_CONTEXT_OPENS, accessTelemetry.subjectContextOpens);
				if (accessTelemetry.physicalMeasurements != 0) {
					publish("graphRestrictionNativePhysicalMeasurements", accessTelemetry.physicalMeasurements);
					publish("graphRestrictionNativePhysicalScanned", accessTelemetry.scanned);
					publish("graphRestrictionNativePhysicalMatched", accessTelemetry.matched);
					publish("graphRestrictionNativePhysicalFiltered", accessTelemetry.filtered);
				}
			}
			KernelRuntime.rethrowCloseFailure(failure);
		}

		private void publish(String key, long count) {
			LmdbNativeExplain.initializeRuntimeMetric(NativeGraphRestrictionBody.this.origin, key);
			LmdbNativeExplain.addRuntimeMetric(NativeGraphRestrictionBody.this.origin, key, count);
		}

		/**
		 * Depth-first nested-loop join over the patterns. depth is the current pattern index, and
		 * -1 means the scan is exhausted. ticks counts loop turns for deadline and cancellation
		 * polling.
		 */
		private final class Scan extends LookAheadIteration<BindingSet> {
			private final NativeRestrictionFrame restriction;
			private int depth;
			private int ticks;

			Scan(NativeRestrictionFrame restriction) {
				this.restriction = restriction;
			}

			@Override
			protected boolean forwardCancellation() {
				return Invocation.this.requestCancellation();
			}

			@Override
			protected synchronized BindingSet getNextElement() {
				try (NativeCancellationToken.Scope ignored = row.cancellation.enter()) {
					row.cancellation.check();
					while (depth >= 0 && !isClosed()) {
						LmdbNativeProbeDeadline.poll(++ticks);
						row.cancellation.poll(ticks);
						PatternPlan pattern = NativeGraphRestrictionBody.this.patterns[depth];
						Depth frame = depths[depth];
						// Probe objects are created on first visit and kept in the invocation, so
						// later scans reuse them.
						if (frame == null) {
							frame = depths[depth] = new Depth(source.newProbe());
						}
						// A fresh cursor is opened after the row state is marked. When the cursor
						// is already open, rolling back to the mark removes the bindings of the
						// previous quad at this depth before the next one is bound.
						if (frame.active == null) {
							frame.mark = row.mark();
							frame.active = pattern.openRawRestricted(row, frame.probe, frame.cursor, restriction);
							if (telemetry && frame.active != PatternCursor.EMPTY) {
								sourceOpens++;
							}
						} else {
							row.rollback(frame.mark);
						}
						long[] quad = frame.active.next();
						// An exhausted cursor is closed and the scan backs up one level. Once
						// depth reaches -1 the loop exits and null ends the iteration.
						if (quad == null) {
							frame.closeActive();
							depth--;
							continue;
						}
						if (telemetry) {
							statementRows++;
						}
						// A false result means the quad conflicts with the row or the restriction,
						// so the next quad at the same depth is tried.
						if (!pattern.bindRestricted(quad, row)) {
							continue;
						}
						// After the last pattern matches, the scan emits a row and stays at this
						// depth, so the next call rolls back and advances this cursor.
						if (depth == NativeGraphRestrictionBody.this.patterns.length - 1) {
							return snapshot();
						}
						depth++;
					}
					return null;
				} catch (IOException | RuntimeException | Error failure) {
					// The scan closes itself before the failure propagates, and an IOException is
					// wrapped as a QueryEvaluationException.
					Throwable primary = failure instanceof IOException ? new QueryEvaluationException(failure) : failure;
					KernelRuntime.rethrowCloseFailure(JoinCleanup.close(this, primary));
					throw new AssertionError("unreachable");
				}
			}

			/**
			 * fresh holds the slots bound now but not by the input. For example, boundMask 0b1011
			 * and baseBindingMask 0b0001 write slots 1 and 3. fresh &= fresh - 1 clears the lowest
			 * set bit on each turn.
			 */
			private BindingSet snapshot() {
				MutableBindingSet output = NativeGraphRestrictionBody.this.context.createBindingSet(input);
				// write only the slots bound by this scan, not those of the input bindings
				for (long fresh = row.boundMask() & ~row.baseBindingMask; fresh != 0;
						fresh &= fresh - 1) {
					int slot = Long.numberOfTrailingZeros(fresh);
					NativeGraphRestrictionBody.this.writers.get(slot).accept(source.lazyValue(row.slots[slot],
							NativeGraphRestrictionBody.this.slots.positionMask(slot)), output);
				}
				return output;
			}

			@Override
			protected synchronized void handleClose() {
				Throwable failure = null;
				for (int i = depths.length - 1; i >= 0; i--) {
					Depth frame = depths[i];
					if (frame != null && frame.active != null) {
						row.rollback(frame.mark);
						failure = frame.closeActive(failure);
					}
				}
				KernelRuntime.rethrowCloseFailure(failure);
			}
		}
	}

	/**
	 * Ignores plain access events, counts selections where both subject and context are bound, and
	 * sums only the measurements that carry physical scan counts.
	 */
	private static final class AccessTelemetry implements NativeLmdbQuerySource.AdjacencyAccessObserver {
		long subjectContextOpens;
		long physicalMeasurements;
		long scanned;
		long matched;
		long filtered;

		@Override
		public void access(boolean adjacency, String reason, StatementOrder order, long s, long p, long o, long c) {
		}

		@Override
		public void selected(boolean adjacency, String reason, StatementOrder order, long s, long p, long o, long c) {
			if (s != -1L && c != -1L) {
				subjectContextOpens++;
			}
		}

		@Override
		public void measurement(boolean adjacency, long scanned, long matched, long filtered, boolean censored,
				boolean physicalScanCount) {
			if (physicalScanCount) {
				physicalMeasurements++;
				this.scanned += scanned;
				this.matched += matched;
				this.filtered += filtered;
			}
		}
	}

	/**
	 * Holds one pattern's probe and reusable cursor buffer; active is null when no cursor is open
	 * at this depth.
	 */
	private static final class Depth {
		final NativeLmdbQuerySource.NativeProbe probe;
		final PatternCursor cursor = new PatternCursor();
		PatternCursor active;
		int mark;

		Depth(NativeLmdbQuerySource.NativeProbe probe) {
			this.probe = probe;
		}

		void closeActive() {
			KernelRuntime.rethrowCloseFailure(closeActive(null));
		}

		/**
		 * active is cleared before the close so a failing close does not leave it set. The shared
		 * EMPTY cursor is never closed.
		 */
		Throwable closeActive(Throwable failure) {
			PatternCursor opened = active;
			active = null;
			return opened == PatternCursor.EMPTY ? failure : JoinCleanup.close(opened, failure);
		}
	}
}
