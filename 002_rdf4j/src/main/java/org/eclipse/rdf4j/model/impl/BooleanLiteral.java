/*
 * Two shared xsd:boolean literals, labelled "true" and "false"; valueOf returns one of them
 * instead of creating a new literal.
 */
package org.eclipse.rdf4j.model.impl;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * The two xsd:boolean literals.
 */
public class BooleanLiteral extends SimpleLiteral {

	private static final long serialVersionUID = 1L;

	public static final BooleanLiteral TRUE = new BooleanLiteral(true);

	public static final BooleanLiteral FALSE = new BooleanLiteral(false);

	private final boolean value;

	protected BooleanLiteral(boolean value) {
		// Passes the core datatype explicitly, so SimpleLiteral takes it as given and does no
		// registry lookup.
		super(Boolean.toString(value), CoreDatatype.XSD.BOOLEAN.getIri(), CoreDatatype.XSD.BOOLEAN);
		this.value = value;
	}

	public static BooleanLiteral valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	@Override
	public boolean booleanValue() {
		return value;
	}
}
