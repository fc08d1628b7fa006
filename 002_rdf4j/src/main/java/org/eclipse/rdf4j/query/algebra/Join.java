package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The natural join of two tuple expressions: every compatible pair of results, merged.
 */
public class Join extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private boolean mergeJoin;

	public Join() {
	}

	public Join(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	/**
	 * Whether the planner chose to evaluate this join as a merge of two ordered inputs.
	 */
	public boolean isMergeJoin() {
		return mergeJoin;
	}

	public void setMergeJoin(boolean mergeJoin) {
		this.mergeJoin = mergeJoin;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(leftArg.getAssuredBindingNames());
		names.addAll(rightArg.getAssuredBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public Join clone() {
		return (Join) super.clone();
	}
}
