/*
 * Builds the simple in-memory IRIs, blank nodes, literals, triple terms and statements through one
 * shared instance. Java numbers become literals by turning them into a lexical label paired with
 * the matching XSD core datatype. Every literal path that knows its datatype ends in the
 * three-argument createLiteral, which returns a shared boolean literal for the exact labels true
 * and false. Fresh blank nodes join one static prefix to one static atomic counter, both shared by
 * every caller of the loaded class.
 */
package org.eclipse.rdf4j.model.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * The value factory of the simple in-memory values. Fresh blank node ids are a random prefix of this run followed by
 * a counter, so they never repeat within a run.
 */
public class SimpleValueFactory implements ValueFactory {

	/**
	 * The shared instance returned by getInstance. The constructor stays protected, so subclasses
	 * can still exist.
	 */
	private static final SimpleValueFactory INSTANCE = new SimpleValueFactory();

	/**
	 * Computed once when the class loads: a "b", then the first 16 hex digits of a random UUID
	 * with the dashes removed, then an "x". That makes 18 characters before the counter digits.
	 */
	private static final String BNODE_PREFIX = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)
			+ "x";

	/**
	 * Shared across threads. incrementAndGet returns 1 on the first call, so the first fresh id is
	 * BNODE_PREFIX + "1", and concurrent callers always get distinct numbers.
	 */
	private static final AtomicLong BNODE_COUNTER = new AtomicLong();

	protected SimpleValueFactory() {
	}

	public static SimpleValueFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public IRI createIRI(String iri) {
		return new SimpleIRI(iri);
	}

	@Override
	public IRI createIRI(String namespace, String localName) {
		// Plain concatenation with no separator added, so the namespace must already end in its
		// delimiter: "ns#" + "a" gives "ns#a".
		return new SimpleIRI(namespace + localName);
	}

	@Override
	public BNode createBNode() {
		return new SimpleBNode(BNODE_PREFIX + BNODE_COUNTER.incrementAndGet());
	}

	@Override
	public BNode createBNode(String nodeID) {
		return new SimpleBNode(nodeID);
	}

	@Override
	public Literal createLiteral(String label) {
		// A plain string is typed xsd:string rather than left untyped.
		return new SimpleLiteral(label, CoreDatatype.XSD.STRING.getIri(), CoreDatatype.XSD.STRING);
	}

	@Override
	public Literal createLiteral(String label, String language) {
		// A language-tagged literal with no base direction.
		return new SimpleLiteral(label, language, Literal.BaseDirection.NONE);
	}

	@Override
	public Literal createLiteral(String label, String language, Literal.BaseDirection baseDirection) {
		return new SimpleLiteral(label, language, baseDirection);
	}

	@Override
	public Literal createLiteral(String label, IRI datatype) {
		// Resolves the matching core datatype first, so the boolean shortcut below still applies
		// when only an IRI is given.
		return createLiteral(label, datatype, CoreDatatype.from(datatype));
	}

	@Override
	public Literal createLiteral(String label, CoreDatatype datatype) {
		return createLiteral(label, datatype.getIri(), datatype);
	}

	@Override
	public Literal createLiteral(String label, IRI datatype, CoreDatatype coreDatatype) {
		// Only the exact labels "true" and "false" reuse the shared boolean literals. "1", "0" or
		// "TRUE" fall through and become a SimpleLiteral with that label.
		if (coreDatatype == CoreDatatype.XSD.BOOLEAN && ("true".equals(label) || "false".equals(label))) {
			return BooleanLiteral.valueOf("true".equals(label));
		}
		return new SimpleLiteral(label, datatype, coreDatatype);
	}

	@Override
	public Literal createLiteral(boolean value) {
		return BooleanLiteral.valueOf(value);
	}

	@Override
	public Literal createLiteral(byte value) {
		return createLiteral(Byte.toString(value), CoreDatatype.XSD.BYTE);
	}

	@Override
	public Literal createLiteral(short value) {
		return createLiteral(Short.toString(value), CoreDatatype.XSD.SHORT);
	}

	@Override
	public Literal createLiteral(int value) {
		// Each Java integral type keeps its own XSD type: 5 as an int gives label "5" typed
		// xsd:int, while as a long it would be typed xsd:long.
		return createLiteral(Integer.toString(value), CoreDatatype.XSD.INT);
	}

	@Override
	public Literal createLiteral(long value) {
		return createLiteral(Long.toString(value), CoreDatatype.XSD.LONG);
	}

	@Override
	public Literal createLiteral(float value) {
		return createLiteral(floatingLabel(value), CoreDatatype.XSD.FLOAT);
	}

	@Override
	public Literal createLiteral(double value) {
		return createLiteral(floatingLabel(value), CoreDatatype.XSD.DOUBLE);
	}

	@Override
	public Literal createLiteral(BigDecimal value) {
		// toPlainString avoids exponent notation, so new BigDecimal("1E+3") gives the label
		// "1000".
		return createLiteral(value.toPlainString(), CoreDatatype.XSD.DECIMAL);
	}

	@Override
	public Literal createLiteral(BigInteger value) {
		return createLiteral(value.toString(), CoreDatatype.XSD.INTEGER);
	}

	@Override
	public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
		return new SimpleTripleTerm(subject, predicate, object);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object) {
		return new GenericStatement<>(subject, predicate, object, null);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object, Resource context) {
		return new GenericStatement<>(subject, predicate, object, context);
	}

	/**
	 * The xsd:double lexical form of a number: INF, -INF and NaN for the special values.
	 */
	private static String floatingLabel(double value) {
		// Java prints infinities as "Infinity", which is not an XSD lexical form, so they are
		// mapped by sign. NaN and finite values keep Double.toString's output, for example "NaN"
		// or "1.0E10".
		if (Double.isInfinite(value)) {
			return value > 0 ? "INF" : "-INF";
		}
		return Double.toString(value);
	}

	private static String floatingLabel(float value) {
		// The float counterpart uses Float.toString, so 0.1f stays "0.1" instead of widening to
		// the longer double form "0.10000000149011612".
		if (Float.isInfinite(value)) {
			return value > 0 ? "INF" : "-INF";
		}
		return Float.toString(value);
	}
}
