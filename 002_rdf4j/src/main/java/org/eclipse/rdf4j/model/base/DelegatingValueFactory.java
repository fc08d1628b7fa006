/*
 * Wraps another ValueFactory and forwards every creation call to it unchanged, returning whatever
 * the delegate returns. A subclass changes behaviour by overriding single methods, and the rest
 * still reach the delegate. Each overload forwards straight to the delegate's matching overload,
 * not through another method here. So overriding one overload, such as createLiteral(String), does
 * not change what the others do.
 */
package org.eclipse.rdf4j.model.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * A value factory that hands every call to another; subclasses override the calls they change.
 */
public abstract class DelegatingValueFactory implements ValueFactory {

	protected final ValueFactory delegate;

	protected DelegatingValueFactory(ValueFactory delegate) {
		// The null check runs at construction, so a missing delegate fails here rather than on the
		// first forwarded call.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	@Override
	public IRI createIRI(String iri) {
		return delegate.createIRI(iri);
	}

	@Override
	public IRI createIRI(String namespace, String localName) {
		return delegate.createIRI(namespace, localName);
	}

	@Override
	public BNode createBNode() {
		return delegate.createBNode();
	}

	@Override
	public BNode createBNode(String nodeID) {
		return delegate.createBNode(nodeID);
	}

	@Override
	public Literal createLiteral(String label) {
		return delegate.createLiteral(label);
	}

	@Override
	public Literal createLiteral(String label, String language) {
		return delegate.createLiteral(label, language);
	}

	@Override
	public Literal createLiteral(String label, String language, Literal.BaseDirection baseDirection) {
		return delegate.createLiteral(label, language, baseDirection);
	}

	@Override
	public Literal createLiteral(String label, IRI datatype) {
		return delegate.createLiteral(label, datatype);
	}

	@Override
	public Literal createLiteral(String label, CoreDatatype datatype) {
		// The CoreDatatype overloads pass their arguments on as given; any mapping between the IRI
		// and the core datatype is left to the delegate.
		return delegate.createLiteral(label, datatype);
	}

	@Override
	public Literal createLiteral(String label, IRI datatype, CoreDatatype coreDatatype) {
		return delegate.createLiteral(label, datatype, coreDatatype);
	}

	@Override
	public Literal createLiteral(boolean value) {
		// Each primitive or number overload goes to the delegate's overload of the same type, so
		// the literal's datatype is whatever the delegate picks for that Java type.
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(byte value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(short value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(int value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(long value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(float value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(double value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(BigDecimal value) {
		return delegate.createLiteral(value);
	}

	@Override
	public Literal createLiteral(BigInteger value) {
		return delegate.createLiteral(value);
	}

	@Override
	public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
		// The parts are passed through as given. A subclass that overrides createIRI does not
		// change IRIs that callers built elsewhere and hand in here.
		return delegate.createTripleTerm(subject, predicate, object);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object) {
		return delegate.createStatement(subject, predicate, object);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object, Resource context) {
		// The context goes on to the delegate unchecked, so whether null is accepted is up to the
		// delegate.
		return delegate.createStatement(subject, predicate, object, context);
	}
}
