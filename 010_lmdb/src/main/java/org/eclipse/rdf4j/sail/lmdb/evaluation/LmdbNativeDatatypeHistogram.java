/*
 * Counts quads per literal datatype for one triple position, reading LMDB storage directly instead
 * of running the generic aggregate plan. Evaluation tries sources in a fixed order: a node-domain
 * datatype summary or synopsis, then an adjacency page sweep over every predicate, then a parallel
 * prefix-run scan, then a sequential prefix-run scan. If no source applies, or the input bindings
 * are correlated, it either uses a lazily compiled generic step or declines in exact mode. Every
 * path sends ids through DatatypeResolver, buffers ids of id type 2 in LiteralHeaderBatch for bulk
 * lookups, and adds multiplicities to a NativeStructuralCounts that becomes the result cursor.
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

/** Fused native datatype histogram aggregate. */
@Experimental
final class LmdbNativeDatatypeHistogram implements NativeAggregateAlternative {
	/**
	 * Capacity of each LiteralHeaderBatch, 8 * 1024 = 8192 lanes; a batch flushes into one bulk
	 * datatype lookup when it fills.
	 */
	private static final int LITERAL_HEADER_BATCH_SIZE = 8 * 1024;

	/**
	 * Process-wide counters shared by all instances and threads; each records how often a path or
	 * fast path ran, and resetMetrics zeroes them together.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong RUNS = new AtomicLong();
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong ADJACENCY_DOMAIN_RUNS = new AtomicLong();
	static final AtomicLong ADJACENCY_PLANE_ROOTS = new AtomicLong();
	static final AtomicLong ADJACENCY_PAGES = new AtomicLong();
	static final AtomicLong PAGE_LITERAL_DATATYPE_FAST_PATHS = new AtomicLong();
	static final AtomicLong PAGE_ROOT_IDS_DECODED = new AtomicLong();
	static final AtomicLong ADJACENCY_DATATYPE_SUMMARY_RUNS = new AtomicLong();
	static final AtomicLong BULK_LITERAL_HEADER_BATCHES = new AtomicLong();
	static final AtomicLong SCALAR_LITERAL_HEADER_LOOKUPS = new AtomicLong();
	static final AtomicLong UNIFORM_LITERAL_DATATYPE_BATCHES = new AtomicLong();

	/**
	 * Sets every counter declared above back to zero; any counter added later must also be reset
	 * here or it will carry values across resets.
	 */
	static void resetMetrics() {
		PLANNED.set(0L);
		RUNS.set(0L);
		PARALLEL_RUNS.set(0L);
		ADJACENCY_DOMAIN_RUNS.set(0L);
		ADJACENCY_PLANE_ROOTS.set(0L);
		ADJACENCY_PAGES.set(0L);
		PAGE_LITERAL_DATATYPE_FAST_PATHS.set(0L);
		PAGE_ROOT_IDS_DECODED.set(0L);
		ADJACENCY_DATATYPE_SUMMARY_RUNS.set(0L);
		BULK_LITERAL_HEADER_BATCHES.set(0L);
		SCALAR_LITERAL_HEADER_LOOKUPS.set(0L);
		UNIFORM_LITERAL_DATATYPE_BATCHES.set(0L);
	}

	/**
	 * Storage access for this instance; prepare makes a copy bound to the row's source, so the
	 * other fields describe the pattern and this field selects where it is read.
	 */
	private final NativeLmdbQuerySource source;
	private final LmdbPrefixRunPlan plan;
	/**
	 * Pattern ids for subject, predicate and object, with -1 meaning unbound, as the
	 * domain-histogram guard and the estimate call treat it.
	 */
	private final long subj, pred, obj;
	/**
	 * valueField selects which prefix value a cursor reports per run; positionMask is passed to
	 * every value decode made by DatatypeResolver.
	 */
	private final int valueField, positionMask;
	private final String keyName, countName;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;
	private final QueryEvaluationContext context;
	/**
	 * Built on first use by genericStep() and then reused; guarded by that method's lock.
	 */
	private QueryEvaluationStep genericStep;

	LmdbNativeDatatypeHistogram(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan, long subj,
			long pred, long obj, int valueField, int positionMask, String keyName, String countName,
			LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context) {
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
		// The value-position snapshot is taken once here, so the generic fallback later compiles
		// under the strategy state as it was at planning time.
		this.valuePositions = strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		PLANNED.incrementAndGet();
	}

	/**
	 * Copy used by prepare to bind the plan to another source; it shares all plan fields and
	 * leaves PLANNED unchanged, so only real planning is counted.
	 */
	private LmdbNativeDatatypeHistogram(LmdbNativeDatatypeHistogram original,
			NativeLmdbQuerySource source) {
		this.source = source;
		plan = original.plan;
		subj = original.subj;
		pred = original.pred;
		obj = original.obj;
		valueField = original.valueField;
		positionMask = original.positionMask;
		keyName = original.keyName;
		countName = original.countName;
		strategy = original.strategy;
		valuePositions = original.valuePositions;
		originalExpr = original.originalExpr;
		context = original.context;
	}

	/**
	 * Binds a copy to the row's source and wraps it with its work estimate; the deferred
	 * evaluation runs in exact mode, so it declines instead of falling back to the generic step.
	 */
	@Override
	public NativeAggregateAlternative.Prepared prepare(RowState row) throws IOException {
		LmdbNativeDatatypeHistogram bound = new LmdbNativeDatatypeHistogram(this, row.source);
		return NativeAggregateAlternative.unpriced(
				row, bound.estimateWork(row.source), originalExpr, "datatypeHistogram",
				(bindings, owner) -> bound.evaluate(bindings, owner, true));
	}

	/**
	 * Only plans backed by adjacency give a priced root sweep over pred; valueField == 0 is passed
	 * as the sweep's boolean flag, and any other plan reports UNKNOWN work.
	 */
	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source)
			throws IOException {
		return plan.usesAdjacency()
				? NativeAggregateAlternative.rootSweep(source, valueField == 0, pred)
				: LmdbNativeWork.UNKNOWN;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return evaluate(bindings, NativeCancellationToken.forSource(source));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings,
			NativeCancellationToken owner) {
		return evaluate(bindings, owner, false);
	}

/**
 * Shared entry for both modes: exact mode declines when the native path cannot run, and non-exact
 * mode hands the same bindings to the generic step.
 */
private CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner,
		boolean exact)
		{
		// A child token lets this evaluation be cancelled through its owner while keeping its own
		// checks.
		NativeCancellationToken cancellation = new NativeCancellationToken(owner);
		cancellation.check();
		// The native histogram counts the whole store and ignores incoming bindings, so any
		// non-empty binding set makes it unusable.
		if (!bindings.isEmpty()) {
			return exact ? NativeAggregateAlternative.decline(originalExpr, "datatypeHistogram",
					"native datatype input is correlated")
					:
			NativeExecutionContextCarrier.forEvaluation(
					genericStep().evaluate(bindings), source);
		}
		// Both phase events open before the work starts; they are completed only on success, and
		// try-with-resources closes them in reverse order.
		try (var scan = NativeExecutionPhaseEvent.startNested("scan", cancellation);
				var expressions = NativeExecutionPhaseEvent.startNested("expressions", cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(bindings, cancellation,
					exact);
			expressions.complete();
			scan.complete();
			return result;
		}
	}

	/**
	 * Tries each source in turn, and each returns null when it does not apply. Telemetry is
	 * recreated with ROOT grain for the prefix-run paths, so only the last chosen object is
	 * published.
	 */
	private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
			NativeCancellationToken cancellation, boolean exact) {
		LmdbAdjacencyOptimizationTelemetry telemetry =
				telemetry(LmdbAdjacencyOptimizationTelemetry.Grain.PLANE);
		NativeStructuralCounts histogram = tryDomainHistogram(telemetry, cancellation);
		if (histogram == null) {
			telemetry = telemetry(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
			histogram = tryParallelHistogram(telemetry, cancellation);
		}
		// sequentialHistogram returns null only when no prefix-run cursor can be opened, so
		// reaching the fallback below means no native source was available.
		if (histogram == null) {
			telemetry = telemetry(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
			histogram = sequentialHistogram(telemetry, cancellation);
		}
		if (histogram == null) {
			cancellation.check();
			return exact ? NativeAggregateAlternative.decline(originalExpr, "datatypeHistogram",
					"native datatype histogram sources unavailable") :
			NativeExecutionContextCarrier.forEvaluation(
					genericStep().evaluate(bindings), source);
		}
		// The histogram owns native resources; if building or wrapping the result cursor fails,
		// the catch closes it and rethrows the failure with any close error attached.
		try {
			cancellation.check();
			NativeResultCursor rows = histogram.results(keyName, countName);
			cancellation.check();
			RUNS.incrementAndGet();
			if (telemetry != null) {
				telemetry.publish(originalExpr);
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "datatypeHistogram");
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	private LmdbAdjacencyOptimizationTelemetry telemetry(
			LmdbAdjacencyOptimizationTelemetry.Grain grain) {
		return LmdbAdjacencyOptimizationTelemetry.create(
				originalExpr, grain, LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
	}

	/**
	 * Synchronized so that concurrent callers compile the generic plan only once; compilation runs
	 * under the snapshot captured at construction.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, context));
		}
		return genericStep;
	}

	/**
	 * Applies only to a fully unbound pattern read at value field 2, with no key range and no
	 * context filter, because the node-domain sources summarise every quad. It prefers a datatype
	 * summary, then a root synopsis, then the per-predicate adjacency sweep.
	 */
	private NativeStructuralCounts tryDomainHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		cancellation.check();
		if (valueField != 2 || subj != -1L || pred != -1L || obj != -1L || plan.hasKeyRange()
				|| plan.acceptedContexts() != null || plan.namedContextsOnly()) {
			return null;
		}
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		// Tracks the histogram as soon as it exists so that both catch blocks can close it on
		// failure.
		NativeStructuralCounts acquired = null;
		try {
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
				NativeLmdbQuerySource.DatatypeSummary summary = probe.nodeDomainDatatypeSummary(
						false, uniform -> {
					cancellation.check();
					BULK_LITERAL_HEADER_BATCHES.incrementAndGet();
					if (telemetry != null) {
						telemetry.literalHeaderBatch();
					}
					if (uniform) {
						UNIFORM_LITERAL_DATATYPE_BATCHES.incrementAndGet();
					}
				});
				if (summary != null) {
					NativeStructuralCounts histogram =
							new NativeStructuralCounts(source, cancellation, 1, false);
					acquired = histogram;
					DatatypeResolver resolver =
							new DatatypeResolver(source, telemetry, cancellation, histogram);
					NativeLmdbQuerySource.DatatypeSummary.GroupCursor groups = summary.cursor();
					while (groups.next()) {
						cancellation.check();
						if (telemetry != null) {
							telemetry.rootMetadataRead();
						}
						// Referenced groups already carry a datatype id and skip a per-literal
						// lookup; other groups resolve their datatype from the representative id
						// alone.
						IRI datatype = groups.referenced()
								? resolver.referencedDatatype(
										groups.representativeId(), groups.datatypeId())
								: resolver.datatypeOf(groups.representativeId());
						if (datatype != null) {
							// A group's quad multiplicity is added once under its datatype, so a
							// group of, say, 1,000 quads costs one add and not 1,000.
							addMultiplicity(histogram, datatype, groups.quadMultiplicity());
						}
					}
					ADJACENCY_DATATYPE_SUMMARY_RUNS.incrementAndGet();
					ADJACENCY_DOMAIN_RUNS.incrementAndGet();
					if (telemetry != null) {
						telemetry.source("DATATYPE_SUMMARY");
					}
					// Returning inside the probe block closes the probe before the histogram
					// reaches the caller.
					return histogram;
				}
				NativeLmdbQuerySource.NodeDomainSynopsis synopsis = probe.nodeDomainSynopsis(false);
				if (synopsis != null) {
					NativeStructuralCounts histogram =
							new NativeStructuralCounts(source, cancellation, 1, false);
					acquired = histogram;
					DatatypeResolver resolver =
							new DatatypeResolver(source, telemetry, cancellation, histogram);
					LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
					NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor roots = synopsis.cursor();
					while (roots.next()) {
						cancellation.check();
						if (telemetry != null) {
							telemetry.rootIdDecoded();
							telemetry.rootMetadataRead();
							telemetry.rootsVisited(1L);
						}
						// Each synopsis root may be buffered into literalHeaders, so flush must
						// run after the loop or the last partial batch would be lost.
						collectRoot(resolver, literalHeaders, histogram,
								roots.rootId(), roots.quadMultiplicity());
					}
					literalHeaders.flush(resolver, histogram);
					ADJACENCY_DOMAIN_RUNS.incrementAndGet();
					if (telemetry != null) {
						telemetry.source("NODE_DOMAIN_SYNOPSIS");
					}
					return histogram;
				}
			}
			// Reached only when neither node-domain structure is available from the probe.
			return tryAdjacencyPlaneHistogram(telemetry, cancellation);
		} catch (IOException e) {
			throw new QueryEvaluationException(KernelRuntime.closeResource(acquired, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(acquired, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Sweeps the adjacency of every predicate in the catalog and counts each root with its quad
	 * count. It returns null, after closing the partial histogram, as soon as any predicate lacks
	 * an adjacency with key enumeration and non-empty runs, because one missing plane would leave
	 * the counts incomplete.
	 */
	private NativeStructuralCounts tryAdjacencyPlaneHistogram(
			LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation)
			throws IOException {
		cancellation.check();
		NativeStructuralCounts histogram = null;
		try (NativeStructuralCounts.RootWorkspace workspace =
						NativeStructuralCounts.rootWorkspace(source, cancellation)) {
			if (workspace == null) {
				return null;
			}
			long[] predicates =
					LmdbAdjacencyRootDomainCursor.predicateCatalog(source, cancellation);
			if (predicates == null) {
				return null;
			}
			histogram = new NativeStructuralCounts(source, cancellation, 1, false);
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
				// The workspace reservation grows with the catalog, at 8 bytes per predicate plus
				// 64; 1,000 predicates reserve 8,064 bytes.
				histogram.reserveWorkspace(64L + predicates.length * 8L);
				DatatypeResolver resolver =
						new DatatypeResolver(source, telemetry, cancellation, histogram);
				LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
				long rootsVisited = 0L;
				for (long predicate : predicates) {
					cancellation.check();
					if (telemetry != null) {
						telemetry.planeVisited();
					}
					try (NativeLmdbQuerySource.NativeAdjacency adjacency =
							probe.adjacency(predicate, false)) {
						if (adjacency == null
								|| !adjacency.supportsKeyEnumeration()
								|| !adjacency.keysImplyNonEmptyRuns()) {
							histogram.close();
							return null;
						}
						// When a page cursor exists, every page is consumed and the loop moves on
						// to the next predicate; the key-run cursor below is opened only when no
						// page cursor is available.
						try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
								adjacency.openPageCursor()) {
							if (pages != null) {
								if (telemetry != null) {
									telemetry.trackPageHeaderFastPaths();
								}
								while (pages.advance()) {
									cancellation.check();
									boolean uniformRootKind = pages.uniformRowTermKind();
									boolean uniformRootDatatype =
											pages.uniformRowLiteralDatatype();
									if (telemetry != null) {
										telemetry.pageVisited();
										telemetry.rootKindHeader(uniformRootKind);
										telemetry.rootDatatypeHeader(uniformRootDatatype);
										telemetry.rootsVisited(pages.rowCount());
									}
									collectPage(resolver, literalHeaders, histogram, pages,
											uniformRootKind, uniformRootDatatype, telemetry);
									// addExact makes a root count that overflows a long throw
									// instead of wrapping silently.
									rootsVisited =
											Math.addExact(rootsVisited, pages.rowCount());
									ADJACENCY_PAGES.incrementAndGet();
								}
								continue;
							}
						}
						// Fallback per-root scan; runs of size zero are skipped and do not count
						// as visited roots.
						try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor roots =
								adjacency.openKeyRunCursor()) {
							if (roots == null) {
								histogram.close();
								return null;
							}
							while (roots.advance()) {
								cancellation.check();
								long multiplicity = roots.runSize();
								if (multiplicity > 0L) {
									if (telemetry != null) {
										telemetry.rootIdDecoded();
										telemetry.rootMetadataRead();
										telemetry.rootsVisited(1L);
									}
									collectRoot(resolver, literalHeaders, histogram,
											roots.key(), multiplicity);
									rootsVisited++;
								}
							}
						}
					}
				}
				literalHeaders.flush(resolver, histogram);
				ADJACENCY_PLANE_ROOTS.addAndGet(rootsVisited);
				ADJACENCY_DOMAIN_RUNS.incrementAndGet();
				if (telemetry != null) {
					telemetry.source("OSC_PAGE_SWEEP");
				}
				return histogram;
			}
		} catch (IOException | RuntimeException | Error failure) {
			KernelRuntime.closeResource(histogram, failure);
			throw failure;
		}
	}

	/**
	 * Counts one adjacency page with the cheapest method its headers allow. If every row has the
	 * same term kind and it is not 2, the page adds nothing. If the kind is 2 and the datatype is
	 * also uniform, the whole page quad count goes to the first row's datatype. If the datatype is
	 * uniform but the kinds are mixed, the quad counts of kind-2 rows are summed and resolved
	 * once. Any other case is counted row by row.
	 */
	private void collectPage(DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, NativeStructuralCounts histogram,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page,
			boolean uniformRootKind, boolean uniformRootDatatype,
			LmdbAdjacencyOptimizationTelemetry telemetry) {
		resolver.cancellation.check();
		if (uniformRootKind) {
			long representative = page.firstRow();
			if (telemetry != null) {
				telemetry.rootIdDecoded();
			}
			if (ValueIds.termKind(representative) != 2) {
				if (telemetry != null) {
					telemetry.headerRejectedPage();
				}
				return;
			}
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
		// Reached either with mixed kinds or after a uniform kind-2 page whose datatype header is
		// not uniform; the latter case skips this branch and is counted row by row below.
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
					// Zero marks that no kind-2 row has been seen yet; the first kind-2 row
					// becomes the id whose datatype stands for the whole page.
					if (representative == 0L) {
						representative = valueId;
					}
					// Example: rows of kinds 2, 1, 2 with quad counts 3, 5 and 4 give a
					// multiplicity of 7 under the first row's datatype, and the kind-1 row adds
					// nothing.
					literalMultiplicity =
							Math.addExact(literalMultiplicity, page.rowQuadCount(row));
					if (telemetry != null) {
						telemetry.rootMetadataRead();
					}
				}
			}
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
		for (int row = 0; row < page.rowCount(); row++) {
			resolver.cancellation.poll(row);
			long valueId = page.rowAt(row);
			PAGE_ROOT_IDS_DECODED.incrementAndGet();
			if (telemetry != null) {
				telemetry.rootIdDecoded();
				telemetry.rootMetadataRead();
			}
			collectRoot(resolver, literalHeaders, histogram,
					valueId, page.rowQuadCount(row));
		}
	}

	/**
	 * Ids of id type 2 are deferred into the batch for a bulk header lookup; all other ids are
	 * resolved at once, and ids that resolve to null add nothing.
	 */
	private void collectRoot(DatatypeResolver resolver, LiteralHeaderBatch literalHeaders,
			NativeStructuralCounts histogram, long valueId, long multiplicity) {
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
	 * Resolves one full or final batch with a single bulk call that must fill every lane. If all
	 * lanes share one non-negative datatype id, the batch collapses into one add; otherwise each
	 * lane is resolved separately.
	 */
	private void collectReferencedLiterals(DatatypeResolver resolver,
			NativeStructuralCounts histogram, long[] literalIds, long[] multiplicities,
			long[] datatypeIds, int length) {
		resolver.cancellation.check();
		int populated = resolver.resolverSource.literalDatatypeIds(
				literalIds, 0, length, datatypeIds, 0);
		// A partly filled result cannot be matched to its lanes, so it is raised as an error
		// instead of being counted.
		if (populated != length) {
			throw new QueryEvaluationException(
					"bulk literal datatype lookup populated " + populated
							+ " of " + length + " lanes");
		}
		BULK_LITERAL_HEADER_BATCHES.incrementAndGet();
		if (resolver.telemetry != null) {
			resolver.telemetry.literalHeaderBatch();
		}
		long uniformDatatype = datatypeIds[0];
		// A negative first id disables the uniform path, because negative ids need the per-literal
		// decode in referencedDatatype.
		boolean uniform = uniformDatatype >= 0L;
		for (int i = 1; uniform && i < length; i++) {
			resolver.cancellation.poll(i);
			uniform = datatypeIds[i] == uniformDatatype;
		}
		if (uniform) {
			long totalMultiplicity = 0L;
			for (int i = 0; i < length; i++) {
				resolver.cancellation.poll(i);
				totalMultiplicity = Math.addExact(totalMultiplicity, multiplicities[i]);
			}
			// In the uniform case one lookup via the first literal's id covers the whole batch;
			// with 8,192 lanes of multiplicity 2 the add receives 16,384.
			IRI datatype = resolver.referencedDatatype(literalIds[0], uniformDatatype);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, totalMultiplicity);
			}
			UNIFORM_LITERAL_DATATYPE_BATCHES.incrementAndGet();
			return;
		}
		for (int i = 0; i < length; i++) {
			resolver.cancellation.poll(i);
			IRI datatype = resolver.referencedDatatype(literalIds[i], datatypeIds[i]);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, multiplicities[i]);
			}
		}
	}

	/**
	 * The single place where multiplicity reaches the histogram, so every path counts datatypes
	 * the same way.
	 */
	private static void addMultiplicity(
			NativeStructuralCounts histogram, IRI datatype, long multiplicity) {
		histogram.add(datatype, multiplicity);
	}

	/** Worker-owned datatype resolver. */
	private final class DatatypeResolver {
		/**
		 * Each worker builds its own resolver over its own source, counts and token, so the
		 * representative cache and dictionary are never shared between threads.
		 */
		private final NativeLmdbQuerySource resolverSource;
		private final NativeCancellationToken cancellation;
		private final LmdbAdjacencyOptimizationTelemetry telemetry;
		private final long[] inlinedRepresentatives;
		private final AggContext dictionary;

		DatatypeResolver(NativeLmdbQuerySource resolverSource,
				LmdbAdjacencyOptimizationTelemetry telemetry,
				NativeCancellationToken cancellation, NativeStructuralCounts histogram) {
			this.resolverSource = resolverSource;
			this.telemetry = telemetry;
			this.cancellation = cancellation;
			// Reserves 67 * 8 = 536 bytes before the 65-slot representative table is allocated.
			histogram.reserveWorkspace(67L * Long.BYTES);
			// Byte.MAX_VALUE / 2 + 2 = 63 + 2 = 65 slots, one for each inlined type from -1 to 63
			// at index type + 1.
			inlinedRepresentatives = new long[Byte.MAX_VALUE / 2 + 2];
			dictionary = histogram.valueCache(resolverSource);
		}

		/**
		 * Maps an id to its datatype, or to null when it contributes nothing. Ids 0 and -1 and id
		 * types 0, 1, 3 and 4 give null; type 5 takes its core datatype straight from the id; type
		 * 2 does a single scalar header lookup; the remaining types from -1 to 63 are answered
		 * from a cached representative.
		 */
		IRI datatypeOf(long id) {
			cancellation.check();
			if (id == 0L || id == -1L) {
				return null;
			}
			int type = ValueIds.getIdType(id);
			if (type == 5) {
				CoreDatatype coreDatatype = ValueIds.coreDatatypeOfCoreLiteral(id);
				return coreDatatype == CoreDatatype.NONE ? null : coreDatatype.getIri();
			}
			if (type == 1 || type == 3 || type == 4 || type == 0) {
				return null;
			}
			if (type == 2) {
				SCALAR_LITERAL_HEADER_LOOKUPS.incrementAndGet();
				if (telemetry != null) {
					telemetry.scalarLiteralHeaderLookup();
				}
				// Scalar path used outside the batches, for example for summary representatives
				// and uniform page headers; each call is counted so bulk and scalar lookups can be
				// compared.
				return referencedDatatype(id, resolverSource.literalDatatypeId(id));
			}
			if (type < -1 || type > 63) {
				throw new QueryEvaluationException("Unsupported literal storage type " + type);
			}
			// inlined literal types -1..63 each keep one cached representative id
			int representativeIndex = type + 1;
			// The first id seen for a type is kept, and every later id of that type gets that
			// representative's datatype, so only one value decode is done per type for each
			// resolver.
			if (inlinedRepresentatives[representativeIndex] == 0L) {
				inlinedRepresentatives[representativeIndex] = id;
			}
			Value value = dictionary.value(inlinedRepresentatives[representativeIndex], positionMask);
			return value instanceof Literal
					? ((Literal) value).getDatatype() : null;
		}

		/**
		 * datatypeId below zero means no datatype id was provided, so the literal is decoded in
		 * full; zero is answered as xsd:string; any other id is looked up in the dictionary and
		 * must decode to an IRI.
		 */
		private IRI referencedDatatype(long literalId, long datatypeId) {
			cancellation.check();
			if (datatypeId < 0L) {
				Value value = resolverSource.lazyValue(literalId, positionMask);
				return value instanceof Literal
						? ((Literal) value).getDatatype() : null;
			}
			if (datatypeId == 0L) {
				return XSD.STRING;
			}
			Value value = dictionary.value(datatypeId);
			return value instanceof IRI ? (IRI) value : null;
		}
	}

	/**
	 * Single-threaded scan of all prefix runs matching the pattern, used when neither the domain
	 * nor the parallel path applied; the only null result is when no cursor can be opened.
	 */
	private NativeStructuralCounts sequentialHistogram(
			LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation) {
		cancellation.check();
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		NativeStructuralCounts histogram = null;
		try (LmdbPrefixRunCursor cursor =
				source.prefixRuns(plan, subj, pred, obj, -1L, true)) {
			if (cursor == null) {
				return null;
			}
			histogram = new NativeStructuralCounts(source, cancellation, 1, false);
			DatatypeResolver resolver =
					new DatatypeResolver(source, telemetry, cancellation, histogram);
			LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(histogram);
			collect(cursor, resolver, literalHeaders, histogram);
			literalHeaders.flush(resolver, histogram);
			if (telemetry != null) {
				telemetry.source("PREFIX_RUNS_SEQUENTIAL");
			}
			return histogram;
		} catch (IOException e) {
			throw new QueryEvaluationException(KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Runs one cursor to its end and adds each run's row count under its value's datatype. It
	 * polls the token with a running tick and does a full check at the end, so a cancel raised
	 * during the last runs is still seen.
	 */
	private void collect(LmdbPrefixRunCursor cursor, DatatypeResolver resolver,
			LiteralHeaderBatch literalHeaders, NativeStructuralCounts histogram) throws IOException {
		int tick = 0;
		while (cursor.next()) {
			resolver.cancellation.poll(tick++);
			long valueId = cursor.prefixValue(valueField);
			long multiplicity = cursor.runRowCount();
			if (resolver.telemetry != null) {
				resolver.telemetry.rootIdDecoded();
				resolver.telemetry.rootMetadataRead();
				resolver.telemetry.rootsVisited(1L);
			}
			if (ValueIds.getIdType(valueId) == 2) {
				literalHeaders.add(valueId, multiplicity, resolver, histogram);
				continue;
			}
			IRI datatype = resolver.datatypeOf(valueId);
			if (datatype != null) {
				addMultiplicity(histogram, datatype, multiplicity);
			}
		}
		resolver.cancellation.check();
	}

/** One bounded batch of literal ids awaiting a bulk datatype lookup. */
private final class LiteralHeaderBatch {
	/**
	 * Parallel arrays of ids, their multiplicities, and the datatype ids filled in by the bulk
	 * lookup; only the first size lanes are valid.
	 */
	private final long[] ids;
	private final long[] multiplicities;
	private final long[] datatypeIds;
	private int size;

	LiteralHeaderBatch(NativeStructuralCounts histogram) {
		// Workspace is reserved before the three 8192-slot long arrays, which together take
		// 196,608 bytes, are allocated.
		histogram.reserveWorkspace(196720L);
		ids = new long[LITERAL_HEADER_BATCH_SIZE];
		multiplicities = new long[LITERAL_HEADER_BATCH_SIZE];
		datatypeIds = new long[LITERAL_HEADER_BATCH_SIZE];
	}

	/**
	 * Adding the lane that fills the buffer flushes at once, so size never reaches the array
	 * length once add returns.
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

	/**
	 * Safe to call on an empty buffer: after the cancellation check it returns without issuing a
	 * bulk lookup.
	 */
	void flush(DatatypeResolver resolver, NativeStructuralCounts histogram) {
		resolver.cancellation.check();
		if (size == 0) {
			return;
		}
		collectReferencedLiterals(resolver, histogram, ids, multiplicities,
				datatypeIds, size);
		size = 0;
	}
}

	/**
	 * Closes every non-null source even when an earlier one fails; the first failure is thrown and
	 * later ones are attached to it as suppressed. The identity check avoids adding a throwable to
	 * itself, which addSuppressed does not allow.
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
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	/**
	 * Splits the prefix-run space into key ranges and counts them on pooled workers, then merges
	 * the per-worker counts. It returns null when the estimate is below the threshold, fewer than
	 * two workers are configured or granted, no split values exist, or not enough parallel sources
	 * open.
	 */
	private NativeStructuralCounts tryParallelHistogram(
			LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		cancellation.check();
		// A threshold of 0 or less skips the estimate check; otherwise a non-finite estimate, or
		// one below the default 500,000, keeps the scan sequential.
		long threshold = Long.getLong(
				"rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0L) {
			double estimate = source.estimate(subj, pred, obj, -1L);
			if (!Double.isFinite(estimate) || !(estimate >= threshold)) {
				return null;
			}
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(
						false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// About four splits are requested per worker so that faster workers can take more
			// ranges from the shared queue.
			long[][] splits = source.prefixRunSplitValues(
					plan, subj, pred, obj, -1L, workers * 4, plan.prefixLength());
			if (splits == null || splits.length == 0) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources =
					source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			List<Future<NativeStructuralCounts>> futures = new ArrayList<>(workers);
			// A child token shared by all workers; a failing worker cancels it so the others stop,
			// while the caller's own token stays separate.
			NativeCancellationToken workerCancellation = new NativeCancellationToken(cancellation);
			NativeStructuralCounts[] locals = new NativeStructuralCounts[workers];
			NativeStructuralCounts merged = null;
			Throwable failure = null;
			try {
				merged = new NativeStructuralCounts(source, cancellation, 1, false);
				merged.reserveWorkspace(1024L + 512L * workers
						+ 128L * (splits.length + 1L));
				// n split values bound n + 1 ranges; with splits s0, s1, s2 the ranges are (-inf,
				// s0), [s0, s1), [s1, s2) and [s2, +inf).
				int ranges = splits.length + 1;
				ConcurrentLinkedQueue<Integer> queue =
						new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					cancellation.poll(i);
					queue.add(i);
				}
				NativeExecutionPhaseEvent.Identity phaseIdentity =
						NativeExecutionPhaseEvent.captureIdentity(source);
				for (int w = 0; w < workers; w++) {
					final NativeLmdbQuerySource workerSource = sources[w];
					final NativeStructuralCounts local =
							new NativeStructuralCounts(workerSource, workerCancellation, 1, false);
					locals[w] = local;
					// The caller's execution context is captured on this thread and activated
					// inside each task, so pool threads run with the same query context.
					final NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope =
								replayContext.activate();
								var scan = NativeExecutionPhaseEvent.startDetached(
										"scan", phaseIdentity);
								var expressions = NativeExecutionPhaseEvent.startDetached(
										"expressions", phaseIdentity)) {
							DatatypeResolver resolver =
								new DatatypeResolver(workerSource, null, workerCancellation, local);
							LiteralHeaderBatch literalHeaders = new LiteralHeaderBatch(local);
							Integer range;
							while ((range = queue.poll()) != null) {
								workerCancellation.check();
								// Range 0 has no lower bound and the last range has no upper
								// bound; a middle range k runs from splits[k - 1] up to splits[k].
								long[] lo = range == 0 ? null : splits[range - 1];
								long[] hi = range == splits.length ? null : splits[range];
								collectRange(workerSource, resolver, literalHeaders, lo, hi, local);
							}
							// Each worker flushes its own batch after the queue is empty, so
							// literals buffered from its last range are still counted.
							literalHeaders.flush(resolver, local);
							workerCancellation.check();
							expressions.complete();
							scan.complete();
							return local;
						} catch (IOException | RuntimeException | Error workerFailure) {
							workerCancellation.requestCancellation();
							throw workerFailure;
						}
					}));
				}
				// Results are merged in submission order; await waits for each future and is also
				// passed the shared worker token.
				for (Future<NativeStructuralCounts> future : futures) {
					merged.mergeFrom(NativeStructuralWorkers.await(future, workerCancellation));
				}
				cancellation.check();
				PARALLEL_RUNS.incrementAndGet();
				if (telemetry != null) {
					telemetry.source("PREFIX_RUNS_PARALLEL");
					// One morsel is recorded for each range queued, not for each range a worker
					// handled.
					for (int i = 0; i < ranges; i++) {
						cancellation.poll(i);
						telemetry.morsel();
					}
				}
				return merged;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				failure = new QueryEvaluationException(e);
				throw (QueryEvaluationException) failure;
			} catch (ExecutionException e) {
				failure = e.getCause() == null ? e : e.getCause();
				NativeStructuralWorkers.rethrow(failure);
				throw new AssertionError("unreachable");
			} catch (RuntimeException | Error runtimeFailure) {
				failure = runtimeFailure;
				throw runtimeFailure;
			} finally {
				Throwable retained = NativeStructuralWorkers.drain(
						futures, sources, workerCancellation, failure);
				for (NativeStructuralCounts local : locals) {
					retained = KernelRuntime.closeResource(local, retained);
				}
				if (retained != null) {
					retained = KernelRuntime.closeResource(merged, retained);
				}
				// Rethrows only when cleanup produced a different throwable than the one already
				// propagating.
				if (retained != failure) {
					NativeStructuralWorkers.rethrow(retained);
				}
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Counts one key range on a worker's own cursor. Unlike the sequential path, a missing cursor
	 * is an error, because other ranges may already be counted and the merged result would be
	 * incomplete.
	 */
	private void collectRange(NativeLmdbQuerySource workerSource,
			DatatypeResolver resolver, LiteralHeaderBatch literalHeaders, long[] lo, long[] hi,
			NativeStructuralCounts histogram) throws IOException {
		resolver.cancellation.check();
		try (LmdbPrefixRunCursor cursor =
				workerSource.prefixRuns(plan, subj, pred, obj, -1L, true)) {
			if (cursor == null) {
				throw new QueryEvaluationException(
						"parallel datatype histogram worker could not open its cursor");
			}
			// If seeking to the lower bound finds no position, the range is empty and nothing is
			// counted.
			if (lo != null && !cursor.seekTo(lo)) {
				return;
			}
			if (hi != null) {
				// The upper bound is exclusive, so a boundary key is counted only by the range
				// that starts at it.
				cursor.stopBefore(hi);
			}
			collect(cursor, resolver, literalHeaders, histogram);
		}
	}
}
