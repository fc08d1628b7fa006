/*
 * Counts predicate planes of the store in groups, keyed by a literal that a classifier derives
 * from each predicate IRI, and returns one row per group. prepare binds a copy to a row's source
 * and prices it with estimateWork. Evaluation then reads a prefix-run cursor in batches of up to
 * 256 planes through fill, and consume decodes each predicate, classifies it and adds the
 * per-channel contributions to a NativeStructuralCounts. When the input is correlated or the
 * cursor is unavailable, it either declines or falls back to a lazily compiled generic step. The
 * static counters are shared by all instances and are never reset here.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativePredicatePlaneGroups implements NativeAggregateAlternative {
	private static final int PLANE_BATCH_CAPACITY = 256;
	/**
	 * PLANNED is bumped only by the public constructor, so the bound copies made in prepare are
	 * not counted again.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong RUNS = new AtomicLong();
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong PLANES = new AtomicLong();
	static final AtomicLong PREDICATE_DECODES = new AtomicLong();

	/**
	 * A ROWS channel adds the plane's quad count for each predicate, so it sums quads per group. A
	 * DISTINCT_PREDICATES channel adds 1, so it counts the predicates that fall in the group.
	 */
	enum ChannelKind {
		ROWS,
		DISTINCT_PREDICATES,
	}

	record Channel(String bindingName, ChannelKind kind) {
	}

	@FunctionalInterface
	interface PredicateClassifier {
		Literal classify(IRI predicate);
	}

	static final PredicateClassifier NAMESPACE_CLASSIFIER = predicate -> {
		String iri = predicate.stringValue();
		int slash = iri.lastIndexOf('/');
		int hash = iri.lastIndexOf('#');
		int separator = Math.max(slash, hash);
		String namespace = separator < 0 ? "" : iri.substring(0, separator + 1);
		return SimpleValueFactory.getInstance().createLiteral(namespace);
	};

	private final NativeLmdbQuerySource source;
	private final int predicatePositionMask;
	private final LmdbPrefixRunPlan plan;
	private final String groupBindingName;
	private final Channel[] channels;
	private final PredicateClassifier classifier;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;
	private final QueryEvaluationContext context;
	private QueryEvaluationStep genericStep;

	LmdbNativePredicatePlaneGroups(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan, String groupBindingName,
			Channel[] channels, PredicateClassifier classifier, int predicatePositionMask,
			LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr, QueryEvaluationContext context) {
		this.source = source;
		this.predicatePositionMask = predicatePositionMask;
		this.plan = plan;
		this.groupBindingName = groupBindingName;
		// The array is cloned so later writes to the caller's array cannot change the channels.
		// Bound copies share this clone.
		this.channels = channels.clone();
		this.classifier = classifier;
		this.strategy = strategy;
		// The snapshot is taken at planning time so that a later generic fallback is precompiled
		// under the same value positions.
		this.valuePositions = strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		PLANNED.incrementAndGet();
	}

	/**
	 * Rebinds to another source and shares every other field. It does not copy genericStep, so
	 * each bound copy compiles its own fallback if it ever needs one.
	 */
	private LmdbNativePredicatePlaneGroups(LmdbNativePredicatePlaneGroups original, NativeLmdbQuerySource source) {
		this.source = source;
		this.predicatePositionMask = original.predicatePositionMask;
		this.plan = original.plan;
		this.groupBindingName = original.groupBindingName;
		this.channels = original.channels;
		this.classifier = original.classifier;
		this.strategy = original.strategy;
		this.valuePositions = original.valuePositions;
		this.originalExpr = original.originalExpr;
		this.context = original.context;
	}

	@Override
	public Prepared prepare(NativeAggregateAlternative.RowState row) throws IOException {
		// exact=true makes correlated input or a missing cursor decline instead of silently
		// running the generic plan.
		LmdbNativePredicatePlaneGroups bound = new LmdbNativePredicatePlaneGroups(this, row.source);
		return NativeAggregateAlternative.unpriced(row, bound.estimateWork(row.source), originalExpr,
				"predicatePlaneGroups", (bindings, owner) -> bound.evaluate(bindings, owner, true));
	}

	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
		// Work is priced only for adjacency plans, as predicateCount × (2 + channels). For
		// example, 100 predicates with 2 channels give an exact cost of 400.
		if (!plan.usesAdjacency()) {
			return LmdbNativeWork.UNKNOWN;
		}
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
				NativeLmdbQuerySource.WildcardAdjacency planes = probe.wildcardAdjacency(true)) {
			return planes == null
					? LmdbNativeWork.UNKNOWN
					: LmdbNativeWork.exact(planes.predicateCount() * (2.0 + channels.length));
		}
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return evaluate(bindings, NativeCancellationToken.forSource(source));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner) {
		return evaluate(bindings, owner, false);
	}

	private CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner, boolean exact) {
		NativeCancellationToken cancellation = new NativeCancellationToken(owner);
		cancellation.check();
		// The plane scan never reads the incoming bindings, so any non-empty binding set cannot be
		// answered by it.
		if (!bindings.isEmpty()) {
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "predicatePlaneGroups",
							"native predicate-plane input is correlated")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// Both spans are completed only when evaluateUnmeasured returns. If it throws, they are
		// closed without complete().
		try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent.startNested("scan", cancellation);
				NativeExecutionPhaseEvent.Span expressions = NativeExecutionPhaseEvent.startNested("expressions",
						cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(bindings, cancellation, exact);
			expressions.complete();
			scan.complete();
			return result;
		}
	}

	private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
			NativeCancellationToken cancellation, boolean exact) {
		LmdbAdjacencyOptimizationTelemetry telemetry = LmdbAdjacencyOptimizationTelemetry.create(
				originalExpr, LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
				LmdbAdjacencyOptimizationTelemetry.Direction.BOTH);
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		NativeStructuralCounts groups;
		try {
			groups = collectGroups(telemetry, cancellation);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
		// A null result means the prefix cursor could not be opened. groups was already closed
		// inside collectGroups.
		if (groups == null) {
			cancellation.check();
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "predicatePlaneGroups",
							"native predicate-plane prefix cursor unavailable")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		try {
			cancellation.check();
			// Binding names are passed in channel order and match the index order of the
			// contributions array.
			String[] names = new String[channels.length];
			for (int index = 0; index < names.length; index++) {
				names[index] = channels[index].bindingName();
			}
			var rows = groups.results(groupBindingName, names);
			cancellation.check();
			RUNS.incrementAndGet();
			if (telemetry != null) {
				telemetry.publish(originalExpr);
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "predicatePlaneGroups");
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(groups, failure));
			throw new AssertionError("unreachable");
		}
	}

	private NativeStructuralCounts collectGroups(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) throws IOException {
		cancellation.check();
		// The transferred flag makes the finally block close groups on every exit except a
		// successful return, including the null-cursor return. A failure raised while closing is
		// rethrown only if it differs from the primary failure.
		NativeStructuralCounts groups = new NativeStructuralCounts(source, cancellation, channels.length, false);
		boolean transferred = false;
		Throwable primary = null;
		try {
			try (KernelRuntime.AggregateMemory workspace = KernelRuntime.AggregateMemory.forLedger(groups.ledger());
					LmdbPrefixRunCursor cursor = source.prefixRuns(plan, -1L, -1L, -1L, -1L, true, null,
							NativeLmdbQuerySource.captureCursorCancellation(cancellation))) {
				if (cursor == null) {
					return null;
				}
				// The fixed reservation plus 8 bytes per channel is booked in the ledger before
				// any batch is read. The 8 bytes per channel match the long[] contributions
				// allocated below.
				workspace.reserve(9296L + channels.length * 8L);
				NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch = new NativeLmdbQuerySource.NativeAdjacency.PlaneBatch(
						PLANE_BATCH_CAPACITY);
				// One contributions array is reused for every predicate and fully overwritten for
				// each lane before groups.add.
				long[] contributions = new long[channels.length];
				while (fill(cursor, batch, cancellation)) {
					if (telemetry != null) {
						telemetry.planesVisited(batch.size());
						telemetry.planeMetadataReads(batch.size());
					}
					consume(batch, groups, contributions, cancellation);
				}
			}
			cancellation.check();
			if (telemetry != null) {
				telemetry.source("PREDICATE_PLANE_METADATA");
			}
			transferred = true;
			return groups;
		} catch (IOException | RuntimeException | Error failure) {
			primary = failure;
			throw failure;
		} finally {
			if (!transferred) {
				Throwable failure = KernelRuntime.closeResource(groups, primary);
				if (failure != primary) {
					NativeContextClosingIteration.throwFailure(failure);
				}
			}
		}
	}

	private static boolean fill(LmdbPrefixRunCursor cursor, NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch,
			NativeCancellationToken cancellation) throws IOException {
		// Each cursor run is one predicate plane. prefixValue(1) is taken as the predicate id and
		// runRowCount as its quad count. fill returns false only when no run was read, so a partly
		// filled final batch is still consumed.
		batch.clear();
		while (batch.size() < batch.capacity() && cursor.next()) {
			cancellation.poll(batch.size());
			batch.append(cursor.prefixValue(1), cursor.runRowCount(), -1L, -1L);
		}
		cancellation.check();
		if (batch.size() != 0) {
			BATCHES.incrementAndGet();
			PLANES.addAndGet(batch.size());
			return true;
		}
		return false;
	}

	private void consume(NativeLmdbQuerySource.NativeAdjacency.PlaneBatch batch, NativeStructuralCounts groups,
			long[] contributions, NativeCancellationToken cancellation) {
		long[] predicates = batch.predicates();
		long[] quadCounts = batch.quadCounts();
		for (int lane = 0; lane < batch.size(); lane++) {
			cancellation.poll(lane);
			// The id is decoded with the predicate position mask. A non-IRI value is rejected
			// because the classifier accepts only IRIs.
			Value value = source.lazyValue(predicates[lane], predicatePositionMask);
			PREDICATE_DECODES.incrementAndGet();
			if (!(value instanceof IRI predicate)) {
				throw new QueryEvaluationException(
						"statement predicate id did not resolve to an IRI: " + predicates[lane]);
			}
			Literal key = classifier.classify(predicate);
			for (int channel = 0; channel < channels.length; channel++) {
				cancellation.poll(channel);
				// For example, a plane of 40 quads with channels [ROWS, DISTINCT_PREDICATES]
				// contributes {40, 1} to its group.
				contributions[channel] = channels[channel].kind() == ChannelKind.ROWS
						? quadCounts[lane]
						: 1;
			}
			groups.add(key, contributions);
		}
	}

	/**
	 * The step is compiled once, on the first fallback, under the snapshotted value positions.
	 * Synchronization keeps concurrent fallbacks on one instance from compiling it twice.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, context));
		}
		return genericStep;
	}
}
