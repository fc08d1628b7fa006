package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

/**
 * What the steps of one query evaluation share: the dataset, the time of the query, the way bindings are read and
 * written, and the blank nodes the query creates.
 */
public interface QueryEvaluationContext {

	/**
	 * The graph that a GRAPH clause selects: its name as the query sees it, and the context that holds its
	 * statements (null for the default graph).
	 */
	record ActiveGraph(Resource logicalGraph, Resource physicalGraph) {
	}

	/**
	 * The value of NOW() for this query: the same for every call.
	 */
	Literal getNow();

	Dataset getDataset();

	/**
	 * The comparator of the triple source, or null.
	 */
	default Comparator<Value> getComparator() {
		return null;
	}

	/**
	 * The graph that an enclosing GRAPH clause selects, or null outside of one.
	 */
	default ActiveGraph getActiveGraph() {
		return null;
	}

	/**
	 * The names whose values are substituted into the query from outside, such as a path's correlated endpoints.
	 */
	default Set<String> getSubstitutionBindingNames() {
		return Set.of();
	}

	/**
	 * The substitution names that a property path reads from its enclosing solution.
	 */
	default Set<String> getCorrelatedPathBindingNames() {
		return Set.of();
	}

	/**
	 * Whether a projection encloses the part of the query being prepared.
	 */
	default boolean hasEnclosingProjection() {
		return false;
	}

	/**
	 * A constant of the query, turned by the capturer into a value that outlives the source.
	 */
	default Value captureConstant(Value value, Function<Value, Value> capturer) {
		return value == null || capturer == null ? value : capturer.apply(value);
	}

	/**
	 * The scope in which the query allocates blank nodes, or null when it allocates them freely.
	 */
	default BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return null;
	}

	/**
	 * The blank node of BNODE(label): the same node for the same label within one solution.
	 */
	BNode getOrCreateBNode(String bindingName, BindingSet bindings, ValueFactory valueFactory);

	/**
	 * The value factory that the expressions with the given blank-node effects create values with.
	 */
	default ValueFactory blankNodeValueFactory(ValueFactory valueFactory, BlankNodeEffects effects) {
		return valueFactory;
	}

	/**
	 * An object that stands for this evaluation, to tell plans of other evaluations apart.
	 */
	default Object getExecutionIdentity() {
		return this;
	}

	/**
	 * Whether a variable's value may be read straight from the binding set.
	 */
	default boolean allowsDirectVariableReads() {
		return true;
	}

	/**
	 * Whether a property path may reuse the steps it prepared for one start node for the next.
	 */
	default boolean allowsPathStepReuse() {
		return true;
	}

	/**
	 * Whether a statement pattern may leave out the bindings that nothing above it reads.
	 */
	default boolean canOmitUnusedStatementBindings() {
		return false;
	}

	/**
	 * The layout of the array-backed rows that this context creates, or null when it creates other rows.
	 */
	default ArrayBindingSet.IndexedLayout indexedBindingLayout() {
		return null;
	}

	default MutableBindingSet createBindingSet() {
		return new QueryBindingSet();
	}

	default MutableBindingSet createBindingSet(BindingSet bindings) {
		return new QueryBindingSet(bindings);
	}

	default Predicate<BindingSet> hasBinding(String bindingName) {
		return bindings -> bindings.hasBinding(bindingName);
	}

	default Function<BindingSet, Binding> getBinding(String bindingName) {
		return bindings -> bindings.getBinding(bindingName);
	}

	default Function<BindingSet, Value> getValue(String bindingName) {
		return bindings -> bindings.getValue(bindingName);
	}

	/**
	 * The step that reads the variable's value from a solution.
	 */
	default QueryValueEvaluationStep prepareValueAccessor(String bindingName, ValueFactory valueFactory) {
		Function<BindingSet, Value> value = getValue(bindingName);
		return value::apply;
	}

	default BiConsumer<Value, MutableBindingSet> setBinding(String bindingName) {
		return (value, bindings) -> bindings.setBinding(bindingName, value);
	}

	default BiConsumer<Value, MutableBindingSet> addBinding(String bindingName) {
		return (value, bindings) -> bindings.addBinding(bindingName, value);
	}

	default Consumer<MutableBindingSet> removeBinding(String bindingName) {
		return bindings -> bindings.removeBinding(bindingName);
	}

	/**
	 * The plain context of one evaluation: a dataset, the time of the query and the blank nodes of BNODE(label).
	 */
	class Minimal implements QueryEvaluationContext {

		private final Dataset dataset;
		private final ValueFactory valueFactory;
		private final Comparator<Value> comparator;
		private final Map<String, BNode> bnodes = new HashMap<>();
		private BindingSet bnodeSolution;
		private final BlankNodeAllocationScope allocation = BlankNodeAllocationScope.currentOrNew();
		private Literal now;

		public Minimal(Dataset dataset) {
			this(dataset, SimpleValueFactory.getInstance(), null);
		}

		public Minimal(Dataset dataset, ValueFactory valueFactory, Comparator<Value> comparator) {
			this.dataset = dataset;
			this.valueFactory = valueFactory == null ? SimpleValueFactory.getInstance() : valueFactory;
			this.comparator = comparator;
		}

		@Override
		public synchronized Literal getNow() {
			if (now == null) {
				now = valueFactory.createLiteral(OffsetDateTime.now().toString(), CoreDatatype.XSD.DATETIME);
			}
			return now;
		}

		@Override
		public Dataset getDataset() {
			return dataset;
		}

		@Override
		public Comparator<Value> getComparator() {
			return comparator;
		}

		@Override
		public synchronized BNode getOrCreateBNode(String bindingName, BindingSet bindings, ValueFactory factory) {
			// The labels hold for the solution being evaluated; the next solution starts afresh.
			if (bindings != bnodeSolution) {
				bnodes.clear();
				bnodeSolution = bindings;
			}
			return bnodes.computeIfAbsent(bindingName, label -> factory.createBNode());
		}

		@Override
		public BlankNodeAllocationScope getBlankNodeAllocationScope() {
			return allocation;
		}
	}
}
