/*
 * A PREFIX declaration. The prefix is the token text without its trailing colon, so ex: gives ex.
 * The namespace is an ASTIRI child at index 0, which getIRI casts and returns, and visitors get
 * their own overload.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * PREFIX: the prefix, and its IRI as child.
 */
public class ASTPrefixDecl extends SimpleNode {

	private String prefix;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public ASTIRI getIRI() {
		return (ASTIRI) jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
