/*
 * Compiles a query algebra tree into step objects and then runs them. precompile sends each tuple
 * node through precompileGenericTupleExpr, whose prepare overloads prepare their children first
 * and return lambdas that build a fresh iteration of binding sets for every input row. Value
 * expressions become QueryValueEvaluationStep lambdas that throw ValueExprEvaluationException when
 * they have no value, and callers decide whether that error means unbound, false or failure. Most
 * operators stream through StepIteration, while Order, Group, ZeroLengthPath, TripleRef and
 * Describe read a whole input into memory first. Some settings fields are read when steps are
 * prepared, others each time a step runs.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.collection.factory.impl.DefaultCollectionFactory;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.AnnotationTripleRef;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.In;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.ReifiedTripleRef;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TripleComponent;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.GraphQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.JoinQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.LateralQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.LeftJoinQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.MinusQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.ProjectionQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementPatternQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.UnionQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.WindowQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.HashJoinIteration;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.PathIteration;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.ProjectionIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.StandardQueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateCollector;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateFunctionRegistry;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateNAryFunctionRegistry;

/**
 * Evaluates every node of the query algebra as SPARQL 1.1 defines it, against a triple source and a dataset. A tree
 * is prepared once into evaluation steps; each step yields its solutions lazily, and every solution that a step reads
 * is a point where a cancelled query or an expired time limit stops the evaluation.
 */
public class DefaultEvaluationStrategy implements EvaluationStrategy {

	/**
	 * Source of every statement the steps read. Its value factory is taken once in the
	 * constructor, and its comparator each time a minimal context is built.
	 */
	protected final TripleSource tripleSource;
	/**
	 * May be null. It reaches the steps through the contexts built in precompile and evaluate, and
	 * it is handed to every optimizer in optimize.
	 */
	protected final Dataset dataset;
	/**
	 * Cached from the triple source at construction. All literals, IRIs, blank nodes and triple
	 * terms that the steps create come from this factory.
	 */
	private final ValueFactory vf;
	/**
	 * Handed to every FilterIterator built by the Filter step. The full constructor replaces a
	 * null argument with a fresh instance, so this is never null.
	 */
	private final EvaluationStatistics evaluationStatistics;
	/**
	 * Only stored here and returned by getIterationCacheSyncThreshold; no step in this class reads
	 * it.
	 */
	private final long iterationCacheSyncThreshold;
	/**
	 * Read inside the Service step each time it runs, not when it is prepared, so a resolver set
	 * later is still used by steps prepared earlier.
	 */
	protected FederatedServiceResolver serviceResolver;
	/**
	 * Null until setOptimizerPipeline is called. While it is null, each call to optimize builds a
	 * new standard pipeline.
	 */
	private QueryOptimizerPipeline pipeline;
	/**
	 * Read only in trackPreparedStep, so changing it affects steps prepared afterwards and leaves
	 * already prepared steps as they are.
	 */
	private boolean trackResultSize;
	private boolean trackTime;
	/**
	 * The supplier is called once for each evaluation of a Distinct or Reduced step. That factory
	 * holds the seen rows and is closed when the iteration closes.
	 */
	private Supplier<CollectionFactory> collectionFactory = DefaultCollectionFactory::new;
	/**
	 * Compare, IN lists and subquery comparisons read strict() on every evaluation. The ORDER BY,
	 * MIN and MAX comparators fix it when they are prepared.
	 */
	private QueryEvaluationMode queryEvaluationMode = QueryEvaluationMode.STANDARD;
	/**
	 * Only used to build the ValueComparator for ORDER BY, MIN and MAX, so changing it affects
	 * steps prepared afterwards.
	 */
	private QueryExecutionPolicy queryExecutionPolicy = QueryExecutionPolicy.DEFAULT;

	public DefaultEvaluationStrategy(TripleSource tripleSource, FederatedServiceResolver serviceResolver) {
		// Evaluates with no dataset, so the steps get no graph restriction from one.
		this(tripleSource, null, serviceResolver);
	}

	public DefaultEvaluationStrategy(TripleSource tripleSource, Dataset dataset,
			FederatedServiceResolver serviceResolver) {
		// Defaults: a sync threshold of 0, fresh statistics, and no result-size tracking.
		this(tripleSource, dataset, serviceResolver, 0, new EvaluationStatistics(), false);
	}

	public DefaultEvaluationStrategy(TripleSource tripleSource, Dataset dataset,
			FederatedServiceResolver serviceResolver, long iterationCacheSyncThreshold,
			EvaluationStatistics evaluationStatistics, boolean trackResultSize) {
		this.tripleSource = tripleSource;
		this.dataset = dataset;
		this.vf = tripleSource.getValueFactory();
		this.serviceResolver = serviceResolver;
		this.iterationCacheSyncThreshold = iterationCacheSyncThreshold;
		// A null statistics argument is replaced here, so later code never checks this field for
		// null.
		this.evaluationStatistics = evaluationStatistics == null ? new EvaluationStatistics() : evaluationStatistics;
		this.trackResultSize = trackResultSize;
	}

	// settings

	@Override
	public void setOptimizerPipeline(QueryOptimizerPipeline pipeline) {
		this.pipeline = pipeline;
	}

	@Override
	public void setFederatedServiceResolver(FederatedServiceResolver resolver) {
		this.serviceResolver = resolver;
	}

	@Override
	public boolean isTrackResultSize() {
		return trackResultSize;
	}

	@Override
	public void setTrackResultSize(boolean trackResultSize) {
		this.trackResultSize = trackResultSize;
	}

	@Override
	public boolean isTrackTime() {
		return trackTime;
	}

	@Override
	public void setTrackTime(boolean trackTime) {
		this.trackTime = trackTime;
	}

	@Override
	public Supplier<CollectionFactory> getCollectionFactory() {
		return collectionFactory;
	}

	@Override
	public void setCollectionFactory(Supplier<CollectionFactory> collectionFactory) {
		this.collectionFactory = collectionFactory;
	}

	@Override
	public QueryEvaluationMode getQueryEvaluationMode() {
		return queryEvaluationMode;
	}

	@Override
	public void setQueryEvaluationMode(QueryEvaluationMode queryEvaluationMode) {
		// Null is rejected with a NullPointerException, so strict() never compares against null.
		this.queryEvaluationMode = Objects.requireNonNull(queryEvaluationMode);
	}

	@Override
	public QueryExecutionPolicy getQueryExecutionPolicy() {
		return queryExecutionPolicy;
	}

	@Override
	public void setQueryExecutionPolicy(QueryExecutionPolicy queryExecutionPolicy) {
		this.queryExecutionPolicy = Objects.requireNonNull(queryExecutionPolicy);
	}

	protected long getIterationCacheSyncThreshold() {
		return iterationCacheSyncThreshold;
	}

	private boolean strict() {
		// Every mode other than STRICT counts as non-strict here.
		return queryEvaluationMode == QueryEvaluationMode.STRICT;
	}

	// optimization

	@Override
	public TupleExpr optimize(TupleExpr expr, EvaluationStatistics statistics, BindingSet bindings) {
		// A pipeline set through setOptimizerPipeline takes priority. The fallback is built with
		// the statistics argument, not the evaluationStatistics field.
		QueryOptimizerPipeline optimizers = pipeline != null ? pipeline
				: new StandardQueryOptimizerPipeline(this, tripleSource, statistics);
		for (QueryOptimizer optimizer : optimizers.getOptimizers()) {
			// Optimizers run in pipeline order and each one changes expr in place, so the returned
			// tree is the same object that was passed in.
			optimizer.optimize(expr, dataset, optimizers.getOptimizerInputBindings(optimizer, bindings));
		}
		return expr;
	}

	/**
	 * Runs the action on the tree that is prepared for evaluation.
	 */
	protected <T> T withPreparedTupleExpr(TupleExpr expr, Function<TupleExpr, T> action) {
		// Here the action just runs on the tree unchanged. The hook lets subclasses prepare the
		// tree before the action sees it.
		return action.apply(expr);
	}

	// preparation of tuple expressions

	@Override
	public QueryEvaluationStep precompile(TupleExpr expr) {
		// The base context carries the dataset, the factory and the source's comparator. The array
		// layout is built on top of it.
		QueryEvaluationContext context = new QueryEvaluationContext.Minimal(dataset, vf,
				tripleSource.getComparator());
		// Starts with the expression's own binding names in their order. The visitor then adds
		// every unbound variable anywhere in the tree, so the layout has a slot for any name a
		// step might write. The linked set keeps first-seen order and drops repeats.
		Set<String> names = new LinkedHashSet<>(expr.getBindingNames());
		expr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var var) {
				if (!var.hasValue()) {
					// A variable that holds a constant value is never written into a row, so it
					// gets no slot.
					names.add(var.getName());
				}
			}
		});
		QueryEvaluationContext prepared = createArrayBindingContext(context, names.toArray(new String[0]));
		// a source whose values do not outlive it has them captured as they are written into the rows
		Function<Value, Value> capturer = valueCapturer();
		// A null capturer or the identity function means values need no capturing, so the context
		// is not wrapped and rows pay no extra cost.
		if (capturer != null && capturer != Function.<Value>identity()) {
			prepared = new ValueCapturingQueryEvaluationContext(prepared, capturer);
		}
		// Goes through the two-argument precompile, so the root node also gets tracking when it is
		// turned on.
		return precompile(expr, prepared);
	}

	/**
	 * The function that turns a value of the triple source into one that outlives the source.
	 */
	protected Function<Value, Value> valueCapturer() {
		return tripleSource.getValueCapturer();
	}

	/**
	 * Prepares a part of a query that is evaluated with rows from outside it, such as a path step or a branch that a
	 * plan evaluates on its own.
	 */
	public static QueryEvaluationStep precompileWithAdmittedInputs(EvaluationStrategy strategy, TupleExpr expr,
			QueryEvaluationContext context) {
		// No new layout is built; the steps use whatever layout the given context already has.
		return strategy.precompile(expr, context);
	}

	/**
	 * The context in which a whole query with the given variables is prepared: its rows keep the values of those
	 * variables in arrays.
	 */
	protected QueryEvaluationContext createArrayBindingContext(QueryEvaluationContext context,
			String[] allVariables) {
		return new ArrayBindingContext(context, new ArrayBindingSet.IndexedLayout(allVariables));
	}

	@Override
	public QueryEvaluationStep precompile(TupleExpr expr, QueryEvaluationContext context) {
		// Every child prepared through precompile passes through here too, so with tracking on
		// each node records its own rows and times.
		return trackPreparedStep(expr, precompileTupleExpr(expr, context));
	}

	/**
	 * The step as prepared for the node, recording into the node the rows it gives and the time they take where the
	 * strategy tracks them.
	 */
	public QueryEvaluationStep trackPreparedStep(TupleExpr expr, QueryEvaluationStep step) {
		// With both flags off, the step is returned as it is and reading rows costs nothing extra.
		return trackResultSize || trackTime ? new TrackingStep(expr, step, trackResultSize, trackTime) : step;
	}

	/**
	 * Prepares one node of the tree; stores override this to put their own steps in.
	 */
	protected QueryEvaluationStep precompileTupleExpr(TupleExpr expr, QueryEvaluationContext context) {
		return precompileGenericTupleExpr(expr, context);
	}

	/**
	 * Prepares one node with the steps of this strategy; its children go through {@link #precompile}.
	 */
	protected QueryEvaluationStep precompileGenericTupleExpr(TupleExpr expr, QueryEvaluationContext context) {
		// Each supported node type goes to its own overload. Any other type, including one a
		// subclass does not handle, ends in the QueryEvaluationException below.
		if (expr instanceof StatementPattern node) {
			return prepare(node, context);
		} else if (expr instanceof Join node) {
			return prepare(node, context);
		} else if (expr instanceof LeftJoin node) {
			return prepare(node, context);
		} else if (expr instanceof Lateral node) {
			return prepare(node, context);
		} else if (expr instanceof Union node) {
			return prepare(node, context);
		} else if (expr instanceof Difference node) {
			return prepare(node, context);
		} else if (expr instanceof Intersection node) {
			return prepare(node, context);
		} else if (expr instanceof Filter node) {
			return prepare(node, context);
		} else if (expr instanceof Extension node) {
			return prepare(node, context);
		} else if (expr instanceof Projection node) {
			return prepare(node, context);
		} else if (expr instanceof MultiProjection node) {
			return prepare(node, context);
		} else if (expr instanceof Group node) {
			return prepare(node, context);
		} else if (expr instanceof Order node) {
			return prepare(node, context);
		} else if (expr instanceof Slice node) {
			return prepare(node, context);
		} else if (expr instanceof Distinct node) {
			return prepare(node, context);
		} else if (expr instanceof Reduced node) {
			return prepare(node, context);
		} else if (expr instanceof BindingSetAssignment node) {
			return prepare(node, context);
		} else if (expr instanceof ArbitraryLengthPath node) {
			return prepare(node, context);
		} else if (expr instanceof ZeroLengthPath node) {
			return prepare(node, context);
		} else if (expr instanceof Service node) {
			return prepare(node, context);
		} else if (expr instanceof TupleFunctionCall node) {
			return prepare(node, context);
		} else if (expr instanceof Graph node) {
			return prepare(node, context);
		} else if (expr instanceof Window node) {
			// A Window is built in place from its prepared argument, this strategy, the context
			// and the factory.
			return new WindowQueryEvaluationStep(node, precompile(node.getArg(), context), this, context, vf);
		} else if (expr instanceof TripleRef node) {
			return prepare(node, context);
		} else if (expr instanceof QueryRoot node) {
			// The root adds no step of its own; its argument is prepared in the same context.
			return precompile(node.getArg(), context);
		} else if (expr instanceof DescribeOperator node) {
			return prepare(node, context);
		} else if (expr instanceof SingletonSet) {
			// Gives the input bindings back exactly once, which makes this node the neutral
			// element of a join.
			return bindings -> new CloseableIteratorIteration<>(List.of(bindings).iterator());
		} else if (expr instanceof EmptySet) {
			// Yields no rows whatever the input bindings are.
			return QueryEvaluationStep.EMPTY;
		}
		throw new QueryEvaluationException("Unsupported tuple expr type: " + expr.getClass().getSimpleName());
	}

	protected QueryEvaluationStep prepare(StatementPattern node, QueryEvaluationContext context) {
		return new StatementPatternQueryEvaluationStep(node, context, tripleSource);
	}

	private static Set<Resource> datasetGraphs(Dataset dataset, boolean named) {
		return StatementPatternQueryEvaluationStep.datasetGraphs(dataset, named);
	}

	/**
	 * A null variable gives null. A constant variable gives its value whatever is in the row.
	 * Otherwise the row's value is used, which is null when the variable is unbound.
	 */
	private static Value valueOf(Var var, BindingSet bindings) {
		if (var == null) {
			return null;
		}
		return var.hasValue() ? var.getValue() : bindings.getValue(var.getName());
	}

	/**
	 * Binds the variable to the value in the solution; false when the solution holds another value for it.
	 */
	private static boolean bind(Var var, Value value, MutableBindingSet solution) {
		// A missing variable places no constraint, so every value fits.
		if (var == null) {
			return true;
		}
		if (var.hasValue()) {
			// A constant variable matches only a value equal to its own; a null value never
			// matches it.
			return var.getValue().equals(value);
		}
		Value bound = solution.getValue(var.getName());
		// An unbound variable takes the value. A null value leaves it unbound and still counts as
		// a match. Example: with ?x unbound, binding :a sets ?x and returns true; with ?x already
		// :a, binding :b returns false.
		if (bound == null) {
			if (value != null) {
				solution.setBinding(var.getName(), value);
			}
			return true;
		}
		return bound.equals(value);
	}

	protected QueryEvaluationStep prepare(Join node, QueryEvaluationContext context) {
		QueryEvaluationStep left = precompile(node.getLeftArg(), context);
		QueryEvaluationStep right = precompile(node.getRightArg(), context);
		// Both arguments are prepared, and possibly tracked, before the join step is built.
		return new JoinQueryEvaluationStep(node, left, right, context);
	}

	protected QueryEvaluationStep prepare(Lateral node, QueryEvaluationContext context) {
		// Only the left argument is prepared here; the lateral step gets the strategy and the
		// context for its right side.
		return new LateralQueryEvaluationStep(node, precompile(node.getLeftArg(), context), this, context);
	}

	protected QueryEvaluationStep prepare(LeftJoin node, QueryEvaluationContext context) {
		QueryEvaluationStep left = precompile(node.getLeftArg(), context);
		QueryEvaluationStep right = precompile(node.getRightArg(), context);
		// The condition is null when the LeftJoin has none, so every compatible right row extends
		// the left row.
		QueryValueEvaluationStep condition = node.hasCondition() ? precompile(node.getCondition(), context) : null;
		return new LeftJoinQueryEvaluationStep(left, right, condition, context);
	}

	protected QueryEvaluationStep prepare(Union node, QueryEvaluationContext context) {
		return new UnionQueryEvaluationStep(precompile(node.getLeftArg(), context),
				precompile(node.getRightArg(), context));
	}

	protected QueryEvaluationStep prepare(Difference node, QueryEvaluationContext context) {
		return new MinusQueryEvaluationStep(precompile(node.getLeftArg(), context),
				precompile(node.getRightArg(), context),
				MinusQueryEvaluationStep.comparisonBindingNames(node.getLeftArg(), node.getRightArg()));
	}

	protected QueryEvaluationStep prepare(Intersection node, QueryEvaluationContext context) {
		QueryEvaluationStep left = precompile(node.getLeftArg(), context);
		QueryEvaluationStep right = precompile(node.getRightArg(), context);
		return bindings -> {
			// On each evaluation the whole right side is read into a hash set before the left side
			// is read. Left rows are kept in their order, duplicates included, when an equal
			// binding set came from the right.
			Set<BindingSet> kept = new HashSet<>(materialize(right.evaluate(bindings)));
			return new StepIteration<>(left.evaluate(bindings)) {
				@Override
				protected BindingSet convert(BindingSet solution) {
					return kept.contains(solution) ? solution : null;
				}
			};
		};
	}

	protected QueryEvaluationStep prepare(Filter node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		QueryValueEvaluationStep condition = precompile(node.getCondition(), context);
		// Each evaluation gets a new FilterIterator over the argument's rows. It also receives
		// this strategy and the statistics.
		return bindings -> new FilterIterator(node, arg.evaluate(bindings), condition, this, evaluationStatistics);
	}

	protected QueryEvaluationStep prepare(Extension node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		// Names and steps are kept in parallel lists, so index i of one belongs to index i of the
		// other.
		List<String> names = new ArrayList<>();
		List<QueryValueEvaluationStep> values = new ArrayList<>();
		for (ExtensionElem elem : node.getElements()) {
			// aggregates are computed by the group below and are already bound
			if (!(elem.getExpr() instanceof AggregateOperator)) {
				names.add(elem.getName());
				values.add(precompile(elem.getExpr(), context));
			}
		}
		return bindings -> new StepIteration<>(arg.evaluate(bindings)) {
			@Override
			protected BindingSet convert(BindingSet solution) {
				// Each solution is copied into a row of the context's layout so the input row is
				// not changed. Elements are evaluated against this growing row, so a later element
				// sees the values bound by earlier ones. Example: BIND(1 AS ?a) then BIND(?a+1 AS
				// ?b) gives ?b = 2.
				MutableBindingSet extended = context.createBindingSet(solution);
				for (int i = 0; i < names.size(); i++) {
					try {
						Value value = values.get(i).evaluate(extended);
						// A null value leaves the name unbound, just as an error does.
						if (value != null) {
							extended.setBinding(names.get(i), value);
						}
					} catch (ValueExprEvaluationException e) {
						// an expression without a value leaves its variable unbound
					}
				}
				return extended;
			}
		};
	}

	protected QueryEvaluationStep prepare(Projection node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		// Projection is handed to its own step together with the context that builds the output
		// rows.
		return new ProjectionQueryEvaluationStep(node, arg, context);
	}

	protected QueryEvaluationStep prepare(MultiProjection node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		List<ProjectionElemList> projections = node.getProjections();
		return bindings -> new StepIteration<BindingSet, BindingSet>(arg.evaluate(bindings)) {
			@Override
			protected CloseableIteration<BindingSet> expand(BindingSet solution) {
				// Each input solution gives one row for each projection. Equal rows from different
				// projections of the same solution come out once. Duplicates across different
				// solutions are kept.
				List<BindingSet> rows = new ArrayList<>();
				for (ProjectionElemList projection : projections) {
					// Each projection draws on the solution and on the outer bindings.
					BindingSet row = ProjectionIterator.project(projection, solution, bindings, context);
					if (!rows.contains(row)) {
						rows.add(row);
					}
				}
				return new CloseableIteratorIteration<>(rows.iterator());
			}
		};
	}

	protected QueryEvaluationStep prepare(Order node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		List<OrderElem> elements = node.getElements();
		// One key step per ORDER BY element, in element order; that order sets the priority of the
		// keys.
		List<QueryValueEvaluationStep> keys = new ArrayList<>();
		for (OrderElem elem : elements) {
			keys.add(precompile(elem.getExpr(), context));
		}
		// The comparator is built at preparation time, so it keeps the policy and strictness in
		// force then.
		ValueComparator comparator = new ValueComparator(queryExecutionPolicy);
		comparator.setStrict(strict());
		return bindings -> {
			// Sorting needs every row, so the argument is read completely before the first row
			// comes out.
			List<BindingSet> rows = materialize(arg.evaluate(bindings));
			// Keys are computed once per row instead of once per comparison. The identity map
			// keeps two equal but separate rows from sharing one entry.
			Map<BindingSet, Value[]> sortKeys = new IdentityHashMap<>();
			for (BindingSet row : rows) {
				Value[] values = new Value[keys.size()];
				for (int i = 0; i < values.length; i++) {
					// A key that fails to evaluate becomes null, and the comparator ranks it like
					// any other value.
					values[i] = valueOrNull(keys.get(i), row);
				}
				sortKeys.put(row, values);
			}
			// List.sort is stable, so rows whose keys are all equal keep their input order.
			rows.sort((a, b) -> {
				Value[] x = sortKeys.get(a);
				Value[] y = sortKeys.get(b);
				for (int i = 0; i < x.length; i++) {
					int cmp = comparator.compare(x[i], y[i]);
					if (cmp != 0) {
						// A descending element only flips the sign for the first key that differs.
						return elements.get(i).isAscending() ? cmp : -cmp;
					}
				}
				return 0;
			});
			// The sorted list is wrapped in StepIteration so cancellation is still checked before
			// each row is handed out.
			return new StepIteration<>(new CloseableIteratorIteration<>(rows.iterator())) {
				@Override
				protected BindingSet convert(BindingSet solution) {
					return solution;
				}
			};
		};
	}

	/**
	 * The effective boolean value of the condition on the bindings; an evaluation error is thrown.
	 */
	public boolean isTrue(QueryValueEvaluationStep condition, BindingSet bindings)
			throws ValueExprEvaluationException {
		// Errors from the condition, or a value without an effective boolean value, reach the
		// caller as exceptions instead of becoming false.
		return QueryEvaluationUtil.getEffectiveBooleanValue(condition.evaluate(bindings));
	}

	private static Value valueOrNull(QueryValueEvaluationStep step, BindingSet bindings) {
		// Turns an evaluation error into null. Used wherever an error means the value is simply
		// missing: aggregate arguments, sort keys and COALESCE.
		try {
			return step.evaluate(bindings);
		} catch (ValueExprEvaluationException e) {
			return null;
		}
	}

	protected QueryEvaluationStep prepare(Slice node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		// With no offset, nothing is skipped.
		long offset = node.hasOffset() ? node.getOffset() : 0;
		// A limit of -1 means no limit, which the limit >= 0 test below relies on.
		long limit = node.hasLimit() ? node.getLimit() : -1;
		return bindings -> new StepIteration<>(arg.evaluate(bindings)) {
			private long position;

			@Override
			protected BindingSet convert(BindingSet solution) {
				// position counts every input solution, including the ones that are skipped, so it
				// is the input index.
				long index = position++;
				// Example with offset 2 and limit 3: indexes 0 and 1 are skipped, 2 to 4 are
				// returned, and the sixth input row, index 5, sets exhausted so nothing more is
				// read. A limit of 0 returns nothing.
				if (limit >= 0 && index >= offset + limit) {
					exhaust();
					return null;
				}
				return index < offset ? null : solution;
			}
		};
	}

	protected QueryEvaluationStep prepare(Distinct node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		return distinct(precompile(node.getArg(), context));
	}

	protected QueryEvaluationStep prepare(Reduced node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		// REDUCED is evaluated like DISTINCT, so all duplicates are removed.
		return distinct(precompile(node.getArg(), context));
	}

	private QueryEvaluationStep distinct(QueryEvaluationStep arg) {
		return bindings -> {
			// Each evaluation gets its own factory and set of seen rows, so separate evaluations
			// of the same step do not share state.
			CollectionFactory factory = collectionFactory.get();
			Set<BindingSet> seen = factory.createSetOfBindingSets();
			return new StepIteration<>(arg.evaluate(bindings)) {
				@Override
				protected BindingSet convert(BindingSet solution) {
					// A row that is already in the set makes add return false; returning null then
					// skips it.
					return seen.add(solution) ? solution : null;
				}

				@Override
				protected void handleClose() {
					try {
						// The source and the current expansion are closed first. The finally block
						// closes the factory even when closing them throws.
						super.handleClose();
					} finally {
						factory.close();
					}
				}
			};
		};
	}

	protected QueryEvaluationStep prepare(BindingSetAssignment node, QueryEvaluationContext context) {
		return bindings -> new StepIteration<>(new CloseableIteratorIteration<>(node.getBindingSets().iterator())) {
			@Override
			protected BindingSet convert(BindingSet row) {
				// A VALUES row is kept only when it agrees with the input on every variable both
				// of them bind, and it is then merged into a copy of the input. Example: input
				// ?x=1 with rows {?x=1, ?y=2} and {?x=3} gives one row, ?x=1 and ?y=2.
				return row.isCompatible(bindings) ? HashJoinIteration.merge(context.createBindingSet(bindings), row)
						: null;
			}
		};
	}


	/**
	 * GROUP BY with its aggregates; without grouping variables, even no input makes one group.
	 */
	protected QueryEvaluationStep prepare(Group node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		// Copied into a list so the key positions below match groupNames by index.
		List<String> groupNames = new ArrayList<>(node.getGroupBindingNames());
		List<GroupElem> elements = node.getGroupElements();
		List<Supplier<Aggregate>> aggregates = new ArrayList<>();
		for (GroupElem elem : elements) {
			// Each aggregate's argument steps are prepared once here. Each supplier then gives
			// fresh per-group state.
			aggregates.add(aggregate(elem.getOperator(), context));
		}
		return bindings -> {
			// A LinkedHashMap keeps groups in the order of their first row, so that order carries
			// through to the output.
			Map<List<Value>, List<Aggregate>> groups = new LinkedHashMap<>();
			Map<List<Value>, BindingSet> firstRows = new HashMap<>();
			try (CloseableIteration<BindingSet> input = arg.evaluate(bindings)) {
				while (input.hasNext()) {
					BindingSet row = input.next();
					// Checks for cancellation once per input row, because grouping reads the whole
					// input before any row comes out.
					CancellationPoints.check(false);
					// The key holds one value per group variable, with null for an unbound one.
					// List equality compares keys by content, so rows that agree on every group
					// variable, unbound ones included, fall in the same group.
					List<Value> key = new ArrayList<>(groupNames.size());
					for (String name : groupNames) {
						key.add(row.getValue(name));
					}
					// The first row of a new key creates that group's fresh aggregates. Every row,
					// the first one included, is then added to them.
					List<Aggregate> state = groups.computeIfAbsent(key, k -> {
						firstRows.put(k, row);
						return newAggregates(aggregates);
					});
					for (Aggregate aggregate : state) {
						aggregate.add(row);
					}
				}
			}
			// With group variables, an empty input gives no groups. Without them it gives one
			// empty group, so that for example COUNT(*) gives 0.
			if (groups.isEmpty() && groupNames.isEmpty()) {
				groups.put(List.of(), newAggregates(aggregates));
			}
			List<BindingSet> result = new ArrayList<>(groups.size());
			groups.forEach((key, state) -> {
				// Output rows start from the outer bindings, not from any row of the group.
				MutableBindingSet row = context.createBindingSet(bindings);
				for (int i = 0; i < groupNames.size(); i++) {
					// A key part that was unbound in the group's rows stays unbound in the output.
					if (key.get(i) != null) {
						row.setBinding(groupNames.get(i), key.get(i));
					}
				}
				for (int i = 0; i < elements.size(); i++) {
					try {
						// value() throws for an aggregate that met an invalid value. Only that
						// variable is left unbound; the row is still produced.
						Value value = state.get(i).value();
						if (value != null) {
							row.setBinding(elements.get(i).getName(), value);
						}
					} catch (ValueExprEvaluationException e) {
						// an aggregate without a value leaves its variable unbound
					}
				}
				result.add(row);
			});
			return new CloseableIteratorIteration<>(result.iterator());
		};
	}

	private static List<Aggregate> newAggregates(List<Supplier<Aggregate>> aggregates) {
		// New state for one group, one aggregate per group element, in element order.
		List<Aggregate> state = new ArrayList<>(aggregates.size());
		for (Supplier<Aggregate> aggregate : aggregates) {
			state.add(aggregate.get());
		}
		return state;
	}

	/**
	 * The state of one aggregate over one group.
	 */
	private interface Aggregate {
		/**
		 * Called once for each row of the group, in input order, before value() is called.
		 */
		void add(BindingSet row);

		Value value() throws ValueExprEvaluationException;
	}

	/**
	 * An aggregate over the values of its argument in a group; an argument without a value is skipped, and an
	 * aggregate given a value it cannot take has no value.
	 */
	private abstract static class ValueAggregate implements Aggregate {
		/**
		 * Evaluated against each row. An error or an unbound result skips the row instead of
		 * failing the group.
		 */
		private final QueryValueEvaluationStep arg;
		/**
		 * Null unless DISTINCT. Each aggregate instance, and so each group, has its own set, and
		 * values are filtered here before accept sees them.
		 */
		private final Set<Value> distinct;
		/**
		 * The first error from accept. Once it is set, later rows are ignored and value() rethrows
		 * it.
		 */
		ValueExprEvaluationException error;

		ValueAggregate(QueryValueEvaluationStep arg, boolean distinct) {
			this.arg = arg;
			this.distinct = distinct ? new HashSet<>() : null;
		}

		@Override
		public void add(BindingSet row) {
			if (error != null) {
				return;
			}
			Value value = valueOrNull(arg, row);
			// Example: values 1, 1, 2 with DISTINCT reach accept as 1 and 2; without DISTINCT all
			// three arrive.
			if (value != null && (distinct == null || distinct.add(value))) {
				try {
					accept(value);
				} catch (ValueExprEvaluationException e) {
					error = e;
				}
			}
		}

		abstract void accept(Value value);

		@Override
		public Value value() {
			if (error != null) {
				throw error;
			}
			return result();
		}

		abstract Value result();
	}

	/**
	 * Returns a supplier so each group gets separate state. The argument steps it captures are
	 * prepared once and shared by all groups.
	 */
	private Supplier<Aggregate> aggregate(AggregateOperator operator, QueryEvaluationContext context) {
		if (operator instanceof Count count) {
			if (count.getArg() == null) {
				boolean distinct = count.isDistinct();
				return () -> new Aggregate() {
					// Compares whole rows, and is only used when the COUNT is DISTINCT.
					private final Set<BindingSet> seen = new HashSet<>();
					private long count;

					@Override
					public void add(BindingSet row) {
						if (!distinct || seen.add(row)) {
							count++;
						}
					}

					@Override
					public Value value() {
						// The count is given as an xsd:integer literal, so an empty group gives 0.
						return vf.createLiteral(String.valueOf(count), CoreDatatype.XSD.INTEGER);
					}
				};
			}
			QueryValueEvaluationStep arg = precompile(count.getArg(), context);
			// COUNT of an expression counts only rows where it has a value, after any DISTINCT
			// filtering.
			return () -> new ValueAggregate(arg, count.isDistinct()) {
				private long count;

				@Override
				void accept(Value value) {
					count++;
				}

				@Override
				Value result() {
					return vf.createLiteral(String.valueOf(count), CoreDatatype.XSD.INTEGER);
				}
			};
		} else if (operator instanceof Sum || operator instanceof Avg) {
			boolean average = operator instanceof Avg;
			// SUM and AVG share one state, and the average flag decides what result() gives back.
			QueryValueEvaluationStep arg = precompile(((UnaryValueOperator) operator)
					.getArg(), context);
			return () -> new ValueAggregate(arg, operator.isDistinct()) {
				// Starts at integer zero, so the SUM of a group without values is 0 rather than
				// unbound.
				private Literal sum = vf.createLiteral("0", CoreDatatype.XSD.INTEGER);
				private long count;

				@Override
				void accept(Value value) {
					// A value that is not a numeric literal is an error. ValueAggregate stores it,
					// and the aggregate then has no value.
					if (!(value instanceof Literal literal) || !isNumeric(literal)) {
						throw new ValueExprEvaluationException("not a number: " + value);
					}
					// MathUtil does the addition with its numeric type promotion, so the type of
					// sum follows the values added. Example: integers 2 and 3 give sum 5 and count
					// 2.
					sum = MathUtil.compute(sum, literal, MathExpr.MathOp.PLUS, vf);
					count++;
				}

				@Override
				Value result() {
					if (!average) {
						return sum;
					}
					// An average over no values is 0, which also avoids dividing by zero.
					if (count == 0) {
						return vf.createLiteral("0", CoreDatatype.XSD.INTEGER);
					}
					Literal divisor = vf.createLiteral(String.valueOf(count), CoreDatatype.XSD.INTEGER);
					// The division is done by MathUtil on the sum and an integer literal of the
					// count.
					return MathUtil.compute(sum, divisor, MathExpr.MathOp.DIVIDE, vf);
				}
			};
		} else if (operator instanceof Min || operator instanceof Max) {
			boolean max = operator instanceof Max;
			QueryValueEvaluationStep arg = precompile(((UnaryValueOperator) operator)
					.getArg(), context);
			// Built at preparation time, so the policy and strictness are fixed for every group of
			// this evaluation.
			ValueComparator comparator = new ValueComparator(queryExecutionPolicy);
			comparator.setStrict(strict());
			return () -> new ValueAggregate(arg, operator.isDistinct()) {
				private Value best;

				@Override
				void accept(Value value) {
					if (best == null) {
						// The first value is the best so far. A group with no values leaves best
						// null, so the output variable stays unbound.
						best = value;
					} else {
						int cmp = comparator.compare(value, best);
						// Only a strictly greater or smaller value replaces the best, so with
						// equal values the earliest one is kept.
						if (max ? cmp > 0 : cmp < 0) {
							best = value;
						}
					}
				}

				@Override
				Value result() {
					return best;
				}
			};
		} else if (operator instanceof Sample sample) {
			QueryValueEvaluationStep arg = precompile(sample.getArg(), context);
			// DISTINCT has no effect on a sample, so distinct filtering is off here.
			return () -> new ValueAggregate(arg, false) {
				private Value sampled;

				@Override
				void accept(Value value) {
					// Keeps the first value that had one; later values are ignored.
					if (sampled == null) {
						sampled = value;
					}
				}

				@Override
				Value result() {
					return sampled;
				}
			};
		} else if (operator instanceof GroupConcat concat) {
			QueryValueEvaluationStep arg = precompile(concat.getArg(), context);
			// A missing separator becomes a single space, set in accept.
			QueryValueEvaluationStep separatorStep = concat.getSeparator() == null ? null
					: precompile(concat.getSeparator(), context);
			return () -> new ValueAggregate(arg, concat.isDistinct()) {
				private final StringBuilder text = new StringBuilder();
				private String separator;
				private boolean first = true;

				@Override
				void accept(Value value) {
					if (separator == null) {
						// The separator is computed when the first value arrives, against an empty
						// binding set, so it cannot use row variables. A separator that fails to
						// evaluate becomes the aggregate's error.
						separator = separatorStep == null ? " " : separatorStep.evaluate(new QueryBindingSet())
								.stringValue();
					}
					// The separator only goes between values. Example: a, b, c with ", " gives "a,
					// b, c".
					if (!first) {
						text.append(separator);
					}
					text.append(value.stringValue());
					first = false;
				}

				@Override
				Value result() {
					// Gives a plain string literal; a group without values gives an empty string.
					return vf.createLiteral(text.toString());
				}
			};
		} else if (operator instanceof AggregateFunctionCall call) {
			return customAggregate(call, context);
		}
		throw new QueryEvaluationException("Unsupported aggregate: " + operator.getClass().getSimpleName());
	}

	private Supplier<Aggregate> customAggregate(AggregateFunctionCall call, QueryEvaluationContext context) {
		List<ValueExpr> argExprs = call.getArguments();
		List<QueryValueEvaluationStep> args = new ArrayList<>();
		for (ValueExpr arg : argExprs) {
			args.add(precompile(arg, context));
		}
		// The IRI is looked up in both registries, the single-argument one and the n-ary one.
		var unary = CustomAggregateFunctionRegistry.getInstance().get(call.getIRI());
		var nary = CustomAggregateNAryFunctionRegistry.getInstance().get(call.getIRI());
		// An IRI found in neither registry fails at preparation, before any row is read.
		if (unary.isEmpty() && nary.isEmpty()) {
			throw new QueryEvaluationException("Unknown aggregate function '" + call.getIRI() + "'");
		}
		boolean distinctValues = call.isDistinct();
		return () -> {
			AggregateProcessor<?, ?> processor;
			AggregateCollector collector;
			// The unary function is used when it exists and there are zero or one arguments, or
			// when no n-ary function exists. Example: with both registered, two arguments pick the
			// n-ary one and one argument picks the unary one.
			if (unary.isPresent() && (args.size() <= 1 || nary.isEmpty())) {
				QueryValueEvaluationStep arg = args.isEmpty() ? null : args.get(0);
				// With no arguments the processor reads null for every row. Argument errors also
				// come out as null.
				processor = unary.get().buildFunction(row -> arg == null ? null : valueOrNull(arg, row));
				collector = unary.get().getCollector();
			} else {
				// The n-ary processor asks for the argument by index, and each argument error
				// becomes null.
				processor = nary.get().buildFunction((index, row) -> valueOrNull(args.get(index), row));
				collector = nary.get().getCollector();
			}
			// One set per group, made inside the supplier. Without DISTINCT the predicate accepts
			// every value and the set stays empty.
			Set<Object> seen = new HashSet<>();
			Predicate<Object> distinct = value -> !distinctValues || seen.add(value);
			return new Aggregate() {
				private ValueExprEvaluationException error;

				@Override
				public void add(BindingSet row) {
					// After the first error, later rows are not processed, and value() rethrows
					// that error.
					if (error == null) {
						try {
							processor.processAggregate(row, distinct, collector);
						} catch (ValueExprEvaluationException e) {
							error = e;
						}
					}
				}

				@Override
				public Value value() {
					if (error != null) {
						throw error;
					}
					return collector.getFinalValue();
				}
			};
		};
	}

	private static boolean isNumeric(Literal literal) {
		// A datatype outside XSD has no XSD form and so is never numeric.
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		return datatype != null && datatype.isNumericDatatype();
	}

	/**
	 * A path of one or more steps (or zero or more): the distinct pairs of nodes that the path expression joins.
	 */
	protected QueryEvaluationStep prepare(ArbitraryLengthPath node, QueryEvaluationContext context) {
		// All path logic is in PathIteration, which is given this strategy, the node and the
		// context.
		return PathIteration.prepare(this, node, context);
	}

	/**
	 * The zero-length path: a node is joined to itself; with both ends open, every node of the graphs.
	 */
	protected QueryEvaluationStep prepare(ZeroLengthPath node, QueryEvaluationContext context) {
		Var subj = node.getSubjectVar();
		Var obj = node.getObjectVar();
		// Scans every statement in the node's scope and context, using its own variable names so
		// it does not clash with query variables. The context variable is a clone, so the node's
		// own variable is not put into this new pattern.
		StatementPattern all = new StatementPattern(node.getScope(), Var.of("-zlp-s", false),
				Var.of("-zlp-p", false), Var.of("-zlp-o", false),
				node.getContextVar() == null ? null : node.getContextVar().clone());
		// Prepared directly rather than through precompile, so this scan is not tracked as a node
		// of its own.
		QueryEvaluationStep statements = prepare(all, context);
		return bindings -> {
			Value start = valueOf(subj, bindings);
			Value end = valueOf(obj, bindings);
			List<BindingSet> result = new ArrayList<>();
			// When either end is bound, that one value is the only candidate node and the store is
			// not read.
			if (start != null || end != null) {
				// The subject value wins. Example: subject :a and object unbound gives one row
				// binding the object to :a; subject :a and object :b gives no row.
				Value value = start != null ? start : end;
				MutableBindingSet row = context.createBindingSet(bindings);
				if (bind(subj, value, row) && bind(obj, value, row)) {
					result.add(row);
				}
			} else {
				// Every subject and object of the scanned statements, without repeats, in
				// first-seen order.
				Set<Value> nodes = new LinkedHashSet<>();
				try (CloseableIteration<BindingSet> rows = statements.evaluate(bindings)) {
					while (rows.hasNext()) {
						BindingSet row = rows.next();
						nodes.add(row.getValue("-zlp-s"));
						nodes.add(row.getValue("-zlp-o"));
					}
				}
				for (Value value : nodes) {
					MutableBindingSet row = context.createBindingSet(bindings);
					// Each node is bound to both ends, and a constant end keeps only the node
					// equal to it.
					if (bind(subj, value, row) && bind(obj, value, row)) {
						result.add(row);
					}
				}
			}
			return new CloseableIteratorIteration<>(result.iterator());
		};
	}

	/**
	 * A triple term pattern: the triple terms of the store whose parts match. A reified or annotated triple binds the
	 * reifier of a stored {@code rdf:reifies} statement instead.
	 */
	protected QueryEvaluationStep prepare(TripleRef node, QueryEvaluationContext context) {
		Var subj = node.getSubjectVar();
		Var pred = node.getPredicateVar();
		Var obj = node.getObjectVar();
		Var term = node.getExprVar();
		boolean reified = node instanceof ReifiedTripleRef || node instanceof AnnotationTripleRef;
		// A null set means no dataset restriction, and the empty contexts array then asks the
		// source for all contexts.
		Set<Resource> defaultGraphs = datasetGraphs(context.getDataset(), false);
		Resource[] contexts = defaultGraphs == null ? new Resource[0] : defaultGraphs.toArray(new Resource[0]);
		return bindings -> {
			Value s = valueOf(subj, bindings);
			Value p = valueOf(pred, bindings);
			Value o = valueOf(obj, bindings);
			Value t = valueOf(term, bindings);
			List<Value[]> matches = new ArrayList<>();
			if (reified) {
				// A term bound to something other than a resource cannot be a reifier. A dataset
				// with an empty default graph matches nothing.
				if (t != null && !(t instanceof Resource) || defaultGraphs != null && defaultGraphs.isEmpty()) {
					return QueryEvaluationStep.EMPTY_ITERATION;
				}
				// With the term unbound, every rdf:reifies statement in the contexts is read.
				try (CloseableIteration<? extends Statement> statements = tripleSource.getStatements((Resource) t,
						RDF.REIFIES, null, contexts)) {
					while (statements.hasNext()) {
						Statement st = statements.next();
						// Only statements whose object is a triple term count. The match lists the
						// reifier first, then the triple's subject, predicate and object.
						if (st.getObject() instanceof TripleTerm triple) {
							matches.add(new Value[] { st.getSubject(), triple.getSubject(), triple.getPredicate(),
									triple.getObject() });
						}
					}
				}
			} else if (t != null) {
				// A bound term that is a triple term matches only itself, and anything else
				// matches nothing. bind below then checks the parts against s, p and o.
				if (t instanceof TripleTerm triple) {
					matches.add(new Value[] { triple, triple.getSubject(), triple.getPredicate(), triple.getObject() });
				}
			} else {
				for (TripleTerm triple : tripleTerms(s, p, o, contexts)) {
					matches.add(new Value[] { triple, triple.getSubject(), triple.getPredicate(), triple.getObject() });
				}
			}
			List<BindingSet> result = new ArrayList<>();
			for (Value[] match : matches) {
				MutableBindingSet row = context.createBindingSet(bindings);
				// Binding is done in the order term, subject, predicate, object, and it stops at
				// the first clash with a bound value or a constant.
				if (bind(term, match[0], row) && bind(subj, match[1], row) && bind(pred, match[2], row)
						&& bind(obj, match[3], row)) {
					result.add(row);
				}
			}
			return new CloseableIteratorIteration<>(result.iterator());
		};
	}

	/**
	 * The distinct triple terms whose parts match, from the source's own list of them where it keeps one, or else
	 * from the subjects and objects of its statements.
	 */
	private Set<TripleTerm> tripleTerms(Value s, Value p, Value o, Resource[] contexts) {
		Set<TripleTerm> terms = new LinkedHashSet<>();
		if (tripleSource instanceof NativeTripleTermSource nativeSource) {
			// A subject that is not a resource, or a predicate that is not an IRI, cannot be part
			// of a triple term, so the result is empty.
			if ((s == null || s instanceof Resource) && (p == null || p instanceof IRI)) {
				try (CloseableIteration<? extends TripleTerm> found = nativeSource.getTripleTerms((Resource) s,
						(IRI) p, o)) {
					found.forEachRemaining(terms::add);
				}
			}
			return terms;
		}
		// Without a native list, every statement in the contexts is scanned. Only the top-level
		// subject and object of each statement are checked; null filters match anything.
		try (CloseableIteration<? extends Statement> statements = tripleSource.getStatements(null, null, null,
				contexts)) {
			while (statements.hasNext()) {
				Statement st = statements.next();
				for (Value value : new Value[] { st.getSubject(), st.getObject() }) {
					if (value instanceof TripleTerm triple && (s == null || s.equals(triple.getSubject()))
							&& (p == null || p.equals(triple.getPredicate()))
							&& (o == null || o.equals(triple.getObject()))) {
						terms.add(triple);
					}
				}
			}
		}
		return terms;
	}

	/**
	 * DESCRIBE: the statements about each resource that the argument yields, and about the blank nodes that those
	 * statements reach, each resource once, as subject, predicate and object bindings.
	 */
	protected QueryEvaluationStep prepare(DescribeOperator node, QueryEvaluationContext context) {
		QueryEvaluationStep arg = precompile(node.getArg(), context);
		Set<Resource> defaultGraphs = datasetGraphs(context.getDataset(), false);
		Resource[] contexts = defaultGraphs == null ? new Resource[0] : defaultGraphs.toArray(new Resource[0]);
		return bindings -> {
			Deque<Resource> pending = new ArrayDeque<>();
			// All argument rows are read before anything is described. Every resource value of
			// every binding, whatever the variable, is queued.
			try (CloseableIteration<BindingSet> rows = arg.evaluate(bindings)) {
				while (rows.hasNext()) {
					for (Binding binding : rows.next()) {
						if (binding.getValue() instanceof Resource resource) {
							pending.add(resource);
						}
					}
				}
			}
			// Each resource is described once. This also stops the walk when blank nodes point
			// back at each other.
			Set<Resource> described = new HashSet<>();
			List<BindingSet> result = new ArrayList<>();
			while (!pending.isEmpty()) {
				Resource subject = pending.poll();
				// An empty default graph set means there is nothing to describe, so every queued
				// resource is skipped.
				if (!described.add(subject) || defaultGraphs != null && defaultGraphs.isEmpty()) {
					continue;
				}
				try (CloseableIteration<? extends Statement> statements = tripleSource.getStatements(subject, null,
						null, contexts)) {
					while (statements.hasNext()) {
						CancellationPoints.check(false);
						Statement st = statements.next();
						// Each output row is new and does not carry over the input bindings.
						MutableBindingSet row = context.createBindingSet();
						row.setBinding("subject", st.getSubject());
						row.setBinding("predicate", st.getPredicate());
						row.setBinding("object", st.getObject());
						// A statement without a context leaves context unbound.
						if (st.getContext() != null) {
							row.setBinding("context", st.getContext());
						}
						result.add(row);
						// Blank-node objects are queued, so their statements are described too,
						// through as many blank nodes as they lead to.
						if (st.getObject() instanceof BNode bnode) {
							pending.add(bnode);
						}
					}
				}
			}
			return new CloseableIteratorIteration<>(result.iterator());
		};
	}

	protected QueryEvaluationStep prepare(Service node, QueryEvaluationContext context) {
		return bindings -> {
			try {
				// The endpoint comes from the service reference variable, either its constant
				// value or its binding in the input row.
				Value endpoint = valueOf(node.getServiceRef(), bindings);
				if (!(endpoint instanceof IRI)) {
					throw new QueryEvaluationException("SERVICE endpoint must be an IRI bound at evaluation time");
				}
				// Read at evaluation time, so the resolver current when the query runs is used.
				if (serviceResolver == null) {
					throw new QueryEvaluationException("No federated service resolver for " + endpoint);
				}
				return serviceResolver.getService(endpoint.stringValue()).select(node, bindings);
			} catch (QueryEvaluationException e) {
				// With SILENT, a failure raised while getting the service or starting the select,
				// including a bad endpoint or a missing resolver, gives the input bindings once.
				// Errors thrown later while rows are being read are not caught here.
				if (node.isSilent()) {
					return new CloseableIteratorIteration<>(List.of(bindings).iterator());
				}
				throw e;
			}
		};
	}

	protected QueryEvaluationStep prepare(TupleFunctionCall node, QueryEvaluationContext context) {
		// An unknown function IRI fails at preparation time.
		var function = TupleFunctionRegistry.getInstance()
				.get(node.getURI())
				.orElseThrow(() -> new QueryEvaluationException("Unknown tuple function '" + node.getURI() + "'"));
		List<QueryValueEvaluationStep> args = new ArrayList<>();
		for (ValueExpr arg : node.getArgs()) {
			args.add(precompile(arg, context));
		}
		List<Var> resultVars = node.getResultVars();
		return bindings -> {
			Value[] values = new Value[args.size()];
			for (int i = 0; i < values.length; i++) {
				// All arguments are evaluated before the call, and an argument error stops this
				// evaluation.
				values[i] = args.get(i).evaluate(bindings);
			}
			return new StepIteration<List<? extends Value>, BindingSet>(function.evaluate(vf, values)) {
				@Override
				protected BindingSet convert(List<? extends Value> tuple) {
					MutableBindingSet row = context.createBindingSet(bindings);
					// Results are paired with result variables by position, and extra entries on
					// either side are ignored. A null entry leaves its variable unbound, and a
					// clash with an existing binding drops the whole tuple.
					for (int i = 0; i < resultVars.size() && i < tuple.size(); i++) {
						if (tuple.get(i) != null && !bind(resultVars.get(i), tuple.get(i), row)) {
							return null;
						}
					}
					return row;
				}
			};
		};
	}

	/**
	 * GRAPH: the argument is evaluated once per selected named graph.
	 */
	protected QueryEvaluationStep prepare(Graph node, QueryEvaluationContext context) {
		// GraphQueryEvaluationStep supplies the step, using the strategy, the source and the
		// context.
		return GraphQueryEvaluationStep.supply(node, this, tripleSource, context);
	}

	/**
	 * A context whose rows are array-backed binding sets of one layout.
	 */
	private static final class ArrayBindingContext implements QueryEvaluationContext {
		private final QueryEvaluationContext delegate;
		/**
		 * Built once per prepared query, so every row that createBindingSet makes shares these
		 * variable slots. All other calls go to the delegate.
		 */
		private final ArrayBindingSet.IndexedLayout layout;

		ArrayBindingContext(QueryEvaluationContext delegate, ArrayBindingSet.IndexedLayout layout) {
			this.delegate = delegate;
			this.layout = layout;
		}

		@Override
		public ArrayBindingSet.IndexedLayout indexedBindingLayout() {
			return layout;
		}

		@Override
		public MutableBindingSet createBindingSet() {
			return layout.createBindingSet();
		}

		@Override
		public MutableBindingSet createBindingSet(BindingSet bindings) {
			return layout.createBindingSet(bindings);
		}

		@Override
		public Literal getNow() {
			return delegate.getNow();
		}

		@Override
		public Dataset getDataset() {
			return delegate.getDataset();
		}

		@Override
		public Comparator<Value> getComparator() {
			return delegate.getComparator();
		}

		@Override
		public ActiveGraph getActiveGraph() {
			return delegate.getActiveGraph();
		}

		@Override
		public BNode getOrCreateBNode(String bindingName, BindingSet bindings, ValueFactory factory) {
			return delegate.getOrCreateBNode(bindingName, bindings, factory);
		}

		@Override
		public BlankNodeAllocationScope getBlankNodeAllocationScope() {
			return delegate.getBlankNodeAllocationScope();
		}
	}

	// value expressions

	@Override
	public Value evaluate(ValueExpr expr, BindingSet bindings) throws QueryEvaluationException {
		// A fresh minimal context, without an array layout, is built and the expression prepared
		// again on every call. A prepared step is cheaper when the same expression is evaluated
		// often.
		return precompile(expr, new QueryEvaluationContext.Minimal(dataset, vf, tripleSource.getComparator()))
				.evaluate(bindings);
	}

	@Override
	public QueryValueEvaluationStep precompile(ValueExpr expr, QueryEvaluationContext context)
			throws QueryEvaluationException {
		if (expr instanceof Var var) {
			if (var.hasValue()) {
				return new QueryValueEvaluationStep.ConstantQueryValueEvaluationStep(var.getValue());
			}
			// The reader is obtained from the context once, so the row is not searched by name
			// each time.
			Function<BindingSet, Value> read = context.getValue(var.getName());
			return bindings -> {
				Value value = read.apply(bindings);
				if (value == null) {
					// An unbound variable is an error, not null. Callers such as BIND, COALESCE
					// and aggregates turn that error into "no value".
					throw new ValueExprEvaluationException("unbound variable " + var.getName());
				}
				return value;
			};
		} else if (expr instanceof ValueConstant constant) {
			return new QueryValueEvaluationStep.ConstantQueryValueEvaluationStep(constant.getValue());
		} else if (expr instanceof And and) {
			QueryValueEvaluationStep left = precompile(and.getLeftArg(), context);
			QueryValueEvaluationStep right = precompile(and.getRightArg(), context);
			return bindings -> logical(left, right, bindings, false);
		} else if (expr instanceof Or or) {
			QueryValueEvaluationStep left = precompile(or.getLeftArg(), context);
			QueryValueEvaluationStep right = precompile(or.getRightArg(), context);
			return bindings -> logical(left, right, bindings, true);
		} else if (expr instanceof Not not) {
			QueryValueEvaluationStep arg = precompile(not.getArg(), context);
			// An error in the argument, or a value without an effective boolean value, propagates
			// instead of being negated.
			return bindings -> BooleanLiteral.valueOf(!QueryEvaluationUtil.getEffectiveBooleanValue(
					arg.evaluate(bindings)));
		} else if (expr instanceof Compare compare) {
			QueryValueEvaluationStep left = precompile(compare.getLeftArg(), context);
			QueryValueEvaluationStep right = precompile(compare.getRightArg(), context);
			// strict() is read on each evaluation, so a mode change also affects comparisons that
			// are already prepared.
			return bindings -> BooleanLiteral.valueOf(QueryEvaluationUtil.compare(left.evaluate(bindings),
					right.evaluate(bindings), compare.getOperator(), strict()));
		} else if (expr instanceof MathExpr math) {
			QueryValueEvaluationStep left = precompile(math.getLeftArg(), context);
			QueryValueEvaluationStep right = precompile(math.getRightArg(), context);
			return bindings -> {
				Value l = left.evaluate(bindings);
				Value r = right.evaluate(bindings);
				// Non-literal operands fail here. Literals go to MathUtil, which applies its own
				// numeric rules.
				if (l instanceof Literal a && r instanceof Literal b) {
					return MathUtil.compute(a, b, math.getOperator(), vf);
				}
				throw new ValueExprEvaluationException("Both arguments must be numeric literals");
			};
		} else if (expr instanceof SameTerm same) {
			QueryValueEvaluationStep left = precompile(same.getLeftArg(), context);
			QueryValueEvaluationStep right = precompile(same.getRightArg(), context);
			// Compares the terms themselves with equals, with no numeric or value equality. An
			// error on either side propagates.
			return bindings -> BooleanLiteral.valueOf(left.evaluate(bindings).equals(right.evaluate(bindings)));
		} else if (expr instanceof Bound bound) {
			Var var = bound.getArg();
			// Reads the row directly instead of evaluating the variable, so an unbound variable
			// gives false rather than an error.
			return bindings -> BooleanLiteral.valueOf(valueOf(var, bindings) != null);
		} else if (expr instanceof IsURI node) {
			return test(node.getArg(), context, v -> v instanceof IRI);
		} else if (expr instanceof IsBNode node) {
			return test(node.getArg(), context, v -> v instanceof BNode);
		} else if (expr instanceof IsLiteral node) {
			return test(node.getArg(), context, v -> v instanceof Literal);
		} else if (expr instanceof IsResource node) {
			return test(node.getArg(), context, v -> v instanceof Resource);
		} else if (expr instanceof IsTriple node) {
			return test(node.getArg(), context, v -> v instanceof TripleTerm);
		} else if (expr instanceof IsNumeric node) {
			// A literal counts as numeric only when its label is valid for its numeric datatype.
			// Example: "abc" typed xsd:integer gives false.
			return test(node.getArg(), context, v -> v instanceof Literal l && isNumeric(l)
					&& XMLDatatypeUtil.isValidValue(l.getLabel(),
							l.getCoreDatatype().asXSDDatatypeOrNull()));
		} else if (expr instanceof Str node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof TripleTerm) {
					throw new ValueExprEvaluationException("STR of a triple term");
				}
				return vf.createLiteral(v.stringValue());
			});
		} else if (expr instanceof Label node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof Literal literal) {
					return vf.createLiteral(literal.getLabel());
				}
				throw new ValueExprEvaluationException("not a literal: " + v);
			});
		} else if (expr instanceof Lang node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof Literal literal) {
					// A literal without a language gives the empty string, not an error.
					return vf.createLiteral(literal.getLanguage().orElse(""));
				}
				throw new ValueExprEvaluationException("not a literal: " + v);
			});
		} else if (expr instanceof Datatype node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof Literal literal) {
					// A literal without a datatype reports xsd:string.
					return literal.getDatatype() != null ? literal.getDatatype() : XSD.STRING;
				}
				throw new ValueExprEvaluationException("not a literal: " + v);
			});
		} else if (expr instanceof Namespace node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof IRI iri) {
					// Gives an IRI built from the namespace part, while LocalName gives a plain
					// literal.
					return vf.createIRI(iri.getNamespace());
				}
				throw new ValueExprEvaluationException("not an IRI: " + v);
			});
		} else if (expr instanceof LocalName node) {
			return unary(node.getArg(), context, v -> {
				if (v instanceof IRI iri) {
					return vf.createLiteral(iri.getLocalName());
				}
				throw new ValueExprEvaluationException("not an IRI: " + v);
			});
		} else if (expr instanceof LangMatches node) {
			QueryValueEvaluationStep tag = precompile(node.getLeftArg(), context);
			QueryValueEvaluationStep range = precompile(node.getRightArg(), context);
			return bindings -> {
				// Both sides must be literals; the comparison uses their labels.
				if (tag.evaluate(bindings) instanceof Literal t && range.evaluate(bindings) instanceof Literal r) {
					return BooleanLiteral.valueOf(langMatches(t.getLabel(), r.getLabel()));
				}
				throw new ValueExprEvaluationException("LANGMATCHES takes two literals");
			};
		} else if (expr instanceof Regex regex) {
			QueryValueEvaluationStep arg = precompile(regex.getArg(), context);
			QueryValueEvaluationStep pattern = precompile(regex.getPatternArg(), context);
			QueryValueEvaluationStep flags = regex.getFlagsArg() == null ? null
					: precompile(regex.getFlagsArg(), context);
			return bindings -> {
				Value text = arg.evaluate(bindings);
				Value p = pattern.evaluate(bindings);
				Value f = flags == null ? null : flags.evaluate(bindings);
				// The text must be a string literal. The pattern and flags may be any literal, and
				// their string values are used.
				if (!(text instanceof Literal t) || !QueryEvaluationUtility.isStringLiteral(t)
						|| !(p instanceof Literal) || f != null && !(f instanceof Literal)) {
					throw new ValueExprEvaluationException("REGEX takes string literals");
				}
				// find() searches anywhere in the text, so pattern b matches abc. The pattern is
				// compiled again on each evaluation.
				return BooleanLiteral.valueOf(regex(p.stringValue(), f == null ? "" : f.stringValue())
						.matcher(t.getLabel()).find());
			};
		} else if (expr instanceof If node) {
			QueryValueEvaluationStep condition = precompile(node.getCondition(), context);
			QueryValueEvaluationStep result = precompile(node.getResult(), context);
			QueryValueEvaluationStep alternative = precompile(node.getAlternative(), context);
			// Only the chosen branch is evaluated, so an error in the other branch does no harm.
			// An error in the condition propagates.
			return bindings -> QueryEvaluationUtil.getEffectiveBooleanValue(condition.evaluate(bindings))
					? result.evaluate(bindings)
					: alternative.evaluate(bindings);
		} else if (expr instanceof Coalesce node) {
			List<QueryValueEvaluationStep> args = new ArrayList<>();
			for (ValueExpr arg : node.getArguments()) {
				args.add(precompile(arg, context));
			}
			return bindings -> {
				for (QueryValueEvaluationStep arg : args) {
					// Arguments are tried in order. An error or a missing value moves on to the
					// next one, and the first value found wins.
					Value value = valueOrNull(arg, bindings);
					if (value != null) {
						return value;
					}
				}
				throw new ValueExprEvaluationException("COALESCE found no value");
			};
		} else if (expr instanceof ListMemberOperator node) {
			List<QueryValueEvaluationStep> args = new ArrayList<>();
			for (ValueExpr arg : node.getArguments()) {
				args.add(precompile(arg, context));
			}
			return bindings -> {
				// An error on the left side propagates at once. An error on the right is
				// remembered, and a later match still gives TRUE. Example: 1 IN (?unbound, 1) is
				// true, and 1 IN (?unbound, 2) is an error.
				Value left = args.get(0).evaluate(bindings);
				ValueExprEvaluationException error = null;
				for (int i = 1; i < args.size(); i++) {
					try {
						if (QueryEvaluationUtil.compareEQ(left, args.get(i).evaluate(bindings), strict())) {
							return BooleanLiteral.TRUE;
						}
					} catch (ValueExprEvaluationException e) {
						error = e;
					}
				}
				if (error != null) {
					throw error;
				}
				return BooleanLiteral.FALSE;
			};
		} else if (expr instanceof BNodeGenerator node) {
			QueryValueEvaluationStep id = node.getNodeIdExpr() == null ? null
					: precompile(node.getNodeIdExpr(), context);
			return bindings -> {
				if (id == null) {
					// Without an argument, every evaluation gives a new blank node.
					return vf.createBNode();
				}
				Value label = id.evaluate(bindings);
				if (!(label instanceof Literal l) || !QueryEvaluationUtility.isStringLiteral(l)) {
					throw new ValueExprEvaluationException("BNODE takes a string");
				}
				// The context maps the label and the current bindings to a blank node, so the same
				// label can give the same node again.
				return context.getOrCreateBNode(l.getLabel(), bindings, vf);
			};
		} else if (expr instanceof IRIFunction node) {
			QueryValueEvaluationStep arg = precompile(node.getArg(), context);
			return bindings -> {
				Value value = arg.evaluate(bindings);
				if (value instanceof IRI) {
					return value;
				}
				if (!(value instanceof Literal l) || !QueryEvaluationUtility.isStringLiteral(l)) {
					throw new ValueExprEvaluationException("IRI takes a string or an IRI");
				}
				String text = l.getLabel();
				try {
					// Text without a scheme is resolved against the base IRI when there is one.
					// Text that URI.create or ParsedIRI rejects with IllegalArgumentException
					// becomes an evaluation error below.
					if (node.getBaseURI() != null && URI.create(text).getScheme() == null) {
						text = ParsedIRI.create(node.getBaseURI()).resolve(ParsedIRI.create(text)).toString();
					}
					return vf.createIRI(text);
				} catch (IllegalArgumentException e) {
					throw new ValueExprEvaluationException(e.getMessage());
				}
			};
		} else if (expr instanceof ValueExprTripleRef node) {
			QueryValueEvaluationStep s = precompile(node.getSubjectExpr(), context);
			QueryValueEvaluationStep p = precompile(node.getPredicateExpr(), context);
			QueryValueEvaluationStep o = precompile(node.getObjectExpr(), context);
			return bindings -> {
				// The subject must be a resource and the predicate an IRI. The object is evaluated
				// only after both checks pass, and it may be any value.
				if (s.evaluate(bindings) instanceof Resource subject && p.evaluate(bindings) instanceof IRI pred) {
					return vf.createTripleTerm(subject, pred, o.evaluate(bindings));
				}
				throw new ValueExprEvaluationException("not a triple");
			};
		} else if (expr instanceof TripleComponent node) {
			return unary(node.getArg(), context, v -> {
				if (!(v instanceof TripleTerm triple)) {
					throw new ValueExprEvaluationException("not a triple term: " + v);
				}
				return switch (node.getRole()) {
				case SUBJECT -> triple.getSubject();
				case PREDICATE -> triple.getPredicate();
				case OBJECT -> triple.getObject();
				};
			});
		} else if (expr instanceof Exists node) {
			return prepare(node, context);
		} else if (expr instanceof In node) {
			QueryValueEvaluationStep arg = precompile(node.getArg(), context);
			QueryEvaluationStep sub = precompile(node.getSubQuery(), context);
			// IN with a subquery is true when any first value from the subquery equals the
			// argument.
			return bindings -> subQueryCompare(arg.evaluate(bindings), sub, bindings, Compare.CompareOp.EQ, true);
		} else if (expr instanceof CompareAny node) {
			QueryValueEvaluationStep arg = precompile(node.getArg(), context);
			QueryEvaluationStep sub = precompile(node.getSubQuery(), context);
			return bindings -> subQueryCompare(arg.evaluate(bindings), sub, bindings, node.getOperator(), true);
		} else if (expr instanceof CompareAll node) {
			QueryValueEvaluationStep arg = precompile(node.getArg(), context);
			QueryEvaluationStep sub = precompile(node.getSubQuery(), context);
			// ALL passes false for any, so the comparison must hold for every subquery row.
			return bindings -> subQueryCompare(arg.evaluate(bindings), sub, bindings, node.getOperator(), false);
		} else if (expr instanceof FunctionCall node) {
			return prepare(node, context);
		}
		throw new QueryEvaluationException("Unsupported value expr type: " + expr.getClass().getSimpleName());
	}

	protected QueryValueEvaluationStep prepare(Exists node, QueryEvaluationContext context)
			throws QueryEvaluationException {
		QueryEvaluationStep sub = precompile(node.getSubQuery(), context);
		return bindings -> {
			// Only checks whether a first row exists. The try block closes the iteration, so the
			// rest of the subquery is never computed.
			try (CloseableIteration<BindingSet> rows = sub.evaluate(bindings)) {
				return BooleanLiteral.valueOf(rows.hasNext());
			}
		};
	}

	protected QueryValueEvaluationStep prepare(FunctionCall node, QueryEvaluationContext context) {
		// An unknown function IRI fails at preparation time.
		var function = FunctionRegistry.getInstance()
				.get(node.getURI())
				.orElseThrow(() -> new QueryEvaluationException("Unknown function '" + node.getURI() + "'"));
		List<QueryValueEvaluationStep> args = new ArrayList<>();
		for (ValueExpr arg : node.getArgs()) {
			args.add(precompile(arg, context));
		}
		// NOW gives the context's fixed value, so the registered function is not called and every
		// use in one context gives the same instant.
		if ("http://www.w3.org/2005/xpath-functions#now".equals(node.getURI())) {
			return bindings -> context.getNow();
		}
		return bindings -> {
			Value[] values = new Value[args.size()];
			for (int i = 0; i < values.length; i++) {
				// An argument error propagates before the function is called.
				values[i] = args.get(i).evaluate(bindings);
			}
			return function.evaluate(vf, values);
		};
	}

	private Value subQueryCompare(Value left, QueryEvaluationStep sub, BindingSet bindings,
			Compare.CompareOp operator, boolean any) {
		try (CloseableIteration<BindingSet> rows = sub.evaluate(bindings)) {
			while (rows.hasNext()) {
				BindingSet row = rows.next();
				// Only the first binding of each subquery row is compared, and a row with no
				// bindings is skipped.
				Iterator<Binding> first = row.iterator();
				if (!first.hasNext()) {
					continue;
				}
				boolean result;
				try {
					result = QueryEvaluationUtil.compare(left, first.next().getValue(), operator, strict());
				} catch (ValueExprEvaluationException e) {
					// A comparison that cannot be made counts as false, not as an error.
					result = false;
				}
				// For ANY, the first true comparison decides; for ALL, the first false one does.
				// With no rows, ANY gives false and ALL gives true.
				if (result == any) {
					return BooleanLiteral.valueOf(any);
				}
			}
		}
		return BooleanLiteral.valueOf(!any);
	}

	/**
	 * SPARQL's logical-and and logical-or: an error on one side is hidden when the other side decides the result.
	 */
	private static Value logical(QueryValueEvaluationStep left, QueryValueEvaluationStep right, BindingSet bindings,
			boolean or) {
		ValueExprEvaluationException error = null;
		try {
			// For OR the left side decides when it is true, for AND when it is false. An error on
			// the left is kept until the right side has been seen.
			if (QueryEvaluationUtil.getEffectiveBooleanValue(left.evaluate(bindings)) == or) {
				return BooleanLiteral.valueOf(or);
			}
		} catch (ValueExprEvaluationException e) {
			error = e;
		}
		// An error on the right side propagates directly. Examples: error OR true is true, error
		// AND false is false, error AND true is an error.
		if (QueryEvaluationUtil.getEffectiveBooleanValue(right.evaluate(bindings)) == or) {
			return BooleanLiteral.valueOf(or);
		}
		if (error != null) {
			throw error;
		}
		return BooleanLiteral.valueOf(!or);
	}

	private QueryValueEvaluationStep test(ValueExpr arg, QueryEvaluationContext context,
			Predicate<Value> test) {
		QueryValueEvaluationStep step = precompile(arg, context);
		// An error in the argument propagates, so a type test on an unbound variable is an error,
		// not false.
		return bindings -> BooleanLiteral.valueOf(test.test(step.evaluate(bindings)));
	}

	private QueryValueEvaluationStep unary(ValueExpr arg, QueryEvaluationContext context,
			Function<Value, Value> function) {
		QueryValueEvaluationStep step = precompile(arg, context);
		// The function receives a non-null value, because the argument step throws instead of
		// returning null.
		return bindings -> function.apply(step.evaluate(bindings));
	}

	private static boolean langMatches(String tag, String range) {
		if (range.equals("*")) {
			// The range "*" matches any non-empty tag, so a literal without a language does not
			// match.
			return !tag.isEmpty();
		}
		String lowerTag = tag.toLowerCase(Locale.ROOT);
		String lowerRange = range.toLowerCase(Locale.ROOT);
		// Case is ignored, and a prefix only matches at a subtag boundary. Example: range "en"
		// matches "en" and "EN-us" but not "english".
		return lowerTag.equals(lowerRange) || lowerTag.startsWith(lowerRange + "-");
	}

	private static Pattern regex(String pattern, String flags) {
		int f = 0;
		for (char c : flags.toCharArray()) {
			switch (c) {
			case 's' -> f |= Pattern.DOTALL;
			case 'm' -> f |= Pattern.MULTILINE;
			// UNICODE_CASE is added so case-insensitive matching is not limited to ASCII.
			case 'i' -> f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			case 'x' -> f |= Pattern.COMMENTS;
			case 'q' -> f |= Pattern.LITERAL;
			// Any other flag character is an evaluation error, not something ignored.
			default -> throw new ValueExprEvaluationException("unknown regex flag " + c);
			}
		}
		try {
			return Pattern.compile(pattern, f);
		} catch (PatternSyntaxException e) {
			// A pattern that does not compile becomes an evaluation error for this row, not a
			// query failure.
			throw new ValueExprEvaluationException(e.getMessage());
		}
	}

	private static List<BindingSet> materialize(CloseableIteration<BindingSet> rows) {
		List<BindingSet> result = new ArrayList<>();
		// try-with-resources closes the source even when a cancellation check throws part way
		// through.
		try (rows) {
			while (rows.hasNext()) {
				CancellationPoints.check(false);
				result.add(rows.next());
			}
		}
		return result;
	}

	// iterations

	/**
	 * Reads a source lazily and turns each element into a solution (null to skip it) or into an iteration of
	 * solutions. Before each element it checks that the query may go on.
	 */
	private abstract static class StepIteration<S, T> extends LookAheadIteration<T> {
		private final Iterator<? extends S> source;
		/**
		 * Captured from the thread that creates the iteration, so a later cancellation of that
		 * signal is seen here.
		 */
		private final CancellationSignal signal = CancellationSignal.current();
		/**
		 * The expansion of the latest source element that is still being drained; null between
		 * elements.
		 */
		private CloseableIteration<T> current;
		private boolean exhausted;

		StepIteration(Iterator<? extends S> source) {
			this.source = source;
		}

		@SuppressWarnings("unchecked")
		protected T convert(S element) {
			return (T) element;
		}

		protected CloseableIteration<T> expand(S element) {
			T converted = convert(element);
			// A null from convert becomes no expansion, so that element is skipped without output.
			return converted == null ? null : new CloseableIteratorIteration<>(List.of(converted).iterator());
		}

		/**
		 * Ends the iteration: no more elements are read.
		 */
		protected void exhaust() {
			exhausted = true;
		}

		@Override
		protected T getNextElement() {
			while (true) {
				// Checked on every pass of the loop, so a long run of skipped elements still
				// reacts to cancellation.
				CancellationPoints.check(isCancellationRequested() || signal.isCancelled());
				if (current != null) {
					if (current.hasNext()) {
						return current.next();
					}
					// A drained expansion is closed before the next source element is read, so at
					// most one is open at a time.
					current.close();
					current = null;
				}
				// Returning null tells LookAheadIteration the iteration has ended.
				if (exhausted || !source.hasNext()) {
					return null;
				}
				current = expand(source.next());
				// When expand called exhaust, as Slice does once past its limit, anything it built
				// is discarded and the iteration ends.
				if (exhausted && current != null) {
					current.close();
					current = null;
					return null;
				}
			}
		}

		@Override
		protected void handleClose() {
			try {
				if (current != null) {
					// The current expansion is closed first. The finally block makes sure a
					// closeable source is closed even if that throws.
					current.close();
				}
			} finally {
				if (source instanceof CloseableIteration<?> closeable) {
					closeable.close();
				}
			}
		}
	}

	/**
	 * Records into its node, for explanations, the rows that a step gives and the time that reading them takes.
	 */
	private static final class TrackingStep implements QueryEvaluationStep {
		private final QueryModelNode node;
		private final QueryEvaluationStep step;
		private final boolean trackResultSize;
		private final boolean trackTime;

		TrackingStep(QueryModelNode node, QueryEvaluationStep step, boolean trackResultSize, boolean trackTime) {
			this.node = node;
			this.step = step;
			this.trackResultSize = trackResultSize;
			this.trackTime = trackTime;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			// A negative size means it was never set. It starts at 0 so a node that ran but gave
			// no rows shows 0, and later evaluations add to the same count.
			if (trackResultSize && node.getResultSizeActual() < 0) {
				node.setResultSizeActual(0);
			}
			CloseableIteration<BindingSet> rows = step.evaluate(bindings);
			return new CloseableIteration<>() {
				@Override
				public boolean hasNext() {
					long start = System.nanoTime();
					// Time is measured around the inner call only, so the time of the caller that
					// consumes rows is not counted.
					boolean result = rows.hasNext();
					if (trackTime) {
						add("hasNextTimeNanosActual", System.nanoTime() - start);
						node.incrementLongMetricActual("hasNextCallCountActual");
						if (result) {
							node.incrementLongMetricActual("hasNextTrueCountActual");
						}
					}
					return result;
				}

				@Override
				public BindingSet next() {
					long start = System.nanoTime();
					BindingSet row = rows.next();
					if (trackTime) {
						add("nextTimeNanosActual", System.nanoTime() - start);
						node.incrementLongMetricActual("nextCallCountActual");
					}
					if (trackResultSize) {
						// Counts each row as it is read, so an iteration closed early records only
						// the rows actually taken.
						node.setResultSizeActual(node.getResultSizeActual() + 1);
					}
					return row;
				}

				@Override
				public void close() {
					rows.close();
				}
			};
		}

		private void add(String metric, long nanos) {
			// An unset metric, reported as a negative number, is treated as 0 before the time is
			// added. Example: -1 plus 500 ns is stored as 500.
			node.setLongMetricActual(metric, Math.max(0L, node.getLongMetricActual(metric)) + nanos);
		}
	}
}
