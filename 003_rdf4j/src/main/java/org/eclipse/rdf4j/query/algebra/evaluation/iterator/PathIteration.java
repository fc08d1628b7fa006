/*
 * Evaluates an arbitrary-length property path by repeated expansion. It runs a zero-length step
 * when the minimum length is zero, then the path expression once, then one evaluation per queued
 * value pair, each putting the reached node into a fresh clone of the expression. Each result
 * becomes a ValuePair of start, end and graph. Pairs already seen are skipped, and new non-cyclic
 * pairs are queued for later expansion, so the search ends when the queue runs dry. The static
 * prepare methods build steps that create one iteration per input binding set. When the expression
 * is a single statement pattern with a constant IRI predicate, the steps can compile one
 * parameterised edge that later expansions re-evaluate with a new frontier value. Intermediate
 * variables created during expansion are recorded and stripped from every emitted result.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import com.google.common.base.Suppliers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.StatementPattern.Scope;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.BindingSetQueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.AdaptiveFilterEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementPatternQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.query.impl.SimpleBinding;

/**
 * Emits one binding set per distinct start, end and graph combination. When both endpoints are
 * fixed, every match repeats the same start and end, so reportedValues lets through at most one
 * match per graph value.
 */
public class PathIteration extends LookAheadIteration<BindingSet> {

	/**
	 * Binding names under which ValuePair exposes its three values; the collection factory reads
	 * and writes pairs through getGet, getSet and getHas keyed by these names.
	 */
	private static final String END = "$end_from_path_iteration";
	private static final String START = "$start_from_path_iteration";
	private static final String CONTEXT = "$context_from_path_iteration";

	private final EvaluationStrategy strategy;
	private final QueryEvaluationContext context;

	/**
	 * Advanced by each createIteration call, not by actual hop count. Values 0 and 1 select the
	 * zero-length and direct steps, and from 2 on each queued pair gets its own value, which also
	 * makes every expansion's generated names distinct. While an iteration is drained it is one
	 * above the value that created it.
	 */
	private long currentLength;
	/**
	 * Iteration being drained; null means nothing more can be produced.
	 */
	private CloseableIteration<BindingSet> currentIter;

	private final BindingSet bindings;
	private final Scope scope;

	private final Var startVar;
	private final Var endVar;
	/**
	 * An endpoint is fixed when its Var holds a value or the input bindings bind its name.
	 */
	private final boolean startVarFixed;
	private final boolean endVarFixed;
	/**
	 * False only when constant endpoints are excluded (prepared steps) and the endpoint is a
	 * constant, so that endpoint is then left out of each result.
	 */
	private final boolean bindStart;
	private final boolean bindEnd;

	/**
	 * Pairs waiting to be expanded; a pair whose start equals its end is never added.
	 */
	private final Queue<BindingSet> valueQueue;
	/**
	 * Pairs already emitted, used for duplicate detection; with both endpoints fixed it also holds
	 * the one match per graph.
	 */
	private final Set<BindingSet> reportedValues;
	/**
	 * With both endpoints fixed, pairs that reached some node other than the fixed end; adding to
	 * it tells whether such a pair is new and should be queued.
	 */
	private final Set<BindingSet> unreportedValues;
	private final TupleExpr pathExpression;
	private final Var contextVar;

	/**
	 * Pair being expanded by the current iteration. Its start restores the path start on results
	 * when neither endpoint is fixed, and its graph scopes the expansion.
	 */
	private ValuePair currentVp;

	/**
	 * Names of generated intermediate variables, removed from every result by pathResult.
	 */
	private final Set<String> namedIntermediateJoins = new HashSet<>();
	private final CollectionFactory collectionFactory;
	private final PathVariableScope names;
	private final PreparedSimpleSteps preparedSteps;
	/**
	 * Run by the zero-length identity step before it emits; non-null only when exactly one
	 * endpoint is fixed.
	 */
	private final Runnable validateWitness;
	private String variablePrefix;
	private String endVarName;
	/**
	 * Name of the variable that carries the node being expanded into the compiled single-edge
	 * step; null when the path is not a simple edge.
	 */
	private final String frontierParameter;
	/**
	 * When true, blank node frontiers count as already admitted and reserveFrontier is skipped.
	 */
	private final boolean admittedFrontiers;
	/**
	 * True for a simple default-graph edge with both endpoints fixed and no active graph; the
	 * first match then ends the iteration.
	 */
	private final boolean firstWitnessEligible;
	/**
	 * Edge step compiled on first frontier use and reused for every later expansion.
	 */
	private QueryEvaluationStep simpleFrontier;
	/**
	 * Single binding set reused as the argument of every frontier evaluation. It is set only
	 * without a graph variable and when the compiled step is exactly a
	 * StatementPatternQueryEvaluationStep.
	 */
	private MutableBindingSet frontierFrame;
	private final boolean directlyAddReportedValues;
	private final boolean skipZeroLength;
	/**
	 * Set once the edge cannot be parameterised; every later expansion then takes the general
	 * clone-and-substitute route.
	 */
	private boolean customFrontierVariables;
	/**
	 * Set by the first match on a first-witness-eligible path; the next call then returns null.
	 */
	private boolean fixedPathMatch;

	/**
	 * Creates a new PathIteration bounded to the length: minLength <= length
	 *
	 * @param strategy
	 * @param scope
	 * @param startVar
	 * @param pathExpression
	 * @param endVar
	 * @param minLength      required to be >= 0
	 * @param bindings
	 * @throws QueryEvaluationException
	 */
	public PathIteration(EvaluationStrategy strategy, Scope scope, Var startVar,
			TupleExpr pathExpression, Var endVar,
			Var contextVar, long minLength, BindingSet bindings) throws QueryEvaluationException {
		// No evaluation context is given, so pathContext yields null and every step is evaluated
		// through strategy.evaluate instead of being precompiled.
		this(strategy, scope, startVar, pathExpression, endVar, contextVar, minLength, bindings, null);
	}

	public PathIteration(EvaluationStrategy strategy, Scope scope, Var startVar,
			TupleExpr pathExpression, Var endVar,
			Var contextVar, long minLength, BindingSet bindings, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// The scope used to draw fresh intermediate names is derived from the path expression
		// itself.
		this(strategy, scope, startVar, pathExpression, endVar, contextVar, minLength, bindings, context,
				PathVariableScope.prepare(pathExpression));
	}

	@InternalUseOnly
	public PathIteration(EvaluationStrategy strategy, Scope scope, Var startVar,
			TupleExpr pathExpression, Var endVar,
			Var contextVar, long minLength, BindingSet bindings, QueryEvaluationContext context,
			PathVariableScope names) {
		// Public constructors bind constant endpoints into results and use no prepared steps,
		// frontier reuse or witness validation.
		this(strategy, scope, startVar, pathExpression, endVar, contextVar, minLength, bindings, context, names, true,
				false, false, null, null);
	}

	/**
	 * Prepares an evaluation step for an arbitrary length path. The returned step creates a new iteration for each
	 * evaluation.
	 */
	@InternalUseOnly
	public static QueryEvaluationStep prepare(EvaluationStrategy strategy, ArbitraryLengthPath path,
			QueryEvaluationContext context) {
		return prepare(strategy, path, context, false);
	}

	@InternalUseOnly
	public static QueryEvaluationStep prepare(EvaluationStrategy strategy, ArbitraryLengthPath path,
			QueryEvaluationContext context, boolean reuseSimpleFrontier) {
		return prepare(strategy, path, context, reuseSimpleFrontier, false);
	}

	@InternalUseOnly
	public static QueryEvaluationStep prepare(EvaluationStrategy strategy, ArbitraryLengthPath path,
			QueryEvaluationContext context, boolean reuseSimpleFrontier, boolean admittedFrontiers) {
		Scope scope = path.getScope();
		Var start = path.getSubjectVar();
		Var end = path.getObjectVar();
		Var graph = path.getContextVar();
		TupleExpr expression = path.getPathExpression();
		long minLength = path.getMinLength();
		PathVariableScope names = AdaptiveFilterEvaluationStep.pathVariableScope(path, context);
		// Edge steps are prepared once only when all of these hold: reuse is requested and allowed
		// by the context, Var uses the built-in provider, the path is exactly an
		// ArbitraryLengthPath, no time, size or telemetry tracking is on, and the expression is a
		// simple edge. Otherwise each iteration compiles its own steps.
		PreparedSimpleSteps prepared = reuseSimpleFrontier && context != null && context.allowsPathStepReuse()
				&& Var.usesBuiltInProvider()
				&& path.getClass() == ArbitraryLengthPath.class && !strategy.isTrackTime()
				&& !strategy.isTrackResultSize()
				&& !path.isRuntimeTelemetryEnabled() && !path.isExecutionSummaryEnabled()
				&& !expression.isRuntimeTelemetryEnabled()
				&& !expression.isExecutionSummaryEnabled()
				&& isSimpleFrontier(expression, start, end, graph, scope)
						? PreparedSimpleSteps.prepare(strategy, path, pathContext(expression, context), names)
						: null;
		// A binding-aware step is returned only for a zero-minimum path in the default graphs with
		// no graph variable and two plain unvalued variable endpoints. Only this form can receive
		// a statement witness for its zero-length step.
		if (prepared != null && minLength == 0L && scope == Scope.DEFAULT_CONTEXTS && graph == null
				&& unvaluedEndpoint(start) && unvaluedEndpoint(end)) {
			return new PreparedPathStep(start.getName(), end.getName(),
					(bindings, validate) -> new PathIteration(strategy, scope, start, expression, end, graph,
							minLength, bindings, context, names, false, reuseSimpleFrontier, admittedFrontiers,
							prepared, validate));
		}
		// Each evaluation builds a fresh iteration; the memoised prepared steps, when present, are
		// shared across them.
		return bindings -> new PathIteration(strategy, scope, start, expression, end, graph, minLength, bindings,
				context, names, false, reuseSimpleFrontier, admittedFrontiers, prepared, null);
	}

	/**
	 * includeConstantEndpoints decides whether constant endpoints are bound into results,
	 * reuseSimpleFrontier allows the single-edge frontier route, and validateWitness is kept only
	 * when exactly one endpoint is fixed.
	 */
	private PathIteration(EvaluationStrategy strategy, Scope scope, Var startVar,
			TupleExpr pathExpression, Var endVar,
			Var contextVar, long minLength, BindingSet bindings, QueryEvaluationContext context,
			PathVariableScope names, boolean includeConstantEndpoints, boolean reuseSimpleFrontier,
			boolean admittedFrontiers, PreparedSimpleSteps preparedSteps, Runnable validateWitness) {
		this.names = names;
		this.strategy = strategy;
		this.admittedFrontiers = admittedFrontiers;
		this.bindings = bindings;
		this.scope = scope;
		this.startVar = startVar;
		this.endVar = endVar;

		startVarFixed = startVar.hasValue() || bindings.hasBinding(startVar.getName());
		endVarFixed = endVar.hasValue() || bindings.hasBinding(endVar.getName());
		// a witness is only validated when exactly one endpoint is fixed
		this.validateWitness = startVarFixed != endVarFixed ? validateWitness : null;
		bindStart = includeConstantEndpoints || !startVar.isConstant();
		bindEnd = includeConstantEndpoints || !endVar.isConstant();

		this.pathExpression = pathExpression;
		this.contextVar = contextVar;

		boolean bothEndpointsFixed = startVarFixed && endVarFixed;
		// Prepared steps are dropped when both endpoints are fixed, because their edges keep the
		// end slot while the both-fixed search reads the reached end from a relaxed name. They are
		// also dropped when the input already binds the shared frontier name.
		this.preparedSteps = preparedSteps != null && !bothEndpointsFixed
				&& !bindings.hasBinding(preparedSteps.frontierName()) ? preparedSteps : null;
		this.context = this.preparedSteps == null ? pathContext(pathExpression, context)
				: preparedSteps.context();
		// The path is simple when prepared steps apply, or when frontier reuse was requested with
		// a context and the expression is a single qualifying edge.
		boolean simplePath = this.preparedSteps != null || reuseSimpleFrontier && this.context != null
				&& isSimpleFrontier(pathExpression, startVar, endVar, contextVar, scope);
		frontierParameter = this.preparedSteps != null ? preparedSteps.frontierName()
				: simplePath ? variablePrefix() + "frontier" : null;
		firstWitnessEligible = simplePath && scope == Scope.DEFAULT_CONTEXTS && contextVar == null
				&& bothEndpointsFixed && this.context.getActiveGraph() == null;
		// With two distinct constant IRIs not marked as API input, the zero-length step can only
		// match equal endpoints and so yields nothing; it is skipped, e.g. from ex:a to ex:b the
		// search starts at length 1.
		skipZeroLength = firstWitnessEligible && minLength == 0L && lexicalIri(startVar) && lexicalIri(endVar)
				&& !startVar.getValue().equals(endVar.getValue());

		currentLength = minLength;

		// Sets and queue come from the strategy's collection factory, which rebuilds pairs through
		// ValuePair::new and the accessor factories keyed by START, END and CONTEXT.
		collectionFactory = strategy.getCollectionFactory().get();
		try {
			reportedValues = collectionFactory.createSetOfBindingSets(ValuePair::new, PathIteration::getHas,
					PathIteration::getGet, PathIteration::getSet);
			// a plain HashSet lets duplicate detection and registration happen in a single add call
			directlyAddReportedValues = getClass() == PathIteration.class
					&& reportedValues.getClass() == HashSet.class && !bothEndpointsFixed;
			unreportedValues = collectionFactory.createSetOfBindingSets(ValuePair::new, PathIteration::getHas,
					PathIteration::getGet, PathIteration::getSet);
			valueQueue = collectionFactory.createBindingSetQueue(ValuePair::new, PathIteration::getHas,
					PathIteration::getGet, PathIteration::getSet);
			// Creating the first iteration here means evaluation errors surface from the
			// constructor. On any failure everything opened so far, including the collection
			// factory, is closed before the rethrow.
			createIteration();
		} catch (RuntimeException | Error failure) {
			closeAfterFailure(failure);
			throw failure;
		}
	}

	/**
	 * True for a plain Var with no value that is neither constant nor a blank node.
	 */
	private static boolean unvaluedEndpoint(Var variable) {
		return ordinaryVariable(variable) && !variable.hasValue() && !variable.isConstant()
				&& !variable.isBNode();
	}

	/**
	 * Binding-aware path step. A statement witness is only used when exactly one endpoint is produced as a
	 * default graph node by the given producer.
	 */
	@InternalUseOnly
	public static final class PreparedPathStep implements QueryEvaluationStep {
		private final String start;
		private final String end;
		private final BiFunction<BindingSet, Runnable, CloseableIteration<BindingSet>> invocation;

		private PreparedPathStep(String start, String end,
				BiFunction<BindingSet, Runnable, CloseableIteration<BindingSet>> invocation) {
			this.start = start;
			this.end = end;
			this.invocation = invocation;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			// Plain evaluation runs without witness validation.
			return invocation.apply(bindings, null);
		}

		/**
		 * Returns null when the producer binds both endpoints as default-graph nodes or neither,
		 * so the caller must keep the plain step then. Otherwise each new iteration receives
		 * validate, which it keeps only when exactly one endpoint is bound.
		 */
		public QueryEvaluationStep withStatementWitness(StatementPatternQueryEvaluationStep producer,
				Runnable validate) {
			boolean bindsStart = producer.producesDefaultGraphNode(start);
			boolean bindsEnd = producer.producesDefaultGraphNode(end);
			return bindsStart == bindsEnd ? null : bindings -> invocation.apply(bindings, validate);
		}

		/**
		 * True when the input binds either endpoint name.
		 */
		public boolean hasEntryEndpoint(BindingSet bindings) {
			return bindings.hasBinding(start) || bindings.hasBinding(end);
		}
	}

	/**
	 * Wraps the context with its own substitution names plus whether an enclosing projection
	 * exists; a null context stays null, which selects strategy.evaluate later.
	 */
	private static QueryEvaluationContext pathContext(TupleExpr expression, QueryEvaluationContext context) {
		return context == null ? null
				: new BindingSetQueryEvaluationContext(context, context.getSubstitutionBindingNames(),
						ProjectionIterator.hasEnclosingProjection(expression, context));
	}

	/**
	 * Memoised steps shared by every iteration built from one prepare call: the zero-length
	 * identity (null when the minimum length is above zero), the direct first hop, and edges
	 * parameterised from the start and from the end.
	 */
	private record PreparedSimpleSteps(QueryEvaluationContext context, String frontierName,
			Supplier<QueryEvaluationStep> zeroLength,
			Supplier<QueryEvaluationStep> firstHop,
			Supplier<QueryEvaluationStep> forward,
			Supplier<QueryEvaluationStep> backward) {
		private static PreparedSimpleSteps prepare(EvaluationStrategy strategy, ArbitraryLengthPath path,
				QueryEvaluationContext context, PathVariableScope names) {
			TupleExpr expression = path.getPathExpression();
			Scope scope = path.getScope();
			Var start = path.getSubjectVar();
			Var end = path.getObjectVar();
			Var graph = path.getContextVar();
			// The frontier name is drawn once against an empty binding set, so all iterations of
			// this step share it; the constructor drops these steps when an input already binds
			// it.
			String frontier = names.freshPrefix(EmptyBindingSet.getInstance()) + "frontier";
			// Each step is compiled lazily on first use.
			Supplier<QueryEvaluationStep> zeroLength = path.getMinLength() == 0L
					? Suppliers.memoize(() -> {
						ZeroLengthPath identity = new ZeroLengthPath(scope, start.clone(), end.clone(),
								graph == null ? null : graph.clone());
						return DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, identity, context);
					})
					: null;
			return new PreparedSimpleSteps(context, frontier, zeroLength,
					Suppliers.memoize(() -> DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy,
							expression.clone(), context)),
					prepareFrontier(strategy, expression, context, start, frontier),
					prepareFrontier(strategy, expression, context, end, frontier));
		}

		/**
		 * The memoised supplier yields null when the parameterised edge lacks plain variables;
		 * trySimpleFrontier then falls back for good.
		 */
		private static Supplier<QueryEvaluationStep> prepareFrontier(EvaluationStrategy strategy, TupleExpr expression,
				QueryEvaluationContext context, Var from, String name) {
			return Suppliers.memoize(() -> {
				StatementPattern edge = frontierEdge(expression, from, name, null, null);
				return edge == null ? null
						: DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, edge, context);
			});
		}
	}

	@InternalUseOnly
	public static final BiConsumer<Value, MutableBindingSet> getSet(String s) {
		switch (s) {
		case START:
			return (v, vp) -> ((ValuePair) vp).startValue = v;
		case END:
			return (v, vp) -> ((ValuePair) vp).endValue = v;
		case CONTEXT:
			return (v, vp) -> ((ValuePair) vp).contextValue = v;
		default:
			return (v, vp) -> {
				throw new IllegalStateException("A value is being asked to be set where we never expected one");
			};
		}
	}

	public static final Function<BindingSet, Value> getGet(String s) {
		switch (s) {
		case START:
			return vp -> ((ValuePair) vp).startValue;
		case END:
			return vp -> ((ValuePair) vp).endValue;
		case CONTEXT:
			return vp -> ((ValuePair) vp).contextValue;
		default:
			return vp -> {
				throw new IllegalStateException("A value is being asked to be set where we never expected one");
			};
		}
	}

	public static final Predicate<BindingSet> getHas(String s) {
		switch (s) {
		case START:
			return vp -> ((ValuePair) vp).startValue != null;
		case END:
			return vp -> ((ValuePair) vp).endValue != null;
		case CONTEXT:
			return vp -> ((ValuePair) vp).contextValue != null;
		default:
			return vp -> {
				throw new IllegalStateException("A value is being asked to be set where we never expected one");
			};
		}
	}

	@Override
	protected BindingSet getNextElement() throws QueryEvaluationException {
		// Any failure while producing the next element closes this iteration before it propagates.
		try {
			return nextElement();
		} catch (RuntimeException | Error failure) {
			closeAfterFailure(failure);
			throw failure;
		}
	}

	/**
	 * Drains iterations in turn, creating the next one whenever the current is exhausted, until it
	 * finds a pair not yet reported. Returns null once no iteration can be created or a fixed-path
	 * match has ended the search.
	 */
	private BindingSet nextElement() {
		QueryBindingSet nextElement;
		ValuePair vp;

		while (true) {
			// Checked on every loop turn, including turns that only skip duplicates.
			CancellationPoints.check(isCancellationRequested());
			if (fixedPathMatch) {
				return null;
			}
			// Creation repeats until an iteration has elements or none can be made, since any
			// step, including a queued expansion, may yield nothing.
			while (currentIter != null && !currentIter.hasNext()) {
				closeCurrentIteration();
				createIteration();
				if (currentIter == null)
					break; // we're done for now
			}

			// exit the loop when we have nothing more.
			if (currentIter == null) {
				return null;
			}

			// fetch the next element within the current iteration
			BindingSet potentialNextElement = currentIter.next();

			// QueryBindingSet results are used as they are; any other kind is copied into one so
			// bindings can be added.
			if (potentialNextElement instanceof QueryBindingSet) {
				nextElement = (QueryBindingSet) potentialNextElement;
			} else {
				nextElement = new QueryBindingSet(potentialNextElement);
			}
			// With both endpoints free, expansion replaced the start variable, so results lack the
			// path start; it is restored from the expanded pair on a copy, leaving the inner
			// iteration's binding set untouched.
			if (!startVarFixed && !endVarFixed && currentVp != null) {
				Value startValue = currentVp.getStartValue();
				if (startValue != null) {
					nextElement = new QueryBindingSet(nextElement);
					addBinding(nextElement, startVar.getName(), startValue);
				}
			}

			// convert the next element to a value pair
			vp = valuePairFromStartAndEnd(nextElement);

			// see if this is the first time we are encountering this value in the iteration
			boolean duplicate = directlyAddReportedValues ? !reportedValues.add(vp)
					: reportedValues.contains(vp);
			if (duplicate) {
				continue;
			}

			// if the start and end of the path are both fixed, then the value pair should match both
			if (startVarFixed && endVarFixed) {
				// check the endVar (which is set to the correct endVar value when the iteration is created) and if it
				// matches the endVar value for the value in the iteration then this is a match
				Value endValue = getVarValue(endVar, endVarFixed, nextElement);
				if (endValue.equals(vp.endValue)) {
					// On a simple default-graph edge the first match is final: the flag makes the
					// next call return null, so no more expansion runs.
					if (firstWitnessEligible) {
						fixedPathMatch = true;
					} else {
						// we have ourselves a witness that the start and end of the path have a valid connection add it
						// to the
						// list to ensure
						// that we only ever return a single response for a fully fixed path, but we want to continue
						// calculating it
						add(reportedValues, vp);

						if (!vp.startValue.equals(vp.endValue)) {
							addToQueue(valueQueue, vp);
						}
					}

					return pathResult(nextElement, vp);
				}
				// This value didn't match the fixed end but we want to add it to the unreported values so that we can
				// check
				// later iterations
				// for another connection to the required end. We can also ignore cyclic connections where we are just
				// coming
				// back to the
				// start.
				if (add(unreportedValues, vp) && !vp.startValue.equals(vp.endValue)) {
					addToQueue(valueQueue, vp);
				}

				// the start and end are both fixed but we haven't found an end. We have already added the reached values
				// to
				// the unreportedValues that we can use to calculate future connections. Lets try again.
				continue;
			}

			// Skipped when the duplicate test already added the pair.
			if (!directlyAddReportedValues) {
				add(reportedValues, vp);
			}
			// A pair that returns to its own start is reported but not expanded, which stops
			// cycles from looping.
			if (!vp.startValue.equals(vp.endValue)) {
				addToQueue(valueQueue, vp);
			}
			break;
		}

		return pathResult(nextElement, vp);
	}

	/**
	 * Binds each requested endpoint the step left unbound, then strips the generated intermediate
	 * names.
	 */
	private BindingSet pathResult(QueryBindingSet nextElement, ValuePair vp) {
		if (bindStart && !nextElement.hasBinding(startVar.getName())) {
			addBinding(nextElement, startVar.getName(),
					vp.startValue);
		}

		if (bindEnd && !nextElement.hasBinding(endVar.getName())) {
			addBinding(nextElement, endVar.getName(),
					vp.endValue);
		}
		if (frontierFrame != null && namedIntermediateJoins.size() == 1
				&& nextElement.getClass() == QueryBindingSet.class) {
			// the frontier parameter is the only intermediate name, so removing it alone is enough
			nextElement.removeBinding(frontierParameter);
		} else {
			nextElement.removeAll(namedIntermediateJoins);
		}
		return nextElement;
	}

	private ValuePair valuePairFromStartAndEnd(MutableBindingSet nextElement) {
		Value v1;
		Value v2;

		// With both ends fixed, the expression's end was renamed, so the reached end is read from
		// that name. Step 1's results are drained while currentLength is 2 and carry it under the
		// length-1 name; later expansions carry it under endVarName. Zero-length results are
		// drained at 1 and take the else branch.
		if (startVarFixed && endVarFixed && currentLength > 2l) {
			// have to check if the break of the property paths happens to early.
			v1 = getVarValue(startVar, startVarFixed, nextElement);
			v2 = nextElement.getValue(endVarName());
		} else if (startVarFixed && endVarFixed && currentLength == 2l) {
			// after the first step with both ends fixed, the end value is held by the length-1 variable
			v1 = getVarValue(startVar, startVarFixed, nextElement);
			v2 = nextElement.getValue(varNameAtPathLengthOf(currentLength - 1l));
		} else {
			v1 = getVarValue(startVar, startVarFixed, nextElement);
			v2 = getVarValue(endVar, endVarFixed, nextElement);
		}

		// The graph is the fixed context value if any, else the result's binding; null without a
		// graph variable, so pairs then differ only by start and end.
		Value context = contextVar == null ? null
				: contextVar.hasValue() ? contextVar.getValue() : nextElement.getValue(contextVar.getName());

		return new ValuePair(v1, v2, context);
	}

	private void addBinding(MutableBindingSet bs, String name, Value value) {
		bs.addBinding(name, value);
	}

	/**
	 * Closes the current iteration and then the collection factory. The factory is closed even if
	 * the first close fails, and its own failure is then suppressed onto the first.
	 */
	@Override
	protected void handleClose() throws QueryEvaluationException {
		try {
			closeCurrentIteration();
		} catch (RuntimeException | Error failure) {
			try {
				collectionFactory.close();
			} catch (RuntimeException | Error closeFailure) {
				if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
			throw failure;
		}
		collectionFactory.close();
	}

	private void closeCurrentIteration() {
		// Clear the field before closing it, so a failing close does not leave a stale iterator behind.
		CloseableIteration<BindingSet> previous = currentIter;
		currentIter = null;
		if (previous != null) {
			previous.close();
		}
	}

	/**
	 * Closes after a failure without masking it: a close failure is attached as suppressed, except
	 * when close rethrows the same throwable.
	 */
	private void closeAfterFailure(Throwable failure) {
		try {
			close();
		} catch (RuntimeException | Error closeFailure) {
			if (failure != closeFailure) {
				failure.addSuppressed(closeFailure);
			}
		}
	}

	/**
	 * Hooks through which queue and set additions pass. The direct-add shortcut bypasses them only
	 * when the class is exactly PathIteration, so overrides see every addition.
	 */
	protected boolean addToQueue(Queue<BindingSet> queue, ValuePair vp) throws QueryEvaluationException {
		return queue.add(vp);
	}

	protected boolean add(Set<BindingSet> valueSet, ValuePair vp) throws QueryEvaluationException {
		return valueSet.add(vp);
	}

	/**
	 * A fixed endpoint reads its Var value or else the input bindings; a free one reads the step's
	 * result.
	 */
	private Value getVarValue(Var var, boolean fixedValue, BindingSet bindingSet) {
		Value v;
		if (fixedValue) {
			v = var.getValue();
			if (v == null) {
				v = bindings.getValue(var.getName());
			}
		} else {
			v = bindingSet.getValue(var.getName());
		}
		return v;
	}

	/**
	 * Picks the next step from currentLength and stores it in currentIter, leaving null when the
	 * queue is empty or an endpoint is bound to null in the input.
	 */
	private void createIteration() throws QueryEvaluationException {
		if (currentLength == 0l && skipZeroLength) {
			currentLength = 1l;
		}
		// An endpoint whose name is bound to null in the input ends the path with no results.
		if (!isUnbound(startVar, bindings) && !isUnbound(endVar, bindings)) {
			if (currentLength == 0l) {

				// length-0 of the path, return an iteration containing bindings for the start and end vars (where
				// possible)
				if (validateWitness != null) {
					currentIter = witnessedIdentity();
				} else if (preparedSteps != null) {
					currentIter = preparedSteps.zeroLength().get().evaluate(bindings);
				} else {
					ZeroLengthPath zlp = new ZeroLengthPath(scope, startVar.clone(), endVar.clone(),
							contextVar != null ? contextVar.clone() : null);
					currentIter = evaluateZeroLength(zlp);
				}
				currentLength += 1l;
			} else if (currentLength == 1l) {
				// for length-1 of the path, evaluate the path expression directly
				if (preparedSteps != null) {
					currentIter = preparedSteps.firstHop().get().evaluate(bindings);
				} else {
					TupleExpr pathExprClone = pathExpression.clone();
					// With both ends fixed, the end is renamed to the length-1 name so the first
					// hop returns every neighbour of the start, not just the fixed end;
					// non-matching neighbours are then queued for expansion.
					if (startVarFixed && endVarFixed) {
						Var replacement = createAnonVar(varNameAtPathLengthOf(currentLength), null, true);
						VarReplacer replacer = new VarReplacer(endVar, replacement, 0l, false);
						pathExprClone.visit(replacer);
					}
					currentIter = evaluateFirstStep(pathExprClone);
				}
				currentLength += 1l;
			} else {
				// Taking a value that has already been reported out of the queue
				currentVp = (ValuePair) valueQueue.poll();
				if (currentVp != null) {
					// The compiled single-edge route is tried first. It returns false for
					// frontiers that are neither IRIs nor blank nodes, or when the edge cannot be
					// parameterised, and control then falls through to the clone route.
					if (frontierParameter != null && !customFrontierVariables && trySimpleFrontier(frontierValue())) {
						currentLength += 1;
						return;
					}
					TupleExpr pathExprClone = pathExpression.clone();
					// If both ends of the path are fixed, continue from the reached value with a relaxed end
					if (startVarFixed && endVarFixed) {
						Value v = currentVp.getEndValue();
						// fix the start of this section of the statement
						Var startReplacement = createAnonVar(varNameAtPathLengthOf(currentLength), v, false, startVar);
						// relax the end of this section of the statement
						Var endReplacement = createAnonVar(endVarName(), null, false);

						// when the endVar is relaxed then the result of the iteration will contain the value for the
						// endVar
						VarReplacer replacer = new VarReplacer(startVar, startReplacement, 0l, false);
						pathExprClone.visit(replacer);
						replacer = new VarReplacer(endVar, endReplacement, 0l, false);
						pathExprClone.visit(replacer);
					} else {
						// minimise the amount of work and expand from the fixed end only
						Var toBeReplaced;
						Value v;
						// e.g. with ?s fixed to ex:a and the pair (ex:a, ex:b), the start variable
						// is replaced by ex:b and the clone finds nodes one hop past ex:b.
						if (!endVarFixed) {
							toBeReplaced = startVar;
							v = currentVp.getEndValue();
						} else {
							toBeReplaced = endVar;
							v = currentVp.getStartValue();
						}

						// Fix the start of this section of the path
						String varName = varNameAtPathLengthOf(currentLength);
						Var replacement = createAnonVar(varName, v, true, toBeReplaced);

						// Substitute the fixed value into the path expression
						VarReplacer replacer = new VarReplacer(toBeReplaced, replacement, 0l, false);
						pathExprClone.visit(replacer);
					}
					// When the expanded pair carries a graph, it is bound so the next hop stays in
					// that graph.
					currentIter = evaluatePath(pathExprClone, frontierBindings());
				} else {
					currentIter = null;
				}
				// Also incremented when the queue is empty; the null iteration already ends the
				// search.
				currentLength += 1l;
			}
		} else {
			currentIter = null;
		}
	}

	/**
	 * Zero-length step for one fixed endpoint: it runs validateWitness once, then emits the input
	 * with the free endpoint bound to the fixed endpoint's value. E.g. ?x bound to ex:a with ?y
	 * free yields ?y = ex:a.
	 */
	private CloseableIteration<BindingSet> witnessedIdentity() {
		return new LookAheadIteration<BindingSet>() {
			private boolean emitted;

			@Override
			protected boolean forwardCancellation() {
				return true;
			}

			@Override
			protected void handleClose() {
			}

			@Override
			protected BindingSet getNextElement() {
				if (emitted) {
					return null;
				}
				emitted = true;
				// Cancellation is checked both before and after the validation.
				CancellationPoints.check(isCancellationRequested());
				validateWitness.run();
				CancellationPoints.check(isCancellationRequested());
				String bound = startVarFixed ? startVar.getName() : endVar.getName();
				String free = startVarFixed ? endVar.getName() : startVar.getName();
				QueryBindingSet identity = new QueryBindingSet(bindings);
				identity.addBinding(free, bindings.getValue(bound));
				return identity;
			}
		};
	}

	/**
	 * Backward expansion continues from the reached start, forward expansion from the reached end.
	 */
	private Value frontierValue() {
		return endVarFixed && !startVarFixed ? currentVp.getStartValue() : currentVp.getEndValue();
	}

	/**
	 * Returns the input bindings unchanged unless the pair carries a graph, and otherwise a copy
	 * with the graph variable set to it.
	 */
	private BindingSet frontierBindings() {
		if (contextVar == null || currentVp.contextValue == null) {
			return bindings;
		}
		QueryBindingSet scoped = new QueryBindingSet(bindings);
		scoped.setBinding(contextVar.getName(), currentVp.contextValue);
		return scoped;
	}

	/**
	 * A constant IRI endpoint not marked as API input.
	 */
	private static boolean lexicalIri(Var endpoint) {
		return endpoint.isConstant() && !endpoint.hasApiInputOrigin()
				&& endpoint.getValue() instanceof IRI;
	}

	/**
	 * Accepts only an exact StatementPattern whose scope matches the path, with plain Vars
	 * everywhere and a graph variable equal to the path's. Its predicate must be a constant IRI
	 * that shares no name or anonymous constant with either endpoint or the graph, and the
	 * endpoints must be its subject and object in either order. E.g. ?a ex:p ?b qualifies, ?a ?p
	 * ?b does not.
	 */
	private static boolean isSimpleFrontier(TupleExpr expression, Var start, Var end, Var graph, Scope scope) {
		if (expression.getClass() != StatementPattern.class || !ordinaryVariable(start)
				|| !ordinaryVariable(end) || start.getName().equals(end.getName())) {
			return false;
		}
		StatementPattern edge = (StatementPattern) expression;
		Var predicate = edge.getPredicateVar();
		Var context = edge.getContextVar();
		if (edge.getScope() != scope || !ordinaryVariable(edge.getSubjectVar())
				|| !ordinaryVariable(edge.getObjectVar()) || !ordinaryVariable(predicate)
				|| context != null && !ordinaryVariable(context)
				|| graph != null && !ordinaryVariable(graph) || !Objects.equals(context, graph)
				|| !(predicate.getValue() instanceof IRI)
				|| sameSlotOrAnonymousConstant(start, predicate)
				|| sameSlotOrAnonymousConstant(end, predicate)
				|| context != null && (sameSlotOrAnonymousConstant(start, context)
						|| sameSlotOrAnonymousConstant(end, context)
						|| predicate.getName().equals(context.getName()))) {
			return false;
		}
		return edge.getSubjectVar().equals(start) && edge.getObjectVar().equals(end)
				|| edge.getSubjectVar().equals(end) && edge.getObjectVar().equals(start);
	}

	private static boolean standardVariables(StatementPattern edge) {
		return edge.getClass() == StatementPattern.class
				&& ordinaryVariable(edge.getSubjectVar()) && ordinaryVariable(edge.getPredicateVar())
				&& ordinaryVariable(edge.getObjectVar())
				&& (edge.getContextVar() == null || ordinaryVariable(edge.getContextVar()));
	}

	/**
	 * Exact class check, so Var subclasses never count as plain.
	 */
	private static boolean ordinaryVariable(Var var) {
		return var != null && var.getClass() == Var.class;
	}

	/**
	 * True when the two share a name, or both are anonymous and carry the same constant value.
	 */
	private static boolean sameSlotOrAnonymousConstant(Var endpoint, Var other) {
		return endpoint.getName().equals(other.getName()) || endpoint.isAnonymous() && other.isAnonymous()
				&& endpoint.hasValue() && endpoint.getValue().equals(other.getValue());
	}

	/**
	 * Clones the edge and replaces the slot holding from with a variable named parameter. With a
	 * fixedTarget, that endpoint's slot is first renamed to targetName so the fixed end is
	 * relaxed. The subject slot is used when it equals the Var, otherwise the object slot. Returns
	 * null if the input or the result has non-plain variables.
	 */
	private static StatementPattern frontierEdge(TupleExpr expression, Var from, String parameter, Var fixedTarget,
			String targetName) {
		StatementPattern edge = (StatementPattern) expression.clone();
		if (!standardVariables(edge)) {
			return null;
		}
		if (fixedTarget != null) {
			Var target = edge.getSubjectVar().equals(fixedTarget) ? edge.getSubjectVar() : edge.getObjectVar();
			edge.replaceChildNode(target, Var.of(targetName, null, false, false));
		}
		Var slot = edge.getSubjectVar().equals(from) ? edge.getSubjectVar() : edge.getObjectVar();
		edge.replaceChildNode(slot, Var.of(parameter, null, fixedTarget == null, false));
		return standardVariables(edge) ? edge : null;
	}

	/**
	 * Evaluates one hop from frontier through the compiled edge step, compiling that step on first
	 * use. Backward direction applies only when just the end is fixed.
	 */
	private boolean trySimpleFrontier(Value frontier) {
		if (!(frontier instanceof IRI) && !(frontier instanceof BNode)) {
			return false;
		}
		boolean backward = endVarFixed && !startVarFixed;
		boolean bothEndpointsFixed = startVarFixed && endVarFixed;
		Var from = backward ? endVar : startVar;
		StatementPattern edge = null;
		// With prepared steps the edge comes from them, so none is built here.
		if (simpleFrontier == null && preparedSteps == null) {
			edge = frontierEdge(pathExpression, from, frontierParameter,
					bothEndpointsFixed ? endVar : null, bothEndpointsFixed ? endVarName() : null);
			if (edge == null) {
				customFrontierVariables = true;
				return false;
			}
		}
		// Blank node frontiers are reserved in the allocation scope unless frontiers count as
		// admitted.
		if (!admittedFrontiers && frontier instanceof BNode blank) {
			reserveFrontier(blank, from);
		}
		if (simpleFrontier == null) {
			simpleFrontier = preparedSteps == null
					? DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, edge, context)
					: (backward ? preparedSteps.backward() : preparedSteps.forward()).get();
			if (simpleFrontier == null) {
				customFrontierVariables = true;
				return false;
			}
			// Parameter names are registered so pathResult strips them; with both ends fixed the
			// relaxed end name is stripped too.
			namedIntermediateJoins.add(frontierParameter);
			if (bothEndpointsFixed) {
				namedIntermediateJoins.add(endVarName());
			}
			// Without a graph variable and with an exact StatementPatternQueryEvaluationStep, one
			// argument frame is kept and only its frontier binding is overwritten on each call.
			if (contextVar == null && simpleFrontier.getClass() == StatementPatternQueryEvaluationStep.class) {
				frontierFrame = context.createBindingSet(bindings);
			}
		}
		MutableBindingSet args = frontierFrame != null ? frontierFrame
				: context.createBindingSet(bindings);
		if (contextVar != null && currentVp.contextValue != null) {
			args.setBinding(contextVar.getName(), currentVp.contextValue);
		}
		args.setBinding(frontierParameter, frontier);
		currentIter = simpleFrontier.evaluate(args);
		return true;
	}

	/**
	 * Skips remote blank nodes already admitted to the scope. Otherwise it reserves the node
	 * itself when the source endpoint came from API input, a known ID for remote nodes, and the
	 * plain ID in all other cases.
	 */
	private void reserveFrontier(BNode blank, Var from) {
		BlankNodeAllocationScope scope = context.getBlankNodeAllocationScope();
		if (blank instanceof RemoteBNode remote && remote.isAdmittedTo(scope)) {
			return;
		}
		if (from.hasApiInputOrigin()) {
			scope.reserve(blank);
		} else if (blank instanceof RemoteBNode) {
			scope.reserveKnownID(blank.getID());
		} else {
			scope.reserve(blank.getID());
		}
	}

	/**
	 * Generated names are the prefix followed by the counter, e.g. the prefix plus 3 for
	 * currentLength 3.
	 */
	private String varNameAtPathLengthOf(long atLength) {
		return variablePrefix() + atLength;
	}

	/**
	 * The prefix is drawn once per iteration from the variable scope against the input bindings,
	 * and reused for every generated name.
	 */
	private String variablePrefix() {
		if (variablePrefix == null) {
			variablePrefix = names.freshPrefix(bindings);
		}
		return variablePrefix;
	}

	private String endVarName() {
		if (endVarName == null) {
			endVarName = variablePrefix() + "end";
		}
		return endVarName;
	}

	/**
	 * When both ends are bound named, non-constant, non-anonymous variables and exactly one of
	 * them is a substitution name, the zero-length step runs with correlated endpoints dropped
	 * from those names. Otherwise the normal context is used.
	 */
	private CloseableIteration<BindingSet> evaluateZeroLength(ZeroLengthPath expression) {
		if (context != null && startVarFixed && endVarFixed && !startVar.isConstant() && !endVar.isConstant()
				&& !startVar.isAnonymous() && !endVar.isAnonymous()) {
			Set<String> substitutions = context.getSubstitutionBindingNames();
			if (substitutions.contains(startVar.getName()) != substitutions.contains(endVar.getName())) {
				QueryEvaluationContext zeroStep = withEndpointTerms(context, substitutions,
						withoutCorrelatedEndpoints(substitutions));
				return evaluatePath(expression, bindings, zeroStep);
			}
		}
		return evaluatePath(expression);
	}

	/**
	 * With both ends fixed, the first hop runs with correlated endpoints dropped from the
	 * substitution names. If the start is a non-constant name outside those terms, the end is
	 * constant or a term, and both hold the same value, the start name is added as a term too.
	 */
	private CloseableIteration<BindingSet> evaluateFirstStep(TupleExpr expression) {
		if (context != null && startVarFixed && endVarFixed) {
			Set<String> substitutions = context.getSubstitutionBindingNames();
			Set<String> terms = withoutCorrelatedEndpoints(substitutions);
			QueryEvaluationContext firstStep = withEndpointTerms(context, substitutions, terms);
			if (!startVar.isConstant() && !terms.contains(startVar.getName())
					&& (endVar.isConstant() || terms.contains(endVar.getName()))
					&& getVarValue(startVar, true, bindings).equals(getVarValue(endVar, true, bindings))) {
				Set<String> anchored = new HashSet<>(terms);
				anchored.add(startVar.getName());
				firstStep = withEndpointTerms(firstStep, terms, anchored);
			}
			return evaluatePath(expression, bindings, firstStep);
		}
		return evaluatePath(expression);
	}

	/**
	 * Returns the given set itself when neither endpoint is correlated, which withEndpointTerms
	 * detects by identity to keep the base context; otherwise a copy without the correlated
	 * endpoint names.
	 */
	private Set<String> withoutCorrelatedEndpoints(Set<String> substitutions) {
		Set<String> correlations = context.getCorrelatedPathBindingNames();
		String start = startVar.getName();
		String end = endVar.getName();
		if (!correlations.contains(start) && !correlations.contains(end)) {
			return substitutions;
		}
		Set<String> retained = new HashSet<>(substitutions);
		if (correlations.contains(start)) {
			retained.remove(start);
		}
		if (correlations.contains(end)) {
			retained.remove(end);
		}
		return retained;
	}

	/**
	 * Compares by identity: a new context is built whenever terms is a different set instance,
	 * even if its content is equal.
	 */
	private static QueryEvaluationContext withEndpointTerms(QueryEvaluationContext base, Set<String> substitutions,
			Set<String> terms) {
		return terms == substitutions ? base
				: new BindingSetQueryEvaluationContext(base, terms,
						base.hasEnclosingProjection());
	}

	private CloseableIteration<BindingSet> evaluatePath(TupleExpr expression) {
		return evaluatePath(expression, bindings);
	}

	private CloseableIteration<BindingSet> evaluatePath(TupleExpr expression, BindingSet stepBindings) {
		return evaluatePath(expression, stepBindings, context);
	}

	/**
	 * Without a context the strategy evaluates the tree directly; with one, the tree is
	 * precompiled for that context and evaluated once.
	 */
	private CloseableIteration<BindingSet> evaluatePath(TupleExpr expression, BindingSet stepBindings,
			QueryEvaluationContext stepContext) {
		return stepContext == null ? strategy.evaluate(expression, stepBindings)
				: DefaultEvaluationStrategy.precompileWithAdmittedInputs(strategy, expression, stepContext)
						.evaluate(stepBindings);
	}

	/**
	 * True only when the input binds the name to a null value; returns false for a null Var or an
	 * absent name.
	 */
	protected boolean isUnbound(Var var, BindingSet bindings) {
		if (var == null) {
			return false;
		}
		return bindings.hasBinding(var.getName()) && bindings.getValue(var.getName()) == null;
	}

	/**
	 * Utility class for storing the valuePair with their start and end values
	 *
	 *
	 */
	public static class ValuePair implements MutableBindingSet {
		private static final long serialVersionUID = 1l;

		/**
		 * Either value may be null in a pair built by the collection factory before its setters
		 * run.
		 */
		private Value startValue;
		private Value endValue;
		// can be unbound
		private Value contextValue;

		public ValuePair() {
		}

		public ValuePair(Value startValue, Value endValue) {
			this(startValue, endValue, null);
		}

		ValuePair(Value startValue, Value endValue, Value contextValue) {
			this.contextValue = contextValue;
			this.startValue = startValue;
			this.endValue = endValue;
		}

		public Value getStartValue() {
			return startValue;
		}

		public Value getEndValue() {
			return endValue;
		}

		/**
		 * Hashing and equality cover all three values, so the same start and end reached in
		 * different graphs are distinct pairs.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((endValue == null) ? 0 : endValue.hashCode());
			result = prime * result + ((startValue == null) ? 0 : startValue.hashCode());
			result = prime * result + Objects.hashCode(contextValue);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof ValuePair) {
				ValuePair other = (ValuePair) obj;
				if (endValue == null) {
					if (other.endValue != null) {
						return false;
					}
				} else if (!endValue.equals(other.endValue)) {
					return false;
				}
				if (startValue == null) {
					if (other.startValue != null) {
						return false;
					}
				} else if (!startValue.equals(other.startValue)) {
					return false;
				}
				return Objects.equals(contextValue, other.contextValue);
			}
			return false;
		}

		/**
		 * Yields START and END always and CONTEXT only when set, matching size and
		 * getBindingNames.
		 */
		@Override
		public Iterator<Binding> iterator() {
			Binding sb = new SimpleBinding(START, startValue);
			Binding eb = new SimpleBinding(END, endValue);
			return contextValue == null ? List.of(sb, eb).iterator()
					: List.of(sb, eb, new SimpleBinding(CONTEXT, contextValue)).iterator();
		}

		@Override
		public Set<String> getBindingNames() {
			return contextValue == null ? Set.of(START, END) : Set.of(START, END, CONTEXT);
		}

		@Override
		public Binding getBinding(String bindingName) {
			switch (bindingName) {
			case START:
				return new SimpleBinding(START, startValue);
			case END:
				return new SimpleBinding(END, endValue);
			case CONTEXT:
				return contextValue == null ? null : new SimpleBinding(CONTEXT, contextValue);
			default:
				return null;
			}
		}

		@Override
		public boolean hasBinding(String bindingName) {
			switch (bindingName) {
			case START:
				return true;
			case END:
				return true;
			case CONTEXT:
				return contextValue != null;
			default:
				return false;
			}
		}

		@Override
		public Value getValue(String bindingName) {
			switch (bindingName) {
			case START:
				return startValue;
			case END:
				return endValue;
			case CONTEXT:
				return contextValue;
			default:
				return null;
			}
		}

		@Override
		public int size() {
			return contextValue == null ? 2 : 3;
		}

		@Override
		public void addBinding(Binding binding) {
			// Names other than the three keys are ignored without error; the same holds for both
			// setBinding overloads.
			switch (binding.getName()) {
			case START:
				startValue = binding.getValue();
				break;
			case END:
				endValue = binding.getValue();
				break;
			case CONTEXT:
				contextValue = binding.getValue();
				break;
			}
		}

		@Override
		public void setBinding(String name, Value value) {
			switch (name) {
			case START:
				startValue = value;
				break;
			case END:
				endValue = value;
				break;
			case CONTEXT:
				contextValue = value;
				break;
			}
		}

		@Override
		public void setBinding(Binding binding) {
			switch (binding.getName()) {
			case START:
				startValue = binding.getValue();
				break;
			case END:
				endValue = binding.getValue();
				break;
			case CONTEXT:
				contextValue = binding.getValue();
				break;
			}
		}

	}

	/**
	 * Rewrites a cloned expression in place. Each occurrence of toBeReplaced, or an anonymous
	 * constant with the same value, becomes a clone of replacement, and projection names and
	 * aliases are renamed to match.
	 */
	private class VarReplacer extends AbstractQueryModelVisitor<QueryEvaluationException> {
		private final Var toBeReplaced;
		private final Var replacement;
		private final long index;
		private final boolean replaceAnons;

		public VarReplacer(Var toBeReplaced, Var replacement, long index, boolean replaceAnons) {
			this.toBeReplaced = toBeReplaced;
			this.replacement = replacement;
			this.index = index;
			this.replaceAnons = replaceAnons;
		}

		@Override
		public void meet(ProjectionElem element) {

			if (element.getName().equals(toBeReplaced.getName())) {
				element.setName(replacement.getName());
			}
			if (element.getProjectionAlias().filter(toBeReplaced.getName()::equals).isPresent()) {
				element.setProjectionAlias(replacement.getName());
			}
		}

		@Override
		public void meet(Var var) {
			// If this is the variable we want to replace
			if (toBeReplaced.equals(var) || toBeReplaced.isAnonymous() && var.isAnonymous() && toBeReplaced.hasValue()
					&& toBeReplaced.getValue().equals(var.getValue())) {
				QueryModelNode parent = var.getParentNode();
				// Each occurrence gets its own clone, so no node is attached under two parents.
				parent.replaceChildNode(var, replacement.clone());
			} else if (replaceAnons && var.isAnonymous() && !var.hasValue()) {
				// if we want to replace all of the anonymous vars in the section

				String varName = variablePrefix() + "anon/" + index + "/" + var.getName();
				Var replacementVar = createAnonVar(varName, null, true);
				QueryModelNode parent = var.getParentNode();
				parent.replaceChildNode(var, replacementVar);
			}
		}
	}

	/**
	 * Registers every generated name so pathResult removes it from results.
	 */
	private Var createAnonVar(String varName, Value v, boolean anonymous) {
		namedIntermediateJoins.add(varName);
		return Var.of(varName, v, anonymous, false);
	}

	/**
	 * The API input origin is carried over only when a value is substituted and the replaced
	 * endpoint had that origin.
	 */
	private Var createAnonVar(String varName, Value value, boolean anonymous, Var source) {
		Var replacement = createAnonVar(varName, value, anonymous);
		return value != null && source.hasApiInputOrigin() ? replacement.withApiInputOrigin() : replacement;
	}

	@Override
	protected boolean forwardCancellation() {
		// The non-short-circuit | makes sure forwarding to currentIter always runs, while the
		// result is always true.
		return CooperativeCancellation.forward(currentIter) | true;
	}
}
