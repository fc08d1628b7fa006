/*
 * Holds a custom SPARQL aggregate's factories and compiled argument evaluators, and builds fresh
 * processors and duplicate filters from them. newFunction wraps the evaluators in the callback the
 * factory expects, evaluating argument i for each row and turning an unbound outcome into null.
 * The unary form uses only argument 0. process hands the row to whatever
 * context.customFunction(this) returns for this aggregate.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateCollector;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateNAryFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;

@Experimental
final class NativeCustomAggregate {

	final AggregateFunctionFactory unaryFactory;
	final AggregateNAryFunctionFactory nAryFactory;
	/**
	 * Indexed by argument position; the unary path reads only slot 0.
	 */
	final NativeBindingSetValueEvaluator[] argumentEvaluators;
	final Supplier<AggregateCollector> collectorSupplier;
	final boolean nAry;
	final boolean distinct;

	NativeCustomAggregate(final AggregateFunctionFactory unaryFactory,
			final AggregateNAryFunctionFactory nAryFactory,
			final NativeBindingSetValueEvaluator[] argumentEvaluators,
			final Supplier<AggregateCollector> collectorSupplier,
			final boolean nAry,
			final boolean distinct) {
		this.unaryFactory = unaryFactory;
		this.nAryFactory = nAryFactory;
		this.argumentEvaluators = argumentEvaluators;
		this.collectorSupplier = collectorSupplier;
		this.nAry = nAry;
		this.distinct = distinct;
	}

	AggregateProcessor<?, ?> newFunction(final NativeExecutionContext executionContext) {
		// Captures executionContext, so each built processor evaluates arguments against the
		// context it was created for.
		final BiFunction<Integer, BindingSet, Value> evalByIndex = (index, bindings) -> {
			final NativeValueOutcome outcome =
					argumentEvaluators[index].evaluate(bindings, executionContext);
			return outcome.isBound() ? outcome.value() : null;
		};
		if (nAry) {
			return (AggregateProcessor<?, ?>) nAryFactory.buildFunction(evalByIndex);
		}
		return (AggregateProcessor<?, ?>) unaryFactory
				.buildFunction((BindingSet bindings) -> evalByIndex.apply(0, bindings));
	}

	/**
	 * Each call builds a new set, so every caller starts with nothing seen. With distinct,
	 * HashSet::add accepts a value only on its first appearance by equals; for example, inputs 1,
	 * 2, 1 pass, pass, fail.
	 */
	Predicate<?> newPredicate() {
		if (!distinct) {
			return value -> true;
		}
		final HashSet<Object> seen = new HashSet<>();
		return seen::add;
	}

	void process(final BindingSet row, final Predicate<?> predicate,
			final AggregateCollector collector, final AggContext context) {
		context.customFunction(this).processAggregate(row, predicate, collector);
	}
}
