package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * A nested-loop join: the right side is evaluated with each left row, and each compatible right row is joined to it.
 * As an optional join (see {@link LeftJoinIterator}) it keeps a left row that no right row passes the condition for.
 */
public class JoinIterator extends LookAheadIteration<BindingSet> {

	private final CloseableIteration<BindingSet> left;
	private final QueryEvaluationStep right;
	private final QueryEvaluationContext context;
	private final boolean optional;
	private final QueryValueEvaluationStep condition;
	private List<BindingSet> pending = List.of();
	private int position;

	protected JoinIterator(CloseableIteration<BindingSet> left, QueryEvaluationStep right,
			QueryEvaluationContext context, boolean optional, QueryValueEvaluationStep condition) {
		this.left = left;
		this.right = right;
		this.context = context;
		this.optional = optional;
		this.condition = condition;
	}

	/**
	 * The join of the solutions of the left step, given the bindings, with the right step.
	 */
	public static CloseableIteration<BindingSet> getInstance(QueryEvaluationStep left, QueryEvaluationStep right,
			BindingSet bindings) {
		return new JoinIterator(left.evaluate(bindings), right, null, false, null);
	}

	public static CloseableIteration<BindingSet> getInstance(CloseableIteration<BindingSet> left,
			QueryEvaluationStep right, QueryEvaluationContext context) {
		return new JoinIterator(left, right, context, false, null);
	}

	@Override
	protected BindingSet getNextElement() {
		while (position >= pending.size()) {
			CancellationPoints.check(isCancellationRequested());
			if (!left.hasNext()) {
				return null;
			}
			pending = join(left.next());
			position = 0;
		}
		return pending.get(position++);
	}

	private List<BindingSet> join(BindingSet leftRow) {
		List<BindingSet> rows = new ArrayList<>();
		try (CloseableIteration<BindingSet> matches = right.evaluate(leftRow)) {
			while (matches.hasNext()) {
				BindingSet match = matches.next();
				if (match.isCompatible(leftRow)) {
					BindingSet joined = HashJoinIteration.merge(
							context == null ? new QueryBindingSet(leftRow) : context.createBindingSet(leftRow), match);
					if (condition == null || condition.asPredicate().test(joined)) {
						rows.add(joined);
					}
				}
			}
		}
		if (rows.isEmpty() && optional) {
			rows.add(leftRow);
		}
		return rows;
	}

	@Override
	protected void handleClose() {
		left.close();
	}
}
