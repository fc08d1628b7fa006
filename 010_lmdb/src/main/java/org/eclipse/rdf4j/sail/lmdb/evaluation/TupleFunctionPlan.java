/*
 * Evaluates a tuple function for the current row. open evaluates each argument expression against
 * the row view, calls the function with the value factory, and wraps the resulting iteration in a
 * TupleFunctionCursor that checks and binds the result slots. producedMask has one bit per result
 * slot.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction;

@Experimental
final class TupleFunctionPlan implements SlotPlan {
	private final TupleFunction function;
	private final QueryValueEvaluationStep[] arguments;
	private final ValueFactory valueFactory;
	private final int[] resultSlots;
	private final Value[] resultConstants;
	private final long producedMask;

	TupleFunctionPlan(TupleFunction function, QueryValueEvaluationStep[] arguments, ValueFactory valueFactory,
			int[] resultSlots, Value[] resultConstants) {
		this.function = function;
		this.arguments = arguments;
		this.valueFactory = valueFactory;
		this.resultSlots = resultSlots;
		this.resultConstants = resultConstants;
		// The slot number is used as a shift count on a long. Example: result slots 1 and 3 give
		// mask 0b1010.
		long mask = 0L;
		for (int slot : resultSlots) {
			mask |= 1L << slot;
		}
		producedMask = mask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		Value[] values = new Value[arguments.length];
		final CloseableIteration<? extends List<? extends Value>> results;
		try {
			for (int i = 0; i < arguments.length; i++) {
				values[i] = arguments[i].evaluate(row.view);
			}
			results = function.evaluate(valueFactory, values);
		} catch (ValueExprEvaluationException e) {
			return EmptyCursor.INSTANCE;
		}
		return new TupleFunctionCursor(results, row, resultSlots, resultConstants);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
