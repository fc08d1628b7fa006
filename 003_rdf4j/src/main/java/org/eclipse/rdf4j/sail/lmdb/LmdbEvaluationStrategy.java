/*
 * Evaluation strategy for the LMDB store that layers store-specific plans over the default ones.
 * The constructor looks for exactly one LMDB dataset holding statements. It marks that dataset
 * pinned when its rows can be replayed over a stable statement relation. The pinned flag switches
 * on blank-node identity binding, admitted inputs and the graph-body validator used by the
 * preparation hooks. A GRAPH over a single fixed-predicate pattern may be answered by a
 * named-context scan chosen lazily at evaluation time. DISTINCT tries an indexed plan, then a
 * partitioned one, then the default; GROUP tries an indexed count; LEFT JOIN uses statement replay
 * when the source allows it.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionPlanProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.PathIteration;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbIndexedDistinct;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbIndexedDistinctCount;

@Experimental
@InternalUseOnly
final class LmdbEvaluationStrategy extends DefaultEvaluationStrategy {

	/**
	 * Metric key for the graph lookup, and the two values recorded as the choice actually taken.
	 */
	private static final String GRAPH_LOOKUP = "graphLookup";
	private static final String NAMED_CONTEXT_SCAN = "namedContextScan";
	private static final String CATALOG_ENUMERATION = "catalogEnumeration";

	/**
	 * Null when the triple source is not a dataset source, has pending changes, or holds zero or
	 * several LMDB datasets with statements.
	 */
	private final LmdbSailStore.LmdbSailDataset statementSource;
	private final boolean pinnedStatementSource;

	LmdbEvaluationStrategy(TripleSource tripleSource, Dataset dataset, FederatedServiceResolver serviceResolver,
			long iterationCacheSyncThreshold, EvaluationStatistics evaluationStatistics, boolean trackResultSize) {
		super(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize);
		this.statementSource = singleStatementSource(tripleSource);
		// All three conditions are required, so a pinned source also implies statementSource is
		// non-null, which later code relies on.
		pinnedStatementSource = statementSource != null && statementSource.canReplayStatementRows()
				&& tripleSource instanceof SailDatasetTripleTermSource datasetSource
				&& datasetSource.hasStableStatementRelation();
	}

	@Override
	protected boolean usesStandardPreparation() {
		return true;
	}

	@Override
	protected Runnable fixedGraphBodyReuseValidator() {
		// Null tells callers that no fixed-graph reuse check exists; the graph fast path below
		// then falls back to the default plan.
		return pinnedStatementSource ? statementSource.stableGraphRestrictionValidator() : null;
	}

	@Override
	protected boolean usesAdmittedBlankNodeInputs() {
		return pinnedStatementSource;
	}

	@Override
	protected void bindPinnedBlankNodeIdentities(BlankNodeAllocationScope scope) {
		if (pinnedStatementSource) {
			scope.bindPinnedBNodeIdResolver(statementSource);
		}
	}

	@Override
	protected QueryEvaluationStep prepare(ArbitraryLengthPath node, QueryEvaluationContext context) {
		return PathIteration.prepare(this, node, context, true, pinnedStatementSource);
	}

	@Override
	protected QueryEvaluationStep prepare(UnaryTupleOperator expr, QueryEvaluationContext context) {
		// The fast path applies only to an unsubclassed GRAPH directly over a plain
		// default-context pattern that has no context variable or ordering of its own. It must
		// also be evaluated outside any dataset, active graph or enclosing GRAPH.
		if (context.allowsDirectVariableReads() && expr instanceof Graph graph
				&& graph.getClass() == Graph.class && graph.getArg() instanceof StatementPattern body
				&& body.getClass() == StatementPattern.class
				&& body.getScope() == StatementPattern.Scope.DEFAULT_CONTEXTS
				&& body.getContextVar() == null
				&& body.getStatementOrder() == null && context.getDataset() == null
				&& context.getActiveGraph() == null && !hasGraphAncestor(graph)) {
			Var name = graph.getGraphName();
			if (simpleUnboundEndpoint(name) && !name.isAnonymous()) {
				Var subject = body.getSubjectVar();
				Var predicate = body.getPredicateVar();
				Var object = body.getObjectVar();
				// Requires a constant predicate plus a constant subject or object.
				if (predicate.isConstant() && (subject.isConstant() || object.isConstant())) {
					// Any body variable that is subclassed, comes from API input, reuses the graph
					// variable's name, or holds a preset value other than a constant IRI sends the
					// node down the default path.
					for (Var var : body.getVarList()) {
						if (var.getClass() != Var.class || var.hasApiInputOrigin()
								|| var.getName().equals(name.getName())
								|| var.hasValue()
										&& (!var.isConstant() || !(var.getValue() instanceof IRI))) {
							return super.prepare(expr, context);
						}
					}
					if (statementSource == null || statementSource.mayHaveWildcardViews()) {
						return super.prepare(expr, context);
					}
					Runnable validate = fixedGraphBodyReuseValidator();
					if (validate == null) {
						return super.prepare(expr, context);
					}
					// The physical plan is a named-context quad pattern whose context is the graph
					// variable, so each match binds the graph name directly.
					StatementPattern physical = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS,
							subject.clone(), predicate.clone(), object.clone(), name.clone());
					// Both plans are prepared up front; which one runs is decided per evaluation.
					QueryEvaluationStep ordinary = super.prepare(expr, context);
					QueryEvaluationStep quad = trackPreparedStep(body, precompileWithAdmittedInputs(this, physical,
							context));
					graph.setStringMetricPlanned(GRAPH_LOOKUP,
							"namedContextScanIfDefaultGraphEmpty");
					// The default-graph-empty check holds only when the source can answer the
					// count from metadata and that count is zero. IO failures surface as query
					// evaluation exceptions.
					QueryEvaluationStep fast = graphPoint(validate, () -> {
						try {
							return statementSource.countsContextFromMetadata(0L)
									&& statementSource.count(-1L, -1L, -1L, 0L) == 0L;
						} catch (IOException exception) {
							throw new QueryEvaluationException(exception);
						}
					}, quad, ordinary, choice -> graph.setStringMetricActual(GRAPH_LOOKUP,
							choice));
					// The restriction plan found on the ordinary step is attached to the fast step
					// as well.
					return RestrictionCompiler.attach(fast, RestrictionPlanProvider.find(ordinary));
				}
			}
		}

		return super.prepare(expr, context);
	}

	static QueryEvaluationStep graphPoint(Runnable validate, BooleanSupplier defaultGraphEmpty,
			QueryEvaluationStep quad, QueryEvaluationStep ordinary, Consumer<String> choice) {
		// Validation runs before every choice, and the choice consumer records which branch ran.
		QueryEvaluationStep choose = input -> {
			validate.run();
			if (defaultGraphEmpty.getAsBoolean()) {
				choice.accept(NAMED_CONTEXT_SCAN);
				return quad.evaluate(input);
			}
			choice.accept(CATALOG_ENUMERATION);
			return ordinary.evaluate(input);
		};
		// Only an empty input with no graph frame bindings takes the lazy choice. Any other input
		// goes straight to the ordinary plan, without validation or a recorded choice.
		return input -> input.isEmpty() && GraphFrameBindings.from(input) == GraphFrameBindings.EMPTY
				? demandGraphLookup(choose, input) : ordinary.evaluate(input);
	}

	private static boolean hasGraphAncestor(Graph graph) {
		for (QueryModelNode ancestor = graph.getParentNode(); ancestor != null;
				ancestor = ancestor.getParentNode()) {
			if (ancestor instanceof Graph) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Defers choose until the first row is requested, so closing before then never opens the
	 * underlying iteration.
	 */
	static CloseableIteration<BindingSet> demandGraphLookup(QueryEvaluationStep choose, BindingSet input) {
		return new LookAheadIteration<>() {
			private volatile CloseableIteration<BindingSet> rows;
			private volatile boolean closedDuringOpen;

			@Override
			protected boolean forwardCancellation() {
				CooperativeCancellation.forward(rows);
				return true;
			}

			@Override
			protected BindingSet getNextElement() {
				try {
					if (closedDuringOpen || isCancellationRequested()) {
						return null;
					}
					CloseableIteration<BindingSet> current = rows;
					if (current == null) {
						current = choose.evaluate(input);
						boolean discard;
						// The lock orders opening against handleClose. If close ran while choose
						// was evaluating, the fresh iteration is never published and is closed
						// here instead.
						synchronized (this) {
							discard = closedDuringOpen;
							if (!discard) {
								rows = current;
							}
						}
						if (discard) {
							current.close();
							return null;
						}
					}
					// Close and cancellation are checked both before and after hasNext, so a close
					// or cancel that lands during hasNext stops the row from being returned.
					return !closedDuringOpen && !isCancellationRequested() && current.hasNext()
							&& !closedDuringOpen && !isCancellationRequested()
							? current.next()
							: null;
				} catch (RuntimeException | Error failure) {
					// Closes this iteration, attaching any close failure as suppressed, then
					// rethrows the original failure.
					ExternalValuePreparation.closeWithSuppressed(this, failure);
					throw failure;
				}
			}

			@Override
			protected void handleClose() {
				CloseableIteration<BindingSet> owned;
				// Taking rows under the same lock means only one of open or close ends up owning
				// the iteration; the close itself happens outside the lock.
				synchronized (this) {
					closedDuringOpen = true;
					owned = rows;
					rows = null;
				}
				if (owned != null) {
					owned.close();
				}
			}
		};
	}

	/**
	 * An endpoint qualifies only as a plain, named, unbound variable that is not a blank node or
	 * constant, has no scope change, and is not nested in a graph context.
	 */
	private static boolean simpleUnboundEndpoint(Var var) {
		return var.getClass() == Var.class
				&& !var.hasValue()
				&& !var.isBNode()
				&& !var.isConstant()
				&& !var.isVariableScopeChange()
				&& var.getGraphContextDepth() == 0
				&& var.getName() != null;
	}

	@Override
	protected QueryEvaluationStep prepare(LeftJoin node, QueryEvaluationContext context) {
		// Statement replay for left joins needs a single replayable source; otherwise the default
		// preparation is used.
		return statementSource == null || !statementSource.canReplayStatementRows()
				? super.prepare(node, context)
				: prepare(node, context, statementSource::validateStatementReplaySnapshot,
			statementSource.statementReplayCapturer());
	}

	@Override
	protected QueryEvaluationStep prepare(Distinct node, QueryEvaluationContext context) {
		// The indexed plan receives the partitioned path as its fallback supplier, and a null
		// result means the indexed plan does not apply.
		QueryEvaluationStep indexed = LmdbIndexedDistinct.prepare(node, context, tripleSource,
				() -> preparePartitionedDistinct(node, context));
		return indexed == null ? preparePartitionedDistinct(node, context) : indexed;
	}

	@Override
	protected QueryEvaluationStep prepare(Group node, QueryEvaluationContext context) {
		// Same pattern as for DISTINCT: the indexed count gets the default plan as fallback, and
		// null means it does not apply.
		QueryEvaluationStep indexed = LmdbIndexedDistinctCount.prepare(node, context, tripleSource,
				() -> super.prepare(node, context));
		return indexed == null ? super.prepare(node, context) : indexed;
	}

	private QueryEvaluationStep preparePartitionedDistinct(Distinct node, QueryEvaluationContext context) {
		// Null when the order marker is disabled or the planned order has no partition binding.
		String partitionBinding = partitionBindingName(node.getArg(), context.getDataset())
				.orElse(null);
		QueryEvaluationStep child = precompile(node.getArg(), context);
		// Natural partitioning is tried first. Failing that, a planned partition binding selects
		// partitioned distinct, and no binding gives plain distinct.
		QueryEvaluationStep natural = prepareNaturalPartitionedDistinct(
				node, context, child, partitionBinding);
		if (natural != null) {
			return natural;
		}
		return partitionBinding == null
				? prepareDistinct(node, context, child, null)
				: LmdbPartitionedDistinctSteps.partitioned(child, partitionBinding,
						getCollectionFactory());
	}

	private Optional<String> partitionBindingName(TupleExpr arg, Dataset dataset) {
		if (!LmdbDistinctOrderMarker.enabled(tripleSource)) {
			return Optional.empty();
		}
		return new LmdbPlannedOrder(arg, dataset).partitionBindingName();
	}

	private QueryEvaluationStep prepareNaturalPartitionedDistinct(Distinct node,
			QueryEvaluationContext context, QueryEvaluationStep input, String plannedPartitionBinding) {
		// Restricted to a top-level DISTINCT over a projection, with no inherited graph parameter,
		// dataset or active graph.
		if (!(node.getParentNode() instanceof QueryRoot)
				|| !(node.getArg() instanceof Projection projection)
				|| projection.getInheritedGraphParameter() != null
				|| context.getDataset() != null || context.getActiveGraph() != null) {
			return null;
		}
		String key = naturalPartitionKey(projection, plannedPartitionBinding);
		if (key == null) {
			return null;
		}
		node.setStringMetricPlanned("distinctPartitionBinding", key);
		// statementSource is non-null here, because naturalPartitionKey returns null without it.
		QueryEvaluationStep partitioned = LmdbPartitionedDistinctSteps.partitioned(
				input, key, getCollectionFactory(), statementSource.statementReplayCapturer());
		return prepareDistinct(node, context, input, partitioned);
	}

	private String naturalPartitionKey(Projection projection, String plannedPartitionBinding) {
		if (statementSource == null) {
			return null;
		}
		// The anchor is the leading statement pattern of the projection's natural driving order.
		// The store's natural order for that pattern, given which positions are bound, decides the
		// partition variable.
		LmdbPlannedOrder drivingOrder = LmdbPlannedOrder.forNaturalOrder(projection.getArg());
		StatementPattern anchor = drivingOrder.leadingStatementPattern();
		if (anchor == null
				|| anchor.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS
				|| anchor.getContextVar() != null) {
			return null;
		}
		StatementOrder order = statementSource.getNaturalStatementOrder(
				anchor.getSubjectVar().hasValue(),
				anchor.getPredicateVar().hasValue(),
				anchor.getObjectVar().hasValue());
		// Context order cannot partition. The anchor's own ordering must also match: none when
		// nothing was planned, exactly the natural order when a partition binding was planned.
		if (order == null || order == StatementOrder.C || anchor.getStatementOrder()
				!= (plannedPartitionBinding == null ? null : order)) {
			return null;
		}
		Var ordered = switch (order) {
		case S -> anchor.getSubjectVar();
		case P -> anchor.getPredicateVar();
		case O -> anchor.getObjectVar();
		// Unreachable after the check above; the case keeps the switch exhaustive.
		case C -> throw new IllegalStateException(
				"A variable-free context cannot partition projected results");
		};
		// The ordered variable must map back to its own name in the driving order.
		if (!ordered.getName().equals(drivingOrder.sourceNameAt(ordered.getName()))) {
			return null;
		}
		ProjectionElemList elements = projection.getProjectionElemList();
		for (ProjectionElem element : elements.getElements()) {
			if (element.getName().equals(ordered.getName())) {
				// For example, with natural order S and anchor subject ?person projected AS ?who,
				// the key is "who". It must match any planned binding, be assured in the
				// projection, and map back to ?person.
				String key = element.getProjectionAlias().orElse(element.getName());
				if ((plannedPartitionBinding == null || plannedPartitionBinding.equals(key))
						&& projection.getAssuredBindingNames().contains(key)
						&& ordered.getName().equals(LmdbPlannedOrder.mapProjection(elements, key))) {
					return key;
				}
			}
		}
		return null;
	}

	private static LmdbSailStore.LmdbSailDataset singleStatementSource(TripleSource tripleSource) {
		if (!(tripleSource instanceof SailDatasetTripleTermSource datasetSource)
				|| datasetSource.hasPendingStatementChanges()) {
			return null;
		}
		LmdbSailStore.LmdbSailDataset selected = null;
		// Exactly one dataset with statements is accepted; a second one returns null at once, and
		// finding none also yields null.
		for (LmdbSailStore.LmdbSailDataset candidate : datasetSource.getDatasets(
				LmdbSailStore.LmdbSailDataset.class)) {
			if (!candidate.hasStatementsInSource()) {
				continue;
			}
			if (selected == null) {
				selected = candidate;
			} else {
				return null;
			}
		}
		return selected;
	}
}
