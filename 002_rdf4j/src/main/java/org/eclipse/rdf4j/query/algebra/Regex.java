/*
 * REGEX as a binary value node: the string is the left argument and the pattern is the right
 * argument, while the optional flags sit in an extra field. The visiting, replacement, equality,
 * hashing and cloning methods each treat that field as a third child next to the two inherited
 * ones.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

/**
 * Whether a string matches a regular expression, with optional flags: REGEX().
 */
public class Regex extends BinaryValueOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null when REGEX is written without flags, so every method that touches this field
	 * checks for null first.
	 */
	private ValueExpr flagsArg;

	public Regex(ValueExpr arg, ValueExpr patternArg, ValueExpr flagsArg) {
		super(arg, patternArg);
		setFlagsArg(flagsArg);
	}

	public ValueExpr getArg() {
		return getLeftArg();
	}

	public ValueExpr getPatternArg() {
		return getRightArg();
	}

	/**
	 * The flags expression, or null.
	 */
	public ValueExpr getFlagsArg() {
		return flagsArg;
	}

	public void setFlagsArg(ValueExpr flagsArg) {
		this.flagsArg = adopt(flagsArg);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		super.visitChildren(visitor);
		// The flags are visited after the string and the pattern, and are skipped when they are
		// absent.
		if (flagsArg != null) {
			flagsArg.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		// The flags are tested first; any other node goes to the parent class, which handles the
		// string and pattern arguments.
		if (flagsArg != null && flagsArg == current) {
			setFlagsArg((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(flagsArg, ((Regex) other).flagsArg);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for absent flags, so the hash then equals the parent's hash.
		return super.hashCode() ^ Objects.hashCode(flagsArg);
	}

	@Override
	public Regex clone() {
		Regex copy = (Regex) super.clone();
		// The clone from the parent class still refers to the original flags, so they are replaced
		// by a copy of their own.
		if (flagsArg != null) {
			copy.setFlagsArg(flagsArg.clone());
		}
		return copy;
	}
}
