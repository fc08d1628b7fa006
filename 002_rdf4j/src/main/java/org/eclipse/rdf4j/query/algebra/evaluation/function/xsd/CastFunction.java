package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of the XML Schema casts of SPARQL, each called by the IRI of its target datatype. The argument must be a
 * literal of an XML Schema datatype with a valid lexical form (language-tagged strings can't be cast); a literal of
 * the target type is returned as it is, the others are converted as XPath's casting rules say, and a value that has
 * no counterpart in the target type is an error.
 */
abstract class CastFunction implements Function {

	@Override
	public String getURI() {
		return getXsdDatatype().getIri().stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		if (args[0] instanceof Literal literal && literal.getLanguage().isEmpty()) {
			CoreDatatype.XSD from = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (from != null) {
				if (!XMLDatatypeUtil.isValidValue(literal.getLabel(), from)) {
					throw castError(literal);
				}
				if (from == getXsdDatatype()) {
					return literal;
				}
				try {
					Literal result = convert(valueFactory, literal, from);
					if (result != null) {
						return result;
					}
				} catch (IllegalArgumentException | ArithmeticException e) {
					throw castError(literal);
				}
			}
		}
		throw castError(args[0]);
	}

	/** The datatype that this cast gives. */
	abstract CoreDatatype.XSD getXsdDatatype();

	/**
	 * {@code literal}, a valid literal of the other type {@code from}, converted; null when the type can't be cast to
	 * this one. A value out of the target's range throws {@link IllegalArgumentException} or
	 * {@link ArithmeticException}.
	 */
	abstract Literal convert(ValueFactory valueFactory, Literal literal, CoreDatatype.XSD from);

	ValueExprEvaluationException castError(Value value) {
		return new ValueExprEvaluationException("cannot cast " + value + " to " + getURI());
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
