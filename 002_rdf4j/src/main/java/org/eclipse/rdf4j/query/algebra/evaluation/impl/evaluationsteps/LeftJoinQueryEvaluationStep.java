package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.LeftJoinIterator;

/**
 * OPTIONAL: each row of the left step with the compatible rows of the right step that meet the condition, or alone
 * where there are none.
 */
public class LeftJoinQueryEvaluationStep implements QueryEvaluationStep {

	/**
	 * A value capturer of a store whose values have canonical ids, so that rows captured from a right side can be
	 * keyed and replayed by id.
	 */
	public interface ReplayValueCapturer extends Function<Value, Value> {

		/**
		 * The store's id of the value, or -1 where it has none.
		 */
		long canonicalId(Value value);

		/**
		 * A token that stays the same while replayed values may be written into rows as they were captured.
		 */
		Object replayOwnershipToken();
	}

	private final QueryEvaluationStep left;
	private final QueryEvaluationStep right;
	private final QueryValueEvaluationStep condition;
	private final QueryEvaluationContext context;

	public LeftJoinQueryEvaluationStep(QueryEvaluationStep left, QueryEvaluationStep right,
			QueryValueEvaluationStep condition, QueryEvaluationContext context) {
		this.left = left;
		this.right = right;
		this.condition = condition;
		this.context = context;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return new LeftJoinIterator(left.evaluate(bindings), right, condition, context);
	}
}
