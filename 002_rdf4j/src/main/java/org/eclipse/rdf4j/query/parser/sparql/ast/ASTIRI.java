/*
 * A full IRI stored without angle brackets. The parser also creates one holding the rdf:type IRI
 * for the keyword a, and for the namespace of a PREFIX declaration. Visitors reach it through
 * their IRI overload.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * An IRI.
 */
public class ASTIRI extends SimpleNode {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
