/*
 * A numeric literal kept as its lexical text, including any leading + or - that the parser merged
 * into it. Its XSD datatype is chosen from the token kind: integer, decimal or double. For
 * example, the text -2.5 gives the value "-2.5" with the datatype xsd:decimal.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

import org.eclipse.rdf4j.model.IRI;

/**
 * A numeric literal.
 */
public class ASTNumericLiteral extends SimpleNode {

	private String value;

	private IRI datatype;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public IRI getDatatype() {
		return datatype;
	}

	public void setDatatype(IRI datatype) {
		this.datatype = datatype;
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}
}
