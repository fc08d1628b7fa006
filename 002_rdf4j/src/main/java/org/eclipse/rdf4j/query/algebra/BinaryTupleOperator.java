/*
 * Base for tuple operators with two tuple arguments. It keeps both arguments through adopting
 * setters, visits them left then right, and replaces one by identity. It compares and hashes both,
 * and clones both into the copy. The algorithm name is only recorded here: equals and hashCode
 * ignore it.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A tuple operator with a left and a right tuple argument. The planner may record the name of the algorithm it chose.
 */
public abstract class BinaryTupleOperator extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	protected TupleExpr leftArg;

	protected TupleExpr rightArg;

	private String algorithmName;

	protected BinaryTupleOperator() {
	}

	protected BinaryTupleOperator(TupleExpr leftArg, TupleExpr rightArg) {
		setLeftArg(leftArg);
		setRightArg(rightArg);
	}

	public TupleExpr getLeftArg() {
		return leftArg;
	}

	public void setLeftArg(TupleExpr leftArg) {
		this.leftArg = adopt(leftArg);
	}

	public TupleExpr getRightArg() {
		return rightArg;
	}

	public void setRightArg(TupleExpr rightArg) {
		this.rightArg = adopt(rightArg);
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithm(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	/**
	 * The names bound by either argument.
	 */
	@Override
	public Set<String> getBindingNames() {
		// LinkedHashSet keeps the left names first, then the right names not yet present, so a
		// name bound on both sides appears once.
		Set<String> names = new LinkedHashSet<>(leftArg.getBindingNames());
		names.addAll(rightArg.getBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		leftArg.visit(visitor);
		rightArg.visit(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (leftArg == current) {
			setLeftArg((TupleExpr) replacement);
		} else if (rightArg == current) {
			setRightArg((TupleExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return sameClass(other) && leftArg.equals(((BinaryTupleOperator) other).leftArg)
				&& rightArg.equals(((BinaryTupleOperator) other).rightArg);
	}

	@Override
	public int hashCode() {
		// Multiplying the right hash by 31 makes swapped arguments hash differently before the
		// class hash is mixed in. Left hash 1 and right hash 2 give 1 ^ 62 = 63; swapped, they
		// give 2 ^ 31 = 29.
		return getClass().hashCode() ^ leftArg.hashCode() ^ (31 * rightArg.hashCode());
	}

	@Override
	public BinaryTupleOperator clone() {
		BinaryTupleOperator copy = (BinaryTupleOperator) super.clone();
		// Setting both arguments to clones gives the copy its own subtrees instead of the
		// original's.
		copy.setLeftArg(leftArg.clone());
		copy.setRightArg(rightArg.clone());
		return copy;
	}
}
