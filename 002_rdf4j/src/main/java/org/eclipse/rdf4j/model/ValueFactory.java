package org.eclipse.rdf4j.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * Creates values and statements.
 */
public interface ValueFactory {

	IRI createIRI(String iri);

	IRI createIRI(String namespace, String localName);

	/**
	 * A new blank node with a fresh id.
	 */
	BNode createBNode();

	BNode createBNode(String nodeID);

	/**
	 * A plain xsd:string literal.
	 */
	Literal createLiteral(String label);

	/**
	 * A language-tagged string.
	 */
	Literal createLiteral(String label, String language);

	/**
	 * A language-tagged string with a base direction; {@link Literal.BaseDirection#NONE} gives a plain
	 * language-tagged string.
	 */
	Literal createLiteral(String label, String language, Literal.BaseDirection baseDirection);

	Literal createLiteral(String label, IRI datatype);

	Literal createLiteral(String label, CoreDatatype datatype);

	Literal createLiteral(String label, IRI datatype, CoreDatatype coreDatatype);

	Literal createLiteral(boolean value);

	Literal createLiteral(byte value);

	Literal createLiteral(short value);

	Literal createLiteral(int value);

	Literal createLiteral(long value);

	Literal createLiteral(float value);

	Literal createLiteral(double value);

	Literal createLiteral(BigDecimal value);

	Literal createLiteral(BigInteger value);

	TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object);

	Statement createStatement(Resource subject, IRI predicate, Value object);

	Statement createStatement(Resource subject, IRI predicate, Value object, Resource context);
}
