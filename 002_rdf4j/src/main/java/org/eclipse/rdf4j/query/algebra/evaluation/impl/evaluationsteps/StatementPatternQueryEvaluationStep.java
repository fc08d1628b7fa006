package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;

/**
 * A statement pattern: the statements of the triple source that match it, in the graphs that the dataset or an
 * enclosing GRAPH clause selects, each as the bindings of the pattern's variables added to the input row.
 */
public class StatementPatternQueryEvaluationStep implements QueryEvaluationStep {

	private final Var subj;
	private final Var pred;
	private final Var obj;
	private final Var ctx;
	private final boolean named;
	private final Set<Resource> namedGraphs;
	private final Set<Resource> defaultGraphs;
	private final QueryEvaluationContext.ActiveGraph active;
	private final QueryEvaluationContext context;
	private final TripleSource tripleSource;
	private final Function<Value, Value> preparer;
	private final BiConsumer<Value, MutableBindingSet>[] setters;

	public StatementPatternQueryEvaluationStep(StatementPattern pattern, QueryEvaluationContext context,
			TripleSource tripleSource) {
		this.subj = pattern.getSubjectVar();
		this.pred = pattern.getPredicateVar();
		this.obj = pattern.getObjectVar();
		this.ctx = pattern.getContextVar();
		this.named = pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS;
		this.namedGraphs = datasetGraphs(context.getDataset(), true);
		this.defaultGraphs = datasetGraphs(context.getDataset(), false);
		this.active = context.getActiveGraph();
		this.context = context;
		this.tripleSource = tripleSource;
		this.preparer = tripleSource.getValuePreparer();
		// values are written through the context, which may capture them
		@SuppressWarnings("unchecked")
		BiConsumer<Value, MutableBindingSet>[] writers = new BiConsumer[4];
		Var[] vars = { subj, pred, obj, ctx };
		for (int i = 0; i < vars.length; i++) {
			writers[i] = vars[i] == null || vars[i].hasValue() ? null : context.setBinding(vars[i].getName());
		}
		this.setters = writers;
	}

	/**
	 * The graphs that a dataset names (NIL standing for the store's default graph), or null when the dataset leaves
	 * the graphs open.
	 */
	public static Set<Resource> datasetGraphs(Dataset dataset, boolean named) {
		if (dataset == null) {
			return null;
		}
		Set<Resource> graphs = named ? dataset.getNamedGraphResources() : dataset.getDefaultGraphResources();
		if (graphs.isEmpty() && !dataset.isExplicitReadDataset() && dataset.getNamedGraphResources().isEmpty()
				&& dataset.getDefaultGraphResources().isEmpty()) {
			return null;
		}
		Set<Resource> result = new LinkedHashSet<>();
		for (Resource graph : graphs) {
			result.add(RDF4J.NIL.equals(graph) || SESAME.NIL.equals(graph) ? null : graph);
		}
		return result;
	}

	/**
	 * Whether the rows that the iteration gives are its own, made afresh for each row, so that a caller may change
	 * them.
	 */
	public static boolean ownsBindingSets(CloseableIteration<BindingSet> iteration) {
		return iteration instanceof StatementIteration;
	}

	/**
	 * Whether this pattern binds the named variable to a node (subject or object) of the default graph.
	 */
	public boolean producesDefaultGraphNode(String name) {
		return !named && (isVariable(subj, name) || isVariable(obj, name));
	}

	private static boolean isVariable(Var var, String name) {
		return var != null && !var.hasValue() && var.getName().equals(name);
	}

	/**
	 * The row with the pattern's values in the form that the triple source matches fastest.
	 */
	public BindingSet prepareBindings(BindingSet bindings) {
		MutableBindingSet prepared = null;
		for (Var var : new Var[] { subj, pred, obj, ctx }) {
			if (var != null && !var.hasValue()) {
				Value value = bindings.getValue(var.getName());
				Value preparedValue = value == null ? null : preparer.apply(value);
				if (preparedValue != value) {
					if (prepared == null) {
						prepared = context.createBindingSet(bindings);
					}
					prepared.setBinding(var.getName(), preparedValue);
				}
			}
		}
		return prepared == null ? bindings : prepared;
	}

	/**
	 * The number of statements that match when the row binds every variable of the pattern; -1 when it does not.
	 */
	public long getFullyBoundStatementCount(BindingSet bindings) {
		Value s = value(subj, bindings);
		Value p = value(pred, bindings);
		Value o = value(obj, bindings);
		Value c = value(ctx, bindings);
		if (s == null || p == null || o == null || named && c == null) {
			return -1;
		}
		Resource[] contexts = contexts(c);
		if (contexts == null || !(s instanceof Resource) || !(p instanceof IRI)) {
			return 0;
		}
		return tripleSource.getStatementCount((Resource) s, (IRI) p, o, contexts);
	}

	private static Value value(Var var, BindingSet bindings) {
		if (var == null) {
			return null;
		}
		return var.hasValue() ? var.getValue() : bindings.getValue(var.getName());
	}

	/**
	 * The contexts to read for the pattern, or null when it can match nothing.
	 */
	private Resource[] contexts(Value c) {
		if (!named) {
			if (active != null) {
				return new Resource[] { active.physicalGraph() };
			}
			if (defaultGraphs != null) {
				return defaultGraphs.isEmpty() ? null : defaultGraphs.toArray(new Resource[0]);
			}
			return new Resource[0];
		}
		if (c != null) {
			if (readsDefaultGraph(c)) {
				return new Resource[] { null };
			}
			return !(c instanceof Resource) || namedGraphs != null && !namedGraphs.contains(c) ? null
					: new Resource[] { (Resource) c };
		}
		if (namedGraphs != null) {
			return namedGraphs.isEmpty() ? null : namedGraphs.toArray(new Resource[0]);
		}
		return new Resource[0];
	}

	/** Without a dataset, GRAPH rdf4j:nil names the default graph, whose statements have no context. */
	private boolean readsDefaultGraph(Value c) {
		return namedGraphs == null && (RDF4J.NIL.equals(c) || SESAME.NIL.equals(c));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		Value s = value(subj, bindings);
		Value p = value(pred, bindings);
		Value o = value(obj, bindings);
		Resource[] contexts = contexts(value(ctx, bindings));
		if (contexts == null || s != null && !(s instanceof Resource) || p != null && !(p instanceof IRI)) {
			return QueryEvaluationStep.EMPTY_ITERATION;
		}
		return new StatementIteration(
				tripleSource.getStatements((Resource) prepare(s), (IRI) prepare(p), prepare(o), contexts), bindings);
	}

	private Value prepare(Value value) {
		return value == null ? null : preparer.apply(value);
	}

	/**
	 * Binds the variable in the given position to the value in the row; false when the row holds another value for
	 * it.
	 */
	private boolean bind(int position, Var var, Value value, MutableBindingSet row) {
		if (var == null) {
			return true;
		}
		if (var.hasValue()) {
			return var.getValue().equals(value);
		}
		Value bound = row.getValue(var.getName());
		if (bound == null) {
			if (value != null) {
				setters[position].accept(value, row);
			}
			return true;
		}
		return bound.equals(value);
	}

	private final class StatementIteration extends LookAheadIteration<BindingSet> {

		private final CloseableIteration<? extends Statement> statements;
		private final BindingSet bindings;

		StatementIteration(CloseableIteration<? extends Statement> statements, BindingSet bindings) {
			this.statements = statements;
			this.bindings = bindings;
		}

		@Override
		protected BindingSet getNextElement() {
			while (true) {
				CancellationPoints.check(isCancellationRequested());
				if (!statements.hasNext()) {
					return null;
				}
				Statement st = statements.next();
				Value graph = st.getContext();
				if (named && graph == null) {
					graph = value(ctx, bindings);
					if (graph == null || !readsDefaultGraph(graph)) {
						continue;
					}
				}
				MutableBindingSet row = context.createBindingSet(bindings);
				if (bind(0, subj, st.getSubject(), row) && bind(1, pred, st.getPredicate(), row)
						&& bind(2, obj, st.getObject(), row) && (!named || bind(3, ctx, graph, row))) {
					return row;
				}
			}
		}

		@Override
		protected void handleClose() {
			statements.close();
		}
	}
}
