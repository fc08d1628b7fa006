/*
 * Base class for set-returning functions that produce rows of values. evaluate yields no rows when
 * any argument is null and otherwise hands off to the subclass's rows method. The self field lets
 * subclasses reuse helpers that expect a scalar Function, and the static helpers wrap lists of
 * values or prebuilt rows as iterations.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction;

@Experimental
public abstract class AbstractTupleFunction implements TupleFunction {

	/**
	 * Reports the same URI as this tuple function. Calling it as a scalar function always fails
	 * with a message telling the user to call it as a magic property.
	 */
	protected final Function self = new Function() {
		@Override
		public String getURI() {
			return AbstractTupleFunction.this.getURI();
		}

		@Override
		public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
			throw new ValueExprEvaluationException(
					getURI() + " is a set-returning function; invoke it as a magic property: (args) <"
							+ getURI() + "> (results)");
		}
	};

	@Override
	public CloseableIteration<? extends List<? extends Value>> evaluate(ValueFactory valueFactory, Value... args)
			throws QueryEvaluationException {
		// A single null argument short-circuits to an empty result, so subclasses never see null
		// arguments.
		for (Value arg : args) {
			if (arg == null) {
				return new CloseableIteratorIteration<>(List.<List<? extends Value>>of().iterator());
			}
		}
		return rows(valueFactory, args);
	}

	protected abstract CloseableIteration<? extends List<? extends Value>> rows(ValueFactory valueFactory,
			Value[] args);

	/**
	 * Wraps each value lazily in its own one-column row, in list order. List.of rejects null
	 * elements, so the list must hold no nulls.
	 */
	protected static CloseableIteration<List<Value>> singleColumn(List<? extends Value> values) {
		Iterator<? extends Value> iterator = values.iterator();
		return new CloseableIteratorIteration<>(new Iterator<List<Value>>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public List<Value> next() {
				return List.of(iterator.next());
			}
		});
	}

	protected static CloseableIteration<List<Value>> rowsOf(List<List<Value>> rows) {
		return new CloseableIteratorIteration<>(rows.iterator());
	}

	/**
	 * Each string becomes a plain literal, keeping the input order.
	 */
	protected static List<Value> stringValues(ValueFactory vf, List<String> strings) {
		List<Value> values = new ArrayList<>(strings.size());
		for (String s : strings) {
			values.add(vf.createLiteral(s));
		}
		return values;
	}
}
