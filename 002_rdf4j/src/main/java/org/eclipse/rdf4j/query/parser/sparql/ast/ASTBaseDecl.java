/*
 * Carries the IRI of a BASE declaration, which the parser sets with its angle brackets stripped,
 * and sends visitors to their BASE overload.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * BASE with its IRI.
 */
public class ASTBaseDecl extends SimpleNode {

	private String iri;

	public void setIri(String iri) {
		this.iri = iri;
	}

	public String getIRI() {
		return iri;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
