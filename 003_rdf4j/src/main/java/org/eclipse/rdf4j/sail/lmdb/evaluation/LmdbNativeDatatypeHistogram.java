/*
 * Computes a count of quads per datatype for the value in one column of a pattern, choosing among
 * several native sources before falling back to the generic evaluation step. evaluate leads to
 * evaluateUnmeasured, which tries tryDomainHistogram (datatype summary, then synopsis, then
 * adjacency plane walk), then tryParallelHistogram, then sequentialHistogram. Each returns null
 * when it is not eligible, so the next one is tried. The sources pass roots to collectRoot or
 * collectPage. These either resolve a datatype at once through DatatypeResolver or buffer
 * referenced literals in LiteralHeaderBatch for bulk header lookups, and each path that buffers
 * flushes the batch before it returns its histogram. The static counters are shared by all
 * instances and threads and are zeroed only by resetMetrics.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Native evaluation of a datatype histogram: counts quads per datatype of the value at {@code valueField}.
 * Sources are tried in order: the node-domain datatype summary, the node-domain synopsis, an OSC adjacency page
 * sweep, a parallel prefix-run scan and a sequential prefix-run scan. When none applies, or when the input is
 * correlated, evaluation falls back to the generic step (or declines when an exact native answer is required).
 */
@Experimental
final class LmdbNativeDatatypeHistogram implements NativeAggregateAlternative {
	/**
	 * Lane count of each LiteralHeaderBatch array; reaching it triggers a bulk flush, so at most
	 * this many referenced literals wait for a header lookup at once.
	 */
	private static final int LITERAL_HEADER_BATCH_SIZE = 8192;

	/**
	 * Incremented by the public constructor only; the copy constructor used by prepare leaves it
	 * unchanged.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	/**
	 * Incremented once for each evaluation that returned a native result, whichever source
	 * produced it.
	 */
	static final AtomicLong RUNS = new AtomicLong();
	/**
	 * Incremented only after every parallel worker's local histogram has been merged without
	 * failure.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	// Fast-path attribution counters: they expose which source path executed.
	/**
	 * Number of times a node-domain source (datatype summary, synopsis or adjacency plane walk) produced the
	 * histogram.
	 */
	static final AtomicLong ADJACENCY_DOMAIN_RUNS = new AtomicLong();
	/**
	 * Number of rows (roots) the adjacency plane walk visited.
	 */
	static final AtomicLong ADJACENCY_PLANE_ROOTS = new AtomicLong();
	/**
	 * Number of OSC value-cursor pages visited by the adjacency plane walk.
	 */
	static final AtomicLong ADJACENCY_PAGES = new AtomicLong();
	/**
	 * Number of value-cursor pages whose literal datatype was resolved once from a representative root.
	 */
	static final AtomicLong PAGE_LITERAL_DATATYPE_FAST_PATHS = new AtomicLong();
	/**
	 * Number of root ids decoded row by row from value-cursor pages.
	 */
	static final AtomicLong PAGE_ROOT_IDS_DECODED = new AtomicLong();
	/**
	 * Number of times a node-domain datatype summary answered the histogram.
	 */
	static final AtomicLong ADJACENCY_DATATYPE_SUMMARY_RUNS = new AtomicLong();
	/**
	 * Number of bulk literal-header batches consumed.
	 */
	static final AtomicLong BULK_LITERAL_HEADER_BATCHES = new AtomicLong();
	/**
	 * Number of scalar literal-header lookups.
	 */
	static final AtomicLong SCALAR_LITERAL_HEADER_LOOKUPS = new AtomicLong();
	/**
	 * Number of bulk literal-header batches whose non-negative datatype ids were uniform.
	 */
	static final AtomicLong UNIFORM_LITERAL_DATATYPE_BATCHES = new AtomicLong();

	/**
	 * Each counter is zeroed separately rather than as one atomic group, so a run in progress can
	 * leave some counters updated after others were reset.
	 */
	static void resetMetrics() {
		PLANNED.set(0);
		RUNS.set(0);
		PARALLEL_RUNS.set(0);
		ADJACENCY_DOMAIN_RUNS.set(0);
		ADJACENCY_PLANE_ROOTS.set(0);
		ADJACENCY_PAGES.set(0);
		PAGE_LITERAL_DATATYPE_FAST_PATHS.set(0);
		PAGE_ROOT_IDS_DECODED.set(0);
		ADJACENCY_DATATYPE_SUMMARY_RUNS.set(0);
		BULK_LITERAL_HEADER_BATCHES.set(0);
		SCALAR_LITERAL_HEADER_LOOKUPS.set(0);
		UNIFORM_LITERAL_DATATYPE_BATCHES.set(0);
	}

	/**
	 * Source that every scan reads from; prepare rebinds a copy to the row's source.
	 */
	private final NativeLmdbQuerySource source;
	private final LmdbPrefixRunPlan plan;
	/**
	 * Bound ids of the pattern, where -1 means unbound; the node-domain path requires all three to
	 * be -1, and the prefix-run paths pass them on with -1 as the fourth argument.
	 */
	private final long subj;
	private final long pred;
	private final long obj;
	/**
	 * Index of the prefix-run column whose value is counted; the node-domain path requires 2, and
	 * estimateWork compares it with 0.
	 */
	private final int valueField;
	/**
	 * Passed to every value decode of inlined and header-less literals.
	 */
	private final int positionMask;
	/**
	 * Binding names given to the datatype and count columns of the result rows.
	 */
	private final String keyName;
	private final String countName;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;
	private final QueryEvaluationContext context;
	/**
	 * Lazily compiled fallback, built at most once per instance under its monitor; it stays null
	 * until a correlated or unanswerable evaluation needs it.
	 */
	private QueryEvaluationStep genericStep;

	/**
	 * Records the pattern and takes the strategy's value-position snapshot now, so a later
	 * fallback compiles under planning-time positions rather than whatever the strategy holds
	 * then.
	 */
	LmdbNativeDatatypeHistogram(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan, long subj,
			long pred, long obj, int valueField, int positionMask, String keyName, String countName,
			LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr, QueryEvaluationContext context) {
		this.source = source;
		this.plan = plan;
		this.subj = subj;
		this.pred = pred;
		this.obj = obj;
		this.valueField = valueField;
		this.positionMask = positionMask;
		this.keyName = keyName;
		this.countName = countName;
		this.strategy = strategy;
		// Snapshot taken at planning time; the generic fallback step is compiled under it.
		this.valuePositions = strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		PLANNED.incrementAndGet();
	}

	/**
	 * Copies everything except the source and genericStep, so each bound copy compiles its own
	 * fallback when it needs one and does not count as planned.
	 */
	private LmdbNativeDatatypeHistogram(LmdbNativeDatatypeHistogram original, NativeLmdbQuerySource source) {
		this.source = source;
		this.plan = original.plan;
		this.subj = original.subj;
		this.pred = original.pred;
		this.obj = original.obj;
		this.valueField = original.valueField;
		this.positionMask = original.positionMask;
		this.keyName = original.keyName;
		this.countName = original.countName;
		this.strategy = original.strategy;
		this.valuePositions = original.valuePositions;
		this.originalExpr = original.originalExpr;
		this.context = original.context;
	}

	@Override
	public NativeAggregateAlternative.Prepared prepare(RowState row) throws IOException {
		LmdbNativeDatatypeHistogram bound = new LmdbNativeDatatypeHistogram(this, row.source);
		return NativeAggregateAlternative.unpriced(row, bound.estimateWork(row.source), originalExpr,
				"datatypeHistogram", (bindings, owner) -> bound.evaluate(bindings, owner, true));
	}

	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
		// Only adjacency plans get a root-sweep estimate, with a flag telling whether valueField
		// is 0; every other plan reports UNKNOWN work.
		return plan.usesAdjacency()
				? NativeAggregateAlternative.rootSweep(source, valueField == 0, pred)
				: LmdbNativeWork.UNKNOWN;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Public entry without an owner token; the token is derived from this instance's source.
		return evaluate(bindings, NativeCancellationToken.forSource(source));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner) {
		// Non-exact evaluation: an unanswerable or correlated input runs the generic step instead
		// of declining.
		return evaluate(bindings, owner, false);
	}

	private CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner,
			boolean exact) {
		// A new token wraps owner and is checked before any work starts.
		NativeCancellationToken cancellation = new NativeCancellationToken(owner);
		cancellation.check();
		// If the input has bindings (e.g. correlated scope), fall back to the generic path so the binding
		// propagates correctly. The native pipeline cannot see caller bindings on its own.
		if (!bindings.isEmpty()) {
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "datatypeHistogram",
							"native datatype input is correlated")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// Both phase spans enclose the whole native computation; complete() runs only on success,
		// so a failure closes them through try-with-resources without completing them.
		try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent.startNested("scan", cancellation);
				NativeExecutionPhaseEvent.Span expressions = NativeExecutionPhaseEvent
						.startNested("expressions", cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(bindings, cancellation, exact);
			expressions.complete();
			scan.complete();
			return result;
		}
	}

	private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
			NativeCancellationToken cancellation, boolean exact) {
		// Try the node-domain sources first, then a parallel prefix-run scan, then a sequential one. All of them
		// produce the same result shape, so rendering downstream stays uniform.
		LmdbAdjacencyOptimizationTelemetry telemetry = telemetry(
				LmdbAdjacencyOptimizationTelemetry.Grain.PLANE);
		NativeStructuralCounts histogram = tryDomainHistogram(telemetry, cancellation);
		if (histogram == null) {
			telemetry = telemetry(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
			histogram = tryParallelHistogram(telemetry, cancellation);
		}
		if (histogram == null) {
			telemetry = telemetry(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
			histogram = sequentialHistogram(telemetry, cancellation);
		}
		// All three attempts returned null, meaning no native source could answer this shape.
		if (histogram == null) {
			cancellation.check();
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "datatypeHistogram",
							"native datatype histogram sources unavailable")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// From here the histogram is owned by this method until the rows are handed back, so any
		// failure closes it through closeResource before rethrowing.
		try {
			cancellation.check();
			NativeResultCursor rows = histogram.results(keyName, countName);
			cancellation.check();
			// RUNS, telemetry publication and the explain path are recorded only after the result
			// rows were built.
			RUNS.incrementAndGet();
			if (telemetry != null) {
				telemetry.publish(originalExpr);
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "datatypeHistogram");
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			// throwFailure is expected to throw; this line keeps the compiler from seeing a
			// fall-through.
			throw new AssertionError("unreachable");
		}
	}

	private LmdbAdjacencyOptimizationTelemetry telemetry(
			LmdbAdjacencyOptimizationTelemetry.Grain grain) {
		// Direction is always OSC; callers null-check the result, so create may yield no
		// telemetry.
		return LmdbAdjacencyOptimizationTelemetry.create(
				originalExpr, grain, LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
	}

	private QueryEvaluationStep genericStep() {
		// Synchronized so that concurrent fallbacks on one instance compile the step only once.
		synchronized (this) {
			if (genericStep == null) {
				// Compiled under the planning-time snapshot rather than the strategy's current
				// value positions.
				genericStep = strategy.withValuePositions(valuePositions,
						() -> strategy.genericPrecompile(originalExpr, context));
			}
			return genericStep;
		}
	}

	/**
	 * Attempts to answer the histogram from whole-store node-domain structures: the datatype summary, the
	 * synopsis, or otherwise an OSC adjacency plane walk. Returns {@code null} when the shape is not eligible.
	 * Eligibility is intentionally narrow:
	 *
	 * <ul>
	 * <li>{@code valueField == 2} (target variable is the object column).</li>
	 * <li>{@code subj}, {@code pred}, {@code obj} are all {@code -1} (unbound).</li>
	 * <li>The plan has no key range and no context restriction.</li>
	 * </ul>
	 */
	private NativeStructuralCounts tryDomainHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		// Checked before the eligibility test so a cancelled query fails instead of silently
		// trying the next source.
		cancellation.check();
		// Whole-store structures count every quad, so any bound term, key range or context
		// restriction would make their totals wrong for this pattern.
		if (valueField != 2
				|| subj != -1L
				|| pred != -1L
				|| obj != -1L
				|| plan.hasKeyRange()
				|| plan.acceptedContexts() != null
				|| plan.namedContextsOnly()) {
			return null;
		}
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		// Tracks whichever histogram has been allocated so a failure closes it; before allocation
		// closeResource receives null.
		NativeStructuralCounts acquired = null;
		try {
			try (NativeLmdbQuerySource.NativeProbe probe = source
					.newProbe(NativeLmdbQuerySource.captureCursorCancellation(cancellation))) {
				// The callback runs once for each bulk literal-header batch the summary consumes,
				// counting batches and those whose datatype was uniform.
				NativeLmdbQuerySource.DatatypeSummary summary = probe.nodeDomainDatatypeSummary(false, uniform -> {
					cancellation.check();
					BULK_LITERAL_HEADER_BATCHES.incrementAndGet();
					if (telemetry != null) {
						telemetry.literalHeaderBatch();
					}
					if (uniform) {
						UNIFORM_LITERAL_DATATYPE_BATCHES.incrementAndGet();
					}
				});
				// Each summary group supplies a representative id and a quad multiplicity;
				// referenced groups also carry a datatype id, and the others resolve from the
				// representative alone.
				if (summary != null) {
					NativeStructuralCounts histogram = new NativeStructuralCounts(source, cancellation, 1, false);
					acquired = histogram;
					DatatypeResolver resolver = new DatatypeResolver(source, telemetry, cancellation, histogram);
					NativeLmdbQuerySource.DatatypeSummary.GroupCursor groups = summary.cursor();
					while (groups.next()) {
						cancellation.check();
						if (telemetry != null) {
							telemetry.rootMetadataRead();
						}
						IRI datatype = groups.referenced()
								? resolver.referencedDatatype(groups.representativeId(), groups.datatypeId())
								: resolver.datatypeOf(groups.representativeId());
						// Groups whose values have no datatype are not counted, so the histogram's
						// sum can be smaller than the total number of quads.
						if (datatype != null) {
							addMultiplicity(histogram, datatype, groups.quadMultiplicity());
						}
					}
					ADJACENCY_DATATYPE_SUMMARY_RUNS.incrementAndGet();
					ADJACENCY_DOMAIN_RUNS.incrementAndGet();
					if (telemetry != null) {
						telemetry.source("DATATYPE_SUMMARY");
					}
					return histogram;
				}
				// Reached only when no datatype summary exists; the synopsis gives one root per
				// entry, which is resolved individually or buffered for a bulk header lookup.
				NativeLmdbQuerySource.NodeDomainSynopsis synopsis = probe.nodeDomainSynopsis(false);
				if (synopsis != null) {
					NativeStructuralCounts histogram = new NativeStructuralCounts(source, cancellation, 1, false);
					acquired = histogram;
					DatatypeResolver resolver = new DatatypeResolver(source, telemetry, cancellation, histogram);
					LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
					NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor roots = synopsis.cursor();
					while (roots.next()) {
						cancellation.check();
						if (telemetry != null) {
							telemetry.rootIdDecoded();
							telemetry.rootMetadataRead();
							telemetry.rootsVisited(1);
						}
						collectRoot(resolver, literalHeaders, histogram, roots.rootId(),
								roots.quadMultiplicity());
					}
					// Referenced literals fewer than a full batch are still buffered here, and
					// skipping this flush would drop their counts.
					literalHeaders.flush(resolver, histogram);
					ADJACENCY_DOMAIN_RUNS.incrementAndGet();
					if (telemetry != null) {
						telemetry.source("NODE_DOMAIN_SYNOPSIS");
					}
					return histogram;
				}
			}
			// Called after the probe has closed; the plane walk opens its own probe.
			return tryAdjacencyPlaneHistogram(telemetry, cancellation);
		} catch (IOException e) {
			// The throwable returned by closeResource becomes the cause, so a close failure is not
			// lost.
			throw new QueryEvaluationException(
					KernelRuntime.closeResource(acquired, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(acquired, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Walks the OSC adjacency of every predicate in the catalog, page by page when a page cursor
	 * exists and key run by key run otherwise. Any predicate whose adjacency cannot enumerate
	 * keys, or whose keys may have empty runs, abandons the whole sweep with null, since skipping
	 * it would undercount.
	 */
	private NativeStructuralCounts tryAdjacencyPlaneHistogram(
			LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation)
			throws IOException {
		cancellation.check();
		NativeStructuralCounts histogram = null;
		// The workspace stays open for the whole sweep; null means none is available and the sweep
		// is not attempted.
		try (NativeStructuralCounts.RootWorkspace workspace = NativeStructuralCounts
				.rootWorkspace(source, cancellation)) {
			if (workspace == null) {
				return null;
			}
			// A null catalog means predicates cannot be enumerated, so the sweep does not apply.
			final long[] predicates = LmdbAdjacencyRootDomainCursor.predicateCatalog(source, cancellation);
			if (predicates == null) {
				return null;
			}
			histogram = new NativeStructuralCounts(source, cancellation, 1, false);
			try (NativeLmdbQuerySource.NativeProbe probe = source
					.newProbe(NativeLmdbQuerySource.captureCursorCancellation(cancellation))) {
				// The reservation grows with the catalog; for example 10 predicates reserve 64 +
				// 80 = 144.
				histogram.reserveWorkspace(64 + 8L * predicates.length);
				DatatypeResolver resolver = new DatatypeResolver(source, telemetry, cancellation, histogram);
				LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
				long rootsVisited = 0;
				for (long predicate : predicates) {
					cancellation.check();
					if (telemetry != null) {
						telemetry.planeVisited();
					}
					try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, false)) {
						if (adjacency == null || !adjacency.supportsKeyEnumeration()
								|| !adjacency.keysImplyNonEmptyRuns()) {
							// The partly filled histogram is closed here because returning null
							// hands it to no one.
							histogram.close();
							return null;
						}
						try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency
								.openPageCursor()) {
							// With a page cursor the whole predicate is handled by pages, and
							// continue skips the key-run path; without one, control falls through
							// to the key-run cursor.
							if (pages != null) {
								if (telemetry != null) {
									telemetry.trackPageHeaderFastPaths();
								}
								while (pages.advance()) {
									cancellation.check();
									final boolean uniformRootKind = pages.uniformRowTermKind();
									final boolean uniformRootDatatype = pages.uniformRowLiteralDatatype();
									if (telemetry != null) {
										telemetry.pageVisited();
										telemetry.rootKindHeader(uniformRootKind);
										telemetry.rootDatatypeHeader(uniformRootDatatype);
										telemetry.rootsVisited(pages.rowCount());
									}
									collectPage(resolver, literalHeaders, histogram, pages, uniformRootKind,
											uniformRootDatatype, telemetry);
									// addExact throws ArithmeticException instead of wrapping when
									// the root total overflows.
									rootsVisited = Math.addExact(rootsVisited, pages.rowCount());
									ADJACENCY_PAGES.incrementAndGet();
								}
								continue;
							}
						}
						try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots = adjacency
								.openKeyRunCursor()) {
							if (roots == null) {
								histogram.close();
								return null;
							}
							while (roots.advance()) {
								cancellation.check();
								long multiplicity = roots.runSize();
								// Runs with no quads add nothing and are not counted as visited
								// roots.
								if (multiplicity <= 0) {
									continue;
								}
								if (telemetry != null) {
									telemetry.rootIdDecoded();
									telemetry.rootMetadataRead();
									telemetry.rootsVisited(1);
								}
								collectRoot(resolver, literalHeaders, histogram, roots.key(), multiplicity);
								rootsVisited++;
							}
						}
					}
				}
				literalHeaders.flush(resolver, histogram);
				// Root and domain counters are bumped only after the whole sweep finished, so an
				// abandoned sweep leaves them untouched.
				ADJACENCY_PLANE_ROOTS.addAndGet(rootsVisited);
				ADJACENCY_DOMAIN_RUNS.incrementAndGet();
				if (telemetry != null) {
					telemetry.source("OSC_PAGE_SWEEP");
				}
				return histogram;
			}
		} catch (IOException | RuntimeException | Error failure) {
			// Releases the histogram, which is still null if the failure came before allocation,
			// and rethrows the original failure.
			KernelRuntime.closeResource(histogram, failure);
			throw failure;
		}
	}

	/**
	 * Counts one adjacency page using its header flags when it can. A uniform row kind is checked
	 * on the first row and can reject or bulk-count the whole page. A uniform datatype lets one
	 * resolution cover the summed quad counts of matching rows. Otherwise each row goes through
	 * collectRoot.
	 */
	private void collectPage(DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, NativeStructuralCounts histogram,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page, boolean uniformRootKind,
			boolean uniformRootDatatype, LmdbAdjacencyOptimizationTelemetry telemetry) {
		resolver.cancellation.check();
		if (uniformRootKind) {
			// With a uniform kind, the first row's kind stands for every row on the page.
			long representative = page.firstRow();
			if (telemetry != null) {
				telemetry.rootIdDecoded();
			}
			// Any kind other than 2 rejects the page, so none of its rows contribute.
			if (ValueIds.termKind(representative) != 2) {
				if (telemetry != null) {
					telemetry.headerRejectedPage();
				}
				return;
			}
			// Kind and datatype are both uniform, so one resolution covers the page's whole quad
			// count.
			if (uniformRootDatatype) {
				IRI datatype = resolver.datatypeOf(representative);
				if (datatype != null) {
					addMultiplicity(histogram, datatype, page.quadCount());
				}
				if (telemetry != null) {
					telemetry.rootMetadataRead();
					telemetry.headerBulkCountPage();
				}
				PAGE_LITERAL_DATATYPE_FAST_PATHS.incrementAndGet();
				return;
			}
		}

		// Only the datatype is uniform: rows of kind 2 share one datatype, so their quad counts
		// are summed and resolved once, and other rows are skipped. For example, kinds [2,1,2]
		// with quad counts [3,5,4] add 7 under the first row's datatype.
		if (uniformRootDatatype) {
			long representative = 0L;
			long literalMultiplicity = 0L;
			for (int row = 0; row < page.rowCount(); row++) {
				resolver.cancellation.poll(row);
				long valueId = page.rowAt(row);
				PAGE_ROOT_IDS_DECODED.incrementAndGet();
				if (telemetry != null) {
					telemetry.rootIdDecoded();
				}
				if (ValueIds.termKind(valueId) == 2) {
					// Zero serves as the "none found yet" marker, so the first kind-2 row becomes
					// the representative.
					if (representative == 0L) {
						representative = valueId;
					}
					literalMultiplicity = Math.addExact(literalMultiplicity, page.rowQuadCount(row));
					if (telemetry != null) {
						telemetry.rootMetadataRead();
					}
				}
			}
			// A page with no kind-2 row adds nothing and does not count as a fast path.
			if (representative != 0L) {
				IRI datatype = resolver.datatypeOf(representative);
				if (datatype != null) {
					addMultiplicity(histogram, datatype, literalMultiplicity);
				}
				if (telemetry != null) {
					telemetry.headerBulkCountPage();
				}
				PAGE_LITERAL_DATATYPE_FAST_PATHS.incrementAndGet();
			}
			return;
		}

		// No usable header flag: each row is handled on its own, and referenced literals may be
		// buffered for a bulk lookup.
		for (int row = 0; row < page.rowCount(); row++) {
			resolver.cancellation.poll(row);
			long valueId = page.rowAt(row);
			PAGE_ROOT_IDS_DECODED.incrementAndGet();
			if (telemetry != null) {
				telemetry.rootIdDecoded();
				telemetry.rootMetadataRead();
			}
			collectRoot(resolver, literalHeaders, histogram, valueId, page.rowQuadCount(row));
		}
	}

	/**
	 * Ids of type 2 go to the batch for a bulk header lookup; any other id is resolved at once.
	 */
	private void collectRoot(DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, NativeStructuralCounts histogram, long valueId,
			long multiplicity) {
		resolver.cancellation.check();
		if (ValueIds.getIdType(valueId) == 2) {
			literalHeaders.add(valueId, multiplicity, resolver, histogram);
			return;
		}
		IRI datatype = resolver.datatypeOf(valueId);
		if (datatype != null) {
			addMultiplicity(histogram, datatype, multiplicity);
		}
	}

	/**
	 * Resolves one batch of buffered referenced literals with a single bulk datatype-id lookup,
	 * then adds their multiplicities. length is at least 1, because flush returns early on an
	 * empty batch.
	 */
	private void collectReferencedLiterals(DatatypeResolver resolver,
			NativeStructuralCounts histogram, long[] literalIds, long[] multiplicities,
			long[] datatypeIds, int length) {
		resolver.cancellation.check();
		final int populated = resolver.resolverSource.literalDatatypeIds(
				literalIds, 0, length, datatypeIds, 0);
		// datatypeIds is reused across flushes, so lanes beyond the populated count would hold
		// values from a previous batch; a short fill is therefore an error.
		if (populated != length) {
			throw new QueryEvaluationException(
					"bulk literal datatype lookup populated " + populated + " of " + length + " lanes");
		}
		BULK_LITERAL_HEADER_BATCHES.incrementAndGet();
		if (resolver.telemetry != null) {
			resolver.telemetry.literalHeaderBatch();
		}
		// When every lane carries the same non-negative datatype id, resolve it once for the summed
		// multiplicity; otherwise resolve each lane on its own.
		final long uniformDatatype = datatypeIds[0];
		// A negative first id disables the shared path, so literals without a header datatype are
		// decoded lane by lane; for example ids [7,7,7] with multiplicities [2,3,1] resolve once
		// and add 6.
		boolean uniform = uniformDatatype >= 0L;
		for (int index = 1; uniform && index < length; index++) {
			resolver.cancellation.poll(index);
			uniform = datatypeIds[index] == uniformDatatype;
		}
		if (uniform) {
			long totalMultiplicity = 0L;
			for (int index = 0; index < length; index++) {
				resolver.cancellation.poll(index);
				totalMultiplicity = Math.addExact(totalMultiplicity, multiplicities[index]);
			}
			// Because the shared id is non-negative, referencedDatatype never decodes
			// literalIds[0] here; the id only fills the parameter.
			final IRI datatype = resolver.referencedDatatype(literalIds[0], uniformDatatype);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, totalMultiplicity);
			}
			UNIFORM_LITERAL_DATATYPE_BATCHES.incrementAndGet();
			return;
		}
		// Mixed or negative ids: each lane resolves its own datatype and adds its own
		// multiplicity.
		for (int index = 0; index < length; index++) {
			resolver.cancellation.poll(index);
			final IRI datatype = resolver.referencedDatatype(literalIds[index], datatypeIds[index]);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, multiplicities[index]);
			}
		}
	}

	private static void addMultiplicity(NativeStructuralCounts histogram, IRI key, long multiplicity) {
		histogram.add(key, multiplicity);
	}

	/**
	 * Resolves the datatype of a root value id, using the histogram's value cache for dictionary reads.
	 */
	private final class DatatypeResolver {
		/**
		 * Source of the scan that owns this resolver; parallel workers pass their own worker
		 * source.
		 */
		private final NativeLmdbQuerySource resolverSource;
		private final NativeCancellationToken cancellation;
		private final LmdbAdjacencyOptimizationTelemetry telemetry;
		/**
		 * 65 slots indexed by storage type + 1, covering types -1 through 63. Each slot holds the
		 * first id seen for that type, and its decoded datatype is reused for all later ids of the
		 * type.
		 */
		private final long[] inlinedRepresentatives;
		/**
		 * The histogram's value cache, so repeated datatype ids and representatives are decoded
		 * once.
		 */
		private final AggContext dictionary;

		DatatypeResolver(NativeLmdbQuerySource source, LmdbAdjacencyOptimizationTelemetry telemetry,
				NativeCancellationToken cancellation, NativeStructuralCounts histogram) {
			this.resolverSource = source;
			this.telemetry = telemetry;
			this.cancellation = cancellation;
			// Workspace is reserved against the histogram before the arrays are allocated.
			histogram.reserveWorkspace(67L * Long.BYTES);
			this.inlinedRepresentatives = new long[65];
			this.dictionary = histogram.valueCache(source);
		}

		IRI datatypeOf(long id) {
			cancellation.check();
			// Ids 0 and -1 have no value, so they yield no datatype.
			if (id == 0L || id == -1L) {
				return null;
			}
			final int type = ValueIds.getIdType(id);
			// Type 5 carries its core datatype inside the id, so no dictionary read is needed;
			// NONE yields no datatype.
			if (type == 5) {
				final CoreDatatype coreDatatype = ValueIds.coreDatatypeOfCoreLiteral(id);
				return coreDatatype == CoreDatatype.NONE ? null : coreDatatype.getIri();
			}
			// Ids of these types never yield a datatype.
			if (type == 1 || type == 3
					|| type == 4 || type == 0) {
				return null;
			}
			if (type == 2) {
				// Referenced literal: its datatype id is read from the literal header.
				SCALAR_LITERAL_HEADER_LOOKUPS.incrementAndGet();
				if (telemetry != null) {
					telemetry.scalarLiteralHeaderLookup();
				}
				// Scalar path: one header read per id, unlike the bulk lookup in
				// LiteralHeaderBatch.
				return referencedDatatype(id, resolverSource.literalDatatypeId(id));
			}
			// Types reaching this point are -1 or 6 through 63; anything outside -1..63 would
			// index past the 65-slot array.
			if (type < -1 || type > 63) {
				throw new QueryEvaluationException(
						"Unsupported literal storage type " + type);
			}
			// Inlined literal: the first id seen for each storage type is decoded once and its datatype is
			// reused for every later id of that type.
			final int caseIndex = type + 1;
			// For example, the first id of type 7 is stored in slot 8, and every later type-7 id
			// is answered from that same value.
			if (inlinedRepresentatives[caseIndex] == 0L) {
				inlinedRepresentatives[caseIndex] = id;
			}
			final Value value = dictionary
					.value(inlinedRepresentatives[caseIndex], positionMask);
			return value instanceof Literal literal
					? literal.getDatatype()
					: null;
		}

		/**
		 * Maps a header datatype id to an IRI. A negative id decodes the literal itself, zero
		 * means xsd:string, and a positive id is looked up in the value cache; a value that is not
		 * an IRI yields null.
		 */
		private IRI referencedDatatype(long literalId, long datatypeId) {
			cancellation.check();
			if (datatypeId < 0) {
				// No datatype id available from the header: decode the literal itself.
				final Value value = resolverSource
						.lazyValue(literalId, positionMask);
				return value instanceof Literal literal
						? literal.getDatatype()
						: null;
			}
			if (datatypeId == 0) {
				// Zero stands for a literal without an explicit datatype.
				return XSD.STRING;
			}
			final Value value = dictionary.value(datatypeId);
			return value instanceof IRI iri ? iri : null;
		}
	}

	/**
	 * Single-threaded scan of the pattern's prefix runs; a null cursor means the plan cannot be
	 * scanned this way, and the caller then falls back.
	 */
	private NativeStructuralCounts sequentialHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		cancellation.check();
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		NativeStructuralCounts histogram = null;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(
				plan, subj, pred, obj, -1L, true, null,
				NativeLmdbQuerySource.captureCursorCancellation(cancellation))) {
			if (cursor == null) {
				return null;
			}
			histogram = new NativeStructuralCounts(source, cancellation, 1, false);
			DatatypeResolver resolver = new DatatypeResolver(source, telemetry, cancellation, histogram);
			LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
			collect(cursor, resolver, literalHeaders, histogram);
			// Flushed after collect, so the last partial batch of referenced literals is counted.
			literalHeaders.flush(resolver, histogram);
			if (telemetry != null) {
				telemetry.source("PREFIX_RUNS_SEQUENTIAL");
			}
			return histogram;
		} catch (IOException e) {
			// IOException is wrapped after closing the histogram, with any close failure folded
			// into the cause.
			throw new QueryEvaluationException(
					KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Folds a cursor's remaining runs into the histogram.
	 */
	private void collect(LmdbPrefixRunCursor cursor, DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, NativeStructuralCounts histogram) throws IOException {
		// tick grows with each run so the token can be polled per run without a full check.
		int tick = 0;
		while (cursor.next()) {
			resolver.cancellation.poll(tick++);
			final long valueId = cursor.prefixValue(valueField);
			// A run's row count is the number of quads sharing this prefix value, so one lookup
			// covers them all.
			final long multiplicity = cursor.runRowCount();
			if (resolver.telemetry != null) {
				resolver.telemetry.rootIdDecoded();
				resolver.telemetry.rootMetadataRead();
				resolver.telemetry.rootsVisited(1);
			}
			if (ValueIds.getIdType(valueId) == 2) {
				literalHeaders.add(valueId, multiplicity, resolver, histogram);
				continue;
			}
			final IRI datatype = resolver.datatypeOf(valueId);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, multiplicity);
			}
		}
		// A final full check catches a cancellation that arrived after the last poll.
		resolver.cancellation.check();
	}

	/**
	 * Parallel histogram: workers, each on its own {@link NativeLmdbQuerySource.ParallelSource}, pull prefix-value
	 * ranges from a shared queue and count into local histograms that are merged at the end.
	 */
	private NativeStructuralCounts tryParallelHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		// Splits the prefix-run key space into ranges, runs them on pooled workers with separate
		// sources and histograms, and merges the parts. Any unmet precondition returns null before
		// workers start, so the sequential scan runs instead.
		cancellation.check();
		// The threshold comes from a system property with a default of 500000; zero or below skips
		// the estimate gate entirely.
		long minEstimate = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (minEstimate > 0) {
			double estimate = source.estimate(subj, pred, obj, -1L);
			// A non-finite estimate is treated as too uncertain to justify worker threads.
			if (!Double.isFinite(estimate) || estimate < minEstimate) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		// At least two workers are required, both configured and granted, or parallelism brings no
		// gain.
		if (desiredWorkers < 2) {
			return null;
		}
		// The reservation is released when this block exits, on success or failure.
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// Asks for four split keys per worker; n splits give n+1 ranges, where range 0 has no
			// lower bound and range n no upper bound. For example, 3 splits yield (-, s0), [s0,
			// s1), [s1, s2), [s2, -).
			long[][] splits = source.prefixRunSplitValues(
					plan, subj, pred, obj, -1L, workers * 4,
					plan.prefixLength());
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Fewer sources than workers would leave a worker without a source, so the opened ones
			// are closed and the path is declined.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<NativeStructuralCounts>> futures = new ArrayList<>(workers);
			// A worker failure cancels this child token so the other workers stop, and the
			// caller's token is not cancelled directly.
			final NativeCancellationToken workerCancellation = new NativeCancellationToken(cancellation);
			final NativeLmdbQuerySource.CursorCancellation cursorOwner = NativeLmdbQuerySource
					.captureCursorCancellation(workerCancellation);
			NativeStructuralCounts[] locals = new NativeStructuralCounts[workers];
			NativeStructuralCounts merged = null;
			Throwable workerFailure = null;
			try {
				merged = new NativeStructuralCounts(source, cancellation, 1, false);
				// For example 4 workers and 16 splits reserve 1024 + 2048 + 128*17 = 5248.
				merged.reserveWorkspace(1024L + 512L * workers + 128L * (splits.length + 1L));
				final int ranges = splits.length + 1;
				// All range indexes are queued before any worker starts; workers pull ranges until
				// the queue is empty, so faster workers take more ranges.
				final ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					cancellation.poll(i);
					queue.add(i);
				}
				final NativeExecutionPhaseEvent.Identity phaseIdentity = NativeExecutionPhaseEvent
						.captureIdentity(source);
				for (int w = 0; w < workers; w++) {
					final NativeLmdbQuerySource workerSource = sources[w];
					// Allocated on the calling thread and stored in locals, so the finally block
					// closes each one even if submission fails.
					NativeStructuralCounts local = new NativeStructuralCounts(
							workerSource, workerCancellation, 1, false);
					locals[w] = local;
					final NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext
							.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						// Replay the caller's execution context on the worker thread for the whole task.
						try (QueryExecutionContext.Activation replayScope = replayContext.activate();
								NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent
										.startDetached("scan", phaseIdentity);
								NativeExecutionPhaseEvent.Span expressions = NativeExecutionPhaseEvent
										.startDetached("expressions", phaseIdentity)) {
							final NativeLmdbQuerySource.CursorCancellation cursorCancellation =
									cursorOwner.forWorker();
							// Workers get a null telemetry, so per-root telemetry comes only from
							// sequential and domain paths; the parallel path records morsels only.
							DatatypeResolver resolver = new DatatypeResolver(
									workerSource, null, workerCancellation, local);
							LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(local);
							Integer range;
							while ((range = queue.poll()) != null) {
								workerCancellation.check();
								// Range r spans from splits[r-1] up to before splits[r], with a
								// null bound at either end.
								long[] lo = range == 0 ? null : splits[range - 1];
								long[] hi = range == splits.length ? null : splits[range];
								collectRange(workerSource, resolver, literalHeaders, lo, hi, local,
										cursorCancellation);
							}
							// Each worker flushes its own batch before handing back its local
							// histogram.
							literalHeaders.flush(resolver, local);
							workerCancellation.check();
							expressions.complete();
							scan.complete();
							return local;
						} catch (IOException | RuntimeException | Error workerError) {
							// Cancelling the shared worker token stops the other workers early
							// before the error propagates.
							workerCancellation.requestCancellation();
							throw workerError;
						}
					}));
				}
				// Futures are awaited in submission order, and each part is merged into merged as
				// it arrives.
				for (Future<NativeStructuralCounts> future : futures) {
					NativeStructuralCounts part = NativeStructuralWorkers.await(future, workerCancellation);
					merged.mergeFrom(part);
				}
				cancellation.check();
				PARALLEL_RUNS.incrementAndGet();
				if (telemetry != null) {
					telemetry.source("PREFIX_RUNS_PARALLEL");
					// One morsel is recorded per range, only after every worker succeeded.
					for (int i = 0; i < ranges; i++) {
						cancellation.poll(i);
						telemetry.morsel();
					}
				}
				return merged;
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the failure is rethrown.
				Thread.currentThread().interrupt();
				workerFailure = new QueryEvaluationException(e);
				throw (QueryEvaluationException) workerFailure;
			} catch (ExecutionException e) {
				workerFailure = e.getCause() == null ? e : e.getCause();
				NativeStructuralWorkers.rethrow(workerFailure);
				throw new AssertionError("unreachable");
			} catch (RuntimeException | Error failure) {
				workerFailure = failure;
				throw failure;
			} finally {
				// Waits for or cancels the outstanding futures and closes the worker sources, then
				// closes every local histogram; merged is closed only on failure, since on success
				// it is returned open.
				Throwable retained = NativeStructuralWorkers.drain(
						futures, sources, workerCancellation, workerFailure);
				for (NativeStructuralCounts local : locals) {
					retained = KernelRuntime.closeResource(local, retained);
				}
				if (retained != null) {
					retained = KernelRuntime.closeResource(merged, retained);
				}
				// Surface a release failure that is not the worker failure already being thrown.
				if (retained != workerFailure) {
					NativeStructuralWorkers.rethrow(retained);
				}
			}
		} catch (IOException e) {
			// IOException from the reservation, split lookup or source opening is wrapped as a
			// query failure.
			throw new QueryEvaluationException(e);
		}
	}

	private void collectRange(NativeLmdbQuerySource workerSource, DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, long[] lo, long[] hi, NativeStructuralCounts histogram,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		// Counts one key range into the worker's local histogram with a cursor on the worker's
		// source.
		resolver.cancellation.check();
		try (LmdbPrefixRunCursor cursor = workerSource.prefixRuns(
				plan, subj, pred, obj, -1L, true, null, cursorCancellation)) {
			if (cursor == null) {
				// The range is already claimed from the queue, so a missing cursor would lose its
				// quads and must fail rather than decline.
				throw new QueryEvaluationException(
						"parallel datatype histogram worker could not open its cursor");
			}
			// A failed seek means no run lies at or beyond lo, so the range is empty.
			if (lo != null && !cursor.seekTo(lo)) {
				return;
			}
			if (hi != null) {
				cursor.stopBefore(hi);
			}
			collect(cursor, resolver, literalHeaders, histogram);
		}
	}

	/**
	 * Buffers referenced literal roots so that their datatype ids are looked up in bulk; the batch is flushed
	 * when full and at the end of a scan.
	 */
	private final class LiteralHeaderBatch {
		/**
		 * ids and multiplicities are parallel lanes filled by add; datatypeIds is scratch output
		 * for the bulk lookup and is reused across flushes.
		 */
		private final long[] ids;
		private final long[] multiplicities;
		private final long[] datatypeIds;
		private int size;

		LiteralHeaderBatch(NativeStructuralCounts histogram) {
			// Workspace is charged against the histogram before the three 8192-lane arrays are
			// allocated.
			histogram.reserveWorkspace(196720L);
			ids = new long[LITERAL_HEADER_BATCH_SIZE];
			multiplicities = new long[LITERAL_HEADER_BATCH_SIZE];
			datatypeIds = new long[LITERAL_HEADER_BATCH_SIZE];
		}

		/**
		 * size never exceeds capacity, because the add that fills the last lane (the 8192nd)
		 * flushes at once.
		 */
		void add(long id, long multiplicity, DatatypeResolver resolver,
				NativeStructuralCounts histogram) {
			ids[size] = id;
			multiplicities[size] = multiplicity;
			size++;
			if (size == ids.length) {
				flush(resolver, histogram);
			}
		}

		void flush(DatatypeResolver resolver, NativeStructuralCounts histogram) {
			// The cancellation check comes before the empty test, so even an empty flush observes
			// a cancelled query.
			resolver.cancellation.check();
			if (size == 0) {
				return;
			}
			collectReferencedLiterals(resolver, histogram, ids, multiplicities, datatypeIds, size);
			// Resetting size lets the arrays be overwritten; later flushes read only the first
			// size lanes.
			size = 0;
		}
	}

	/**
	 * Closes every non-null source even after one fails. The first failure is thrown and later
	 * ones are suppressed onto it; an Error is rethrown as is and anything else as a
	 * RuntimeException.
	 */
	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
