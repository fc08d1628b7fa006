package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * One step of a path: an IRI, a nested path or a negated property set, with ^ and a modifier (?, * or +).
 */
public class ASTPathElt extends SimpleNode {

	private boolean inverse;

	private boolean negated;

	private String modifier;

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public boolean isNegated() {
		return negated;
	}

	public void setNegated(boolean negated) {
		this.negated = negated;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}
}
